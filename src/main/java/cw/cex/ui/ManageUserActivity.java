/*
 * Shows every device user stored in the global config with its connection state, saved-password
 * flag and default-user mark, and lets the user log users in or out singly or all at once, add
 * users, delete them and pick the default. updateListView rebuilds mInfoList through getMuiltData,
 * registers this activity on each connection director and binds a new ManageUserAdapter, which
 * calls back into the IMuiltUserListener methods here. Director callbacks and adapter requests
 * change entries in mInfoList in place and then refresh the adapter. mCurUserId indexes the entry
 * shown in the header. Default-user changes and login requests are forwarded to the static
 * mListener list, which those loops expect addListener to have filled, because it starts null.
 */
package cw.cex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.CreateConnectiondirector;
import cw.cex.ui.multiuser.IMuiltUserDataReceiver;
import cw.cex.ui.multiuser.IMuiltUserListener;
import cw.cex.ui.multiuser.ManageUserAdapter;
import cw.cex.ui.multiuser.ManageUserInfo;
import cw.cex.ui.util.MD5Tool;
import cw.cex.ui.util.WaitingPop;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own adapter callback target, connection-state listener and list and button
 * handler, so every user action and state change lands on this one instance.
 */
public class ManageUserActivity extends Activity implements
		IMuiltUserDataReceiver, IMuiltUserListener,
		OnItemLongClickListener, IConnectionDirectorListener,
		OnItemClickListener,OnClickListener {

	protected static final String TAG = "Muilt";
	private ListView listView;
	private TextView mTxtState;
	private TextView mTxtUserName;
	private ImageView mImgUserState; 
	private ImageButton mBtnHomes;
	private Button mBtnAllLand;
	private Button mBtnAllCancel;
	private Button mBtnNewUser; 

	/**
	 * Rebuilt from scratch on each getMuiltData call, one entry per stored user name in config
	 * order; adapter, header and long-click deletion all work from this list.
	 */
	public List<ManageUserInfo> mInfoList;
	/**
	 * Index into mInfoList of the user shown in the header; set from the current CEX number, by
	 * item clicks and adjusted on deletion.
	 */
	private int mCurUserId = 0;
	/**
	 * Static, so it is shared by every instance of this activity and outlives any one of them;
	 * null until addListener first runs.
	 */
	private static ArrayList<IMuiltUserListener> mListener;
	private ManageUserAdapter mInfoAdapter;
	/**
	 * Holds the password field of the most recently built dialog; the OK handler reads it at click
	 * time.
	 */
	private EditText edit;
	private WaitingPop mWaitWindow;
	
	/**
	 * These codes are compared with values from IConnectionDirector; only STATE_INITIAL and
	 * STATE_STOPPED count as not logged in, so the error states 3 to 5 still mark an entry as
	 * logged in.
	 */
	final int STATE_INITIAL = 1;
	final int STATE_LOGIN_OK = 2;
	final int STATE_LOGIN_ERR_NORESPONSE = 3;
	final int STATE_LOGIN_ERR_USER_PASS = 4;
	final int STATE_NETWORK_ERR = 5;
	final int STATE_STARTED = 6;
	final int STATE_STOPPED = 7;
	final int STATE_ALREADY_LOGIN =8;//此用户已经在别处登陆
	private ImageButton btnExplain;
	private final int LonginedImgID =  R.drawable.muiltuser_connection;
	private final int UnLoginImgID =  R.drawable.muiltuser_unconnection;
	private PopupWindow mPopupWindow;
	private View mview;
	private Button btnConfirm ;
	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.multiuser_manage);
		((TextView) findViewById(R.id.TextTitle)).setText(this.getResources()
				.getString(R.string.title_usermanage));

		mTxtState = (TextView) findViewById(R.id.multiuser_txt_state);
		mTxtUserName = (TextView) findViewById(R.id.multiuser_txt_username);
		mImgUserState = (ImageView) findViewById(R.id.multiuser_image_state);
		mBtnHomes = (ImageButton) findViewById(R.id.btnBack);
		mBtnAllLand = (Button) findViewById(R.id.multiuser_btn_login);
		mBtnAllCancel = (Button) findViewById(R.id.multiuser_btn_cancel);
		mBtnNewUser = (Button) findViewById(R.id.multiuser_btn_new);
		
		mBtnHomes.setOnClickListener(this);  
		mBtnAllLand.setOnClickListener(this);  
		mBtnAllCancel.setOnClickListener(this);
		mBtnNewUser.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.multiuser_listview);
		// Needs listView and the header views found first, because it binds the adapter and writes
		// the state text and icon.
		updateListView(true);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		mWaitWindow = new WaitingPop(this);
		
		btnExplain = (ImageButton)findViewById(R.id.btnHome);
		btnExplain.setVisibility(View.VISIBLE);
		btnExplain.setImageResource(R.drawable.ic_title_btn_info);
		btnExplain.setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
				// check builds the popup only on the first tap; later taps reuse it, and the view
				// check inflates on those taps is never attached.
				check();
				mPopupWindow.showAtLocation((View) ManageUserActivity.this.findViewById(R.id.btnBack),Gravity.CENTER, 0, 0);				
			}
		});
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("Muilt", "onNewIntent ");
	}

	private void check(){
		mview = getLayoutInflater().inflate(R.layout.muiltusermanage_explain, null);
		if(mPopupWindow == null){
            mPopupWindow = new PopupWindow(mview,LayoutParams.FILL_PARENT ,LayoutParams.FILL_PARENT);
			mPopupWindow.setFocusable(true);
			
			btnConfirm = (Button) mview.findViewById(R.id.usermanage_explain_btn);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mPopupWindow != null && mPopupWindow.isShowing()) {  
						mPopupWindow.dismiss();  
			        }  						
				}
			});
            
            
		}
}
	/**
	 * 初始化参数 ，确保每个用户信息在mInfoList里存在
	 */
	private void getMuiltData(boolean isFrist) {
		// 1、 获取所有的device
		// 2、获取本地的对象connectdirecter、堆editor
		// 3、绑定监听

		String[] userName = CEXContext.getGlobalConfig()
				.getAllDeviceUserName();
		// Each entry starts from the constructor values given here; the passes below overwrite
		// state, logged-in and remembered flags where they find a match.
		mInfoList = new ArrayList<ManageUserInfo>();
		// --所有用户登陆信息相关变量设置
		List<String> autoLoginList = CEXContext.getGlobalConfig().getAutoLoginUsers();// 自动登录或手动上线的用户
		// Unlike autoLoginList, this list is used below without a null check, so the config must
		// return a list here.
		ArrayList<String> rememberName = (ArrayList<String>) CEXContext.getGlobalConfig().getSavePasswordUserList();// 保存密码的用户

		// 将手机上持久化保存的 username 添加到全局变量
		String defUserName = CEXContext.getCurrentCexNumber();
		// If several names match the current CEX number the last one wins; if none match,
		// mCurUserId keeps its earlier value. Example: names a, b, c with current b gives
		// mCurUserId 1.
		for (int i = 0; i < userName.length; i++) {
			mInfoList.add(new ManageUserInfo(userName[i], 0, false));
			if (userName[i].equals(defUserName)) {
				mCurUserId = i;
			}
		}

		// 获取 自动登录过的状态
		if (autoLoginList != null) {
			for (int i = 0; i < mInfoList.size(); i++) {//寻找自动登录的用户
				for (int j = 0; j < autoLoginList.size(); j++) {
					if (mInfoList.get(i).getmUserName()//mInfoList： 所有的手机里存储过的用户名
							.equals(autoLoginList.get(j))) {
						// The director for an auto-login user is asked for its live state, which
						// decides the logged-in flag: state 7 gives false, state 2 gives true.
						int state = CEXContext.getConnectionDirector(autoLoginList.get(j))
								.getConnectionState();
						mInfoList.get(i).setmState(state);
						if (state == STATE_STOPPED|| state == STATE_INITIAL) {
							mInfoList.get(i).setmIsLand(false);
						} else {
							mInfoList.get(i).setmIsLand(true);
						}
						Log.i("Muilt", "所有自动登录的用户 " + autoLoginList.get(j) + " 状态"
								+ state);
					}
				}
			}
		}

		// 获取记住密码的用户
		for (int i = 0; i < rememberName.size(); i++) {
			// Stops at the first matching entry, so a name listed twice in mInfoList is marked
			// only once.
			for (int j = 0; j < mInfoList.size(); j++) {
				if (mInfoList.get(j).getmUserName().equals(rememberName.get(i))) {
					mInfoList.get(j).setmIsRemember(true);
					Log.i("Muilt", "所有记住密码的用户 " + rememberName.get(i));
					break;
				}
			}
		}
		
		//设置监听器
		if(isFrist){
		// Runs only when isFrist is true; removing before adding keeps a single registration of
		// this activity even when the method runs again, and it overwrites states for every
		// director, not only auto-login users.
		List<IConnectionDirector> connectList = CEXContext.getAllIConnectionDiretor();
		
		for (int i = 0; i < connectList.size(); i++) {
			IConnectionDirector connection = connectList.get(i);
			connection.removeConnectionDirectorListener(this);
			connection.addConnectionDirectorListener(this);
			// A director whose number is not in mInfoList gives -1 and is skipped.
			int index =  getListItemIndex(connectList.get(i).getCexNumber());
			if(mInfoList != null )
				if (index >= 0 && index < mInfoList.size()) {
					int state = connection.getConnectionState();
					mInfoList.get(index).setmState(state);

					if (state == STATE_STOPPED
							|| state == STATE_INITIAL) {
						mInfoList.get(index).setmIsLand(false);
					} else {
						mInfoList.get(index).setmIsLand(true);
					}
				Log.i("MuiltLineaner", "设置 " + connection.getCexNumber()+" 监听");
				}			
		}
	}
		
	}

	/**
	 * @param userName
	 * @return 此用户在mInfoList中所在的位置
	 */
	private int getListItemIndex(String userName) {
		// Linear search returning the first matching position, or -1 for a null or empty list or
		// no match.
		if(mInfoList== null || mInfoList.size() == 0)
			return -1;
		else
			for (int i = 0; i < mInfoList.size(); i++) {
				if (mInfoList.get(i).getmUserName().equals(userName))
					return i;
			}
		
		
		
		return -1;
	}

	// //////////////////多用户功能方法/////////////////////////////

	public static void addListener(IMuiltUserListener listener) {
		// Created lazily so the first caller needs no setup.
		if (mListener == null) {
			mListener = new ArrayList<IMuiltUserListener>();
		}
		mListener.add(listener);
	}

	public static void removeListener(IMuiltUserListener listener) {
		// Expects addListener to have run first; mListener is null until then.
		mListener.remove(listener);
	}


	// After press " 登 陆查看，保存密码 check box"
	@Override
	public void requestUserRememberPassword(String userName, boolean isRemember) {

		// The argument is inverted before storing: false turns remembering on, true turns it off.
		// Turning it on for a user not in STATE_LOGIN_OK first asks for the password.
		if (!isRemember) {
			// 如果此用户已经登陆
			boolean isLogin = false;

			for (int i = 0; i < mInfoList.size(); i++) {
				if (mInfoList.get(i).getmUserName().equals(userName)) {
					if (mInfoList.get(i).getmState() == STATE_LOGIN_OK) {
						isLogin = true;						
					}
					break;
				}
			}

			if (isLogin) {
				// In this branch isRemember is false, so the expression yields true.
				modifyPasswordState(userName, !isRemember == true ? true : false);			
			} else {
			  // Mode 1 only stores the hashed password and turns remembering on; it does not
			  // connect.
			  inputPassword(userName,1);
			}
		} else { //取消 记住密码
			modifyPasswordState(userName, !isRemember );
		}

	}
	
	/**
	 * Persists the flag as 1 or 0, then updates the first matching entry and refreshes the list.
	 */
	private void modifyPasswordState(String userName,boolean isRemember) {
		if (isRemember) {
			CEXContext.getGlobalConfig().setsavePasswordflag(userName, 1);
		} else{
			CEXContext.getGlobalConfig().setsavePasswordflag(userName, 0);
		}

		// When a director already exists, turning remembering on copies the stored KEY_PASSWORD
		// value into it.
		if (isExistInAllConDirector(userName)) {
			Log.i(TAG, " 存在con");
			// 如果已经连接 ，则 将密码保持
			if (isRemember)
				CEXContext
				.getConnectionDirector(userName)
				.setPassword(
						CEXContext
								.getPreference(userName)
								.getPreference(
										IPreference.KEY_PASSWORD)
								.getValue());
		}

		for (int i = 0; i < mInfoList.size(); i++) {
			if (mInfoList.get(i).getmUserName().equals(userName)) {
				mInfoList.get(i).setmIsRemember(isRemember); // 将此用户状态设置为
																// 记住密码
				mInfoAdapter.setList(mInfoList);
				mInfoAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void requestDefaultUser(String userName) {
		Log.i(TAG, "DefaultUser " + userName);
		// Persists the default, then forwards it to every registered listener; mCurUserId and the
		// header are left unchanged.
		CEXContext.getGlobalConfig().setDefaultDevice(userName);
		for (int i = 0; i < mListener.size(); i++) {
			mListener.get(i).requestDefaultUser(userName);
		}
	}

	@Override
	public void receiveUserLoginState(String userName, int state) {
		Log.i("Muilt", "user = " + userName + "    state=" + state);
		// Updates the state of every matching entry but leaves the logged-in flag as it was,
		// unlike OnConnectionStateChanged.
		if (mInfoList != null && mInfoList.size() > 0) {
			for (int i = 0; i < mInfoList.size(); i++) {
				if (mInfoList.get(i).getmUserName().equals(userName)) {
					mInfoList.get(i).setmState(state);
				}
			}
			mInfoAdapter.setList(mInfoList);
			mInfoAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void OnConnectionStateChanged(IConnectionDirector director, int newState, int oldState) {
		Log.i(TAG, "收到数据  state :" + newState + "name " + director.getCexNumber());
		// Sets both state and logged-in flag with the same rule as getMuiltData, for the first
		// matching entry only.
		for (int i = 0; i < mInfoList.size(); i++) {
			if (mInfoList.get(i).getmUserName().equals(director.getCexNumber())) {
				mInfoList.get(i).setmState(newState);
				if (newState == STATE_INITIAL || newState == STATE_STOPPED) {
					mInfoList.get(i).setmIsLand(false);
				} else {
					mInfoList.get(i).setmIsLand(true);
				}
				mInfoAdapter.setList(mInfoList);
				mInfoAdapter.notifyDataSetChanged();
				break;
			}
		}

		// 默认用户的状态变化时刷新顶部显示
		String curUserName = CEXContext.getGlobalConfig().getDefaultDeviceUserName();
		// The header is refreshed only when the changed director belongs to the configured default
		// user.
		if (director.getCexNumber().equals(curUserName)) {
			updataCurUserState(curUserName);
		}
	}

	@Override
	public void OnReceivedServerMessage(IConnectionDirector director, String message, int type) {
	}

	@Override
	public void requestUserLogin(String userName) {

		// Listeners hear the request before the local toggle runs.
		for (int i = 0; i < mListener.size(); i++) {
			mListener.get(i).requestUserLogin(userName);
		}

		// 手动上线（ 登陆 -- 记住密码 ） 自动登陆
		// 如果此用户已经上线 - 则 下线
		for (int i = 0; i < mInfoList.size(); i++) {
			if (mInfoList.get(i).getmUserName().equals(userName)) {
				
				Log.i(TAG, "状态 = " + mInfoList.get(i).getmState() + "  用户名="
						+ userName + " isRemember ="
						+ mInfoList.get(i).getmIsRemember());

				// 多用户用到的重要数据是 mState 和 mIsRemember

				boolean isLand = mInfoList.get(i).getIsLand();

				//1、状态为登陆 -- 下线 
				if (isLand) {
				
						// The flag flips at once, before the director reports; a later
						// OnConnectionStateChanged overwrites it with the real state.
						mInfoList.get(i).setmIsLand(!isLand);
						Log.i(TAG, "1 状态登录 记住密码 下线" + userName);
						
						//下线
						CEXContext.getConnectionDirector(userName).stop(); // off line
						// Clearing the auto-login flag keeps getMuiltData from listing this user
						// as auto-login on the next rebuild.
						CEXContext.getGlobalConfig().setAuto_Login(userName, 0);// 去除自动登录标志		
				} else if (!isLand && mInfoList.get(i).getmIsRemember()) {// 3 状态未登录 记住密码 -- 上线
																		
					Log.i(TAG, "3状态未登录 记住密码 上线   增加监听 "+userName);
					
					mInfoList.get(i).setmIsLand(!isLand);
					
					// The stored KEY_PASSWORD value is passed as is; inputPassword writes it as an
					// MD5 hash.
					if (!(isExistInAllConDirector(userName))) {			
						Log.i(TAG, "不存在现有连接  创建新连接"+userName);

						String pasword = CEXContext
								.getPreference(userName)
								.getPreference(IPreference.KEY_PASSWORD)
								.getValue();
						CreateConnectiondirector cd = new CreateConnectiondirector(
								this);
						cd.StartNewDirector(userName, pasword);
								}
					
					// Remove then add keeps a single registration, whether the director is new or
					// already existed.
					IConnectionDirector Icd = CEXContext.getConnectionDirector(userName);
                    Icd.removeConnectionDirectorListener(this);
                    Icd.addConnectionDirectorListener(this);                    
					Icd.start();

					CEXContext.getGlobalConfig()
							.setAuto_Login(userName, 1);// 增加自动登录标志
				} else if (!isLand && !mInfoList.get(i).getmIsRemember()){
					// With no saved password the user is prompted; mode 2 creates and starts a
					// director from the typed password.
					Log.i(TAG, "4 状态未登录 未 记住密码 弹出对话框");					
					inputPassword(userName,2);
			}
		}
	 }
			// One refresh after the loop covers all three branches.
			mInfoAdapter.setList(mInfoList);
			mInfoAdapter.notifyDataSetChanged();
	}

	/**
	 * Matches directors by CEX number in a linear scan; false for a null or empty director list.
	 */
	boolean isExistInAllConDirector(String userName) {
		Log.i(TAG, " isExistInAllConDirector");
		List<IConnectionDirector> list = CEXContext.getAllIConnectionDiretor();
		if (list == null || list.size() == 0) {
			Log.i(TAG, " List <IConnectionDirector>list is null or size = 0");
			return false;
		} else {
			for (int i = 0; i < list.size(); i++) {
				Log.i(TAG, " list name = " + list.get(i).getCexNumber()
						+ "   username = " + userName);
				if (list.get(i).getCexNumber().equals(userName)) {
					Log.i(TAG, " list return true");
					return true;
				}
			}
			return false;
		}
	}

	// 单击设置此用户为默认用户
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// mCurUserId is set even when position is out of range; only the in-range branch touches
		// the adapter and header.
		mCurUserId = position;
		String curUser = "";
		if (position < mInfoList.size() && position >= 0) {
			curUser = mInfoList.get(position).getmUserName();
			// The adapter highlights by name, so the marker follows the clicked row.
			mInfoAdapter.mCurUserName = curUser;
			mInfoAdapter.notifyDataSetChanged();
			
			String curUserName = mInfoList.get(mCurUserId).getmUserName();
			String state = this.getResources().getString(R.string.noLogin);
			
			mImgUserState.setImageResource(UnLoginImgID);
			// STATE_ALREADY_LOGIN falls into default, which only breaks, so its message is kept.
			switch (mInfoList.get(mCurUserId).getmState()) {
			case STATE_INITIAL:
				state = this.getResources().getString(R.string.noLogin);
				break;
			case STATE_LOGIN_OK:
				state = getString(R.string.connect_ok);				
				mImgUserState.setImageResource(LonginedImgID);
				break;
			case STATE_LOGIN_ERR_NORESPONSE:
				state = this.getResources().getString(R.string.connect_error);
				break;
			case STATE_LOGIN_ERR_USER_PASS:
				state = this.getResources().getString(R.string.connect_error);
				break;
			case STATE_NETWORK_ERR:
				state = this.getResources().getString(R.string.connect_false);
				break;
			case STATE_STARTED:
				state = this.getResources().getString(R.string.connect_start);
				break;
			case STATE_STOPPED:
				state = this.getResources().getString(R.string.connect_stop);
				break;
			case STATE_ALREADY_LOGIN:
				state = this.getResources().getString(R.string.main_already_login);				
			default:
				break;
			}

			mTxtState.setText(state);
			mTxtUserName.setText(curUserName);
		}
		
		// 通知其他监听者默认用户已改变
		for (int i = 0; i < mListener.size(); i++) {
			// Listeners receive an empty string when position was out of range; the config itself
			// is only written in onDestroy.
			mListener.get(i).requestDefaultUser(curUser);
		}

	}

	@Override
	protected void onDestroy() { 
		super.onDestroy();
		
		// The bounds check also rejects -1, which getListItemIndex can leave in mCurUserId after a
		// deletion.
		if(mInfoList!=null &&mInfoList.size()>mCurUserId && mCurUserId > -1){
			CEXContext.getGlobalConfig().setDefaultDevice(
						mInfoList.get(mCurUserId).getmUserName());
			for (int i = 0; i < mListener.size(); i++) {
				mListener.get(i).requestDefaultUser(mInfoList.get(mCurUserId).getmUserName());
			}
		}
		
		// Unregisters from every director so state callbacks stop reaching this finished activity.
		List<IConnectionDirector> connect = CEXContext.getAllIConnectionDiretor(); 
			for(int i=0;i<connect.size();i++){
				connect.get(i).removeConnectionDirectorListener(this);
			}		
	}

	private void updateListView(boolean isFrist) {
		getMuiltData(isFrist);
		// With an empty list, size minus one is -1 and mCurUserId of 0 fails the test, so no
		// adapter is created or bound.
		if (mCurUserId <= (mInfoList.size() - 1)) {
			String curUserName = CEXContext.getGlobalConfig()
					.getDefaultDeviceUserName();
			// The adapter is built with the configured default name, which the highlight uses,
			// while the header state comes from the entry at mCurUserId.
			mInfoAdapter = new ManageUserAdapter(this, mInfoList, this,
					curUserName);
			listView.setAdapter(mInfoAdapter);

			updataCurUserState(curUserName);

			 

		}
	}

	private void updataCurUserState(String curUserName) {//刷新当前用户
		String state = this.getResources().getString(R.string.noLogin);
		mImgUserState.setImageResource(UnLoginImgID);
		// Reads the entry at mCurUserId, so the state shown belongs to that entry even though the
		// name shown is the argument.
		switch (mInfoList.get(mCurUserId).getmState()) {
		case STATE_INITIAL:
			state = this.getResources().getString(R.string.noLogin);
			break;
		case STATE_LOGIN_OK:
			state = getString(R.string.connect_ok);			
			mImgUserState.setImageResource(LonginedImgID);
			break;
		case STATE_LOGIN_ERR_NORESPONSE:
			state = getString(R.string.connect_error);
			break;
		case STATE_LOGIN_ERR_USER_PASS:
			state = getString(R.string.connect_error);
			break;
		case STATE_NETWORK_ERR:
			state = getString(R.string.connect_false);
			break;
		case STATE_STARTED:
			state = getString(R.string.connect_start);
			break;
		case STATE_STOPPED:
			state = getString(R.string.connect_stop);
			break;
		case STATE_ALREADY_LOGIN:
				state = getString(R.string.main_already_login);		
		default:
			break;
		}

		mTxtState.setText(state);
		mTxtUserName.setText(curUserName);
	}

	////////////BUTTON CTR//////////////////////
	
	@Override
	public void onClick(View v) { 
		// Dispatches on the view id, since all four buttons share this listener.
		int Id = v.getId();
		if(Id == R.id.btnBack)
			this.finish();
		else if(Id == R.id.multiuser_btn_login)// 一键登陆
		{
			String[] allUser = CEXContext.getGlobalConfig().getAllDeviceUserName();
			final List<String> savePwdUser = CEXContext.getGlobalConfig()
					.getSavePasswordUserList();
			
			// Counts only are compared: 3 users with 3 saved passwords come online with no dialog,
			// 0 saved shows a notice, and 1 of 3 asks to confirm first.
			if (allUser.length > 0 && allUser.length == savePwdUser.size()) {
				// 所有用户都保存了密码，直接批量上线
				for (int i = 0; i < savePwdUser.size(); i++) {
					// requestUserLogin creates and starts a director for a remembered user whose
					// entry is not yet marked logged in.
					if (isExistInAllConDirector(savePwdUser.get(i)))
						CEXContext.getConnectionDirector(savePwdUser.get(i)).start();
					else
						requestUserLogin(savePwdUser.get(i));
					for (int j = 0; j < mInfoList.size(); j++) {
						if (mInfoList.get(j).getmUserName()
								.equals(savePwdUser.get(i)))
							mInfoList.get(j).setmIsLand(true);
					}
				}
			} else if(savePwdUser.size() ==0){
				// Informational only; both buttons just close the dialog.
				new AlertDialog.Builder(this).setTitle(R.string.notify).setMessage(
						R.string.noSavepwdUser).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) { 
								
							}
						}).setNegativeButton(R.string.cancel,null).create().show();				
			}else if(savePwdUser!=null && savePwdUser.size()>0){
				// With only some passwords saved, only those users are brought online, and only
				// after OK.
				new AlertDialog.Builder(this).setTitle(R.string.notify).setMessage(
						R.string.onlineOrNot).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) { 
								//批量上线
								for (int i = 0; i < savePwdUser.size(); i++) {
									if (isExistInAllConDirector(savePwdUser.get(i)))
										CEXContext.getConnectionDirector(savePwdUser.get(i)).start();
									else
										requestUserLogin(savePwdUser.get(i));
									for (int j = 0; j < mInfoList.size(); j++) {
										if (mInfoList.get(j).getmUserName()
												.equals(savePwdUser.get(i)))
											mInfoList.get(j).setmIsLand(true);
									}										
								}
								mInfoAdapter.setList(mInfoList);
								mInfoAdapter.notifyDataSetChanged();
							}
						}).setNegativeButton(R.string.cancel,null).create().show();	
			}														

			// Runs before any dialog choice; the OK handler refreshes again once entries have
			// changed.
			mInfoAdapter.setList(mInfoList);
			mInfoAdapter.notifyDataSetChanged();
			
		}
		else if(Id == R.id.multiuser_btn_cancel){//一键取消
			
			   // The waiting window is set up and shown before the task starts.
			   mWaitWindow.showProgressBar();
			   mWaitWindow.hiddenBtnCancel();
			   mWaitWindow.showAsDropDown(findViewById(R.id.btnBack));
			   
				
				WaitWinAsyncTask waitWin = new WaitWinAsyncTask(mWaitWindow,mInfoList);
		        waitWin.execute(1000);
		        
				//修改UI界面
				for (int i = 0; i < mInfoList.size(); i++) {
					// Entries are marked logged out at once, not after the task finishes.
					mInfoList.get(i).setmIsLand(false);
				}
				mInfoAdapter.setList(mInfoList);
				mInfoAdapter.notifyDataSetChanged();
				
		}else if(Id == R.id.multiuser_btn_new){
			// The extra tells the login screen which activity opened it; request code 56 is not
			// checked in onActivityResult.
			Intent it = new Intent(this, LoginAvtivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("Activity", "ManageUserActivity");
			it.putExtras(bundle);
			startActivityForResult(it, 56);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebuilds the list whatever the result, which also registers this activity on any
		// director the login screen created.
		updateListView(true);
		Log.i(TAG, "登陆返回");
		requestDefaultUser(CEXContext.getCurrentCexNumber());
	}

	//onItemLongClick 依赖 IConnectionDirectorListener, OnItemClickListener
	// 长按删除选定的用户
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Out-of-range positions do nothing, and with one user left there is no deletion dialog.
		if (mInfoList != null && mInfoList.size() > position && position >= 0) {
			final String userName = mInfoList.get(position).getmUserName();

			final int index = position;

			if (mInfoList == null || mInfoList.size() <= 1) {
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.deleteUser)
						.setMessage(
								this.getResources().getString(
										R.string.delOrNot)
										+ userName + "?")
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										//删除的是默认用户时需要重新设置默认用户
										String curUserNmae = CEXContext.getCurrentCexNumber();//默认用户
										// When the default user is deleted, the default moves to
										// index 0, or to index 1 if index 0 is the one being
										// deleted.
										if(curUserNmae.equals(mInfoList.get(index).getmUserName())){
											Log.i(TAG," 要删除的用户index="+index+"  name = "+mInfoList.get(index).getmUserName());
											int indexset = 0 ;
											if(index == 0)
												indexset=1;
											String name = mInfoList.get(indexset).getmUserName();//index为被删除的用户，需要调整为默认用户的话需调整成另一个用户
											CEXContext.getGlobalConfig().setDefaultDevice(name);
											requestDefaultUser(name);
										}
										Log.i(TAG, "删除"+userName+"成功");
										// The director is stopped and unregistered before being
										// deleted, so no further state callbacks arrive for it.
										CEXContext.getConnectionDirector(
												userName).stop();
										CEXContext.getConnectionDirector(
												userName).removeConnectionDirectorListener(ManageUserActivity.this);
										CEXContext
												.deleteConnectionDirector(userName);
										if (CEXContext
												.getGlobalConfig()
												.deleteDeviceByUserName(
														userName)) {																		
														// The entry goes only when the config deletion
														// succeeds. Example: mCurUserId 2 and index 0
														// deleted gives mCurUserId 1.
														mInfoList.remove(index);
														if (index < mCurUserId)
															mCurUserId--;
														else if (index == mCurUserId)
															mCurUserId = getListItemIndex(CEXContext.getCurrentCexNumber());
												}
										// Header and highlight are refreshed from the adjusted
										// index.
										mInfoAdapter.mCurUserName = mInfoList.get(mCurUserId).getmUserName();
										updataCurUserState(mInfoAdapter.mCurUserName);
										mInfoAdapter.setList(mInfoList);
										mInfoAdapter.notifyDataSetChanged();
									}

								}).setNegativeButton(R.string.cancel, null)
						.show();
			}
		}

		// Returns true in every path, so the long press is consumed and no click follows.
		return true;
	}

	   /**
	    * Mode 1 saves the user name and hashed password and turns remembering on; any other mode
	    * starts a new director with the hash.
	    */
	   private void inputPassword(String username,int iControl) {
		      // 取得自定义View
		      LayoutInflater inflater = getLayoutInflater();
		      View layout = inflater.inflate(R.layout.input_password,
		          (ViewGroup)findViewById(R.id.inputLayout));
		      edit = (EditText) layout.findViewById(R.id.inputPassword);
		      // 创建对话框
		      AlertDialog.Builder builder = new AlertDialog.Builder(this);
		      builder.setTitle(getString(R.string.input)+username+getString(R.string.password));
		      // 设置对话框View
		      builder.setView(layout);
		      // 设置PositiveButton
		      builder.setPositiveButton(getString(R.string.ok),
		          new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		              String password = edit.getText().toString().trim();  
		              
		              // Input that is empty after trimming does nothing, and the dialog just
		              // closes.
		              if(!password.equals(""))
		            	  {
		            	  	if(iControl == 1)
		            	  	{  
		            	  		Log.i(TAG, "username="+username);
		            	  		
		            	  		KeyValuePair kvp = new KeyValuePair();
								kvp.setKey(username);
								kvp.setValue(MD5Tool.md5(password));
									
								IPreference pref = CEXContext.getPreference(username);
								pref.setPreference(new KeyValuePair(IPreference.KEY_USER_NAME,username));
								// Only the MD5 hash of the typed password is stored.
								pref.setPreference(new KeyValuePair(IPreference.KEY_PASSWORD,MD5Tool.md5(password))); 
								modifyPasswordState(username, true);
		            	  		                				
		            	  	}else{
		            	  		CreateConnectiondirector cd = new CreateConnectiondirector(
										ManageUserActivity.this);
								cd.StartNewDirector(username, MD5Tool.md5(password));
								// Remove then add keeps a single registration on the new director.
								CEXContext.getConnectionDirector(username).removeConnectionDirectorListener(ManageUserActivity.this);							
								CEXContext.getConnectionDirector(username).addConnectionDirectorListener(ManageUserActivity.this);
		            	  		}
		            	  }
		            	  
		            }
		          });        
		    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					// Cancelling clears both flags for the user, so the row reads as not
					// remembered and logged out.
					for (int i = 0; i < mInfoList.size(); i++) {   
						if(username.equals(mInfoList.get(i).getmUserName())){
							mInfoList.get(i).setmIsRemember(false);
							mInfoList.get(i).setmIsLand(false);
						}
					}
					mInfoAdapter.setList(mInfoList);
					mInfoAdapter.notifyDataSetChanged();
					dialog.cancel();
				}
			});
		      // 显示对话框
		      builder.create().show();
		      }
}
