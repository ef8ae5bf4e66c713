/*
 * Shows a car on a map as its latest position, as a live route built from positions polled every
 * 20 seconds, or as a timed replay of a stored track for a chosen time window. A history query
 * passes through the mileage-and-fuel source's progress, finish and data callbacks into
 * getPointArr and showHistoryTrack, whose worker thread posts each point index to the UI handler
 * for the overlays to draw. Live mode polls on thread th, and each fix returns through
 * OnCarCoordinateChanged. The point arrays, the flags isStop, isRealTimeTrack and
 * isHistoryTrackShow, and the playback thread's monitor are shared by the UI thread and these
 * workers.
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
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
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

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.Projection;
import com.pelberix.cex.module.R;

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

/**
 * Listens for mileage and fuel loading, car coordinates and user switching, handles its own button
 * clicks, and describes itself as a launchable module through IModuleManager.
 */
public class HistoryTrackBMActivity extends MapActivity
		implements
			IMileageAndFuelDayListener,
			OnClickListener,
			ICarCoordinateListener,
			IMuiltUserListener,
			IModuleManager {

	/**
	 * Ids passed to showDialog and built in onCreateDialog. UPDATEUI is the exception: it is the
	 * message the playback thread sends to mHandler when it reaches the last point.
	 */
	private static final int DATEPICKER_START = 1;
	private static final int DATEPICKER_END = 2;
	private static final int TIMEPICKER_START = 3;
	private static final int TIMEPICKER_END = 4;
	private static final int NOTICE_TIMEMUSTBEFORE = 5;
	private static final int NOTICE_CHANGGETOCARCOORDINATE = 6;
	private static final int UPDATEUI = 7;
	private static final int NOTICE_CHANGETOCAR = 8;
	private static final int NOTICE_CHANGETOHISTORY = 9;
	private static final int NOTICE_CHANGETOREATIME = 10;

	/**
	 * Map keys for the rows of the event table in showMoreInfo. The adapter binds the first,
	 * second, fifth, sixth and seventh of them.
	 */
	private static final String FIRST_COLUMN = "1";
	private static final String SECOND_COLUMN = "2";
	private static final String THIRD_COLUMN = "3";
	private static final String FOURTH_COLUMN = "4";
	private static final String FIVTH_COLUMN = "5";
	private static final String SIXTH_COLUMN = "6";
	private static final String SEVENTH_COLUMN = "7";

	/**
	 * Result codes that onActivityResult matches when the list screen started from btnData
	 * returns.
	 */
	private static final int RESULT_PLAY_BM = 14;
	private static final int RESULT_BACK_BM = 15;

	private MapView mMapView;
	private View view_time;
	private ImageButton btnBack;
	private ImageButton btnHome;
	private Button btnOk;
	private Button btnConfirm;
	private Button btnQuery;
	private Button btnCancel;
	private Button btnTrack;
	private Button btnGetPosition;
	private Button btnStop;
	private Button btnRew;
	private Button btnFf;
	private Button btnChoose;
	private Button btnData;
	private Button i_date, i_time;// 时间选择
	private EditText e_date, e_time;// 本地时间

	private ToggleButton togBtn;
	private ToggleButton togBtnPlay;
	private Dialog dialog;
	private MapController mMapController;
	/**
	 * The map view's own overlay list. Clearing it or adding to it changes what the map draws at
	 * its next invalidate.
	 */
	private List<Overlay> overlays;
	MyItemizedOverlay myItemizedOverlay;
	private PopItemizedOverlay popItemizedOverlay;
	private Calendar xHourCalendar;
	private Calendar nowCalendar;
	private TextView tvShow;
	private TableRow tableRowControl;
	View mview;
	private Spinner mSpinner;// 时间段对象
	private GeoPoint mGeoPoint;
	private GeoPoint mNewGeoPotint;
	/**
	 * Created in inni on the UI thread. Worker threads post map updates through it and test it for
	 * null first, because onDestroy sets it to null.
	 */
	private Handler mHandler;
	/**
	 * Current playback worker from showHistoryTrack or showRealTimeCar. The workers wait on its
	 * own monitor, and the play toggle and btnStop notify that same monitor.
	 */
	private Thread thread;

	// Add Runnable for Map
	private Runnable map_runnable;
	/**
	 * Timeout for the loading popup. Each request stores a new runnable here, and a result, a
	 * progress report or the cancel button removes it through this reference.
	 */
	private Runnable dialog_runnable;
	private Runnable realTimeMap_runnable;

	/**
	 * getPointArr fills the two pointArr arrays and historyTrackDatas together, in the same order.
	 * getPoint does the same for the two car arrays and carCoodDataList. The overlays read a point
	 * and the matching data row at the same index.
	 */
	private GeoPoint[] pointArrSatelliteMode;// 覆盖物移动的点的数组（卫星）
	private GeoPoint[] pointArrMapMode;// 覆盖物移动的点的数组 （地图）
	private GeoPoint[] carArrSatelliteMode;// 移动的车辆惯标的点的数组（卫星）
	private GeoPoint[] carArrMapMode;// 移动的车辆的惯标点的数组 （地图）
	/**
	 * Playback waits sleepNum * 100 ms per point, so the starting 6 gives 600 ms. Pausing
	 * overwrites sleepNum, while sleepTag keeps the chosen speed so resuming can restore it.
	 * btnRew and btnFf keep sleepTag between 2 and 10.
	 */
	private int sleepNum;// 刷新时间间隔
	private int sleepTag;
	private String start;
	private String end;
	/**
	 * Set to the spinner position plus one, so the default selection at position 3 gives this same
	 * 4. btnQuery passes it to DateTools.getNLaterTimes to get the end of the window.
	 */
	private int interval = 4;// 间隔时间
	/**
	 * Becomes true after a stop, a mode switch or the end of a replay. The playback thread skips
	 * its wait while it is set, and unchecking the play toggle then replays from the start instead
	 * of waking the thread.
	 */
	private boolean isStop = false;// 是否停止刷新

	private ArrayList<HistoryTrackData> historyTrackDatas;// 历史轨迹数据
	private List<CarCoordinate> carCoodDataList;// 实时轨迹数据

	private IMileageAndFuelDay track;// 历史轨迹

	private IPreference iPreference;

	private IStatistics iStatistics;

	/**
	 * Set when the 30 s loading timeout fires, so that OnLoadedHistoryTarckData ignores data
	 * arriving afterward. btnQuery resets it for each new query.
	 */
	private boolean timeout = false;// 历史轨迹查询是否超时

	private PopupWindow mPopupWindow;// 功能介绍对应的popupWindows
	private PopupWindow pop_time;// 选择时间对应的popupWindows
	private PopupWindow driving_pop;// 详细信息对应的popupWindows
	private WaitingPop waitingPop;
	private View drivingView;

	private TextView mSlideDrawerUrgentacceleration, mSlideDrawerUrgentslowdown;
	private TextView mSlideDrawerJibiandao, mSlideDrawerJizhuansu;
	private TextView mSlideDrawerSpeeding, mSlideDrawerNomatch;
	private TextView mSlideDrawerTotalMailage, mSlideDrawerTotalFuel;
	private TextView mSlideDrawerAvgFuel, mSlideDrawerDevTime;

	private TextView avgSpeed;
	private int jijiansu_sum;
	private int jijiasu_sum;
	private int quickTurn_sum;
	private int gaozhuansu_sum;
	private int noMatch_sum;
	private int overSpeed_sum;
	/**
	 * Speed label shown as showSleep followed by X. It moves opposite to sleepTag: 1 at sleepTag
	 * 10, 3 at 6, 5 at 2.
	 */
	private int showSleep;// 播放倍数
	private float totalFue;
	private float totalMailage;
	private float devTime;
	private float avgFuel;
	private ProgressBar realTimeTrackProg;
	private ImageView ic_realTime_track;
	/**
	 * The polling loop in realTimeTrackRun runs while this is false. Also only while it is false
	 * does OnCarCoordinateChanged append fixes to carList and rebuild the red route.
	 */
	private boolean isRealTimeTrack = true;
	/**
	 * Whether the last parsed fix is under ten minutes old. It chooses map_mark over map_mark_stop
	 * in OnCarCoordinateChanged and RealTimePlay.
	 */
	boolean isNewPos = false;
	private List<CarCoordinate> carList = null;
	/**
	 * Completed 20 s polling cycles since live mode last started. OnCarCoordinateChanged draws the
	 * route only once this is at least 1.
	 */
	private int count = 0;
	private Thread th;

	/**
	 * mAutoQueryInterval is both the poller's sleep and the progress bar's maximum.
	 * mProgressRunnable adds mProgressInterval every 100 ms, so the bar fills in 200 steps and
	 * then restarts.
	 */
	private int mAutoQueryInterval = 20000;// 自动查询间隔（毫秒）
	private int mProgressInterval = 100;
	private int mProgressAccumulator = 0;

	/**
	 * 历史轨迹数据
	 */
	private List<MileageFuelForDayData> historyDatas;

	/**
	 * True while a loaded replay is on screen. The position, live and choose buttons check it and
	 * then ask for confirmation or pause first.
	 */
	private boolean isHistoryTrackShow = false;

	/**
	 * Passed negated to TimeTool.xHourAgo to set the default query start.
	 */
	final private int DEFAULT_HOUR = 4;
	/**
	 * Started in inni and onResume, stopped in onPause, and destroyed and set to null in
	 * onDestroy.
	 */
	private BMapManager mBMapMan = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.historytrack_bm);
		// Binds to the data sources of the current car number and asks for the car's position
		// straight away. The result is delivered to coordinate listeners, and onResume registers
		// this activity as one.
		track = CEXContext.getMileageAndFuelDay(CEXContext
				.getCurrentCexNumber());
		CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber())
				.getCarCoordinate();
		// Removed again in onDestroy.
		ManageUserActivity.addListener(this);
		// Builds the whole screen: map engine, popups, views, listeners and the UI handler.
		inni();
	}

	/**
	 * The map engine is started before initMapActivity. init_pop runs before any click can arrive,
	 * because onClick and showTimePopupWindow use the popup's views and view_time.
	 */
	private void inni() {
		// 调用地图组件必须首先初始化mbaidumap
		mBMapMan = new BMapManager(getApplication());
		mBMapMan.init("YOUR_BAIDU_MAP_KEY", null);
		mBMapMan.start();
		super.initMapActivity(mBMapMan);
		init_pop();

		nowCalendar = Calendar.getInstance();
		// The default start date and time in the query popup come from xHourCalendar. nowCalendar
		// only seeds the two end pickers.
		xHourCalendar = TimeTool.xHourAgo(-DEFAULT_HOUR);

		historyTrackDatas = new ArrayList<HistoryTrackData>();
		historyDatas = new ArrayList<MileageFuelForDayData>();
		carCoodDataList = new ArrayList<CarCoordinate>();
		carList = new ArrayList<CarCoordinate>();

		realTimeTrackProg = (ProgressBar) this.findViewById(R.id.realTrackProg);
		realTimeTrackProg.setVisibility(View.INVISIBLE);

		ic_realTime_track = (ImageView) this.findViewById(R.id.ic_realTime_track);

		tvShow = (TextView) this.findViewById(R.id.tvShow);
		tvShow.setShadowLayer(3, 3, 3, Color.GRAY);

		tableRowControl = (TableRow) this.findViewById(R.id.tableRowControl);

		btnChoose = (Button) this.findViewById(R.id.btnChoose);
		btnTrack = (Button) this.findViewById(R.id.btnRealtime_track);
		// The list-data button and its icon stay hidden until OnLoadedHistoryTarckData receives a
		// non-empty track.
		findViewById(R.id.track_data_icon).setVisibility(View.INVISIBLE);
		btnGetPosition = (Button) this.findViewById(R.id.btnGetPosition);
		btnStop = (Button) this.findViewById(R.id.btnStop);
		btnRew = (Button) this.findViewById(R.id.btnRew);
		btnFf = (Button) this.findViewById(R.id.btnFf);
		btnBack = (ImageButton) this.findViewById(R.id.btnBack);
		btnHome = (ImageButton) this.findViewById(R.id.btnHome);

		btnHome.setVisibility(View.VISIBLE);
		btnData = (Button) this.findViewById(R.id.btnData);

		btnData.setVisibility(View.INVISIBLE);
		btnData.setOnClickListener(this);

		btnHome.setImageResource(R.drawable.ic_title_btn_info);
		// check builds the help popup on the first tap. Later taps reuse that popup.
		btnHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				check();
				mPopupWindow.showAtLocation(
						(View) findViewById(R.id.historytrack_baidu_linear),
						Gravity.CENTER, 0, 0);
			}
		});
		TextView textView = (TextView) findViewById(R.id.TextTitle);
		textView.setText(getResources().getString(R.string.parking_track));
		// 显示地图
		mMapView = (MapView) findViewById(R.id.MapView02);
		// 加载覆盖物
		overlays = mMapView.getOverlays();
		// 获取控制类
		mMapController = mMapView.getController();
		// 设置允许触摸
		mMapView.setEnabled(true);
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);
		// 默认位置
		double[] longLat = { 113.941117, 22.55585 };
		// 最后一次的位置
		// 判断是否有保存的位置
		int[] lastPoint = getLastSavedLatLong();
		// getLastSavedLatLong returns latitude and longitude in millionths, or zeros when nothing
		// parses. A stored latitude of 22500000 becomes 22.5 degrees. longLat holds longitude
		// first, so the indices cross here.
		if (lastPoint[0] != 0 && lastPoint[1] != 0) {
			longLat[1] = lastPoint[0] / 1E6;
			longLat[0] = lastPoint[1] / 1E6;
		}
		// mGeoPoint keeps the raw WGS-84 point, and mNewGeoPotint is its converted form.
		// OnLoadedHistoryTarckData reuses the converted point as the fallback marker position when
		// a query returns no data.
		mGeoPoint = new GeoPoint((int) (longLat[1] * 1E6),
				(int) (longLat[0] * 1E6));
		// 将设定的经纬度传递，并处理后将得到新的百度经纬度进行后续定位
		mNewGeoPotint = CoordinateConvert.bundleDecode(CoordinateConvert
				.fromWgs84ToBaidu(mGeoPoint));
		// 将地图移动至该点
		mMapController.animateTo(mNewGeoPotint);
		// 设置地图zoom级别
		mMapController.setZoom(14);
		// Placeholder car marker at the start point. It stays until a fix or a track replaces the
		// overlays.
		myItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(
				R.drawable.map_mark_stop), this);
		myItemizedOverlay.addOverlay(new OverlayItem(mNewGeoPotint,
				getResources().getString(R.string.location_ok), getResources()
						.getString(R.string.morenweizhi)));
		overlays.add(myItemizedOverlay);

		// 初始化刷新间隔
		sleepNum = 6;
		// With sleepNum at 6, a point waits 600 ms and the label reads 3X. btnRew and btnFf set
		// the range around this.
		sleepTag = sleepNum;
		showSleep = 3;
		tvShow.setText(showSleep + getString(R.string.X));

		togBtn = (ToggleButton) this.findViewById(R.id.togBtn);
		togBtnPlay = (ToggleButton) this.findViewById(R.id.togBtnPlay);

		// Checked means paused. Pausing sets a wait of 999999 * 100 ms, over 27 hours per point,
		// so the thread sleeps until it is notified or interrupted. Unchecking restores the chosen
		// speed and either wakes the waiting thread or, after a stop or the end of the track,
		// replays from the first point.
		togBtnPlay
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							togBtnPlay.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.play_play_selector));
							sleepNum = 999999;
						} else {
							togBtnPlay.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.play_pause_selector));
							if (isStop) {
								sleepNum = sleepTag;
								isStop = false;
								showHistoryTrack();
								showBadBehavior(historyDatas);
							} else {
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

		// 根据当前地图模式设置切换按钮
		if (mMapView.isSatellite()) {
			togBtn.setChecked(true);
			togBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.map_mode));
		} else {
			togBtn.setChecked(false);
			togBtn.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.satellite_mode));
		}

		// The checked state mirrors isSatellite. Each track overlay reads the mode again on every
		// draw to choose which point array to use.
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

		// 记录出入时间，用于查询
		startDate = TimeTool.dateFormat(xHourCalendar.get(Calendar.YEAR),
				xHourCalendar.get(Calendar.MONTH) + 1,
				xHourCalendar.get(Calendar.DAY_OF_MONTH));
		// TimeTool.timeFormat gets seconds fixed at 0. btnQuery joins startDate and startTime with
		// a space before converting the result to GMT.
		startTime = TimeTool.timeFormat(xHourCalendar.get(Calendar.HOUR_OF_DAY),
				xHourCalendar.get(Calendar.MINUTE), 0);

		btnChoose.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnGetPosition.setOnClickListener(this);
		btnFf.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnRew.setOnClickListener(this);
		btnTrack.setOnClickListener(this);

		iPreference = CEXContext.getPreference(CEXContext
				.getCurrentCexNumber());
		iStatistics = CEXContext.getIStatistics(CEXContext
				.getCurrentCexNumber());

		// One bubble overlay is shared by all markers. The car and event markers move it onto
		// whichever item was tapped or focused.
		popItemizedOverlay = new PopItemizedOverlay(getResources().getDrawable(
				R.drawable.map_mark), this);

		// The detail panel is inflated once and its views are kept. showMoreInfo refills them and
		// wraps the same view in a new popup each time.
		drivingView = LayoutInflater.from(this).inflate(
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
		avgSpeed = (TextView) drivingView
				.findViewById(R.id.historytrack_detail_avgSpeed);
		btnOk = (Button) drivingView.findViewById(R.id.btnOk);
		// Setting driving_pop to null after dismissing lets showMoreInfo and the lifecycle methods
		// treat null as closed.
		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (driving_pop != null && driving_pop.isShowing()) {
					driving_pop.dismiss();
					driving_pop = null;
				}
			}
		});

		// Handles UPDATEUI only. At the end of a replay it shows the details once, because isStop
		// guards that call, and then checks the play toggle. Checking it sets the long pause and
		// arms a replay for the next uncheck. If btnStop already set isStop, only the toggle
		// changes.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case UPDATEUI :
						if (!isStop) {
							isStop = true;
							showMoreInfo(historyDatas);
						}
						togBtnPlay.setChecked(true);
						break;
					default :
						break;
				}
			}
		};
	}

	/**
	 * Builds the time-choice popup content once. showTimePopupWindow wraps this same view in a new
	 * PopupWindow on each call.
	 */
	private void init_pop() {
		view_time = LayoutInflater.from(this).inflate(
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

		// 时间段Spinner适配器 为时间段Spinner添加时间段数据
		String[] items = getResources().getStringArray(R.array.track_choose_times);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		// 选择状态
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将适配器绑定到spinner上来
		mSpinner.setAdapter(adapter);
		// 设置默认时间段
		mSpinner.setSelection(3, true);
		// 为Spinner绑定选择响应事件
		mSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Maps the list position to a count starting at 1, so the fourth entry gives
					// 4. btnQuery is the only place that reads the value.
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// 将所选的值给interval,用于后面的计算
						interval = position + 1;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

	}

	/**
	 * 功能介绍
	 */
	private void check() {

		// A new layout is inflated on every call, but the popup is built only on the first. Later
		// calls keep the first inflated view inside the popup.
		mview = getLayoutInflater().inflate(R.layout.historytrack_explain,
				null);
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mview, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			mPopupWindow.setFocusable(true);
			btnConfirm = (Button) mview.findViewById(R.id.historytrack_confirm_btn);
			btnConfirm.setOnClickListener(new OnClickListener() {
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
	 * Stops the map engine and closes the detail and loading popups while the screen is hidden.
	 */
	@Override
	protected void onPause() {
		if (mBMapMan != null) {
			mBMapMan.stop();
		}
		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
			driving_pop = null;
		}
		if (this.waitingPop != null && this.waitingPop.isShowing()) {
			this.waitingPop.cancel();
		}
		super.onPause();
		iStatistics.setOnPause(this);
	}

	/**
	 * Registers for track and coordinate callbacks each time the screen comes back. onStop removes
	 * both registrations.
	 */
	@Override
	protected void onResume() {
		if (mBMapMan != null) {
			mBMapMan.start();
		}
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
		if (waitingPop != null && waitingPop.isShowing()) {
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

	/**
	 * Tears down in this order: map engine, overlays, loading popup, pending handler work, then
	 * the worker threads. Once mHandler is null the playback workers stop posting, because they
	 * test it first.
	 */
	@Override
	protected void onDestroy() {
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		if (mMapView != null) {
			mMapView.removeAllViews();
			overlays.clear();
		}
		if (waitingPop != null && waitingPop.isShowing()) {
			waitingPop.cancel();
		}
		if (mHandler != null) {
			mHandler.removeCallbacks(dialog_runnable);
			mHandler.removeCallbacks(map_runnable);
			mHandler.removeCallbacks(mProgressRunnable);
			mHandler.removeCallbacks(realTimeMap_runnable);
			mHandler = null;
		}
		// The interrupt ends the sleep in realTimeTrackRun, which then leaves its loop through the
		// catch. A playback that waits ends the same way.
		if (th != null) {
			th.interrupt();
			th = null;
		}
		if (thread != null) {
			thread.interrupt();
		}
		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
		}
		ManageUserActivity.removeListener(this);
		super.onDestroy();
	}

	/**
	 * One dispatcher for the activity's buttons and the time popup's controls, chosen by view id.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnGetPosition) {
			// If a replay or live route is on screen, the user first confirms in a dialog. That
			// dialog tears the mode down and then sends the same position request as the branch
			// below.
			if (isHistoryTrackShow) {
				showDialog(NOTICE_CHANGGETOCARCOORDINATE);
			} else if (!isRealTimeTrack) {
				showDialog(NOTICE_CHANGETOCAR);
			} else {
				// 清空地图上的路径
				overlays.clear();
				mMapView.invalidate();
				if (pop_time != null && pop_time.isShowing()) {
					pop_time.dismiss();
				}
				if (waitingPop != null && waitingPop.isShowing()) {
					waitingPop.cancel();
				}
				waitingPop = new WaitingPop(this);// 定义数据加载中对话框实例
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
				// 当前车辆信息
				if (waitingPop != null && waitingPop.isShowing()) {
					// The request starts 600 ms after the popup opens. If the source accepts it,
					// the runnable replaces itself with a 29 s timeout, so the timeout message
					// appears after about 29.6 s. When a fix arrives, OnCarCoordinateChanged
					// removes the runnable and closes the popup.
					dialog_runnable = new Runnable() {
						@Override
						public void run() {
							if (CEXContext.getCarCoordinate(
									CEXContext.getCurrentCexNumber())
									.getCarCoordinate()) {
								mHandler.removeCallbacks(dialog_runnable);
								dialog_runnable = new Runnable() {
									@Override
									public void run() {
										waitingPop.cancel();
										Toast.makeText(
												HistoryTrackBMActivity.this,
												getString(R.string.historytrack_request_overtime),
												Toast.LENGTH_LONG).show();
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
								Toast.makeText(
										HistoryTrackBMActivity.this,
										R.string.historytrack_query_error,
										Toast.LENGTH_SHORT).show();
							}
						}
					};
					mHandler.postDelayed(dialog_runnable, 600);
				}
			}
		} else if (id == R.id.btnBack) {
			finish();
		} else if (id == R.id.btnHome) {
			// 由btnHome自身的监听处理
		} else if (id == R.id.e_date || id == R.id.i_date) {
			showDialog(DATEPICKER_START);
		} else if (id == R.id.e_time || id == R.id.i_time) {
			showDialog(TIMEPICKER_START);
		} else if (id == R.id.btnQuery) {
			// Stops any replay first, then clears the map and the cached day data. The start is
			// the date and time text joined by a space, and the end comes from
			// DateTools.getNLaterTimes with interval. Both are converted to GMT strings before
			// they are compared and sent.
			if (isHistoryTrackShow) {
				isStop = true;
				cancle_HistoryTrack();
			}
			// 清空地图上的路径
			overlays.clear();
			timeout = false;
			pop_time.dismiss();
			track.deleteMileageFuelForDay();
			start = new StringBuilder(String.valueOf(startDate)).append(" ")
					.append(startTime).toString();
			end = DateTools.getNLaterTimes(startDate, startTime, interval);
			start = TimeTool.parseToGMT(start);
			end = TimeTool.parseToGMT(end);
			if (!TimeTool.isBefore(start, end)) {// 开始时间须早于结束时间
				showDialog(NOTICE_TIMEMUSTBEFORE);
			} else {
				// The window is stored in the preferences under start and end.
				// OnAddMileageAndFuelDayFinish reads the fields start and end and converts them
				// back to local time for its second request.
				KeyValuePair keyValuePair = new KeyValuePair("start", start);
				KeyValuePair keyValuePair2 = new KeyValuePair("end", end);
				iPreference.addPreference(keyValuePair);
				iPreference.addPreference(keyValuePair2);
				// A true return means the request went out. Progress then arrives in
				// OnLoadingMileageAndFuelDay, which restarts this 30 s timeout on every report, so
				// the timeout measures silence rather than total time.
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
								Toast.makeText(
										HistoryTrackBMActivity.this,
										getString(R.string.historytrack_request_overtime),
										Toast.LENGTH_LONG).show();
								mHandler.removeCallbacks(dialog_runnable);
							}
						};
						mHandler.postDelayed(dialog_runnable, 30000);
					}
				} else {
					Toast.makeText(this,
							getString(R.string.historytrack_query_error),
							Toast.LENGTH_SHORT).show();
					// A refused request also empties the list that btnData would open.
					historyTrackDatas.clear();
				}
			}
		} else if (id == R.id.btnCancel) {
			pop_time.dismiss();
		} else if (id == R.id.btnChoose) {
			// Pauses a replay before the window changes. setChecked calls the listener only when
			// the state changes, so sleepNum is also set here. At 10000 it gives 1,000,000 ms per
			// point for any wait that starts afterward.
			if (isHistoryTrackShow) {
				togBtnPlay.setChecked(true);
				sleepNum = 10000;
			}
			// In live mode the user confirms through NOTICE_CHANGETOHISTORY, which stops polling
			// before opening the popup. Otherwise this button opens or closes the popup.
			if (!isRealTimeTrack) {
				showDialog(NOTICE_CHANGETOHISTORY);
			} else {
				if (pop_time != null && pop_time.isShowing()) {
					pop_time.dismiss();
					pop_time = null;
				} else {
					// The popup is 270 by 275 dp, converted to pixels, and centred on the window.
					showTimePopupWindow(
							0,
							0,
							DensityUtil.dp2px(HistoryTrackBMActivity.this,
									270),
							DensityUtil.dp2px(HistoryTrackBMActivity.this,
									275));
				}
			}
		} else if (id == R.id.btnData) {
			if (pop_time != null && pop_time.isShowing()) {
				pop_time.dismiss();
			}

			// 暂停播放
			togBtnPlay.setChecked(true);

			// Hands the converted track rows to the list screen. Its result code comes back in
			// onActivityResult and decides whether playback resumes.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("data", historyTrackDatas);
			intent.putExtras(bundle);
			intent.setClass(this, HistoryTrackListActivity.class);
			startActivityForResult(intent, RESULT_PLAY_BM);
		} else if (id == R.id.btnStop) {
			// 停止
			isStop = true;
			// 暂停播放
			togBtnPlay.setChecked(true);
			// Expects a loaded track: it moves the map to the last point and notifies the worker.
			// With isStop set, the worker skips its remaining waits and reaches the end quickly.
			// There UPDATEUI only checks the toggle, since the details are shown right here.
			mMapController
					.animateTo(pointArrSatelliteMode[pointArrSatelliteMode.length
							- 1]);
			synchronized (thread) {
				thread.notify();
			}
			showMoreInfo(historyDatas);
		} else if (id == R.id.btnRew) {
			// Slower: sleepTag grows by 2 up to 10. Going from 6 to 8 gives 800 ms per point and
			// the label 2X. sleepNum changes with it, so a running replay uses the new speed at
			// its next wait.
			if (sleepTag < 10) {
				sleepNum += 2;
				sleepTag += 2;
				showSleep--;
				tvShow.setText(showSleep + getString(R.string.X));
			}
		} else if (id == R.id.btnFf) {
			// Faster: sleepTag shrinks by 2 down to 2. Going from 6 to 4 gives 400 ms per point
			// and 4X, and 2 gives 200 ms and 5X.
			if (sleepTag > 2) {
				sleepNum -= 2;
				sleepTag -= 2;
				showSleep++;
				tvShow.setText(showSleep + getString(R.string.X));
			}
		} else if (id == R.id.btnRealtime_track) {
			// When isRealTimeTrack is true, polling starts. The flag is cleared first so that the
			// new poller's loop condition holds. The bar and poller start only if the first
			// coordinate request is accepted.
			if (isHistoryTrackShow) {
				showDialog(NOTICE_CHANGETOREATIME);
			} else {
				if (isRealTimeTrack) {
					isRealTimeTrack = false;
					ic_realTime_track.setImageResource(R.drawable.switch_on);
					try {
						if (CEXContext.getCarCoordinate(
								CEXContext.getCurrentCexNumber())
								.getCarCoordinate()) {
							realTimeTrackProg.setVisibility(View.VISIBLE);
							realTimeTrackProg.setMax(mAutoQueryInterval);
							mHandler.postDelayed(mProgressRunnable,
									mProgressInterval);
							// Polls in the background until isRealTimeTrack is true again or th is
							// interrupted. A new start begins a new route.
							carList.clear();
							count = 0;
							th = new Thread(realTimeTrackRun);
							th.start();
						} else {
							Toast.makeText(HistoryTrackBMActivity.this,
									R.string.historytrack_query_error,
									Toast.LENGTH_SHORT).show();
							cancelReatime_track();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Stopping: the flag is set first so the loop condition fails, and the
					// interrupt ends the current 20 s sleep.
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
	}

	/**
	 * Switches on resultCode, not requestCode. After RESULT_PLAY_BM, isStop is set before the
	 * toggle is unchecked, so the toggle's listener replays from the first point. RESULT_BACK_BM
	 * resumes a paused replay only if it was not stopped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_PLAY_BM :
				isStop = true;
				tableRowControl.setVisibility(View.VISIBLE);
				togBtnPlay.setChecked(false);
				isHistoryTrackShow = true;
				break;
			case RESULT_BACK_BM :
				if (!isStop) {
					togBtnPlay.setChecked(false);
				}
				break;
		}
	}

	/*
	 * 有关Dialog的数据和回调响应
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity's managed-dialog mechanism calls this once per id and reuses the result.
		// The pickers therefore keep the initial values they had when first created.
		switch (id) {
			case DATEPICKER_START :
				dialog = new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {

								// Picker months count from zero, hence the + 1 before formatting.
								startDate = TimeTool.dateFormat(year,
										monthOfYear + 1, dayOfMonth);
								e_date.setText(startDate);
							}
						}, xHourCalendar.get(Calendar.YEAR),
						xHourCalendar.get(Calendar.MONTH),
						xHourCalendar.get(Calendar.DAY_OF_MONTH));
				break;
			case DATEPICKER_END :
				dialog = new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {

							}
						}, nowCalendar.get(Calendar.YEAR),
						nowCalendar.get(Calendar.MONTH),
						nowCalendar.get(Calendar.DAY_OF_MONTH));
				break;
			case TIMEPICKER_START :
				dialog = new TimePickerDialog(this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {

								startTime = TimeTool.timeFormat(hourOfDay,
										minute, 0);
								e_time.setText(startTime);
							}
						}, xHourCalendar.get(Calendar.HOUR_OF_DAY),
						xHourCalendar.get(Calendar.MINUTE), true);
				break;
			case TIMEPICKER_END :
				dialog = new TimePickerDialog(this,
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view,
									int hourOfDay, int minute) {
							}
						}, nowCalendar.get(Calendar.HOUR_OF_DAY),
						nowCalendar.get(Calendar.MINUTE), true);
				break;
			case NOTICE_TIMEMUSTBEFORE :// 开始时间大于结束时间
				dialog = new AlertDialog.Builder(HistoryTrackBMActivity.this)
						.setTitle(getString(R.string.notify))
						.setMessage(getString(R.string.timemustbefore))
						.setPositiveButton(getString(R.string.ok), null)
						.show();
				break;
			case NOTICE_CHANGGETOCARCOORDINATE :// 请求车辆位置
				dialog = new AlertDialog.Builder(HistoryTrackBMActivity.this)
						.setTitle(getString(R.string.notify))
						.setMessage(getString(R.string.changetocarcoordinate))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									// Confirming stops the replay, setting isStop first so the
									// worker does not wait again. It then runs the same delayed
									// request and 29 s timeout as the direct btnGetPosition path.
									public void onClick(DialogInterface dialog,
											int which) {
										isStop = true;
										cancle_HistoryTrack();
										// 清空地图上的路径
										overlays.clear();
										mMapView.invalidate();
										waitingPop = new WaitingPop(
												HistoryTrackBMActivity.this);// 定义数据加载中对话框实例
										waitingPop.showProgressBar();
										waitingPop.setTitle(getString(R.string.wait));
										waitingPop
												.setButton(
														getString(R.string.cancel),
														new OnClickListener() {
															@Override
															public void onClick(
																	View v) {
																waitingPop
																		.cancel();
																mHandler.removeCallbacks(dialog_runnable);
															}
														});
										waitingPop
												.showAsDropDown(findViewById(R.id.btnBack));
										// 当前车辆信息
										if (waitingPop != null
												&& waitingPop.isShowing()) {
											dialog_runnable = new Runnable() {
												@Override
												public void run() {

													if (CEXContext
															.getCarCoordinate(
																	CEXContext
																			.getCurrentCexNumber())
															.getCarCoordinate()) {
														mHandler.removeCallbacks(dialog_runnable);
														dialog_runnable = new Runnable() {
															@Override
															public void run() {
																waitingPop
																		.cancel();
																Toast.makeText(
																		HistoryTrackBMActivity.this,
																		getString(R.string.historytrack_request_overtime),
																		Toast.LENGTH_LONG)
																		.show();
																mHandler.removeCallbacks(dialog_runnable);
															}
														};
														mHandler.postDelayed(
																dialog_runnable,
																29000);
													} else {
														waitingPop.cancel();
														mHandler.removeCallbacks(dialog_runnable);
														Toast.makeText(
																HistoryTrackBMActivity.this,
																R.string.historytrack_query_error,
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											};
											mHandler.postDelayed(
													dialog_runnable, 600);
										}
									}
								}).setNegativeButton(getString(R.string.cancel),
								null).show();
				break;

			case NOTICE_CHANGETOCAR :
				dialog = new AlertDialog.Builder(HistoryTrackBMActivity.this)
						.setTitle(getString(R.string.notify))
						.setMessage(getString(R.string.changetocarcoordinate))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Here live polling is stopped, not a replay, before the
										// position request.
										cancelReatime_track();
										// 清空地图上的路径
										overlays.clear();
										mMapView.invalidate();
										waitingPop = new WaitingPop(
												HistoryTrackBMActivity.this);// 定义数据加载中对话框实例
										waitingPop.showProgressBar();
										waitingPop.setTitle(getString(R.string.wait));
										waitingPop
												.setButton(
														getString(R.string.cancel),
														new OnClickListener() {
															@Override
															public void onClick(
																	View v) {
																waitingPop
																		.cancel();
																mHandler.removeCallbacks(dialog_runnable);
															}
														});
										waitingPop
												.showAsDropDown(findViewById(R.id.btnBack));
										// 当前车辆信息
										if (waitingPop != null
												&& waitingPop.isShowing()) {
											dialog_runnable = new Runnable() {
												@Override
												public void run() {

													if (CEXContext
															.getCarCoordinate(
																	CEXContext
																			.getCurrentCexNumber())
															.getCarCoordinate()) {
														mHandler.removeCallbacks(dialog_runnable);
														dialog_runnable = new Runnable() {
															@Override
															public void run() {
																waitingPop
																		.cancel();
																Toast.makeText(
																		HistoryTrackBMActivity.this,
																		getString(R.string.historytrack_request_overtime),
																		Toast.LENGTH_LONG)
																		.show();
																mHandler.removeCallbacks(dialog_runnable);
															}
														};
														mHandler.postDelayed(
																dialog_runnable,
																29000);
													} else {
														waitingPop.cancel();
														mHandler.removeCallbacks(dialog_runnable);
														Toast.makeText(
																HistoryTrackBMActivity.this,
																R.string.historytrack_query_error,
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											};
											mHandler.postDelayed(
													dialog_runnable, 600);
										}
									}
								}).setNegativeButton(getString(R.string.cancel),
								null).show();
				break;

			case NOTICE_CHANGETOHISTORY :
				dialog = new AlertDialog.Builder(HistoryTrackBMActivity.this)
						.setTitle(getString(R.string.notify))
						.setMessage(getString(R.string.changeToHistory))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Stopping the poller and clearing the red route leaves
										// the map empty before the time popup opens.
										cancelReatime_track();
										// 清空地图上的路径
										overlays.clear();
										mMapView.invalidate();
										showTimePopupWindow(
												0,
												0,
												DensityUtil.dp2px(HistoryTrackBMActivity.this,
														270),
												DensityUtil.dp2px(HistoryTrackBMActivity.this,
														275));
									}
								}).setNegativeButton(getString(R.string.cancel),
								null).show();
				break;

			case NOTICE_CHANGETOREATIME :
				dialog = new AlertDialog.Builder(HistoryTrackBMActivity.this)
						.setTitle(getString(R.string.notify))
						.setMessage(getString(R.string.changeToRealTime))
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Live mode starts only if the first coordinate request is
										// accepted. The replay is stopped and the map cleared
										// before the bar and poller start, and carList and count
										// are reset so the red route starts over.
										if (CEXContext.getCarCoordinate(
												CEXContext.getCurrentCexNumber())
												.getCarCoordinate()) {
											isStop = true;
											cancle_HistoryTrack();
											// 清空地图上的路径
											overlays.clear();
											mMapView.invalidate();
											isRealTimeTrack = false;
											ic_realTime_track
													.setImageResource(R.drawable.switch_on);
											realTimeTrackProg
													.setVisibility(View.VISIBLE);
											realTimeTrackProg
													.setMax(mAutoQueryInterval);
											mHandler.postDelayed(
													mProgressRunnable,
													mProgressInterval);
											carList.clear();
											count = 0;
											try {
												if (th != null) {
													th.start();
												} else {
													th = new Thread(
															realTimeTrackRun);
													th.start();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											Toast.makeText(
													HistoryTrackBMActivity.this,
													R.string.historytrack_query_error,
													Toast.LENGTH_LONG).show();
											cancelReatime_track();
										}
									}
								}).setNegativeButton(getString(R.string.cancel),
								null).show();
				break;

			default :
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Builds a new focusable popup around the shared view_time on each call. It refills the text
	 * boxes from startDate and startTime, so earlier picks stay visible.
	 */
	private void showTimePopupWindow(int x, int y, int width, int height) {
		pop_time = new PopupWindow(view_time);
		pop_time.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_bg_normal));
		pop_time.setFocusable(true);
		pop_time.setWidth(width);
		pop_time.setHeight(height);
		pop_time.showAtLocation((View) findViewById(R.id.btnBack), Gravity.CENTER, x,
				y);
		e_date.setText(startDate);
		e_time.setText(startTime);
	}

	/**
	 * Index i means the same fix in historyTrackDatas and both arrays, and PlayOverLay relies on
	 * that. A null or empty list returns before anything is cleared, so the previous arrays stay.
	 */
	private void getPointArr(List<MileageFuelForDayData> historyTrackData) {
		if (historyTrackData == null || historyTrackData.size() == 0) {
			return;
		}
		pointArrSatelliteMode = new GeoPoint[historyTrackData.size()];
		pointArrMapMode = new GeoPoint[historyTrackData.size()];
		historyTrackDatas.clear();
		for (int i = 0; i < historyTrackData.size(); i++) {
			// 列表数据
			HistoryTrackData data = new HistoryTrackData();
			data.setTrackTime(historyTrackData.get(i).getTime());
			data.setTrackLatitude(historyTrackData.get(i).getLatitude());
			data.setTrackLongitude(historyTrackData.get(i).getLongitude());
			data.setTrackSpeed(historyTrackData.get(i).getSpeed());
			data.setTrackDirection(historyTrackData.get(i).getDirection());
			data.setTrackElevation(historyTrackData.get(i).getAltitude());

			historyTrackDatas.add(data);

			// Degrees become integer millionths, so latitude 22.5 gives 22500000. The cast
			// truncates rather than rounds. The WGS-84 point is then converted to the map's
			// coordinate system.
			GeoPoint gPoint = new GeoPoint(
					(int) (historyTrackData.get(i).getLatitude() * 1E6),
					(int) (historyTrackData.get(i).getLongitude() * 1E6));
			// Both mode arrays get the same converted point, so the line and marker land on the
			// same spot in map and satellite mode.
			pointArrMapMode[i] = CoordinateConvert
					.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(gPoint));

			pointArrSatelliteMode[i] = CoordinateConvert
					.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(gPoint));
		}
	}

	/**
	 * Replaces the overlays with the full green line and the moving marker, then starts a worker
	 * that steps through pointArrSatelliteMode. Each step posts an index update to the UI thread
	 * and waits sleepNum * 100 ms on the thread's own monitor.
	 */
	private void showHistoryTrack() {
		final PlayOverLay playOverLay = new PlayOverLay(this);
		if (mMapView != null && overlays != null && overlays.size() != 0) {
			overlays.clear();
		}
		WholeLineOverLay wholeLineOverLay = new WholeLineOverLay();
		overlays.add(wholeLineOverLay);// 一条绿色的全程线路

		overlays.add(playOverLay);
		// A previous playback may still wait, paused; the interrupt ends it.
		if (thread != null) {
			thread.interrupt();
		}
		thread = new Thread() {
			@Override
			public void run() {
				if (pointArrSatelliteMode == null
						|| pointArrMapMode.length == 0) {
					return;
				}
				for (int i = 0; i < pointArrSatelliteMode.length; i++) {
					final int index = i;
					// Each step drops a still-pending update from the step before. A slow UI
					// thread therefore jumps to the newest index instead of working through a
					// backlog.
					if (mHandler != null && map_runnable != null) {
						mHandler.removeCallbacks(map_runnable);
					}
					map_runnable = new Runnable() {
						@Override
						public void run() {
							playOverLay.nextIndex(index);
							// The map recentres only after the marker leaves the middle
							// three-fifths of the screen; see isOut.
							if (playOverLay.isOut()) {
								mMapController.animateTo(playOverLay.curPoint);
							}
							mMapView.invalidate();
						}
					};
					if (mHandler != null && map_runnable != null) {
						mHandler.post(map_runnable);
					}
					// Waiting on the thread's own monitor lets the play toggle and btnStop wake it
					// early with notify. An interrupt ends the playback.
					synchronized (thread) {
						try {
							// With isStop set the wait is skipped, so after btnStop or a mode
							// switch the loop runs to the end without pausing.
							if (!isStop) {
								thread.wait(sleepNum * 100);
							}
						} catch (InterruptedException e1) {
							return;
						}
					}

					// 播放到最后一个点时通知界面
					if (i == pointArrSatelliteMode.length - 1) {
						if (mHandler != null) {
							mHandler.removeMessages(UPDATEUI);
							Message msg = mHandler.obtainMessage(UPDATEUI);
							mHandler.sendMessage(msg);
						}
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
	 * Same conversion as getPointArr, for live fixes. carCoodDataList receives copies in the same
	 * order as the two car arrays, which RealTimePlay and WholeLineCar index together.
	 */
	private void getPoint(List<CarCoordinate> carCoordinateList) {
		carArrSatelliteMode = new GeoPoint[carCoordinateList.size()];
		carArrMapMode = new GeoPoint[carCoordinateList.size()];
		carCoodDataList.clear();
		for (int i = 0; i < carCoordinateList.size(); i++) {
			CarCoordinate carCoordinate = new CarCoordinate();

			carCoordinate.setAltitude(carCoordinateList.get(i).getAltitude());
			carCoordinate.setLatitude(carCoordinateList.get(i).getLatitude());
			carCoordinate.setLongitude(carCoordinateList.get(i).getLongitude());
			carCoordinate.setSpeed(carCoordinateList.get(i).getSpeed());
			carCoordinate
					.setOrientation(carCoordinateList.get(i).getOrientation());
			carCoordinate.setTime(carCoordinateList.get(i).getTime());
			carCoordinate
					.setPrecision(carCoordinateList.get(i).getPrecision());

			carCoodDataList.add(carCoordinate);

			GeoPoint gPoint = new GeoPoint((int) (carCoordinateList.get(i)
					.getLatitude() * 1E6), (int) (carCoordinateList.get(i)
					.getLongitude() * 1E6));
			carArrMapMode[i] = CoordinateConvert
					.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(gPoint));
			carArrSatelliteMode[i] = CoordinateConvert
					.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(gPoint));
		}
	}

	/**
	 * Redraws the red route and puts the marker at index point. OnCarCoordinateChanged passes the
	 * last index, so the loop makes one pass: one UI update and, unless isStop is set, one wait of
	 * sleepNum * 100 ms. The new worker replaces the thread field.
	 */
	private void showRealTimeCar(final int point) {
		Log.i("lxh", "开始展示轨迹");
		final RealTimePlay playOverLay = new RealTimePlay(this);
		overlays.clear();
		WholeLineCar wholeLineOverLay = new WholeLineCar();

		overlays.add(wholeLineOverLay);// 一条红色的全程线路

		overlays.add(playOverLay);

		thread = new Thread() {

			@Override
			public void run() {
				for (int i = point; i < carArrSatelliteMode.length; i++) {
					if (mHandler != null && realTimeMap_runnable != null) {
						mHandler.removeCallbacks(realTimeMap_runnable);
					}
					realTimeMap_runnable = new Runnable() {
						@Override
						public void run() {
							playOverLay.nextIndex(point);
							if (playOverLay.isOut()) {
								mMapController.animateTo(playOverLay.curPoint);
							}
							mMapView.invalidate();
						}
					};
					if (mHandler != null && realTimeMap_runnable != null) {
						mHandler.post(realTimeMap_runnable);
					}
					synchronized (thread) {
						try {
							if (!isStop) {
								thread.wait(sleepNum * 100);
							}
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}

			}
		};
		thread.start();
	}

	/**
	 * Handles every fix. It clears the map, shows the car marker with a bubble of local time,
	 * speed and heading, saves the raw position for the next launch, and closes a pending loading
	 * popup. While polling, it also appends the fix and rebuilds the route.
	 */
	@Override
	public void OnCarCoordinateChanged(CarCoordinate obj) {
		if (mMapView != null) {
			if (overlays != null && overlays.size() != 0) {
				overlays.clear();
			}
			// Fix times are yyMMddHHmmss in UTC and are shown in the device's zone. A fix 9
			// minutes old gives 540000 ms, below 600000, so it counts as new; at 11 minutes it
			// does not. If parsing fails, the time text stays empty and isNewPos keeps its
			// previous value.
			SimpleDateFormat sdfUTC = new SimpleDateFormat("yyMMddHHmmss",
					Locale.getDefault());
			SimpleDateFormat sdfLocal = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			String strTimeString = new String();
			try {
				Date date = sdfUTC.parse(obj.getTime());
				strTimeString = sdfLocal.format(date);
				// 十分钟以内的位置视为新位置
				isNewPos = (new Date().getTime() - date.getTime()) < 600000L;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			int speed = (int) obj.getSpeed();
			int orientation = (int) obj.getOrientation();
			String msg = new String(getResources().getString(
					R.string.history_speed)
					+ speed
					+ getResources().getString(R.string.history_direction)
					+ orientation
					+ getResources().getString(R.string.history_limit));

			mGeoPoint = new GeoPoint((int) (obj.getLatitude() * 1E6),
					(int) (obj.getLongitude() * 1E6));

			// 将地图移动至该点
			GeoPoint point = CoordinateConvert
					.bundleDecode(CoordinateConvert
							.fromWgs84ToBaidu(mGeoPoint));
			if (mGeoPoint != null && point != null) {
				mMapController.animateTo(point);
			}

			// Stores the unconverted WGS-84 millionths. onCreate converts them again when it reads
			// them back.
			setLastSavedLatLong(mGeoPoint.getLatitudeE6(),
					mGeoPoint.getLongitudeE6());

			if (waitingPop != null && waitingPop.isShowing()) {
				mHandler.removeCallbacks(dialog_runnable);
				waitingPop.cancel();
			}
			// Creates a new marker overlay for each fix. The bubble is focused on its single item
			// at once instead of waiting for a tap.
			myItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(
					isNewPos ? R.drawable.map_mark : R.drawable.map_mark_stop),
					this);
			try {
				myItemizedOverlay.addOverlay(new OverlayItem(point, strTimeString,
						msg));
				overlays.add(myItemizedOverlay);// 当前车
				overlays.add(popItemizedOverlay);

				if (myItemizedOverlay.GeoList.size() != 0) {
					OverlayItem item = myItemizedOverlay.GeoList.get(0);
					myItemizedOverlay.setFocus(item);
					popItemizedOverlay.dismiss();
					popItemizedOverlay.addOverlay(item);
					// With polling off, the map simply follows the car. While polling, the fix is
					// also stored with its local time text. Once count shows a finished poll
					// cycle, the route is rebuilt from all of carList and the map moves to its
					// last point.
					if (isRealTimeTrack) {
						mMapController.animateTo(item.getPoint());
					} else {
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
							Log.i("lxh", "carList.size():" + carList.size());
							if (count >= 1) {

								getPoint(carList);
								mMapController.animateTo(carArrSatelliteMode[carArrSatelliteMode.length - 1]);
								showRealTimeCar(carArrSatelliteMode.length - 1);
								Log.i("lxh", "经度:" + obj.getLatitude() + "维度:"
										+ obj.getLongitude());
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Load state and finish are not used here. Fixes are handled in OnCarCoordinateChanged.
	 */
	@Override
	public void OnCarCoordinateLoadingDataState(ICarCoordinate obj,
			int progress) {

	}

	@Override
	public void OnCarCoordinateLoadingDataFinish(ICarCoordinate obj) {

	}

	/**
	 * While polling is on, it requests a fix, sleeps 20 s and counts the cycle. The fix itself
	 * arrives asynchronously through OnCarCoordinateChanged, so count tells that handler that at
	 * least one cycle has finished.
	 */
	private Runnable realTimeTrackRun = new Runnable() {
		@Override
		public void run() {
			try {
				while (!isRealTimeTrack) {
					CEXContext.getCarCoordinate(
							CEXContext.getCurrentCexNumber())
							.getCarCoordinate();
					Thread.sleep(mAutoQueryInterval);
					++count;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reposts itself every 100 ms, and the bar advances at 100, 200 and so on. On reaching 20000
	 * the accumulator goes back to 0, so the bar restarts on the next tick. It runs until a caller
	 * removes it from mHandler.
	 */
	Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			mProgressAccumulator += mProgressInterval;
			realTimeTrackProg.setProgress(mProgressAccumulator);
			if (mProgressAccumulator < mAutoQueryInterval) {
				mHandler.postDelayed(mProgressRunnable, mProgressInterval);
			} else {
				mProgressAccumulator = 0;
				mHandler.postDelayed(mProgressRunnable, mProgressInterval);
			}
		}
	};

	/**
	 * holding last geo points.
	 * 
	 * @param latE6
	 * @param longE6
	 */
	void setLastSavedLatLong(int latE6, int longE6) {
		// Both values are written as decimal strings under preference keys of the current car
		// number. getLastSavedLatLong reads them back.
		KeyValuePair kvpLat = new KeyValuePair("cl_last_saved_lat",
				Integer.valueOf(latE6).toString());
		KeyValuePair kvpLong = new KeyValuePair("cl_last_saved_long",
				Integer.valueOf(longE6).toString());
		CEXContext.getPreference(CEXContext.getCurrentCexNumber())
				.setPreference(kvpLat);
		CEXContext.getPreference(CEXContext.getCurrentCexNumber())
				.setPreference(kvpLong);
	}

	/**
	 * Try to retrieve last saved geo point.
	 * 
	 * @return { lat, long }
	 */
	int[] getLastSavedLatLong() {
		// Parsing stops at the first failure. If only the longitude fails, ret[0] keeps the
		// latitude and ret[1] stays 0, and onCreate treats a zero in either slot as nothing saved.
		int[] ret = new int[2];
		String latStr = CEXContext.getPreference(
				CEXContext.getCurrentCexNumber()).getPreference(
				"cl_last_saved_lat").getValue();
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

	private void cancelReatime_track() {
		// true means polling is off. The interrupt ends realTimeTrackRun's sleep and loop, and the
		// progress bar stops.
		isRealTimeTrack = true;
		if (th != null) {
			th.interrupt();
			th = null;
		}
		mHandler.removeCallbacks(mProgressRunnable);
		realTimeTrackProg.setVisibility(View.INVISIBLE);
		ic_realTime_track.setImageResource(R.drawable.switch_off);
	}

	/**
	 * Every caller sets isStop to true just before calling this, so a notified or interrupted
	 * worker does not wait again.
	 */
	private void cancle_HistoryTrack() {
		isHistoryTrackShow = false;
		// Checking the play toggle pauses any running playback thread, and the interrupt ends it.
		togBtnPlay.setChecked(true);
		if (thread != null) {
			thread.interrupt();
		}
		tableRowControl.setVisibility(View.GONE);
		btnData.setVisibility(View.INVISIBLE);
		findViewById(R.id.track_data_icon)
				.setVisibility(View.INVISIBLE);
		if (pop_time != null && pop_time.isShowing()) {
			pop_time.dismiss();
		}
		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
			driving_pop = null;
		}
	}

	/**
	 * On Back, stops the poller and drops pending handler work before the default handling closes
	 * the activity. The playback worker is left for onDestroy.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (th != null) {
				th.interrupt();
				th = null;
			}
			if (waitingPop != null && waitingPop.isShowing()) {
				waitingPop.cancel();
			}
			if (mHandler != null) {
				mHandler.removeCallbacks(dialog_runnable);
				mHandler.removeCallbacks(map_runnable);
				mHandler.removeCallbacks(mProgressRunnable);
				mHandler.removeCallbacks(realTimeMap_runnable);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each progress report moves the bar and replaces the pending timeout with a fresh 30 s one.
	 * If the loading popup is closed, reports are ignored and no timeout is posted.
	 */
	@Override
	public void OnLoadingMileageAndFuelDay(IMileageAndFuelDay iMileageAndFuelDay,
			int progressValue) {
		if (waitingPop != null && waitingPop.isShowing()) {
			waitingPop.setProgress(progressValue);
			if (mHandler != null && dialog_runnable != null) {
				mHandler.removeCallbacks(dialog_runnable);
			}
			try {
				dialog_runnable = new Runnable() {
					@Override
					public void run() {
						waitingPop.cancel();
						timeout = true;
						Toast.makeText(HistoryTrackBMActivity.this,
								getString(R.string.historytrack_request_overtime),
								Toast.LENGTH_LONG).show();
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
	}

	@Override
	public void OnLoadMileageAndFuelDayFinish(MileageFuelForDayPicData arg0,
			ArrayList<MileageFuelForDayData> arg1) {

	}

	/**
	 * Second stage: once the day data is in, the track for the same window is requested with start
	 * and end converted back to local time. That result arrives in OnLoadedHistoryTarckData. The
	 * popup closes here at 100.
	 */
	@Override
	public void OnAddMileageAndFuelDayFinish() {
		Log.i("lxh", "start:" + start + "end:" + end);
		track.getHistoryTrackData(TimeTool.parseToLocal(start),
				TimeTool.parseToLocal(end));
		if (waitingPop != null && waitingPop.isShowing()) {
			waitingPop.setProgress(100);
			waitingPop.cancel();
			mHandler.removeCallbacks(dialog_runnable);
		}
	}

	@Override
	public void OnRecevierOpData(List<MileageFuelForDayData> arg0, float[] arg1,
			int[] arg2) {

	}

	/**
	 * Ignored after a timeout. With points, it fills the arrays, centres on the first point,
	 * starts the replay and adds the event markers, and it stores the totals that showMoreInfo
	 * prints. With no points, a plain marker returns to the default position and the list is
	 * emptied.
	 */
	@Override
	public void OnLoadedHistoryTarckData(
			ArrayList<MileageFuelForDayData> mileageAndfuelDayList,
			List<MileageFuelForDayData> accidentAndViolationList, float[] sum,
			int[] badExcels) {
		if (!timeout) {
			if (mileageAndfuelDayList.size() != 0) {
				isHistoryTrackShow = true;
				isStop = false;
				btnData.setVisibility(View.VISIBLE);
				findViewById(R.id.track_data_icon)
						.setVisibility(View.VISIBLE);
				tableRowControl.setVisibility(View.VISIBLE);

				getPointArr(mileageAndfuelDayList);// 获取展示轨迹的点数组
				mMapController.animateTo(pointArrSatelliteMode[0]);
				showHistoryTrack();// 展示移动轨迹
				showBadBehavior(accidentAndViolationList);
				// A later replay from the play toggle and showMoreInfo both reuse historyDatas.
				historyDatas = accidentAndViolationList;
				// badExcels needs at least 6 entries and sum at least 4.
				jijiansu_sum = badExcels[0];
				jijiasu_sum = badExcels[1];
				quickTurn_sum = badExcels[2];
				gaozhuansu_sum = badExcels[3];
				noMatch_sum = badExcels[4];
				overSpeed_sum = badExcels[5];

				totalFue = sum[0];
				totalMailage = sum[1];
				avgFuel = sum[2];
				devTime = sum[3];
			} else {
				mMapController.animateTo(mNewGeoPotint);
				myItemizedOverlay = new MyItemizedOverlay(getResources()
						.getDrawable(R.drawable.map_mark), this);
				myItemizedOverlay.addOverlay(new OverlayItem(mNewGeoPotint, "",
						""));
				overlays.add(myItemizedOverlay);
				Toast.makeText(this, R.string.no_historyData,
						Toast.LENGTH_LONG).show();
				historyTrackDatas.clear();
			}
		}

	}

	/**
	 * Adds one marker overlay per event, chosen by getDboFlag. Values 1 to 6 each get their own
	 * colour drawable and title string, with the event time as the snippet; other values add
	 * nothing. The markers go on top of the current overlays, so callers run showHistoryTrack
	 * first, since it resets the list.
	 */
	private void showBadBehavior(List<MileageFuelForDayData> accidentAndViolationList) {
		for (int i = 0; i < accidentAndViolationList.size(); i++) {
			GeoPoint gPoint = new GeoPoint((int) (accidentAndViolationList.get(
					i).getLatitude() * 1E6), (int) (accidentAndViolationList
					.get(i).getLongitude() * 1E6));
			GeoPoint bdPoint = CoordinateConvert
					.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(gPoint));
			if (accidentAndViolationList.get(i).getDboFlag() == 1) {
				MyItemOverLay behaviorOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.red), this);
				behaviorOverLay.addOverlay(new OverlayItem(bdPoint, getResources()
						.getString(R.string.slowdDown),
						accidentAndViolationList.get(i).getTime()));
				overlays.add(behaviorOverLay);

			} else if (accidentAndViolationList.get(i).getDboFlag() == 2) {

				MyItemOverLay behaviorOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.blue), this);
				behaviorOverLay.addOverlay(new OverlayItem(bdPoint, getResources()
						.getString(R.string.speedUp),
						accidentAndViolationList.get(i).getTime()));

				overlays.add(behaviorOverLay);
			} else if (accidentAndViolationList.get(i).getDboFlag() == 3) {
				MyItemOverLay behaviorOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.green), this);
				behaviorOverLay.addOverlay(new OverlayItem(bdPoint, getResources()
						.getString(R.string.quickTurn),
						accidentAndViolationList.get(i).getTime()));

				overlays.add(behaviorOverLay);
			}

			else if (accidentAndViolationList.get(i).getDboFlag() == 4) {
				MyItemOverLay behaviorOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.cambridge_blue), this);
				behaviorOverLay.addOverlay(new OverlayItem(bdPoint, getResources()
						.getString(R.string.engineighrotation),
						accidentAndViolationList.get(i).getTime()));

				overlays.add(behaviorOverLay);
			} else if (accidentAndViolationList.get(i).getDboFlag() == 5) {
				MyItemOverLay behaviorOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.purple), this);
				behaviorOverLay.addOverlay(new OverlayItem(bdPoint, getResources()
						.getString(R.string.mismatch),
						accidentAndViolationList.get(i).getTime()));

				overlays.add(behaviorOverLay);
			} else if (accidentAndViolationList.get(i).getDboFlag() == 6) {
				MyItemOverLay behaviorOverLay = new MyItemOverLay(getResources()
						.getDrawable(R.drawable.yellow), this);
				behaviorOverLay.addOverlay(new OverlayItem(bdPoint, getResources()
						.getString(R.string.overSpeed),
						accidentAndViolationList.get(i).getTime()));

				overlays.add(behaviorOverLay);
			}
		}
	}

	/**
	 * 历史轨迹详细信息(点击停止播放事件调用)
	 * @param accidentAndViolationList
	 */
	private void showMoreInfo(List<MileageFuelForDayData> accidentAndViolationList) {

		// Fills the panel from the totals set in OnLoadedHistoryTarckData, then builds the event
		// table. It opens the panel as a full-screen popup below btnBack, closing any one already
		// open.
		mSlideDrawerUrgentacceleration.setText(new StringBuilder().append(
				jijiasu_sum).toString());
		mSlideDrawerUrgentslowdown.setText(new StringBuilder().append(
				jijiansu_sum).toString());
		mSlideDrawerJibiandao.setText(new StringBuilder().append(quickTurn_sum)
				.toString());
		mSlideDrawerJizhuansu.setText(new StringBuilder().append(
				gaozhuansu_sum).toString());
		mSlideDrawerSpeeding.setText(new StringBuilder().append(overSpeed_sum)
				.toString());
		mSlideDrawerNomatch.setText(new StringBuilder().append(noMatch_sum)
				.toString());
		mSlideDrawerTotalMailage.setText(String.format(" %.2f", totalMailage));
		mSlideDrawerTotalFuel.setText(String.format(" %.2f", totalFue));
		mSlideDrawerAvgFuel.setText(String.format(" %.2f", avgFuel));
		// devTime is split into hours and minutes, so 135 gives 2 and 15. Average speed is
		// totalMailage * 60 / devTime, rounded: 30 over 45 gives 40. A zero devTime shows 0
		// instead of dividing.
		int hour = (int) devTime / 60;
		int minute = (int) devTime % 60;
		mSlideDrawerDevTime.setText(String.format("%d %s  %d %s", hour,
				getString(R.string.unit_hours), minute,
				getString(R.string.unit_points)));
		int speed;
		if (devTime != 0) {
			speed = Math.round(totalMailage * 60 / devTime);
			avgSpeed.setText(new StringBuilder().append(speed).toString());
		} else {
			avgSpeed.setText("0");
		}

		List<HashMap<String, Object>> driverRows = new ArrayList<HashMap<String, Object>>();

		String[] arrays = getResources()
				.getStringArray(R.array.ba_hav_driver);
		for (int i = 0; i < accidentAndViolationList.size(); i++) {
			HashMap<String, Object> row = new HashMap<String, Object>();

			byte type = accidentAndViolationList.get(i).getDboFlag();
			// The table stops at the first row with flag 0 or above 6, so later rows are not
			// listed. Flags 1 to 6 index ba_hav_driver from 0.
			if (type == 0 || type > 6) {
				break;
			}
			// Drops the first ten characters of the time text. For the form yyyy-MM-dd HH:mm:ss,
			// that leaves the space and the clock time.
			row.put(FIRST_COLUMN, accidentAndViolationList.get(i).getTime()
					.subSequence(10,
							accidentAndViolationList.get(i).getTime().length()));
			row.put(SECOND_COLUMN, arrays[type - 1]);
			row.put(THIRD_COLUMN, new StringBuilder(String
					.valueOf(accidentAndViolationList.get(i).getLongitude())).toString());
			row.put(FOURTH_COLUMN, new StringBuilder(String
					.valueOf(accidentAndViolationList.get(i).getLatitude())).toString());
			row.put(FIVTH_COLUMN, new StringBuilder(String
					.valueOf(accidentAndViolationList.get(i).getGpsSpeed())).toString());
			row.put(SIXTH_COLUMN, new StringBuilder(String
					.valueOf(accidentAndViolationList.get(i).getAltitude())).toString());
			row.put(SEVENTH_COLUMN, new StringBuilder(String
					.valueOf(accidentAndViolationList.get(i).getDirection())).toString());

			driverRows.add(row);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, driverRows,
				R.layout.mileagefuel_list, new String[]{FIRST_COLUMN,
						SECOND_COLUMN, FIVTH_COLUMN, SIXTH_COLUMN,
						SEVENTH_COLUMN}, new int[]{R.id.FirstText_m,
						R.id.SecondText_m, R.id.FifthText_m, R.id.SixthText_m,
						R.id.SeventhText_m});
		ListView lviews = (ListView) drivingView.findViewById(R.id.listViews);
		lviews.setAdapter(adapter);

		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
		}
		driving_pop = new PopupWindow(drivingView);
		driving_pop.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.big_btn_bg_pressed));
		driving_pop.setFocusable(true);
		driving_pop.setWidth(LayoutParams.FILL_PARENT);
		driving_pop.setHeight(LayoutParams.FILL_PARENT);
		driving_pop.showAsDropDown(findViewById(R.id.btnBack),
				0, 0);

	}

	/**
	 * Opens the account manager screen. This activity is registered there in onCreate, so its user
	 * callbacks below can be invoked from it.
	 */
	public void showMuiltUserWindow() {
		Intent intent = new Intent(HistoryTrackBMActivity.this,
				ManageUserActivity.class);
		startActivity(intent);
	}

	@Override
	public void requestUserLogin(String userName) {
		// 用户登录，这里暂时不处理
	}

	@Override
	public void requestUserRememberPassword(String userName,
			boolean rememberPassword) {
	}

	@Override
	public void requestDefaultUser(String userName) {
		// Moves the mileage listener to the chosen user's source and asks for that user's
		// position. It then stops any replay and polling and clears the map.
		track.removeMileageAndFuelDayListener(this);
		track = CEXContext.getMileageAndFuelDay(userName);
		CEXContext.getCarCoordinate(userName).getCarCoordinate();
		track.addMileageAndFuelDayListener(this);
		isStop = true;
		cancle_HistoryTrack();
		cancelReatime_track();
		// 清空地图上的路径
		overlays.clear();
		mMapView.invalidate();
	}

	/*开始时间和结束时间*/
	private String startDate, startTime;

	/**
	 * Marker layer for one driving event. A tap moves the shared bubble onto the event and adds
	 * the bubble layer to the map.
	 */
	class MyItemOverLay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> GeoPointList = new ArrayList<OverlayItem>();
		private Context mContext;
		LinearLayout mPopView;
		TextView tvTitle;
		TextView tvMsg;

		public MyItemOverLay(Drawable marker, Context context) {
			// boundCenterBottom anchors the bottom centre of the marker image on the point.
			super(boundCenterBottom(marker));
			mContext = context;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return GeoPointList.get(i);
		}

		@Override
		public int size() {
			return GeoPointList.size();
		}

		@Override
		public boolean onTap(final int i) {
			mPopView = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.history_detail_pop, null);
			tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
			tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
			tvTitle.setText(GeoPointList.get(i).getTitle());
			tvMsg.setText(GeoPointList.get(i).getSnippet());
			popItemizedOverlay.dismiss();
			OverlayItem item = GeoPointList.get(i);
			this.setFocus(item);
			popItemizedOverlay.addOverlay(item);
			overlays.add(popItemizedOverlay);
			return true;
		}

		public void addOverlay(OverlayItem overlay) {
			if (overlay != null) {
				GeoPointList.add(overlay);
				// populate follows each change to the list so that the base class rereads size and
				// createItem.
				this.populate();
			}
		}
	}

	/**
	 * Car position layer. OnCarCoordinateChanged reads GeoList directly to focus its first item.
	 */
	class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();

		public MyItemizedOverlay(Drawable marker, Context mcontext) {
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
			OverlayItem item = GeoList.get(i);
			this.setFocus(item);
			popItemizedOverlay.addOverlay(item);
			mMapController.animateTo(item.getPoint());
			return true;
		}

		public void addOverlay(OverlayItem overlay) {
			if (overlay != null) {
				GeoList.add(overlay);
				this.populate();
			}
		}

		/**
		 * A tap on the map that hits no marker closes the bubble. Every tap is reported as
		 * handled.
		 */
		@Override
		public boolean onTap(GeoPoint geoPoint, MapView mapView) {
			if (!super.onTap(geoPoint, mapView)) {
				popItemizedOverlay.dismiss();
			}
			return true;
		}
	}

	/**
	 * The bubble layer. size returns 0, and the overridden draw paints the single rendered bubble
	 * at mOverlayItem's point.
	 */
	class PopItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		Context mContext;
		OverlayItem mOverlayItem;
		Paint mPaint;
		int height;
		LinearLayout mPopView;
		TextView tvTitle;
		TextView tvMsg;

		public PopItemizedOverlay(Drawable marker, Context context) {
			super(boundCenterBottom(marker));
			mContext = context;
			mPopView = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.history_detail_pop, null);
			tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
			tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			// The marker's height sets how far above the point the bubble sits.
			height = marker.getIntrinsicHeight();
			this.populate();
		}

		@Override
		protected OverlayItem createItem(int arg0) {
			return mOverlayItem;
		}

		@Override
		public int size() {
			return 0;
		}

		public void addOverlay(OverlayItem item) {
			if (item != null) {
				String msg = item.getSnippet();
				tvTitle.setText(item.getTitle());
				tvMsg.setText(msg);
				mPopView.setDrawingCacheEnabled(true);
				// The view is measured without limits and drawn into a bitmap. The bounds are
				// relative to the point: a 200 by 80 bitmap over a 40-pixel marker spans x from
				// -100 to 100 and y from -120 to -40, centred just above the marker.
				mPopView.measure(MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
						0, MeasureSpec.UNSPECIFIED));
				mPopView.layout(0, 0, mPopView.getMeasuredWidth(),
						mPopView.getMeasuredHeight());
				mPopView.buildDrawingCache();

				Bitmap mBitmap = mPopView.getDrawingCache();

				Drawable d = new BitmapDrawable(mBitmap);
				d.setBounds(-mBitmap.getWidth() / 2, -mBitmap.getHeight()
						- height, mBitmap.getWidth() / 2, -height);
				mOverlayItem = new OverlayItem(item.getPoint(), "", "");
				mOverlayItem.setMarker(d);

				this.populate();
			}
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean b) {
			if (mOverlayItem != null) {
				Projection pj = mapView.getProjection(); // 获取mapView的投影
				Point p = pj.toPixels(mOverlayItem.getPoint(), null); // 将地球坐标系统中的坐标点转换成像素坐标 系统中的坐标点
				this.drawAt(canvas, mOverlayItem.getMarker(0), p.x, p.y, false);
			}
		}

		/**
		 * Clearing mOverlayItem hides the bubble, because draw skips a null item. Resetting the
		 * focus index leaves no item focused.
		 */
		public void dismiss() {
			mOverlayItem = null;
			mPopView.setDrawingCacheEnabled(false);
			super.setLastFocusedIndex(-1);
			this.populate();
		}

	}

	/**
	 * Moving marker for the replay. The worker only sets currentIndex. draw reads the point for
	 * the current map mode and the matching historyTrackDatas row, then paints the marker with an
	 * info bubble above it.
	 */
	class PlayOverLay extends Overlay {
		private Context context;
		private Point p;
		private GeoPoint curPoint;
		private GeoPoint[] pointArr;
		private int currentIndex = -1;

		public PlayOverLay(Context context) {
			this.context = context;
		}

		public void nextIndex(int nextIndex) {
			currentIndex = nextIndex;
		}

		/**
		 * Out means outside the middle three-fifths. On a 1000 by 1600 screen that is x below 200
		 * or above 800, or y below 320 or above 1280. p comes from the last draw, so the result is
		 * false before the first draw.
		 */
		public boolean isOut() {
			boolean isOut = false;
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			if (p != null) {
				if (width * 4 / 5 < p.x || width / 5 > p.x
						|| height * 4 / 5 < p.y || height / 5 > p.y) {
					isOut = true;
				}
			}
			return isOut;
		}

		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);
			if (mapView != null && !mapView.isSatellite()) {
				pointArr = pointArrMapMode;
			} else {
				pointArr = pointArrSatelliteMode;
			}
			Paint paint = new Paint();
			boolean isShow = false;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.map_mark);

			// pop
			if (mapView == null)
				return false;
			if (mapView != null) {
				Projection pj = mapView.getProjection();// 获取mapView的投影
				// An index of -1 means no step has been posted yet.
				if (currentIndex == -1 || currentIndex >= pointArr.length)
					return false;
				curPoint = pointArr[currentIndex];
				p = new Point();
				pj.toPixels(curPoint, p);
			}
			String time = historyTrackDatas.get(currentIndex).getTrackTime();
			float direction = historyTrackDatas.get(currentIndex)
					.getTrackDirection();
			int speed = (int) historyTrackDatas.get(currentIndex)
					.getTrackSpeed();

			String msg = new String(getResources().getString(
					R.string.history_speed)
					+ speed
					+ getResources().getString(R.string.history_direction)
					+ direction
					+ getResources().getString(R.string.history_limit));

			LinearLayout mPopView = (LinearLayout) LayoutInflater.from(context)
					.inflate(R.layout.history_detail_pop, null);
			if (mPopView != null) {
				try {
					TextView tvTitle = (TextView) mPopView
							.findViewById(R.id.tvTitle);
					TextView tvMsg = (TextView) mPopView
							.findViewById(R.id.tvMsg);
					tvTitle.setText(time);
					tvMsg.setText(msg);
					mPopView.setDrawingCacheEnabled(true);
					mPopView.measure(MeasureSpec.makeMeasureSpec(0,
							MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
							0, MeasureSpec.UNSPECIFIED));
					mPopView.layout(0, 0, mPopView.getMeasuredWidth(),
							mPopView.getMeasuredHeight());
					mPopView.buildDrawingCache();

					Bitmap mBitmap = mPopView.getDrawingCache();

					// The marker is centred on the point, and the bubble's bottom edge sits at the
					// marker's top.
					canvas.drawBitmap(bmp, p.x - bmp.getWidth() / 2, p.y
							- bmp.getHeight() / 2, paint);
					canvas.drawBitmap(mBitmap, p.x - mBitmap.getWidth() / 2, p.y
							- mBitmap.getHeight() - bmp.getHeight() / 2, paint);
					mPopView.setDrawingCacheEnabled(false);
					isShow = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return isShow;
		}
	}

	/**
	 * Live-route counterpart of PlayOverLay. It reads the car arrays and carCoodDataList, and its
	 * marker image follows isNewPos.
	 */
	class RealTimePlay extends Overlay {
		private Context context;
		private Point p;
		private GeoPoint curPoint;
		private GeoPoint[] pointArr;
		private int currentIndex = -1;

		public RealTimePlay(Context context) {
			this.context = context;
		}

		public void nextIndex(int nextIndex) {
			currentIndex = nextIndex;
		}

		public boolean isOut() {
			boolean isOut = false;
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			if (p != null) {
				if (width * 4 / 5 < p.x || width / 5 > p.x
						|| height * 4 / 5 < p.y || height / 5 > p.y) {
					isOut = true;
				}
			}
			return isOut;
		}

		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {

			super.draw(canvas, mapView, shadow);
			if (!mapView.isSatellite()) {
				pointArr = carArrMapMode;
			} else {
				pointArr = carArrSatelliteMode;
			}

			Paint paint = new Paint();
			boolean isShow = false;
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					isNewPos ? R.drawable.map_mark : R.drawable.map_mark_stop);
			Projection pj = mapView.getProjection();// 获取mapView的投影
			if (currentIndex == -1 || currentIndex >= pointArr.length)
				return false;
			curPoint = pointArr[currentIndex];
			p = new Point();
			pj.toPixels(curPoint, p);

			String time = carCoodDataList.get(currentIndex).getTime();
			float direction = carCoodDataList.get(currentIndex)
					.getOrientation();
			int speed = (int) carCoodDataList.get(currentIndex).getSpeed();

			LinearLayout mPopView = (LinearLayout) LayoutInflater.from(context)
					.inflate(R.layout.history_detail_pop, null);
			TextView tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
			TextView tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);

			String msg = new String(getResources().getString(
					R.string.history_speed)
					+ speed
					+ getResources().getString(R.string.history_direction)
					+ direction
					+ getResources().getString(R.string.history_limit));
			tvTitle.setText(time);
			tvMsg.setText(msg);
			mPopView.setDrawingCacheEnabled(true);
			mPopView.measure(MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED));
			mPopView.layout(0, 0, mPopView.getMeasuredWidth(),
					mPopView.getMeasuredHeight());
			mPopView.buildDrawingCache();

			Bitmap mBitmap = mPopView.getDrawingCache();

			canvas.drawBitmap(bmp, p.x - bmp.getWidth() / 2,
					p.y - bmp.getHeight() / 2, paint);
			canvas.drawBitmap(mBitmap, p.x - mBitmap.getWidth() / 2, p.y
					- mBitmap.getHeight() - bmp.getHeight() / 2, paint);
			mPopView.setDrawingCacheEnabled(false);
			isShow = true;

			return isShow;
		}
	}

	/**
	 * Red polyline through all live fixes, rebuilt in screen pixels on every draw so it follows
	 * panning and zoom. Each segment is its own move and line, so fewer than two points draw
	 * nothing.
	 */
	class WholeLineCar extends Overlay {

		private GeoPoint[] pointArr;

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);
			if (!mapView.isSatellite()) {
				pointArr = carArrMapMode;
			} else {
				pointArr = carArrSatelliteMode;
			}
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(6);

			Projection pj = mapView.getProjection();// 获取mapView的投影

			Path path = new Path();

			Point p = null;
			float[] fPoints = new float[2];

			for (int i = 0; i < pointArr.length - 1; i++) {
				GeoPoint curPoint = pointArr[i];
				GeoPoint nextPoint = pointArr[i + 1];
				p = new Point();
				pj.toPixels(curPoint, p);
				path.moveTo(p.x, p.y);
				p = new Point();
				pj.toPixels(nextPoint, p);
				path.lineTo(p.x, p.y);
				fPoints[0] = p.x;
				fPoints[1] = p.y;
			}
			canvas.drawPath(path, paint);
			return true;
		}
	}

	/**
	 * Same as WholeLineCar, drawn in green over the replay arrays.
	 */
	class WholeLineOverLay extends Overlay {

		private GeoPoint[] pointArr;

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);
			if (!mapView.isSatellite()) {
				pointArr = pointArrMapMode;
			} else {
				pointArr = pointArrSatelliteMode;
			}
			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			paint.setDither(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(6);

			Projection pj = mapView.getProjection();// 获取mapView的投影

			Path path = new Path();

			Point p = null;
			float[] fPoints = new float[2];

			for (int i = 0; i < pointArr.length - 1; i++) {
				GeoPoint curPoint = pointArr[i];
				GeoPoint nextPoint = pointArr[i + 1];
				p = new Point();
				pj.toPixels(curPoint, p);
				path.moveTo(p.x, p.y);
				p = new Point();
				pj.toPixels(nextPoint, p);
				path.lineTo(p.x, p.y);
				fPoints[0] = p.x;
				fPoints[1] = p.y;
			}
			canvas.drawPath(path, paint);
			return true;
		}
	}

	/**
	 * Module entry data: the icon, the display name and the activity class to launch.
	 */
	@Override
	public int getImageId() {
		return R.drawable.ic_car_position;
	}

	@Override
	public String getModuleName(Context context) {
		return context.getResources().getString(R.string.historypath);

	}

	@Override
	public Class<?> getClassName() {
		return HistoryTrackBMActivity.class;
	}

}
