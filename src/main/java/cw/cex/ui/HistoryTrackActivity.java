/*
 * Shows one vehicle on a Google map in three modes: its latest reported position, a live track
 * built from periodic position requests, and a played-back history track for a chosen time window.
 * Position reports arrive in OnCarCoordinateChanged, and history data arrives through the mileage
 * listener callbacks, OnAddMileageAndFuelDayFinish and then OnLoadedHistoryTarckData, which fill
 * the point arrays that the custom overlays draw. Each track is kept twice: raw GPS coordinates
 * for satellite mode and CoordinateGoogle.change output for map mode, and each overlay picks its
 * array in draw from mapView.isSatellite(). Playback threads only pace the steps; they post
 * Runnables and the UPDATEUI message to mHandler, which runs on the main looper, so overlay and
 * map changes happen on the UI thread. The flags isHistoryTrackShow, isRealTimeTrack and isStop
 * are shared by the click handlers, the dialogs and the threads, and they decide which mode is
 * active and whether playback waits.
 */
package cw.cex.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelberix.cex.module.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import cw.cex.data.util.DateTools;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.CarCoordinate;
import cw.cex.integrate.HistoryTrackData;
import cw.cex.integrate.ICarCoordinate;
import cw.cex.integrate.ICarCoordinateListener;
import cw.cex.integrate.IMileageAndFuelDay;
import cw.cex.integrate.IMileageAndFuelDayListener;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.IStatistics;
import cw.cex.integrate.KeyValuePair;
import cw.cex.integrate.MileageFuelForDayData;
import cw.cex.integrate.MileageFuelForDayPicData;
import cw.cex.ui.ModuleManager.IModuleManager;
import cw.cex.ui.multiuser.IMuiltUserListener;
import cw.cex.ui.util.CoordinateGoogle;
import cw.cex.ui.util.DensityUtil;
import cw.cex.ui.util.TimeTool;
import cw.cex.ui.util.WaitingPop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryTrackActivity extends MapActivity implements
		IMileageAndFuelDayListener, OnClickListener, ICarCoordinateListener,
		IMuiltUserListener, IModuleManager {
	private MapView mMapView;
	private MapController mMapController;
	/**
	 * Marker overlay for the single latest position. A new instance replaces it on every
	 * coordinate report and when a history query returns no points.
	 */
	MyItemizedOverlay myItemizedOverlay;
	/**
	 * Live list owned by mMapView, so clearing or adding here changes what the map draws on its
	 * next invalidate. The order of adding is the drawing order.
	 */
	private List<Overlay> overlays;
	private Spinner mSpinner;
	/**
	 * togBtn switches between satellite and map type. For togBtnPlay, checked means paused and
	 * unchecked means playing.
	 */
	private ToggleButton togBtn, togBtnPlay;
	private Button btnChoose, btnData, btnGetPosition, btnStop, btnRew,
			btnTrack;
	private Button btnFf;
	private ImageButton btnBack;
	private ImageView ic_realTime_track;
	private Button btnQuery;
	private Button btnCancel;
	// 历史轨迹 与实时
	private TableRow tableRowControl;
	/**
	 * Shows showSleep followed by the R.string.X suffix as the playback speed label.
	 */
	private TextView tvShow;
	/**
	 * Index-aligned with historyTrackDatas. The satellite array holds raw latitude and longitude
	 * times 1E6, and the map array holds the same points after CoordinateGoogle.change.
	 */
	private GeoPoint[] pointArrSatelliteMode, pointArrMapMode;
	/**
	 * Index-aligned with carCoodDataList and rebuilt by getPoint on each live report once drawing
	 * starts. Raw for satellite mode, converted for map mode.
	 */
	private GeoPoint[] carArrSatelliteMode, carArrMapMode;
	/**
	 * Latest posted step of the live track. It is kept so that it can be removed before the next
	 * one is posted and on back or destroy.
	 */
	private Runnable realTiemMap_runnable;
	/**
	 * When true, the playback threads skip their wait, and the next un-pause of togBtnPlay
	 * restarts playback from the first point instead of waking the waiting thread.
	 */
	private boolean isStop = false;
	/**
	 * Copies of the live positions made by getPoint. RealTimePlay reads time, orientation and
	 * speed from it by the same index as carArrSatelliteMode.
	 */
	private List<CarCoordinate> carCoodDataList;
	private View view_time;
	private EditText e_date;
	private EditText e_time;
	private Button i_date;
	private Button i_time;
	/**
	 * mGeoPoint always holds the raw last reported position, which is what gets saved to
	 * preferences. mNewGeoPotint is the start-up point as displayed, and it is reused when a
	 * history query finds nothing.
	 */
	private GeoPoint mGeoPoint;
	private GeoPoint mNewGeoPotint;
	private Handler mHandler;
	private ProgressBar realTimeTrackProg;

	/**
	 * Dialog built last by onCreateDialog, which assigns this field and then returns it.
	 */
	private Dialog dialog; // 显示时间弹出框
 	/**
 	 * Ids for showDialog, handled in onCreateDialog. The NOTICE_ ids are confirmation prompts
 	 * shown before leaving one mode for another.
 	 */
 	private static final int DATEPICKER_START= 1;
 	private static final int DATEPICKER_END= 2;
 	private static final int TIMEPICKER_START=3;
 	private static final int TIMEPICKER_END =4;
	private static final int NOTICE_TIMEMUSTBEFORE = 5;
	private static final int NOTICE_CHANGGETOCARCOORDINATE =6;
	private static final int NOTICE_CHANGETOCAR = 8;
	private static final int NOTICE_CHANGETOHISTORY = 9;
	private static final int NOTICE_CHANGETOREATIME =10;
	/**
	 * Set when the 30 s query timer fires. While it is true, OnLoadedHistoryTarckData ignores late
	 * results. The btnQuery branch resets it for each new query.
	 */
	private boolean timeout = false;
	/**
	 * Used both as the request code when starting HistoryTrackListActivity and as the result code
	 * that onActivityResult matches. RESULT_BACK is the other result handled there.
	 */
	private static final int RESULT_PALY=10;
	private static final int RESULT_BACK=11;//轨迹历史列表返回按钮监听
	/**
	 * Message sent by the history playback thread after its last point. MyHandler handles it.
	 */
	private static final int UPDATEUI =7;
    View mview;
    private ImageButton btnHome;
    private Button btnConfirm;
    /**
     * Help window built on the first tap of btnHome by check and reused afterwards.
     */
    public PopupWindow mPopupWindow;

	/**
	 * Fields inside drivingView that showMoreInfo fills with the behaviour counts, the totals and
	 * the driving time.
	 */
	private TextView mSlideDrawerUrgentacceleration, mSlideDrawerUrgentslowdown,
			mSlideDrawerJibiandao, mSlideDrawerJizhuansu, mSlideDrawerSpeeding,
			mSlideDrawerNomatch, mSlideDrawerTotalMailage, mSlideDrawerTotalFuel,
			mSlideDrawerAvgFuel, mSlideDrawerDevTime;
    private TextView avgSpeed;
	/**
	 * Keys of the row maps built in showMoreInfo, matched by SimpleAdapter to the row view ids.
	 */
	private static final String FIRST_COLUMN = "1";
	private static final String SECOND_COLUMN = "2";
	private static final String THIRD_COLUMN = "3";
	private static final String FOURTH_COLUMN ="4";
	private static final String FIVTH_COLUMN ="5";
	private static final String SIXTH_COLUMN ="6";
	private static final String SEVENTH_COLUMN ="7";

	// 控制视图
	private View drivingView;
	/**
	 * Summary popup. showMoreInfo recreates it on each call, and the lifecycle methods and
	 * cancle_HistoryTrack null it after dismissing it.
	 */
	private PopupWindow driving_pop;
	/**
	 * Time-query popup around the shared view_time. showTimePopupWindow builds a new one on each
	 * call.
	 */
	private PopupWindow pop_time;
	private Button btnOk;// 控制视图中ok 点击事件
	/**
	 * Raw positions gathered while live tracking runs. It is cleared when tracking starts and only
	 * grows until then.
	 */
	private List<CarCoordinate> carList = null;

	// 轨迹数据集合
	private List<MileageFuelForDayData> historyDatas;
	/**
	 * Per-point records rebuilt by getPointArr, parallel to the point arrays. PlayOverLay reads
	 * them for its bubble, and btnData passes them to HistoryTrackListActivity.
	 */
	private ArrayList<HistoryTrackData> historyTrackDatas;

	/**
	 * Local date and time strings from the pickers, shown in e_date and e_time.
	 */
	private String startDate, startTime;// 时间输入
	/**
	 * At query time these become GMT strings through TimeTool.parseToGMT and are stored as
	 * preferences. OnAddMileageAndFuelDayFinish converts them back with parseToLocal.
	 */
	private String start, end;// dialog 数据提交 取出所有线路 数据所要的时间（点击轨迹追踪时间）

	/**
	 * realTimeTrackRun increments it after each 20 s sleep. OnCarCoordinateChanged draws the live
	 * track only once it is at least 1, so replies that come before the first sleep ends only
	 * collect points in carList.
	 */
	private int count; // 实时追踪请求次数
	private Calendar nowCalendar, xHourCalendar;// 当前时间,xHour前历史时间
	private IMileageAndFuelDay track;// 轨迹追踪接口获取实时坐标
	private IPreference iPreference;
	private IStatistics iStatistics;

	// 车辆的各种行为数据和里程数据
	private float totalFue, totalMailage, avgFuel, devTime; // 总油耗 总里程 平均油耗 行驶时间
	private int jijiansu_sum, jijiasu_sum, quickTurn_sum, gaozhuansu_sum, // 急减速
																			// 急加速
																			// 急转弯
																			// 高转速
			noMatch_sum, overSpeed_sum; // 不匹配数 超速

	/**
	 * Default query length in hours. The spinner starts at index DEFAULT_HOUR - 1, which is 3, and
	 * interval = position + 1 maps that back to 4.
	 */
	private static final int DEFAULT_HOUR = 4;// 周期默认值
	private int interval = DEFAULT_HOUR;
	/**
	 * sleepNum is the wait per point in units of 100 ms, raised to a huge value while paused.
	 * sleepTag keeps the chosen speed so that resume can restore it. showSleep is the displayed
	 * multiplier.
	 */
	private int sleepNum, showSleep, sleepTag;
	/**
	 * th runs realTimeTrackRun, the polling loop. thread is the current playback thread, for
	 * history or live data.
	 */
	private Thread th, thread;
	private boolean isHistoryTrackShow = false; // 是不是正在显示历史轨迹
	private boolean isRealTimeTrack = true; // 是不是正在浏览轨迹追踪
	/**
	 * True when the last report is under ten minutes old. It selects map_mark over map_mark_stop
	 * for the live marker.
	 */
	boolean isNewPos = false;

	private WaitingPop waitingPop;

	// 地图缩放级别
	private static final int GET_ANIMATETO = 14;
	/**
	 * One shared slot for the delayed request and timeout runnables. Each assignment replaces the
	 * previous one, and every removeCallbacks call targets whichever instance is current.
	 */
	private Runnable dialog_runnable;
	/**
	 * Latest posted history step, removed before the next step is posted so that at most one waits
	 * in the queue.
	 */
	private Runnable map_runnable;

	/**
	 * Runs on the main looper. UPDATEUI shows the summary only once per playback, because isStop
	 * becomes true. Checking togBtnPlay then triggers its listener to pause, so a later un-pause
	 * restarts from the first point.
	 */
	private class MyHandler extends Handler {
		public MyHandler(Looper myLooper) {
			super(myLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATEUI:
				// 轨迹播放结束，显示详细信息
				if (isStop == false) {
					showMoreInfo(historyDatas);
					isStop = true;
				}
				togBtnPlay.setChecked(true);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.historytrack);
		track = CEXContext.getMileageAndFuelDay(CEXContext.getCurrentCexNumber());
		CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate();
		ManageUserActivity.addListener(this);
		inni();
	}

	/**
	 * init_pop runs first so that the widgets of the time popup exist before any handler can open
	 * it or fill e_date and e_time.
	 */
	private void inni() {
		init_pop();
		nowCalendar = Calendar.getInstance();// 当前时间
		xHourCalendar = TimeTool.xHourAgo(-DEFAULT_HOUR);// 历史时间

		historyTrackDatas = new ArrayList<HistoryTrackData>();
		historyDatas = new ArrayList<MileageFuelForDayData>();

		tvShow = (TextView) findViewById(R.id.tvShow);
		tvShow.setShadowLayer(3, 3, 3, Color.GRAY);

		tableRowControl = (TableRow) findViewById(R.id.tableRowControl);
		// 轨迹查询
		btnChoose = (Button) findViewById(R.id.btnChoose);
		// 轨迹数据
		btnData = (Button) findViewById(R.id.btnData);
		btnData.setVisibility(View.INVISIBLE);
		// 实时轨迹追踪
		btnTrack = (Button) findViewById(R.id.btnRealtime_track);
		// 按钮显示隐藏
		findViewById(R.id.track_data_icon).setVisibility(View.INVISIBLE);

		btnGetPosition = (Button) findViewById(R.id.btnGetPosition);
		btnStop = (Button) findViewById(R.id.btnStop);
		btnRew = (Button) findViewById(R.id.btnRew);
		btnFf = (Button) findViewById(R.id.btnFf);
		btnBack = (ImageButton) findViewById(R.id.btnBack);

		carCoodDataList = new ArrayList<CarCoordinate>();
		carList = new ArrayList<CarCoordinate>();
		realTimeTrackProg = (ProgressBar) findViewById(R.id.realTrackProg);
		realTimeTrackProg.setVisibility(View.INVISIBLE);
		ic_realTime_track = (ImageView) findViewById(R.id.ic_realTime_track);
		btnHome = (ImageButton) findViewById(R.id.btnHome);
		btnHome.setVisibility(View.VISIBLE);
		btnHome.setImageResource(R.drawable.ic_title_btn_info);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				check();
				mPopupWindow.showAtLocation((View) findViewById(R.id.historytrack_google_linear),
						Gravity.CENTER, 0, 0);
			}
		});
		TextView tTitle = (TextView) findViewById(R.id.TextTitle);
		tTitle.setText(getResources().getString(R.string.parking_track));

		// 地图显示
		mMapView = (MapView) findViewById(R.id.MapView02);
		overlays = mMapView.getOverlays();
		mMapController = mMapView.getController();
		mMapView.setEnabled(true);
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);

		// Default centre, stored as {longitude, latitude}. getLastSavedLatLong returns zeros when
		// nothing is stored or it fails to parse, so the default is replaced only when both saved
		// parts are non-zero. For example, a stored value of 22555850 gives 22.55585.
		double[] longLat = { 113.941117, 22.55585 };// 默认自己设置的地方
		int[] lastPoint = getLastSavedLatLong();
		if (lastPoint[0] != 0 && lastPoint[1] != 0) {
			longLat[1] = lastPoint[0] / 1E6;
			longLat[0] = lastPoint[1] / 1E6;
		}
		mGeoPoint = new GeoPoint((int) (longLat[1] * 1E6),
				(int) (longLat[0] * 1E6));
		// 默认为卫星地图 GPS获取的坐标为世界坐标，
        if (!mMapView.isSatellite()) {
            longLat = CoordinateGoogle.change(longLat[0], longLat[1], true);
        }
        // The saved point and the default are raw GPS values, so only map mode converts them. The
        // marker then sits on the displayed point.
        mNewGeoPotint = new GeoPoint((int) (longLat[1] * 1E6),
                (int) (longLat[0] * 1E6));
        mMapController.animateTo(mNewGeoPotint);
		mMapController.setZoom(GET_ANIMATETO);
		myItemizedOverlay = new MyItemizedOverlay(this.getResources()
				.getDrawable(R.drawable.map_mark_stop), this);
		myItemizedOverlay.addOverlay(new OverlayItem(mNewGeoPotint,getResources().
				 getString(R.string.location_ok),getResources().
				 getString(R.string.morenweizhi)));
		overlays.add(myItemizedOverlay);

		// Starting speed: sleepNum 6 gives 600 ms per point, labelled 3. btnRew and btnFf step
		// sleepTag by 2 within 2 to 10, and showSleep by 1 within 5 to 1. For example, one Rew
		// from the default gives 800 ms per point, labelled 2.
		sleepNum = 6;
		sleepTag = sleepNum;
		showSleep = 3;
		tvShow.setText(showSleep + getString(R.string.X));

		togBtn = (ToggleButton) findViewById(R.id.togBtn);
		togBtnPlay = (ToggleButton) findViewById(R.id.togBtnPlay);
		togBtnPlay
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Pausing sets sleepNum so high that the playback wait in effect lasts
						// until notify.
						if (isChecked) {
							togBtnPlay
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.play_play_selector));
							sleepNum = 999999;
						} else {
							togBtnPlay
									.setBackgroundDrawable(getResources()
											.getDrawable(
													R.drawable.play_pause_selector));
							// When isStop is true, the last playback finished or was stopped, so
							// playback restarts. showHistoryTrack clears the overlays, so
							// showBadBehavior must run after it to put the event markers back.
							if (isStop) {
								sleepNum = sleepTag;
								isStop = false;
								showHistoryTrack();
								showBadBehavior(historyDatas);
							} else {
								// Resumes a paused playback. notify must be called while holding
								// the thread's monitor, the same object it waits on.
								sleepNum = sleepTag;
								if (thread != null) {
									synchronized (thread) {
										thread.notify();
									}
								}
							}
						}
					}
				});

		// The toggle mirrors the current map type: checked means satellite. The background
		// drawable is set to match.
		if (mMapView.isSatellite()) {
			togBtn.setChecked(true);
			togBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_mode));
		} else {
			togBtn.setChecked(false);
			togBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.satellite_mode));
		}
		// Switching changes only the map type. The overlays choose the raw or the converted array
		// at their next draw, so no point data is recomputed.
		togBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mMapView.setSatellite(true);
					togBtn.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.map_mode));
				} else {
					mMapView.setSatellite(false);
					togBtn.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.satellite_mode));
				}
			}

		});

		// 轨迹查询时间 初始化
		startDate = TimeTool.dateFormat(xHourCalendar.get(Calendar.YEAR),
				xHourCalendar.get(Calendar.MONTH) + 1,
				xHourCalendar.get(Calendar.DATE));
		startTime = TimeTool.timeFormat(xHourCalendar.get(Calendar.HOUR_OF_DAY),
				xHourCalendar.get(Calendar.MINUTE), 0);

		btnChoose.setOnClickListener(this);
		btnData.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnGetPosition.setOnClickListener(this);
		btnFf.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnRew.setOnClickListener(this);
		btnTrack.setOnClickListener(this);

		// A main-looper handler, so Runnables posted from playback threads run on the UI thread.
		mHandler = new MyHandler(getMainLooper());
		iPreference =CEXContext.getPreference(CEXContext.getCurrentCexNumber());
		iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());
		// 气泡类
		popItemizedOverlay = new PopItemizedOverlay(this.getResources()
				.getDrawable(R.drawable.map_mark), this);

		// 控制视图 里程数据 行为数据数据视图
		drivingView = LayoutInflater.from(HistoryTrackActivity.this).inflate(
				R.layout.map_particular_content, null);
		mSlideDrawerUrgentacceleration = (TextView) drivingView
				.findViewById(R.id.historytrack_detail_content_jijiasu_id);
		mSlideDrawerUrgentslowdown = (TextView) drivingView
				.findViewById(R.id.historytrack_detail_content_jijiansu_id);
		mSlideDrawerJibiandao = (TextView) drivingView
				.findViewById(R.id.historytrack_detail_content_jibiandaos_id);
		mSlideDrawerJizhuansu = (TextView) drivingView
				.findViewById(R.id.historytrack_detail_content_gaozhuansu_id);
		mSlideDrawerSpeeding = (TextView) drivingView
				.findViewById(R.id.historytrack_detail_content_chaosu_id);
		mSlideDrawerNomatch = (TextView) drivingView
				.findViewById(R.id.historytrack_detail_content_pipeishu_id);
		mSlideDrawerTotalMailage = (TextView) drivingView
				.findViewById(R.id.historytrack_detail_content_totalMeal_id);
		mSlideDrawerTotalFuel = (TextView) drivingView
				.findViewById(R.id.historytrack_detail_content_fuel_id);
        mSlideDrawerAvgFuel = (TextView) drivingView
                .findViewById(R.id.historytrack_detail_content_age_fuel_id);
        mSlideDrawerDevTime = (TextView) drivingView
                .findViewById(R.id.historytrack_detail_content_drivtime_id);
        avgSpeed  = (TextView) drivingView
                .findViewById(R.id.historytrack_detail_avgSpeed);
		btnOk = (Button) drivingView.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 里程油耗
				if (driving_pop != null) {
					driving_pop.dismiss();
				}
			}
		});

	}

    /**
     * Inflates the help layout on every call, but only the first call builds the popup, so the
     * view from the first inflation is the one that stays shown. Its confirm button dismisses it.
     */
    private void check() {
	    mview = this.getLayoutInflater().inflate(
                R.layout.historytrack_explain, null);
        if (mPopupWindow== null) {
                mPopupWindow = new PopupWindow(mview, android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
            mPopupWindow.setFocusable(true);
            btnConfirm = (Button) mview.findViewById(R.id.historytrack_confirm_btn);
            btnConfirm.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mPopupWindow!= null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                        }
                }
            });
        }
    }
    @Override
	protected void onPause() {
		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
			driving_pop = null;
		}
        if (waitingPop != null && waitingPop.isShowing() ) {
            waitingPop.cancel();
        }
		super.onPause();
        iStatistics.setOnPause(this);
    }

	@Override
	protected void onResume() {
		track.addMileageAndFuelDayListener(this);
		CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber())
				.addCarCoordinateListener(this);
        if (driving_pop != null && driving_pop.isShowing()) {
            driving_pop.dismiss();
        }
		super.onResume();
        iStatistics.setOnResume(this);
    }

	@Override
	protected void onStop() {
		if (waitingPop != null && waitingPop.isShowing() ) {
			waitingPop.cancel();
		}
        if (driving_pop != null && driving_pop.isShowing()) {
            driving_pop.dismiss();
            driving_pop = null;
        }
		CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber())
				.removeCarCoordinateListener(this);
		track.removeMileageAndFuelDayListener(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pending handler runnables are removed so none touches views or dialogs after
		// destruction. Interrupting th ends the polling loop, and interrupting thread ends a
		// playback that waits.
		mHandler.removeCallbacks(dialog_runnable);
		mHandler.removeCallbacks(map_runnable);
		mHandler.removeCallbacks(mProgressRunnable);
		mHandler.removeCallbacks(realTiemMap_runnable);
		if (th != null) {
			th.interrupt();
			th = null;
		}
		if (thread != null) {
			thread.interrupt();
		}
        if (waitingPop != null && waitingPop.isShowing() ) {
            waitingPop.cancel();
        }
		// Drops every overlay so that none of them is drawn again.
		if (mMapView != null) {
			mMapView.removeAllViews();
			overlays.remove(myItemizedOverlay);
			overlays.clear();
		}

		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
			driving_pop = null;
		}
		ManageUserActivity.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
        // If history or live tracking is shown, a confirmation dialog is opened first. Otherwise
        // the map is cleared and a position request starts at once.
        if (viewId == R.id.btnGetPosition) {
            if (isHistoryTrackShow) {
                showDialog(NOTICE_CHANGGETOCARCOORDINATE);
            }
            else if (!isRealTimeTrack) {
                showDialog(NOTICE_CHANGETOCAR);
            } else {
                overlays.clear();
                mMapView.invalidate();
                tableRowControl.setVisibility(View.GONE);
                if (pop_time != null && pop_time.isShowing()) {
                    pop_time.dismiss();
                }
                if (waitingPop != null && waitingPop.isShowing() ) {
                    waitingPop.cancel();
                }
                // Starts a cancellable waiting popup. Its cancel button also removes the pending
                // request or timeout.
                waitingPop = new WaitingPop(HistoryTrackActivity.this);
                waitingPop.showProgressBar();
                waitingPop.setTitle(getString(R.string.wait));
                waitingPop.setButton(getString(R.string.cancel),
                        new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                waitingPop.cancel();
                                mHandler.removeCallbacks(dialog_runnable);
                            }
                        });
                waitingPop.showAsDropDown(findViewById(R.id.btnBack));

                // The request is sent 600 ms later from dialog_runnable. If it is sent, the same
                // slot becomes a 29 s timeout, which OnCarCoordinateChanged removes when a
                // position arrives. If it is not sent, the popup closes with an error toast.
                if (waitingPop != null && waitingPop.isShowing()) {
                    dialog_runnable = new Runnable() {

                        @Override
                        public void run() {
                            boolean requestSent = CEXContext.getCarCoordinate(
                                    CEXContext.getCurrentCexNumber())
                                    .getCarCoordinate();
                            if (requestSent) {
                                // Removes the current runnable before replacing the slot, so that
                                // later removeCallbacks calls reach the timeout.
                                mHandler.removeCallbacks(dialog_runnable);
                                dialog_runnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        waitingPop.cancel();
                                        Toast toast = Toast
                                                .makeText(
                                                        HistoryTrackActivity.this,
                                                        getString(R.string.historytrack_request_overtime),
                                                        Toast.LENGTH_LONG);
                                        toast.show();
                                        mHandler.removeCallbacks(dialog_runnable);
                                    }
                                };
                                mHandler.postDelayed(dialog_runnable, 29000);
                            } else {
                                waitingPop.cancel();
                                if (mHandler != null
                                        && dialog_runnable != null) {
                                    mHandler.removeCallbacks(dialog_runnable);
                                }
                                Toast t = Toast.makeText(
                                        HistoryTrackActivity.this,
                                        R.string.historytrack_query_error,
                                        Toast.LENGTH_SHORT);
                                t.show();
                            }
                        }
                    };
                    mHandler.postDelayed(dialog_runnable, 600);

                }
            }
        } else if (viewId == R.id.btnBack) {
            // 返回功能
            finish();
        } else if (viewId == R.id.btnHome) {

        } else if (viewId == R.id.e_date || viewId == R.id.i_date) {// 开始日期点击事件
            showDialog(DATEPICKER_START);
        } else if (viewId == R.id.e_time || viewId == R.id.i_time) {// 开始时间点击事件
            showDialog(TIMEPICKER_START);
        } else if (viewId == R.id.btnQuery) {
            if (isHistoryTrackShow) {
                isStop = true;
                cancle_HistoryTrack();
            }
            timeout = false;
            pop_time.dismiss();
            track.deleteMileageFuelForDay();
            overlays.clear();
            start = startDate + " " + startTime;
            end = DateTools.getNLaterTimes(startDate, startTime, interval);
            start = TimeTool.parseToGMT(start);
            end = TimeTool.parseToGMT(end);
            // The two ends are saved as the "start" and "end" preferences before the request goes
            // out.
            if (!TimeTool.isBefore(start, end)) {
                showDialog(NOTICE_TIMEMUSTBEFORE);
            } else {
                KeyValuePair startPair = new KeyValuePair("start", start);
                KeyValuePair endPair = new KeyValuePair("end", end);
                iPreference.addPreference(startPair);
                iPreference.addPreference(endPair);
                // getMileageAndFuelDay reports whether the request went out. If it did, a 0 to 100
                // progress popup is shown, fed by OnLoadingMileageAndFuelDay. The 30 s timeout
                // sets timeout so that results arriving after it are ignored.
                if (track.getMileageAndFuelDay(start, end, 0)) {
                    waitingPop = new WaitingPop(this);
                    waitingPop.setMax(100);
                    waitingPop.setProgress(0);
                    waitingPop.setTitle(getString(R.string.wait));
                    waitingPop.setButton(getString(R.string.cancel),
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    waitingPop.cancel();
                                    mHandler.removeCallbacks(dialog_runnable);
                                }
                            });
                    waitingPop.showAsDropDown(findViewById(R.id.btnBack));

                    if (waitingPop != null && waitingPop.isShowing()) {
                        dialog_runnable = new Runnable() {

                            @Override
                            public void run() {
                                waitingPop.cancel();
                                timeout = true;
                                Toast toast = Toast
                                        .makeText(
                                                HistoryTrackActivity.this,
                                                getString(R.string.historytrack_request_overtime),
                                                Toast.LENGTH_LONG);
                                toast.show();
                                mHandler.removeCallbacks(dialog_runnable);
                            }
                        };
                        mHandler.postDelayed(dialog_runnable, 30000);
                    }
                } else {
                    Toast t = Toast.makeText(HistoryTrackActivity.this,
                            getString(R.string.historytrack_query_error),
                            Toast.LENGTH_SHORT);
                    t.show();
                    historyTrackDatas.clear();
                }
            }
        } else if (viewId ==R.id.btnCancel) {
            pop_time.dismiss();
        } else if (viewId == R.id.btnChoose) {
            if (isHistoryTrackShow) {
                togBtnPlay.setChecked(true);
                sleepNum = 10000;
            }

            // When isRealTimeTrack is false, live tracking is running, so the user must confirm
            // leaving it. Otherwise each tap toggles the time popup.
            if (!isRealTimeTrack) {
                showDialog(NOTICE_CHANGETOHISTORY);
            } else {
                if (pop_time != null && pop_time.isShowing()) {
                    pop_time.dismiss();
                    pop_time = null;
                } else {
                    showTimePopupWindow(0, 0, DensityUtil.dp2px(
                            HistoryTrackActivity.this, 270),
                            DensityUtil.dp2px(HistoryTrackActivity.this,
                                    275));
                }
            }
        } else if (viewId == R.id.btnData) {
            if (pop_time != null && pop_time.isShowing()) {
                pop_time.dismiss();
            }

            togBtnPlay.setChecked(true);

            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putParcelableArrayList("data", historyTrackDatas);
            intent.putExtras(b);
            intent.setClass(HistoryTrackActivity.this,
                    HistoryTrackListActivity.class);
            startActivityForResult(intent, RESULT_PALY);
        } else if (viewId == R.id.btnStop) {
            // 终止轨迹追踪定位最新点
            isStop = true;
            togBtnPlay.setChecked(true);
            mMapController
                    .animateTo(pointArrSatelliteMode[pointArrSatelliteMode.length - 1]);
            synchronized (thread) {
                thread.notify();
            }
            showMoreInfo(historyDatas);
        } else if (viewId == R.id.btnRew) {
            // Slower: plus 200 ms per point, down to a wait of 1 s per point.
            if (sleepTag < 10) {
                sleepNum += 2;
                sleepTag += 2;
                showSleep--;
                tvShow.setText(showSleep + getString(R.string.X));
            }
        } else if (viewId == R.id.btnFf) {
            // Faster: minus 200 ms per point, down to a wait of 200 ms per point.
            if (sleepTag > 2) {
                sleepNum -= 2;
                sleepTag -= 2;
                showSleep++;
                tvShow.setText(showSleep + getString(R.string.X));
            }
        }
        else if (viewId == R.id.btnRealtime_track) {
            if (isHistoryTrackShow) {
                showDialog(NOTICE_CHANGETOREATIME);
            } else if (isRealTimeTrack) {

                isRealTimeTrack = false;
                ic_realTime_track.setImageResource(R.drawable.switch_on);
                // Tracking starts only if the first position request went out. Then the 20 s
                // progress bar starts, carList and count are reset, and the polling thread starts.
                try {
                    boolean requestSent = CEXContext.getCarCoordinate(
                            CEXContext.getCurrentCexNumber())
                            .getCarCoordinate();
                    if (requestSent) {
                        realTimeTrackProg.setVisibility(View.VISIBLE);
                        realTimeTrackProg.setMax(mAutoQueryInterval);
                        mHandler.postDelayed(mProgressRunnable, mProgressInterval);

                        carList.clear();
                        count = 0;
                        th = new Thread(realTimeTrackRun);
                        th.start();
                    } else {
                        Toast toast = Toast.makeText(
                                HistoryTrackActivity.this,
                                R.string.historytrack_query_error,
                                Toast.LENGTH_SHORT);
                        toast.show();
                        cancelReatime_track();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Stopping: isRealTimeTrack ends the polling loop, and the interrupt cuts short
                // its current sleep.
                isRealTimeTrack = true;
                ic_realTime_track.setImageResource(R.drawable.switch_off);
                realTimeTrackProg.setVisibility(View.INVISIBLE);
                if (th != null) {
                    th.interrupt();
                    th = null;
                }
                mHandler.removeCallbacks(mProgressRunnable);
            }
        }
    }
	
	/**
	 * Switches on resultCode, not requestCode. For RESULT_PALY, isStop is set before unchecking
	 * the toggle, so the listener takes its restart branch and plays from the first point. For
	 * RESULT_BACK, a playback that has not finished is resumed by notify.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_PALY:
			isStop = true;
			tableRowControl.setVisibility(View.VISIBLE);
			togBtnPlay.setChecked(false);
			isHistoryTrackShow = true;
			break;
		case RESULT_BACK:
			if(isStop==false){
				togBtnPlay.setChecked(false);
			}
		default:
			break;
		}
	}
	
	/**
	 * Builds the dialog for each showDialog id. The date and time pickers start from the default
	 * query start, and their callbacks write startDate and startTime.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATEPICKER_START:
			dialog= new DatePickerDialog(HistoryTrackActivity.this,
					new DatePickerDialog.OnDateSetListener(){	
						@Override
						public void onDateSet(DatePicker arg0, int year,
								int monthOfYear, int day) {
							// DatePicker months start at 0, so one is added before formatting.
							startDate = TimeTool.dateFormat(year, monthOfYear + 1,
									day);
							e_date.setText(startDate);
						}
					}
					, xHourCalendar.get(Calendar.YEAR), 
					xHourCalendar.get(Calendar.MONTH),
					xHourCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		case DATEPICKER_END:				
			dialog =new DatePickerDialog(HistoryTrackActivity.this,
					new DatePickerDialog.OnDateSetListener(){
						@Override
						public void onDateSet(DatePicker arg0, int year,
								int monthOfYear, int day) {

						}						
					}, nowCalendar.get(Calendar.YEAR),
					nowCalendar.get(Calendar.MONTH),
					nowCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		case TIMEPICKER_START:
			dialog = new TimePickerDialog(HistoryTrackActivity.this, 
					new TimePickerDialog.OnTimeSetListener(){
						@Override
						public void onTimeSet(TimePicker arg0, int hour,
								int min) {
							startTime = TimeTool.timeFormat(hour, min, 0);
							e_time.setText(startTime);
						}								
					},xHourCalendar.get(Calendar.HOUR_OF_DAY),
					xHourCalendar.get(Calendar.MINUTE),true);
			break;
		case TIMEPICKER_END:
			dialog = new TimePickerDialog(HistoryTrackActivity.this, 
					new TimePickerDialog.OnTimeSetListener(){
						@Override
						public void onTimeSet(TimePicker arg0, int hour,
								int min){
						}
					},nowCalendar.get(Calendar.HOUR_OF_DAY),
					nowCalendar.get(Calendar.MINUTE),true);
			break;
		case NOTICE_TIMEMUSTBEFORE:
			dialog =new AlertDialog.Builder(this)
			.setTitle(getString(R.string.notify))
			.setMessage(getString(R.string.timemustbefore))
			.setPositiveButton(getString(R.string.ok), null)
			.show();
			break;
		// Confirm leaving history to show the current position. Playback is stopped and the map is
		// cleared, then the same 600 ms request and 29 s timeout sequence runs as for
		// btnGetPosition.
		case NOTICE_CHANGGETOCARCOORDINATE:
			dialog = new AlertDialog.Builder(HistoryTrackActivity.this)  
			.setTitle(getString(R.string.notify))  
			.setMessage(getString(R.string.changetocarcoordinate))  
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {  				
			@Override  		
			public void onClick(DialogInterface dialog, int which) {  
			isStop=true;
			cancle_HistoryTrack();
			overlays.clear();
			mMapView.invalidate();
			waitingPop=new WaitingPop(HistoryTrackActivity.this);
			waitingPop.showProgressBar();
			waitingPop.setTitle(getString(R.string.wait));
			waitingPop.setButton(getString(R.string.cancel),new OnClickListener() {
									
				@Override
				public void onClick(View v) {
					waitingPop.cancel();
					mHandler.removeCallbacks(dialog_runnable);
				}
			});
			waitingPop.showAsDropDown(findViewById(R.id.btnBack));
									
			if(waitingPop!=null&&waitingPop.isShowing()){
				dialog_runnable=new Runnable(){
										
					@Override
					public void run() {														
					boolean requestSent=CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate();
					if(requestSent){
						mHandler.removeCallbacks(dialog_runnable);
						dialog_runnable=new Runnable(){
												
						@Override
						public void run() {													
						waitingPop.cancel();
						Toast toast=Toast.makeText(HistoryTrackActivity.this, 
							getString(R.string.historytrack_request_overtime), 
							Toast.LENGTH_LONG);			
						toast.show();
						
						mHandler.removeCallbacks(dialog_runnable);
						}
						};
						mHandler.postDelayed(dialog_runnable, 29000);		
					}else{
						waitingPop.cancel();
						mHandler.removeCallbacks(dialog_runnable);
						Toast t=Toast.makeText(HistoryTrackActivity.this, R.string.historytrack_query_error, Toast.LENGTH_SHORT);
						t.show();
					}		
					}};
					mHandler.postDelayed(dialog_runnable, 600);
					}				
										
			 }})			
			 .setNegativeButton(getString(R.string.cancel),null).show();	
			 break;
		// Same request sequence as above, but leaving live tracking: cancelReatime_track stops
		// polling and the progress bar first.
		case NOTICE_CHANGETOCAR:
			dialog = new AlertDialog.Builder(HistoryTrackActivity.this)  
			.setTitle(getString(R.string.notify))  
			.setMessage(getString(R.string.changetocarcoordinate))  
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
								 
			@Override  			
			public void onClick(DialogInterface dialog, int which) {  				
			cancelReatime_track();
			overlays.clear();
			mMapView.invalidate();
			waitingPop=new WaitingPop(HistoryTrackActivity.this);
			waitingPop.showProgressBar();
			waitingPop.setTitle(getString(R.string.wait));
			waitingPop.setButton(getString(R.string.cancel),new OnClickListener() {
									
				@Override public void onClick(View v) {
						waitingPop.cancel();
						mHandler.removeCallbacks(dialog_runnable);
				}
			});
			waitingPop.showAsDropDown(findViewById(R.id.btnBack));		
			if(waitingPop!=null&&waitingPop.isShowing()){
				dialog_runnable=new Runnable(){			
					@Override
					public void run() {														
						boolean requestSent=CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate();
						if(requestSent){
							mHandler.removeCallbacks(dialog_runnable);
							dialog_runnable=new Runnable(){				
								@Override
								public void run() {													
									waitingPop.cancel();
									Toast toast=Toast.makeText(HistoryTrackActivity.this, 
											getString(R.string.historytrack_request_overtime), 
											Toast.LENGTH_LONG);			
									toast.show();					
									mHandler.removeCallbacks(dialog_runnable);
							}
						};
						mHandler.postDelayed(dialog_runnable, 29000);		
					}else{
						waitingPop.cancel();
						mHandler.removeCallbacks(dialog_runnable);
						Toast t=Toast.makeText(HistoryTrackActivity.this, R.string.historytrack_query_error, Toast.LENGTH_SHORT);
						t.show();
					}		
					}};
					mHandler.postDelayed(dialog_runnable, 600);
					}				
									
			 }})			
		   .setNegativeButton(getString(R.string.cancel),null).show();	
					break;
		
		// Leaving live tracking for a history query: tracking is cancelled, the map is cleared,
		// and the time popup opens.
		case NOTICE_CHANGETOHISTORY:
			dialog =new AlertDialog.Builder(HistoryTrackActivity.this)  
			.setTitle(getString(R.string.notify))  
			.setMessage(getString(R.string.changeToHistory))  
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {  				
				@Override  		
				public void onClick(DialogInterface dialog, int which) {				
					cancelReatime_track();
					overlays.clear();
					mMapView.invalidate();				
					showTimePopupWindow(0, 0,
							DensityUtil.dp2px(HistoryTrackActivity.this, 270),
							DensityUtil.dp2px(HistoryTrackActivity.this, 275));
								
				 }})			
		  		.setNegativeButton(getString(R.string.cancel),null).show();
				break;
		// Leaves history for live tracking only if the first position request went out. Otherwise
		// an error toast is shown and the tracking state is reset.
		case NOTICE_CHANGETOREATIME:
			dialog =new AlertDialog.Builder(HistoryTrackActivity.this)  
			.setTitle(getString(R.string.notify))  	
			.setMessage(getString(R.string.changeToRealTime))  
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {  						
				@Override  		
		    	public void onClick(DialogInterface dialog, int which) {				
				boolean requestSent=CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate();
				if(requestSent){
					isStop=true;
					cancle_HistoryTrack();
					overlays.clear();
					mMapView.invalidate();
					isRealTimeTrack = false;
					ic_realTime_track.setImageResource(R.drawable.switch_on);
					realTimeTrackProg.setVisibility(View.VISIBLE);
					realTimeTrackProg.setMax(mAutoQueryInterval);
					mHandler.postDelayed(mProgressRunnable, mProgressInterval);							
					carList.clear();
					count = 0;
					try {
						if (th != null) {
							th.start();
						} else {
							th = new Thread(realTimeTrackRun);
							th.start();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
											
				}else{
					Toast toast=Toast.makeText(HistoryTrackActivity.this, R.string.historytrack_query_error, Toast.LENGTH_LONG);
					toast.show();
					cancelReatime_track();
					}										
				}})			
		  		.setNegativeButton(getString(R.string.cancel), null).show();
				break;
		}
		return dialog;
		}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	  super.onPrepareDialog(id, dialog);
	}
	
 
/**
 * A new PopupWindow is built around the shared view_time on each call, centred with offsets x and
 * y, and prefilled with the current start date and time.
 */
private void showTimePopupWindow(int x, int y, int width, int height) {
	pop_time = new PopupWindow(view_time);
	pop_time.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_normal));
	pop_time.setFocusable(true);
	pop_time.setWidth(width);
	pop_time.setHeight(height);
	pop_time.showAtLocation((View) findViewById(R.id.btnBack), Gravity.CENTER, x, y);
	e_date.setText(startDate);
	e_time.setText(startTime);
}


