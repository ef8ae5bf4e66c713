package cw.cex.logical;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelberix.cex.module.R;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.InfoManager;
import cw.cex.data.IViolationReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IChangePassword;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.IGlobalConfigListener;
import cw.cex.integrate.IUserRegisterListener;
import cw.cex.integrate.InfoManagerData;
import cw.cex.ui.AlarmManage.AlarmData;
import cw.cex.ui.AlarmManage.IAlarmMessageReceiver;
import cw.cex.ui.NaviInfoDetialActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Talks to the CEX platform for one device: a background thread owns the socket (text lines, fields
 * split by '|'), logs in and carries the requests of the data modules; listeners hear on the main thread.
 */
public class ConnectionDirector implements IConnectionDirector, IProtocolHelper, IGlobalConfigListener {

	/** Answer to sendRequest, called on the main thread; code -1 when no answer can come. */
	public interface IAnswer {
		void onAnswer(int code, String[] payload);
	}

	private static final String TAG = "ConnectionDirector";
	private static final int FACT_SERVICE_CENTER = 0, FACT_SUB_CENTER = 1, FACT_MILEAGE_FACTOR = 2, FACT_FUEL_FACTOR = 3,
			FACT_MAINTENANCE_DATE = 4, FACT_MAINTENANCE_MILEAGE = 5, FACT_INSURANCE_EXPIRE = 6, FACT_ANNUAL_EXAM = 7,
			FACT_LICENCE_PLATE = 8, FACT_RESCUE_URL = 9, FACT_INSURANCE_REPORT = 10, FACT_INSURANCE_SELLING = 11,
			FACT_TOTAL_MILEAGE = 12, FACT_TOTAL_FUEL = 13, FACT_COUNT = 14;

	private String mCexNumber;
	private String mUserName = "";
	private String mPassword = "";
	private String mSoftVersion = "";
	private String mServerAddr;
	private int mPort;
	private int mStartType = START_TYPE_DEFAULT;
	private volatile int mState = STATE_INITIAL;
	private volatile int mSessionID;
	private volatile short mLoginFailedCode;
	private volatile String[] mFacts = new String[FACT_COUNT];
	private Activity mMainActivity;
	private IChangePassword mChangePasswordListener;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<IConnectionDirectorListener> mListeners = new CopyOnWriteArrayList<IConnectionDirectorListener>();
	private final List<IAlarmMessageReceiver> mAlarmReceivers = new CopyOnWriteArrayList<IAlarmMessageReceiver>();
	private final List<IViolationReceiver> mViolationReceivers = new CopyOnWriteArrayList<IViolationReceiver>();
	private final Map<Integer, IAnswer> mPending = new ConcurrentHashMap<Integer, IAnswer>();

	// background thread, its jobs and the socket it alone uses
	private final LinkedList<Runnable> mJobs = new LinkedList<Runnable>();
	private Thread mThread;
	private volatile boolean mQuit;
	private int mSeq;
	private int mLoginSeq;
	private long mLoginSentAt;
	private long mLastSent;
	private Socket mSocket;
	private InputStream mIn;
	private OutputStream mOut;
	private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();

	public ConnectionDirector(String cexNumber) {
		mCexNumber = cexNumber;
		Arrays.fill(mFacts, "");
	}

	public void startBackgroundThread() {
		synchronized (mJobs) {
			mQuit = false;
			if (mThread == null) {
				mThread = new Thread(new Runnable() {
					public void run() {
						loop();
					}
				}, "ConnectionDirector-" + mCexNumber);
				mThread.setDaemon(true);
				mThread.start();
			}
		}
	}

	/** The thread ends once its queued jobs are done, closing the socket. */
	public void stopBackgroundThread() {
		synchronized (mJobs) {
			mQuit = true;
			mJobs.notifyAll();
		}
	}

	public void exitLib() {
		stopBackgroundThread();
		mListeners.clear();
		mAlarmReceivers.clear();
		mViolationReceivers.clear();
		mPending.clear();
		mMainActivity = null;
		mChangePasswordListener = null;
	}

	public void setSoftVersion(String softVersion) {
		mSoftVersion = softVersion;
	}

	public String getLicencePlate() {
		return mFacts[FACT_LICENCE_PLATE];
	}

	public void triggerHeartbeat() {
		post(new Runnable() {
			public void run() {
				if (mState == STATE_LOGIN_OK) {
					write(nextSeq() + "|HEARTBEAT");
				}
			}
		});
	}