/**
 * Rebuilds historyTrackDatas and both point arrays from a query result, all at the same index. A
 * null or empty list returns early and keeps the previous arrays. Casting to int truncates, so
 * 22.555853 becomes 22555853.
 */
private void getPointArr(List<MileageFuelForDayData> dataList) {
    if (dataList == null || dataList.size() == 0) {
        return;
    }

	pointArrSatelliteMode = new GeoPoint[dataList.size()];
	pointArrMapMode = new GeoPoint[dataList.size()];

	historyTrackDatas.clear();

	for (int i = 0; i < dataList.size(); i++) {
		HistoryTrackData trackData = new HistoryTrackData();
		trackData.setTrackTime(dataList.get(i).getTime());
		trackData.setTrackLatitude(dataList.get(i).getLatitude());
		trackData.setTrackLongitude(dataList.get(i).getLongitude());
		trackData.setTrackSpeed(dataList.get(i).getSpeed());

		trackData.setTrackDirection(dataList.get(i).getDirection());
		trackData.setTrackElevation(dataList.get(i).getAltitude());

		historyTrackDatas.add(trackData);

		double[] ds = new double[] { dataList.get(i).getLongitude(),
				dataList.get(i).getLatitude() };
		double[] coordinates = CoordinateGoogle.change(dataList.get(i)
				.getLongitude(), dataList.get(i).getLatitude(), true);
		int latitude = (int) (coordinates[1] * 1E6);
		int longitude = (int) (coordinates[0] * 1E6);

		pointArrMapMode[i] = new GeoPoint(latitude, longitude);
		pointArrSatelliteMode[i] = new GeoPoint(
				(int) (dataList.get(i).getLatitude() * 1E6),
				(int) (dataList.get(i).getLongitude() * 1E6));
	}
}

/**
 * Replaces the overlays with the green whole line and then the moving marker, so the marker draws
 * above the line. A new playback thread steps the marker through every point.
 */
private void showHistoryTrack() {

	final PlayOverLay playOverLay = new PlayOverLay(this);
	if(mMapView!=null&&overlays!=null&&overlays.size()!=0){
		overlays.clear();
	}
	WholeLineOverLay wholeLineOverLay = new WholeLineOverLay();
	overlays.add(wholeLineOverLay);
	overlays.add(playOverLay);

	// A previous playback may still wait, paused; the interrupt ends it.
	if (thread != null) {
		thread.interrupt();
	}
	thread = new Thread() {
		public void run() {
			if(pointArrSatelliteMode==null||pointArrSatelliteMode.length==0){
				return ;
			}
			// For each point, the step not yet run is removed before the new one is posted. This
			// keeps at most one step queued even at the fastest speed.
			for (int i = 0; i < pointArrSatelliteMode.length; i++) {
				final int index = i;
				if(mHandler!=null&&map_runnable!=null){
					mHandler.removeCallbacks(map_runnable);
				}
				// Moves the marker to this point. The map recentres only when the marker leaves
				// the central part of the screen.
				map_runnable=new Runnable(){
					public void run() {
						playOverLay.nextIndex(index); 					
						if(playOverLay.isOut()){
							mMapController.animateTo(playOverLay.curPoint);
						}
						mMapView.invalidate();
					}					
				};
				if(mHandler!=null&&map_runnable!=null){
					mHandler.post(map_runnable);
			    }
				synchronized(thread){
					try {
						// Each step waits sleepNum*100 ms, so the default sleepNum of 6 gives 600
						// ms per point. Pausing sets sleepNum to 999999, a wait of about 27.8
						// hours, so the thread in effect sleeps until notify() wakes it or an
						// interrupt ends it. When isStop is true the wait is skipped and the
						// remaining points are run through at once.
						if(!isStop)
						thread.wait(sleepNum*100);
					} catch (InterruptedException e) {
						return;
					}															
				}
				// After the last point, UPDATEUI tells the UI thread that playback ended.
				if (i == pointArrSatelliteMode.length - 1) {
					Message msg = mHandler.obtainMessage(UPDATEUI);
					mHandler.sendMessage(msg);
				}
			}
		}
	};	
	thread.start();
}