	/** false when not logged in; otherwise the answer comes on the main thread (code -1: none came). */
	public boolean sendRequest(String cmd, IAnswer answer, String... args) {
		return mState == STATE_LOGIN_OK && request(false, cmd, answer, args);
	}

	private boolean request(final boolean connect, String cmd, IAnswer answer, String... args) {
		final int seq = nextSeq();
		StringBuilder line = new StringBuilder().append(seq).append('|').append(cmd);
		for (String arg : args) {
			line.append('|').append(arg);
		}
		final String text = line.toString();
		if (answer != null) {
			mPending.put(seq, answer);
		}
		post(new Runnable() {
			public void run() {
				if ((mSocket == null && !(connect && connect())) || !write(text)) {
					deliver(mPending.remove(seq), -1, new String[0]);
				}
			}
		});
		return true;
	}

	private synchronized int nextSeq() {
		return ++mSeq;
	}

	private void post(Runnable job) {
		synchronized (mJobs) {
			mJobs.add(job);
			if (mThread == null) {
				startBackgroundThread();
				mQuit = true;
			}
			mJobs.notifyAll();
		}
	}

	private void loop() {
		while (true) {
			Runnable job;
			synchronized (mJobs) {
				job = mJobs.poll();
				if (job == null && mQuit) {
					closeSocket();
					mThread = null;
					return;
				}
				if (job == null && mSocket == null) {
					try {
						mJobs.wait();
					} catch (InterruptedException e) {
						// look again
					}
					continue;
				}
			}
			if (job != null) {
				job.run();
			} else {
				receive();
				tick();
			}
		}
	}