@Override
protected boolean isRouteDisplayed() {
	return false;
}

/**
 * Moving marker for history playback, with a bubble showing time, speed and direction. The bubble
 * is rebuilt from history_detail_pop into a bitmap on each draw.
 */
class PlayOverLay extends Overlay {

	private Context context;
	private int currentIndex = -1;
	private GeoPoint[] pointArr;
	private GeoPoint curPoint;
	private Point p;

	public PlayOverLay(Context context) {
		this.context = context;
	}

	public void nextIndex(int index) {
		currentIndex = index;
	}

	/**
	 * p is the pixel position from the last draw, and it is compared with the central 60% of the
	 * display. For a 480 by 800 display, the box is x 96 to 384 and y 160 to 640, so x = 400
	 * counts as out. Before the first draw, p is null and the result is false.
	 */
	public boolean isOut() {
		boolean flag = false;
		Display display = HistoryTrackActivity.this.getWindowManager().getDefaultDisplay(); 
		int mWidth = display.getWidth();   
	    int mHeight = display.getHeight();  
	    if(p!=null){
		    if(mWidth*4/5<p.x||mWidth/5>p.x||mHeight*4/5<p.y||mHeight/5>p.y){
		    	flag=true;
		    }
	    }		
		return flag;
	}

	/**
	 * Returns false until nextIndex has set a valid index. The marker is centred on p, and the
	 * bubble sits directly above it: with p.y 300, a marker 40 px high and a bubble 60 px high,
	 * the bubble spans 220 to 280.
	 */
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		super.draw(canvas, mapView, shadow);
		if(mapView!=null&&!mapView.isSatellite()){
            pointArr=pointArrMapMode;
        }
		else{
            pointArr = pointArrSatelliteMode;
        }

		Paint paint = new Paint();

		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.map_mark);
        if (mapView == null) {
            return false;
        }
        if (mapView != null) {	
			Projection projection = mapView.getProjection();
			if (currentIndex == -1||currentIndex >= pointArr.length) {
				return false;
			}
			curPoint = pointArr[currentIndex];
			p = new Point();
			projection.toPixels(curPoint, p);			
		}

		String time=historyTrackDatas.get(currentIndex).getTrackTime();
		float  direction=historyTrackDatas.get(currentIndex).getTrackDirection();
		int  speed=(int)historyTrackDatas.get(currentIndex).getTrackSpeed();		
		String msg=getResources().getString(R.string.history_speed)+ 
				speed+getResources().getString(R.string.history_direction)+
				direction+getResources().getString(R.string.history_limit);
		LinearLayout mPopView = (LinearLayout) LayoutInflater.from(context)
		.inflate(R.layout.history_detail_pop, null);
		Bitmap mBitmap=null; 
        if (mPopView != null) {
            try {
                TextView tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
                TextView tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
                tvTitle.setText(time);
                tvMsg.setText(msg);
                mPopView.setDrawingCacheEnabled(true);
                mPopView.measure(
                        View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0,
                                View.MeasureSpec.UNSPECIFIED));
                mPopView.layout(0, 0, mPopView.getMeasuredWidth(),
                        mPopView.getMeasuredHeight());
                mPopView.buildDrawingCache();
                mBitmap = mPopView.getDrawingCache();

                canvas.drawBitmap(bmp, p.x - bmp.getWidth() / 2, p.y
                        - bmp.getHeight() / 2, paint);
                canvas.drawBitmap(mBitmap, p.x - mBitmap.getWidth() / 2, p.y
                        - mBitmap.getHeight() - bmp.getHeight() / 2, paint);

                mPopView.setDrawingCacheEnabled(false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return false;
	}
}
 
/**
 * Green polyline through all history points of the current map mode. Each segment uses its own
 * moveTo and lineTo. With fewer than two points nothing is drawn.
 */
class WholeLineOverLay extends Overlay {

	private GeoPoint[] pointArr;

	public WholeLineOverLay() {
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		super.draw(canvas, mapView, shadow);	
		if(!mapView.isSatellite()){
            pointArr= pointArrMapMode;
		}
		else{
            pointArr = pointArrSatelliteMode;
		}
		        
		Paint paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(6);
		

		Projection projection = mapView.getProjection();
		Path path = new Path();
		float[] pts = new float[2];

		for (int i = 0; i < pointArr.length - 1; i++) {
			GeoPoint startPoint = pointArr[i];
			GeoPoint endPoint = pointArr[i + 1];
			Point startP = new Point();
			projection.toPixels(startPoint, startP);
			
			path.moveTo(startP.x, startP.y);
			Point endP = new Point();
			projection.toPixels(endPoint, endP);
			path.lineTo(endP.x, endP.y);
			pts[0] = endP.x;
			pts[1] = endP.y;
		}
		
		canvas.drawPath(path, paint);
		return true;
	}

}

/**
 * Live-track marker. It works like PlayOverLay but reads carCoodDataList and the car arrays, and
 * picks its icon from isNewPos.
 */
class RealTimePlay extends Overlay {

	private Context context;
	private int currentIndex = -1;
	private GeoPoint[] pointArr;
	private GeoPoint curPoint;
	private Point p;

	public RealTimePlay(Context context) {
		this.context = context;
	}

	public void nextIndex(int index) {
		currentIndex = index;
	}

	public boolean isOut() {
		boolean flag = false;
		Display display = HistoryTrackActivity.this.getWindowManager().getDefaultDisplay(); 
		int mWidth = display.getWidth();   
	    int mHeight = display.getHeight();  
	    if(p!=null){
		    if(mWidth*4/5<p.x||mWidth/5>p.x||mHeight*4/5<p.y||mHeight/5>p.y){
		    	flag=true;
		    }
	    }		
		return flag;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		super.draw(canvas, mapView, shadow);
		if(!mapView.isSatellite()){
            pointArr=carArrMapMode;
        }
		else{
            pointArr = carArrSatelliteMode;
        }

		Paint paint = new Paint();

		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				isNewPos ? R.drawable.map_mark : R.drawable.map_mark_stop);
		Projection projection = mapView.getProjection();
		if (currentIndex == -1||currentIndex >= pointArr.length) {
			return false;
		}
		curPoint = pointArr[currentIndex];
		p = new Point();
		projection.toPixels(curPoint, p);

		String time=carCoodDataList.get(currentIndex).getTime();
		float  direction=carCoodDataList.get(currentIndex).getOrientation();
		int  speed=(int)carCoodDataList.get(currentIndex).getSpeed();
		LinearLayout mPopView = (LinearLayout) LayoutInflater.from(context)
		.inflate(R.layout.history_detail_pop, null);
		TextView tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
		TextView tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
		String msg=getResources().getString(R.string.history_speed)+ 
				speed+getResources().getString(R.string.history_direction)+
				direction+getResources().getString(R.string.history_limit);
		tvTitle.setText(time);
		tvMsg.setText(msg);
		mPopView.setDrawingCacheEnabled(true);
		mPopView.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		mPopView.layout(0, 0, mPopView.getMeasuredWidth(),
				mPopView.getMeasuredHeight());
		mPopView.buildDrawingCache();
		Bitmap mBitmap = mPopView.getDrawingCache();