	private boolean connect() {
		mQuit = false;
		if (mSocket != null) {
			return true;
		}
		String addr = mServerAddr;
		int port = mPort;
		if (addr == null) {
			IGlobalConfig config = CEXContext.getGlobalConfig();
			addr = config.isTestServer() ? config.getTestServerIP() : config.getServerIP();
			port = config.isTestServer() ? config.getTestServerPort() : config.getServerPort();
		}
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(addr, port), 10000);
			socket.setSoTimeout(200);
			mIn = new BufferedInputStream(socket.getInputStream());
			mOut = socket.getOutputStream();
			mLine.reset();
			mSocket = socket;
			return true;
		} catch (Exception e) {
			Log.i(TAG, mCexNumber + " connect " + addr + ":" + port + " failed: " + e);
			return false;
		}
	}

	private void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				// closed anyway
			}
			mSocket = null;
		}
		for (Integer seq : mPending.keySet()) {
			deliver(mPending.remove(seq), -1, new String[0]);
		}
	}

	private void lost() {
		closeSocket();
		if (mState == STATE_LOGIN_OK || mState == STATE_STARTED) {
			setState(STATE_NETWORK_ERR);
		}
	}

	private boolean write(String line) {
		try {
			mOut.write((line + "\n").getBytes("UTF-8"));
			mOut.flush();
			mLastSent = System.currentTimeMillis();
			return true;
		} catch (IOException e) {
			lost();
			return false;
		}
	}

	private void receive() {
		try {
			int b;
			while ((b = mIn.read()) != -1) {
				if (b == '\n') {
					String line = new String(mLine.toByteArray(), "UTF-8");
					mLine.reset();
					dispatch(line.split("\\|", -1));
					return;
				}
				mLine.write(b);
			}
			lost();
		} catch (SocketTimeoutException e) {
			// nothing came
		} catch (IOException e) {
			lost();
		}
	}

	private void tick() {
		long now = System.currentTimeMillis();
		if (mState == STATE_STARTED && now - mLoginSentAt > 25000) {
			closeSocket();
			setState(STATE_LOGIN_ERR_NORESPONSE);
		} else if (mState == STATE_LOGIN_OK && mSocket != null && now - mLastSent > 60000) {
			write(nextSeq() + "|HEARTBEAT");
		}
	}

	private void dispatch(String[] f) {
		int seq = Integer.parseInt(f[0]);
		if (seq == 0) {
			if (f[1].equals("KICK")) {
				closeSocket();
				setState(STATE_ALREADY_LOGIN);
			}
			return;
		}
		int code = Integer.parseInt(f[2]);
		String[] payload = Arrays.copyOfRange(f, 3, f.length);
		if (seq != mLoginSeq) {
			deliver(mPending.remove(seq), code, payload);
		} else if (code == 0) {
			mSessionID = Integer.parseInt(payload[0]);
			mFacts = Arrays.copyOfRange(payload, 1, 1 + FACT_COUNT);
			setState(STATE_LOGIN_OK);
		} else {
			mLoginFailedCode = (short) code;
			closeSocket();
			setState(code == 1 ? STATE_LOGIN_ERR_USER_PASS : STATE_LOGIN_FAILED);
		}
	}

	private void deliver(final IAnswer answer, final int code, final String[] payload) {
		if (answer != null) {
			mMainHandler.post(new Runnable() {
				public void run() {
					answer.onAnswer(code, payload);
				}
			});
		}
	}

	private void setState(final int newState) {
		final int oldState = mState;
		if (oldState == newState) {
			return;
		}
		mState = newState;
		Log.i(TAG, mCexNumber + " state " + oldState + " -> " + newState);
		mMainHandler.post(new Runnable() {
			public void run() {
				for (IConnectionDirectorListener listener : mListeners) {
					listener.OnConnectionStateChanged(ConnectionDirector.this, newState, oldState);
				}
			}
		});
	}

	/** LOGIN or RELOGIN on a new connection. */
	private void login(final String... args) {
		post(new Runnable() {
			public void run() {
				if (args[0].equals("LOGIN") && mState == STATE_STARTED && mSocket != null) {
					return; // a login is already under way
				}
				closeSocket();
				setState(STATE_STARTED);
				if (!connect()) {
					setState(STATE_NETWORK_ERR);
					return;
				}
				mLoginSeq = nextSeq();
				mLoginSentAt = System.currentTimeMillis();
				StringBuilder line = new StringBuilder().append(mLoginSeq);
				for (String arg : args) {
					line.append('|').append(arg);
				}
				write(line.toString());
			}
		});
	}

	@Override
	public boolean start() {
		login("LOGIN", mUserName, mPassword, String.valueOf(mSessionID), mSoftVersion);
		return true;
	}

	@Override
	public boolean reLogin(int iType) {
		mSessionID = iType;
		login("RELOGIN", mUserName, String.valueOf(iType));
		return true;
	}

	@Override
	public boolean stop() {
		post(new Runnable() {
			public void run() {
				if (mState == STATE_LOGIN_OK && mSocket != null) {
					write(nextSeq() + "|LOGOUT");
				}
				closeSocket();
				mQuit = true;
				setState(STATE_STOPPED);
			}
		});
		return true;
	}

	@Override
	public int createConnectionDirector() {
		startBackgroundThread();
		return 0;
	}

	@Override
	public boolean deleteConnectionDirector() {
		post(new Runnable() {
			public void run() {
				closeSocket();
				mQuit = true;
			}
		});
		return true;
	}

	@Override
	public void setStartType(int iStartType) {
		mStartType = iStartType;
	}

	@Override
	public int getConnectionState() {
		return mState;
	}

	@Override
	public boolean addConnectionDirectorListener(IConnectionDirectorListener connectionDirectorListener) {
		return !mListeners.contains(connectionDirectorListener) && mListeners.add(connectionDirectorListener);
	}

	@Override
	public boolean removeConnectionDirectorListener(IConnectionDirectorListener connectionDirectorListener) {
		return mListeners.remove(connectionDirectorListener);
	}

	@Override
	public boolean requestServerChangePassword(final IChangePassword changePasswordListener, String strOldPass,
			String strNewPass) {
		mChangePasswordListener = changePasswordListener;
		return sendRequest("CHPWD", new IAnswer() {
			public void onAnswer(int code, String[] payload) {
				if (mChangePasswordListener == changePasswordListener) {
					mChangePasswordListener = null;
					changePasswordListener.OnChangePasswordResult(code == 0 || code == 1 ? code
							: IChangePassword.RESULT_FAILED);
				}
			}
		}, strOldPass, strNewPass);
	}

	@Override
	public void requestCancelChangePassword(IChangePassword changePasswordListener) {
		if (mChangePasswordListener == changePasswordListener) {
			mChangePasswordListener = null;
		}
	}

	/** Needs no login: opens a connection of its own when there is none. */
	@Override
	public boolean requestUserRegister(final IUserRegisterListener userRegisterListener, final String userName,
			String password) {
		return request(true, "REGISTER", new IAnswer() {
			public void onAnswer(int code, String[] payload) {
				userRegisterListener.OnUserRegisterResult(userName, code == 0 ? IUserRegisterListener.RESULT_OK
						: code == 2 ? IUserRegisterListener.RESULT_ALREADY_REGISTERED
								: IUserRegisterListener.RESULT_FAILED);
			}
		}, userName, password);
	}

	@Override
	public boolean requestServerRescueConfirm(int iConfirmType) {
		return sendRequest("RESCUE", null, String.valueOf(iConfirmType));
	}

	@Override
	public int BusinessRecordREQ(short iRecordType) {
		return sendRequest("BUSINESS", null, String.valueOf(iRecordType)) ? 0 : -1;
	}

	@Override
	public String getCexNumber() {
		return mCexNumber;
	}

	@Override
	public void setCexNumber(String strNumber) {
		mCexNumber = strNumber;
	}

	@Override
	public void setUserName(String strName) {
		mUserName = strName;
	}

	/** Takes the password as MD5, as stored. */
	@Override
	public void setPassword(String strPass) {
		mPassword = strPass;
	}

	@Override
	public void setServerAddress(String strServerAddr, int iPort) {
		mServerAddr = strServerAddr;
		mPort = iPort;
	}

	@Override
	public int getSessionID() {
		return mSessionID;
	}

	@Override
	public void setSessionID(int iSessionID) {
		mSessionID = iSessionID;
	}

	@Override
	public short getLoginFailedCode() {
		return mLoginFailedCode;
	}

	private double number(int fact) {
		try {
			return Double.parseDouble(mFacts[fact]);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String getServiceCenterNumber() {
		return mFacts[FACT_SERVICE_CENTER];
	}

	@Override
	public String getSubCenterID() {
		return mFacts[FACT_SUB_CENTER];
	}

	@Override
	public float getMileageCorrectionFactor() {
		return (float) number(FACT_MILEAGE_FACTOR);
	}

	@Override
	public float getFuelCorrectionFactor() {
		return (float) number(FACT_FUEL_FACTOR);
	}

	@Override
	public String GetNextMaintenanceDate() {
		return mFacts[FACT_MAINTENANCE_DATE];
	}

	@Override
	public double GetNextMaintenanceMileage() {
		return number(FACT_MAINTENANCE_MILEAGE);
	}

	@Override
	public String GetInsuranceExpireDate() {
		return mFacts[FACT_INSURANCE_EXPIRE];
	}

	@Override
	public String GetCarAnnualExamDate() {
		return mFacts[FACT_ANNUAL_EXAM];
	}

	@Override
	public String getRescueServiceDetailURL() {
		return mFacts[FACT_RESCUE_URL];
	}

	@Override
	public String getInsuranceReportNumber() {
		return mFacts[FACT_INSURANCE_REPORT];
	}

	@Override
	public String getInsuranceSellingNumber() {
		return mFacts[FACT_INSURANCE_SELLING];
	}

	@Override
	public double getTotalMileage() {
		return number(FACT_TOTAL_MILEAGE);
	}

	@Override
	public double getTotalFuelComsumption() {
		return number(FACT_TOTAL_FUEL);
	}

	/** Keeps the target (InfoManager, and naviSp for TelPhoneReceiver at the call's end) and notifies it. */
	@Override
	public void getSmsMessageForNavi(Map<String, Object> poiInfo) {
		Context context = CEXContext.getGlobalConfig().getSavedContext();
		String name = (String) poiInfo.get("name");
		String latitude = (String) poiInfo.get("latitude");
		String longtitude = (String) poiInfo.get("longtitude");
		InfoManagerData data = CEXContext.getInfoManager(mCexNumber).addInfoManager(name, InfoManager.TYPE_NAVI, latitude, longtitude);
		context.getSharedPreferences("naviSp", Context.MODE_PRIVATE).edit().putString("name", name)
				.putString("latitude", latitude).putString("longtitude", longtitude).commit();
		Intent intent = new Intent(context, NaviInfoDetialActivity.class).putExtra("data", data)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String title = context.getString(R.string.receiv_naviInfo);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setTicker(title).setContentTitle(title).setContentText(name).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.receiv_naviInfo, notification);
	}

	@Override
	public void getSmsMessageForAlarm(AlarmData alarmData) {
		for (IAlarmMessageReceiver receiver : mAlarmReceivers) {
			receiver.onAlarmMessage(alarmData);
		}
	}

	@Override
	public void setMainActivity(Activity mainActivity) {
		mMainActivity = mainActivity;
	}

	@Override
	public void addIAlarmMessageReceiver(IAlarmMessageReceiver receiver) {
		if (!mAlarmReceivers.contains(receiver)) {
			mAlarmReceivers.add(receiver);
		}
	}

	@Override
	public void addIViolationReceiver(IViolationReceiver receiver) {
		if (!mViolationReceivers.contains(receiver)) {
			mViolationReceivers.add(receiver);
		}
	}

	@Override
	public void OnUserChanged(String oldUserName, String newUserName) {
	}
}