		canvas.drawBitmap(bmp, p.x - bmp.getWidth() / 2, p.y
				- bmp.getHeight() / 2, paint);
		canvas.drawBitmap(mBitmap, p.x - mBitmap.getWidth() / 2, p.y
				- mBitmap.getHeight() - bmp.getHeight() / 2, paint);

		mPopView.setDrawingCacheEnabled(false);
		return true;
	}
}

/**
 * Red polyline through the live points of the current map mode, built segment by segment like
 * WholeLineOverLay.
 */
class WholeLineCar extends Overlay {

	private GeoPoint[] pointArr;

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		super.draw(canvas, mapView, shadow);	
		if(!mapView.isSatellite()){
            pointArr= carArrMapMode;
		}
		else{
            pointArr = carArrSatelliteMode;
		}
		        
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(6);

		Projection projection = mapView.getProjection();
		Path path = new Path();
		float[] pts = new float[2];

		for (int i = 0; i < pointArr.length - 1; i++) {
			GeoPoint startPoint = pointArr[i];
			GeoPoint endPoint = pointArr[i + 1];
			Point startP = new Point();
			projection.toPixels(startPoint, startP);
			
			path.moveTo(startP.x, startP.y);
			Point endP = new Point();
			projection.toPixels(endPoint, endP);
			path.lineTo(endP.x, endP.y);
			pts[0] = endP.x;
			pts[1] = endP.y;
		}
		
		canvas.drawPath(path, paint);
		return true;
	}

}

/**
 * Replaces the overlays with the live line and marker, then starts a thread that posts the marker
 * step. Both callers pass the last index, so the loop body runs once and shows the newest point.
 */
private void showRealTimeCar(final int point) {
	final RealTimePlay playOverLay = new RealTimePlay(this);
	overlays.clear();
	WholeLineCar wholeLineOverLay = new WholeLineCar();
	overlays.add(wholeLineOverLay);
	overlays.add(playOverLay);
	thread = new Thread() {
		public void run() {
			for (int i = point; i < carArrSatelliteMode.length; i++) {
				
					if(mHandler!=null&&realTiemMap_runnable!=null){
						mHandler.removeCallbacks(realTiemMap_runnable);
					}
					realTiemMap_runnable=new Runnable(){
						public void run() {
							playOverLay.nextIndex(point);
							if(playOverLay.isOut()){
								mMapController.animateTo(playOverLay.curPoint);
							}
							mMapView.invalidate();
						}
				};				
				if(mHandler!=null&&realTiemMap_runnable!=null){
					mHandler.post(realTiemMap_runnable);
			   }				
				// Waits sleepNum times 100 ms unless isStop is true. With the single pass above,
				// this only delays the end of the thread.
				synchronized(thread){
					try {
						if(!isStop)
					     {
						  thread.wait(sleepNum*100);
					     }
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
					}			
				}
			}
		};
		thread.start();
	}
	
@Override
public void OnCarCoordinateChanged(CarCoordinate obj) {
	if (mMapView != null) {
		if (overlays != null && overlays.size() != 0) {
			overlays.clear();
		}
		//UTC 时间格式转换
		SimpleDateFormat sdfUTC = new SimpleDateFormat("yyMMddHHmmss",Locale.getDefault());
		SimpleDateFormat sdfLocal= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

		String strTimeString = new String();
		try {
			Date d = sdfUTC.parse(obj.getTime());
			strTimeString = sdfLocal.format(d);
            // A report younger than 600000 ms, which is ten minutes, counts as new.
            isNewPos = (new Date().getTime()-d.getTime()) < 10*60*1000;
		} catch (ParseException e) {			
			e.printStackTrace();
		}				
		int  speed= (int) obj.getSpeed();
		int  direction=(int) obj.getOrientation();		
		String msg = new String(
				getResources().getString(R.string.history_speed)+ 
				speed+getResources().getString(R.string.history_direction)+
				direction+getResources().getString(R.string.history_limit));	
		mGeoPoint = new GeoPoint((int) (obj.getLatitude() * 1E6), 
				(int) (obj.getLongitude() * 1E6));

		// 默认为卫星 GPS获取的坐标为世界坐标。需要转换到国测局坐标
		GeoPoint p=mGeoPoint;
		if (!mMapView.isSatellite()) {
			double[] temps = { 0, 0 };
			double[] mapPoint = CoordinateGoogle.change(obj.getLongitude(),
					obj.getLatitude(), true);
			p=new GeoPoint((int) (mapPoint[1] * 1E6),
					(int) (mapPoint[0] * 1E6));
		}
		// The saved position is always the raw one, so inni converts it again at start-up only
		// when the map is in map mode.
		mMapController.animateTo(p);
		setLastSavedLatLong(mGeoPoint.getLatitudeE6(),
				mGeoPoint.getLongitudeE6());
		// A received position ends any pending request: the timeout is removed and the waiting
		// popup closes.
		if(waitingPop!=null&&waitingPop.isShowing()){
			mHandler.removeCallbacks(dialog_runnable);
			waitingPop.cancel();
		}
		// The marker's title is the local time and its snippet is speed and direction. The bubble
		// is refreshed at once for this single item.
		myItemizedOverlay = new MyItemizedOverlay(this.getResources()
				.getDrawable(isNewPos ? R.drawable.map_mark : R.drawable.map_mark_stop), this);
		myItemizedOverlay.addOverlay(new OverlayItem(p, strTimeString,msg));
		try {
			overlays.add(myItemizedOverlay);
			overlays.add(popItemizedOverlay);
			if (myItemizedOverlay.GeoList.size() != 0) {
				OverlayItem overlayItem = myItemizedOverlay.GeoList.get(0);
				myItemizedOverlay.setFocus(overlayItem);
				popItemizedOverlay.dismiss();
				popItemizedOverlay.addOverlay(overlayItem);

				// Each report while tracking is copied into carList with the local time text. Once
				// count is at least 1, the arrays are rebuilt and showRealTimeCar replaces the
				// marker overlays just added with the live line and marker.
				if (!isRealTimeTrack) {
					CarCoordinate carData = new CarCoordinate();
					carData.setLatitude(obj.getLatitude());
					carData.setAltitude(obj.getAltitude());
					carData.setLongitude(obj.getLongitude());
					carData.setOrientation(obj.getOrientation());
					carData.setPrecision(obj.getPrecision());
					carData.setTime(strTimeString);
					carData.setSpeed(obj.getSpeed());
					carList.add(carData);
					if (carList != null && carList.size() > 0) {
						if (count >= 1) {
							getPoint(carList);
							if (mMapView.isSatellite()) {
								mMapController
										.animateTo(carArrSatelliteMode[carArrSatelliteMode.length - 1]);
								showRealTimeCar(carArrSatelliteMode.length - 1);
							} else {
								mMapController
										.animateTo(carArrMapMode[carArrMapMode.length - 1]);
								showRealTimeCar(carArrMapMode.length - 1);
							}
						}
					}
				} else {
					// Outside tracking, the map only centres on the new marker.
					mMapController.animateTo(overlayItem.getPoint());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

/**
 * Rebuilds carCoodDataList and both car arrays from the collected reports, keeping the same index
 * in all three, with raw and converted coordinates as in getPointArr.
 */
private void getPoint(List<CarCoordinate> results) {

	carArrSatelliteMode = new GeoPoint[results.size()];
	carArrMapMode = new GeoPoint[results.size()];

	carCoodDataList.clear();

	for (int i = 0; i < results.size(); i++) {
		CarCoordinate carCoordinate = new CarCoordinate();
		carCoordinate.setAltitude(results.get(i).getAltitude());
		carCoordinate.setLatitude(results.get(i).getLatitude());
		carCoordinate.setLongitude(results.get(i).getLongitude());
		carCoordinate.setSpeed(results.get(i).getSpeed());
		carCoordinate.setOrientation(results.get(i).getOrientation());
		carCoordinate.setTime(results.get(i).getTime());
		carCoordinate.setPrecision(results.get(i).getPrecision());
		carCoodDataList.add(carCoordinate);
		double[] ds = new double[] { results.get(i).getLongitude(),
				results.get(i).getLatitude() };
		double[] coordinates = CoordinateGoogle.change(results.get(i)
				.getLongitude(), results.get(i).getLatitude(), true);

		int latitude = (int) (coordinates[1] * 1E6);
		int longitude = (int) (coordinates[0] * 1E6);

		carArrMapMode[i] = new GeoPoint(latitude, longitude);
		carArrSatelliteMode[i] = new GeoPoint(
				(int) (results.get(i).getLatitude() * 1E6),
				(int) (results.get(i).getLongitude() * 1E6));
	}
}

@Override
public void OnCarCoordinateLoadingDataState(ICarCoordinate iCarCoordinate,
		int arg1) {

}

@Override
public void OnCarCoordinateLoadingDataFinish(ICarCoordinate iCarCoordinate) {

}

/**
 * 自定义ItemizedOverlay
 * 
 */
class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();

	public MyItemizedOverlay(Drawable marker, Context context) {
		// 创建带有图像边框的图象
		super(boundCenterBottom(marker));
	}

	@Override
	protected OverlayItem createItem(int index) {
		return GeoList.get(index);
	}

	@Override
	public int size() {
		return GeoList.size();
	}

	@Override
	protected boolean onTap(int i) {
		popItemizedOverlay.dismiss();
		OverlayItem overlayItem = GeoList.get(i);
		setFocus(overlayItem);
		popItemizedOverlay.addOverlay(overlayItem);
		mMapController.animateTo(overlayItem.getPoint());

		return true;
	}

	/**
	 * populate must follow each add, because ItemizedOverlay reads its items through size and
	 * createItem only when populate runs.
	 */
	public void addOverlay(OverlayItem overlayItem) {
		if (overlayItem != null) {
			GeoList.add(overlayItem);
			populate();
		}
	}

	/**
	 * Always consumes the tap. A tap that hits no item closes the bubble.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean result = super.onTap(p, mapView);
		if (!result)
			popItemizedOverlay.dismiss();
		return true;
	}

}

private PopItemizedOverlay popItemizedOverlay;

/**
 * 气泡类
 */
class PopItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	Context mContext;
	OverlayItem mOverlayItem;
	LinearLayout mPopView;
	TextView tvTitle;
	TextView tvMsg;
	int height;
	Paint mPaint;

	public PopItemizedOverlay(Drawable pMarker, Context context) {
		super(boundCenterBottom(pMarker));
		mContext = context;
		mPopView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.history_detail_pop, null);
		tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
		tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		height = pMarker.getIntrinsicHeight();
		populate();
	}

	@Override
	protected OverlayItem createItem(int arg0) {
		return mOverlayItem;
	}

	@Override
	public int size() {
		return 0;
	}

	/**
	 * Renders the item's title and snippet into a bitmap used as the marker. Its bounds centre it
	 * horizontally and end it height pixels above the point: a 120 by 50 bitmap with height 40
	 * gets bounds -60, -90, 60, -40, above a bottom-centred marker.
	 */
	public void addOverlay(OverlayItem overlayItem) {
		if (overlayItem != null) {
			tvTitle.setText(overlayItem.getTitle());
			tvMsg.setText(overlayItem.getSnippet());
			mPopView.setDrawingCacheEnabled(true);
			mPopView.measure(
					View.MeasureSpec
							.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec
							.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			mPopView.layout(0, 0, mPopView.getMeasuredWidth(), mPopView
					.getMeasuredHeight());
			mPopView.buildDrawingCache();
			Bitmap mBitmap = mPopView.getDrawingCache();
			Drawable marker = new BitmapDrawable(mBitmap);
			marker.setBounds(-mBitmap.getWidth() / 2, -mBitmap.getHeight()
					- height, mBitmap.getWidth() / 2, -height);
			mOverlayItem = new OverlayItem(overlayItem.getPoint(), "", "");
			mOverlayItem.setMarker(marker);
			populate();
		}
	}

	/**
	 * Clears the bubble and the focus. populate makes the change visible on the next draw.
	 */
	public void dismiss() {
		mOverlayItem = null;
		mPopView.setDrawingCacheEnabled(false);
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	public void draw(android.graphics.Canvas canvas, MapView mapView,
			boolean shadow) {
		if (mOverlayItem != null) {
			Projection projection = mapView.getProjection();
			Point point = projection
					.toPixels(mOverlayItem.getPoint(), null);
			drawAt(canvas, mOverlayItem.getMarker(0), point.x, point.y, false);
		}
	}
}

/**
 * Reads the saved position as two microdegree integers. A value that fails to parse leaves its
 * slot at 0, which inni treats as no saved position.
 */
int[] getLastSavedLatLong() {
	int[] ret = new int[2];
	String latStr = CEXContext.getPreference(
			CEXContext.getCurrentCexNumber()).getPreference("cl_last_saved_lat")
			.getValue();
	String longStr = CEXContext.getPreference(
			CEXContext.getCurrentCexNumber()).getPreference(
			"cl_last_saved_long").getValue();

	try {
		ret[0] = Integer.parseInt(latStr);
		ret[1] = Integer.parseInt(longStr);
	} catch (Exception ex) {
	}
	return ret;
}
/**
 * Stores both parts as decimal strings under the keys that getLastSavedLatLong reads.
 */
void setLastSavedLatLong(int lat, int longt) {
	KeyValuePair kvpLat = new KeyValuePair("cl_last_saved_lat", Integer
			.valueOf(lat).toString());
	KeyValuePair kvpLong = new KeyValuePair("cl_last_saved_long", Integer
			.valueOf(longt).toString());
	CEXContext.getPreference(CEXContext.getCurrentCexNumber())
			.setPreference(kvpLat);
	CEXContext.getPreference(CEXContext.getCurrentCexNumber())
			.setPreference(kvpLong);
}
/**
 * Resets only the real-time state and UI. The interrupt ends the polling thread's sleep, and the
 * progress bar stops.
 */
private void cancelReatime_track() {
	isRealTimeTrack = true;
	if (th != null) {
		th.interrupt();
		th = null;
	}
	mHandler.removeCallbacks(mProgressRunnable);
	realTimeTrackProg.setVisibility(View.INVISIBLE);
	ic_realTime_track.setImageResource(R.drawable.switch_off);
    if (pop_time != null && pop_time.isShowing()) {
        pop_time.dismiss();
    }

}
private void cancle_HistoryTrack() {
	// Checking the toggle pauses playback, and the interrupt ends a playback thread that waits.
	togBtnPlay.setChecked(true);
	if (thread != null) {
		thread.interrupt();
	}
	// Hides the playback controls and the data button. Clearing isHistoryTrackShow stops later
	// taps from asking to leave history.
	tableRowControl.setVisibility(View.GONE);
	isHistoryTrackShow = false;
	btnData.setVisibility(View.INVISIBLE);
	findViewById(R.id.track_data_icon).setVisibility(View.INVISIBLE);
    if (pop_time != null && pop_time.isShowing()) {
        pop_time.dismiss();
    }
    if (driving_pop != null && driving_pop.isShowing()) {
        driving_pop.dismiss();
        driving_pop = null;
    }
}

// 实时追踪：每20秒请求一次车辆坐标，直到关闭或线程被中断
Runnable realTimeTrackRun = new Runnable() {

    @Override
    public void run() {
        try {
            // The flag is checked once per round, so setting isRealTimeTrack to true ends the loop
            // after the current sleep. An interrupt ends it at once through the catch.
            for (; isRealTimeTrack == false;) {
                CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate();
                Thread.sleep(mAutoQueryInterval);
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};

// 防止返回的时候没有及时停止handler中的runnable执行
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (keyCode == KeyEvent.KEYCODE_BACK) {
		if (th != null) {
			th.interrupt();
			th = null;
		}
        if (waitingPop != null && waitingPop.isShowing() ) {
            waitingPop.cancel();
        }
		if (mHandler != null) {
			mHandler.removeCallbacks(dialog_runnable);
			mHandler.removeCallbacks(map_runnable);
			mHandler.removeCallbacks(mProgressRunnable);
			mHandler.removeCallbacks(realTiemMap_runnable);
		}
	}
	return super.onKeyDown(keyCode, event);
}

/**
 * Polling period in ms. It is also the maximum of the progress bar, so one full bar is one period.
 */
private int mAutoQueryInterval = 20000;
/**
 * Progress tick in ms, which gives 200 ticks per 20 s period.
 */
private int mProgressInterval = 100;
private int mProgressAccumulator = 0;

// 模拟进度条，到达查询周期后从头开始
Runnable mProgressRunnable = new Runnable() {
	@Override
	public void run() {
		// The bar counts time only and is not tied to replies. At 20000 it starts again from 0 and
		// keeps running until the callback is removed.
		mProgressAccumulator += mProgressInterval;
		realTimeTrackProg.setProgress(mProgressAccumulator);
		if (mProgressAccumulator < mAutoQueryInterval) {
			mHandler.postDelayed(mProgressRunnable, mProgressInterval);
		} else {
			// 重新启动模拟进度条
			mProgressAccumulator = 0;
			mHandler.postDelayed(mProgressRunnable, mProgressInterval);
		}
	}
};

@Override
public void OnLoadingMileageAndFuelDay(
		IMileageAndFuelDay mileageAndFuelDay, int progress) {
    if (waitingPop !=null) {
        waitingPop.setProgress(progress);
    }
	mHandler.removeCallbacks(dialog_runnable);
	try {
		dialog_runnable = new Runnable() {
			public void run() {
				waitingPop.cancel();
				timeout = true;
				Toast toast = Toast.makeText(HistoryTrackActivity.this,
						getString(R.string.historytrack_request_overtime),
						Toast.LENGTH_LONG);
				toast.show();
                if (mHandler != null && dialog_runnable != null) {
                    mHandler.removeCallbacks(dialog_runnable);
                }
			}
		};
	} catch (Exception e) {
		e.printStackTrace();
	}
	mHandler.postDelayed(dialog_runnable, 30000);
}

@Override
public void OnLoadMileageAndFuelDayFinish(
		MileageFuelForDayPicData picData, ArrayList<MileageFuelForDayData> datas) {

}

@Override
public void OnAddMileageAndFuelDayFinish() {
	track.getHistoryTrackData(TimeTool.parseToLocal(start),TimeTool.parseToLocal(end));
    if (waitingPop != null && waitingPop.isShowing()) {
        // The bar jumps to 100 before closing.
        waitingPop.setProgress(100);
        waitingPop.cancel();
    }
    // Removing dialog_runnable keeps the pending timeout from firing after success, also when
    // the wait was cancelled before the answer.
    mHandler.removeCallbacks(dialog_runnable);
}

@Override
public void OnRecevierOpData(List<MileageFuelForDayData> mileageList,
		float[] sum, int[] alarm) {

}

@Override
public void OnLoadedHistoryTarckData(ArrayList<MileageFuelForDayData> datas,
		List<MileageFuelForDayData> mileageList, float[] sum, int[] driverData) {
	if (!timeout) {
		if (datas.size() != 0) {
			btnData.setVisibility(View.VISIBLE);
			findViewById(R.id.track_data_icon).setVisibility(View.VISIBLE);
			tableRowControl.setVisibility(View.VISIBLE);
			isHistoryTrackShow = true;
			isStop = false;
			getPointArr(datas);
			mMapController.animateTo(pointArrSatelliteMode[0]);
			showHistoryTrack();
			showBadBehavior(mileageList);
			historyDatas = mileageList;
			// The order in driverData is hard slowdown, hard acceleration, quick turn, high engine
			// speed, mismatch, overspeed. The order in sum is fuel, mileage, average fuel, driving
			// time.
			jijiansu_sum = driverData[0];
			jijiasu_sum = driverData[1];
			quickTurn_sum = driverData[2];
			gaozhuansu_sum = driverData[3];
			noMatch_sum = driverData[4];
			overSpeed_sum = driverData[5];
			totalFue = sum[0];
			totalMailage = sum[1];
			avgFuel = sum[2];
			devTime = sum[3];
		} else {
			// No points: the start-up marker is shown again with a notice, and the old list is
			// cleared.
			mMapController.animateTo(mNewGeoPotint);
			myItemizedOverlay = new MyItemizedOverlay(this.getResources()
					.getDrawable(R.drawable.map_mark), this);
			myItemizedOverlay.addOverlay(new OverlayItem(mNewGeoPotint, "", ""));
			overlays.add(myItemizedOverlay);
			Toast toast = Toast.makeText(HistoryTrackActivity.this,
					R.string.no_historyData, Toast.LENGTH_LONG);
			toast.show();
			historyTrackDatas.clear();
		}
	}
}

/**
 * Adds one marker overlay for each event whose dboFlag is 1 to 6. Each flag has its own colour and
 * label, and the event time is the snippet. Any other flag is skipped. Positions come from
 * CoordinateGoogle.change.
 */
private void showBadBehavior(List<MileageFuelForDayData> mileageList) {
	for (int i = 0; i < mileageList.size(); i++) {
		double[] ds = new double[] { mileageList.get(i).getLongitude(),
				mileageList.get(i).getLatitude() };
		double[] coordinates = CoordinateGoogle.change(mileageList.get(i)
				.getLongitude(), mileageList.get(i).getLatitude(), true);
		int latitude = (int) (coordinates[1] * 1E6);
		int longitude = (int) (coordinates[0] * 1E6);
		GeoPoint p = new GeoPoint(latitude, longitude);
		if (mileageList.get(i).getDboFlag() == 1) {
			MyItemOverLay behaviorOverLay = new MyItemOverLay(this.getResources()
					.getDrawable(R.drawable.red), this);
			behaviorOverLay.addOverlay(new OverlayItem(p, getResources().getString(
					R.string.slowdDown), mileageList.get(i).getTime()));
			overlays.add(behaviorOverLay);
		} else if (mileageList.get(i).getDboFlag() == 2) {
			MyItemOverLay behaviorOverLay = new MyItemOverLay(this.getResources()
					.getDrawable(R.drawable.blue), this);
			behaviorOverLay.addOverlay(new OverlayItem(p, getResources().getString(
					R.string.speedUp), mileageList.get(i).getTime()));
			overlays.add(behaviorOverLay);
		} else if (mileageList.get(i).getDboFlag() == 3) {
			MyItemOverLay behaviorOverLay = new MyItemOverLay(this.getResources()
					.getDrawable(R.drawable.green), this);
			behaviorOverLay.addOverlay(new OverlayItem(p, getResources().getString(
					R.string.quickTurn), mileageList.get(i).getTime()));
			overlays.add(behaviorOverLay);
		} else if (mileageList.get(i).getDboFlag() == 4) {
			MyItemOverLay behaviorOverLay = new MyItemOverLay(this.getResources()
					.getDrawable(R.drawable.cambridge_blue), this);
			behaviorOverLay.addOverlay(new OverlayItem(p, getResources().getString(
					R.string.engineighrotation), mileageList.get(i).getTime()));
			overlays.add(behaviorOverLay);
		} else if (mileageList.get(i).getDboFlag() == 5) {
			MyItemOverLay behaviorOverLay = new MyItemOverLay(this.getResources()
					.getDrawable(R.drawable.purple), this);
			behaviorOverLay.addOverlay(new OverlayItem(p, getResources().getString(
					R.string.mismatch), mileageList.get(i).getTime()));
			overlays.add(behaviorOverLay);
		} else if (mileageList.get(i).getDboFlag() == 6) {
			MyItemOverLay behaviorOverLay = new MyItemOverLay(this.getResources()
					.getDrawable(R.drawable.yellow), this);
			behaviorOverLay.addOverlay(new OverlayItem(p, getResources().getString(
					R.string.overSpeed), mileageList.get(i).getTime()));
			overlays.add(behaviorOverLay);
		}
	}
}

/**
 * Single-item marker for one driving event. Tapping it moves the shared bubble to the event and
 * shows its label and time.
 */
class MyItemOverLay extends ItemizedOverlay<OverlayItem> {
	LinearLayout mPopView;
	TextView tvTitle, tvMsg;

	private Context mContext;
	private List<OverlayItem> GeoPointList = new ArrayList<OverlayItem>();

	public MyItemOverLay(Drawable marker, Context context) {
		// 创建带有图像边框的图象
		super(boundCenterBottom(marker));
		mContext = context;
	}

	@Override
	protected OverlayItem createItem(int location) {
		return GeoPointList.get(location);
	}

	@Override
	public int size() {
		return GeoPointList.size();
	}

	@Override
	// 始终返回true，处理点击点
	public boolean onTap(int index) {
		mPopView = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.history_detail_pop, null);
		tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
		tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
		tvTitle.setText(GeoPointList.get(index).getTitle());
		tvMsg.setText(GeoPointList.get(index).getSnippet());
		popItemizedOverlay.dismiss();
		OverlayItem overlayItem = GeoPointList.get(index);
		setFocus(overlayItem);
		popItemizedOverlay.addOverlay(overlayItem);
		overlays.add(popItemizedOverlay);
		return true;
	}

	public void addOverlay(OverlayItem overlayItem) {
		if (overlayItem != null) {
			GeoPointList.add(overlayItem);
			populate();
		}
	}
}

/**
 * 用户管理函数
 */
public void showMuiltUserWindow(View v) {

	Intent it = new Intent(this, ManageUserActivity.class);
	startActivity(it);
}

@Override
public void requestUserLogin(String cexNumber) {

}

@Override
public void requestUserRememberPassword(String cexNumber, boolean isCkeck) {

}

@Override
public void requestDefaultUser(String cexNumber) {
	// 把原来的消监听反消除
	track.removeMileageAndFuelDayListener(this);

	// //////////////////获取当前车辆的信息///////////////////////////////
	track = CEXContext.getMileageAndFuelDay(cexNumber);
	CEXContext.getCarCoordinate(cexNumber).getCarCoordinate();
	// 增加新用户的监听
	track.addMileageAndFuelDayListener(this);
	isStop = true;
	cancle_HistoryTrack();
	cancelReatime_track();
	overlays.clear();
	mMapView.invalidate();
}

/**
 * Builds the time-query popup content once and routes its clicks to onClick.
 */
private void init_pop() {
	view_time = LayoutInflater.from(HistoryTrackActivity.this).inflate(
			R.layout.track_time_choose, null);
	i_date = (Button) view_time.findViewById(R.id.i_date);
	i_time = (Button) view_time.findViewById(R.id.i_time);
	e_date = (EditText) view_time.findViewById(R.id.e_date);
	e_time = (EditText) view_time.findViewById(R.id.e_time);
	btnQuery = (Button) view_time.findViewById(R.id.btnQuery);
	btnCancel = (Button) view_time.findViewById(R.id.btnCancel);
	mSpinner = (Spinner) view_time.findViewById(R.id.jiange);

	i_date.setOnClickListener(this);
	i_time.setOnClickListener(this);
	e_date.setOnClickListener(this);
	e_time.setOnClickListener(this);
	btnQuery.setOnClickListener(this);
	btnCancel.setOnClickListener(this);

	String[] items = getResources()
			.getStringArray(R.array.track_choose_times);

	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			android.R.layout.simple_spinner_item, items);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	mSpinner.setAdapter(adapter);
	mSpinner.setSelection(DEFAULT_HOUR - 1, true);
	mSpinner
			.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0,
						View arg1, int position, long arg3) {
					// Spinner position 0 means one hour, so the default index 3 means 4 hours.
					interval = position + 1;
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}

			});
}

@Override
public int getImageId() {
    return R.drawable.ic_car_position;
}

@Override
public String getModuleName(Context context) {
    return context.getResources().getString(
            R.string.historypath);
}

@Override
public Class<?> getClassName() {
    return HistoryTrackActivity.class;
}

/**
 * Fills the summary popup. devTime is in minutes: 135 gives 2 hours 15 minutes. The average speed
 * is totalMailage * 60 / devTime, so 90 over 135 gives 40, and a driving time of 0 shows "0".
 */
private void showMoreInfo(List<MileageFuelForDayData> mileage_fuel_dayList) {
	mSlideDrawerUrgentacceleration.setText(jijiasu_sum + "");
	mSlideDrawerUrgentslowdown.setText(jijiansu_sum + "");
	mSlideDrawerJibiandao.setText(quickTurn_sum+"");
	mSlideDrawerJizhuansu.setText(gaozhuansu_sum+"");
	mSlideDrawerSpeeding.setText(overSpeed_sum+"");
	mSlideDrawerNomatch.setText(noMatch_sum+"");
	mSlideDrawerTotalMailage.setText(String.format(" %.2f", totalMailage));
	mSlideDrawerTotalFuel.setText(String.format(" %.2f", totalFue));
	mSlideDrawerAvgFuel.setText(String.format(" %.2f", avgFuel));
	int hour = (int) devTime / 60;
	int minute = (int) devTime % 60;
	mSlideDrawerDevTime.setText(String.format("%d %s  %d %s", hour, getString(R.string.unit_hours), minute, getString(R.string.unit_points)));
    if (devTime != 0) {
        avgSpeed.setText(Math.round(totalMailage * 60 / devTime) + "");
    } else {
        avgSpeed.setText("0");
    }

    List<HashMap<String, Object>> contentList = new ArrayList<HashMap<String, Object>>();
	String[] descList = getResources().getStringArray(R.array.ba_hav_driver);
	for (int i = 0; i < mileage_fuel_dayList.size(); i++) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		byte dboFlag = mileage_fuel_dayList.get(i).getDboFlag();
		// The event list stops at the first entry whose flag is 0 or above 6. dboFlag - 1 indexes
		// the description array, so flags 1 to 6 map to items 0 to 5.
		if( (dboFlag == 0) || (dboFlag > 6) ){
			break;
		}
		// Drops the first ten characters of the time. For a value shaped like yyyy-MM-dd HH:mm:ss,
		// this leaves the time of day.
		item.put(FIRST_COLUMN, mileage_fuel_dayList.get(i).getTime().subSequence(10, mileage_fuel_dayList.get(i).getTime().length()));
		item.put(SECOND_COLUMN, descList[dboFlag - 1]);
		item.put(THIRD_COLUMN, mileage_fuel_dayList.get(i).getLongitude()+"");
		item.put(FOURTH_COLUMN, mileage_fuel_dayList.get(i).getLatitude()+"");
		item.put(FIVTH_COLUMN, mileage_fuel_dayList.get(i).getGpsSpeed()+"");
		item.put(SIXTH_COLUMN, mileage_fuel_dayList.get(i).getAltitude()+"");
		item.put(SEVENTH_COLUMN, mileage_fuel_dayList.get(i).getDirection()+"");
		contentList.add(item);
	}
	SimpleAdapter adapter = new SimpleAdapter(this,contentList,R.layout.mileagefuel_list,new String[] { FIRST_COLUMN,SECOND_COLUMN, FIVTH_COLUMN,SIXTH_COLUMN,SEVENTH_COLUMN },new int[] { R.id.FirstText_m,R.id.SecondText_m, R.id.FifthText_m,R.id.SixthText_m,R.id.SeventhText_m }
	);
	ListView lviews = (ListView) drivingView.findViewById(R.id.listViews);
	lviews.setAdapter(adapter);
	// The previous popup is dismissed before a new one wraps the shared drivingView, so only one
	// is shown.
	if(driving_pop!=null){
		driving_pop.dismiss();
	}
	driving_pop = new PopupWindow(drivingView);
	driving_pop
			.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.big_btn_bg_pressed));
	driving_pop.setFocusable(true);
	driving_pop.setWidth(android.view.ViewGroup.LayoutParams.FILL_PARENT);
	driving_pop.setHeight(android.view.ViewGroup.LayoutParams.FILL_PARENT);
	driving_pop.showAsDropDown(findViewById(R.id.btnBack), 0, 0);
}
}
