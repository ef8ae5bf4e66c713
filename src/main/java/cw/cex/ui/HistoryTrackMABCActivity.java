/*
 * Map screen with three modes: a one-off request for the car's current position, real-time
 * tracking that polls the position every 20 s and draws a growing red trail, and replay of a
 * stored track for a chosen start time and interval. Requests go out through the
 * IMileageAndFuelDay and ICarCoordinate objects taken from CEXContext. Answers come back on the
 * listener callbacks, which build GeoPoint arrays and replace the map's overlay list. Replay runs
 * on a background thread that posts one UI step per point through mHandler and waits on its own
 * monitor, so the play toggle, the speed buttons and the stop button steer it through sleepNum,
 * isStop and notify(). The flags isHistoryTrackShow and isRealTimeTrack decide which confirmation
 * dialog comes before a mode switch, and a single dialog_runnable slot holds the timeout of
 * whichever request is pending.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;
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

/**
 * Implements the mileage/fuel and car-coordinate listener interfaces to receive query answers,
 * OnClickListener for the buttons of the main layout and the time panel, and the multi-user and
 * module interfaces for app-level integration.
 */
public class HistoryTrackMABCActivity extends MapActivity implements IMileageAndFuelDayListener,
		OnClickListener, ICarCoordinateListener , IMuiltUserListener, IModuleManager{
	/**
	 * Dialog ids handled in onCreateDialog; the date and time ids open pickers seeded from
	 * xHourCalendar or nowCalendar, and the NOTICE ids open warning or confirmation dialogs.
	 */
	private static final int DATEPICKER_START = 1;//开始日期
	private static final int DATEPICKER_END = 2;	//结束日期
	private static final int TIMEPICKER_START = 3;//开始时间
	private static final int TIMEPICKER_END = 4;	//结束时间
	private static final int NOTICE_TIMEMUSTBEFORE = 5;//开始时间必须早于结束时间
	private static final int NOTICE_CHANGGETOCARCOORDINATE = 6;//是否改为获取车辆当前位置
	/**
	 * Message sent by the replay thread after its last point; the handler then shows the summary
	 * popup once and sets the play toggle back to its paused state.
	 */
	private static final int UPDATEUI = 0x07;
	private static final int NOTICE_CHANGETOCAR = 0x08;		//从实时追踪改为获取车辆当前位置
	private static final int NOTICE_CHANGETOHISTORY = 0x09;	//从实时追踪改为历史轨迹数据
	private static final int NOTICE_CHANGETOREATIME = 0x0a;	//从历史轨迹数据改为实时追踪
	/**
	 * Result codes that onActivityResult switches on when the track list opened from btnData
	 * returns: 0x0c restarts the replay, 0x0d resumes it unless it had been stopped.
	 */
	private static final int RESULT_PLAY_MABC = 0x0c;
	private static final int RESULT_BACK_MABC = 0x0d;
	/**
	 * Keys of the row maps built in showMoreInfo; the adapter binds five of the seven keys to
	 * views of mileagefuel_list.
	 */
	private static final String FIRST_COLUMN = "1";
	private static final String SECOND_COLUMN = "2";
	private static final String THIRD_COLUMN = "3";
	private static final String FOURTH_COLUMN = "4";
	private static final String FIVTH_COLUMN = "5";
	private static final String SIXTH_COLUMN = "6";
	private static final String SEVENTH_COLUMN = "7";
	private ImageButton btnHome, btnBack;
	private Button btnChoose, btnStop, btnRew,btnData,btnCancel,btnQuery,btnTrack, btnGetPosition, btnOk, btnFf;
	private View view_time,drivingView;
	View mview;
	private PopupWindow pop_time,driving_pop;
	/**
	 * When true the replay thread skips its waits and runs to the end; it also tells the play
	 * toggle to restart the replay from the first point instead of waking a paused thread.
	 */
	private boolean isStop = false;
	/**
	 * Set once a replay with data is loaded; while true, the position, real-time and query buttons
	 * either ask for confirmation or cancel the replay first.
	 */
	private boolean isHistoryTrackShow = false; //判断是否显示历史轨迹数据
	/**
	 * Background thread used both for history replay and for the real-time marker step; its own
	 * object is the monitor it waits on and the one notify() targets.
	 */
	private Thread thread;
	private Button i_date, i_time, btnConfirm;
	private EditText e_date, e_time;
	private TableRow tableRowControl;// 控制工具栏
	private ToggleButton togBtnPlay;
	private MapView mMapView;
	private MapController mMapController;
	private GeoPoint mGeoPoint, mNewGeoPotint;
	/**
	 * One entry per replay point, in the same order as the two point arrays, so an index into
	 * pointArrSatelliteMode also picks the time, speed and direction shown in the bubble; it is
	 * passed as a parcelable list to the track list screen.
	 */
	private ArrayList<HistoryTrackData> historyTrackDatas;
	private List<Overlay> overlays;
	public PopupWindow mPopupWindow;
	/**
	 * Replay points as received, scaled to E6 integers; drawn when the map is in satellite view.
	 */
	private GeoPoint[] pointArrSatelliteMode;
	/**
	 * The same points after CoordinateGoogle.change in forward mode; drawn in normal map view.
	 */
	private GeoPoint[] pointArrMapMode;
	/**
	 * Real-time trail counterparts of the two replay arrays, rebuilt from carList by getPoint on
	 * each fix that is drawn as a trail.
	 */
	private GeoPoint[] carArrSatelliteMode;
	private GeoPoint[] carArrMapMode;
	private Spinner mSpinner;
	/**
	 * Number passed to DateTools.getNLaterTimes to derive the query end from the start; the
	 * spinner sets it to its position plus one, so the default selection 3 gives the initial 4.
	 */
	private int interval = 4;// 选择的时间间隔
	/**
	 * start and end hold the query bounds after TimeTool.parseToGMT and are turned back into local
	 * time when track data is requested; startDate and startTime hold the panel's local values.
	 */
	private String start, end, startDate, startTime;
	/**
	 * Driving-behaviour records of the loaded replay; they drive the coloured markers and the rows
	 * of the summary list.
	 */
	private List<MileageFuelForDayData> historyDatas;
	private List<CarCoordinate> carCoodDataList;
	private IPreference iPreference;
	private IStatistics iStatistics;
	private IMileageAndFuelDay track;
	MyItemizedOverlay myItemizedOverlay;
	private PopItemizedOverlay popItemizedOverlay;
	private TextView mSlideDrawerJibiandao, mSlideDrawerJizhuansu,
			mSlideDrawerSpeeding, mSlideDrawerNomatch, mSlideDrawerTotalMailage,
			mSlideDrawerTotalFuel, mSlideDrawerAvgFuel, mSlideDrawerDevTime,
			mSlideDrawerUrgentslowdown, mSlideDrawerUrgentacceleration,
			avgSpeed;
	private ImageView ic_realTime_track;
	private Handler mHandler;
	private ProgressBar realTimeTrackProg;
	/**
	 * dialog_runnable holds whichever request timeout is pending, and the code removes the current
	 * one before posting a replacement so an earlier timeout can't fire later. map_runnable and
	 * realTimeMap_runnable hold the latest UI step of the two marker threads.
	 */
	private Runnable dialog_runnable,map_runnable,realTimeMap_runnable;

	/**
	 * sleepNum is the current wait per replay point in tenths of a second (6 gives 600 ms),
	 * sleepTag is the chosen speed restored after a pause, and showSleep is the speed factor shown
	 * in tvShow.
	 */
	private int sleepNum, showSleep, sleepTag;
	/**
	 * Six behaviour counters filled from driverData in OnLoadedHistoryTarckData and shown by
	 * showMoreInfo.
	 */
	private int jijiansu_sum, jijiasu_sum, quickTurn_sum, gaozhuansu_sum,
	noMatch_sum, overSpeed_sum;
	/**
	 * Track sums from the sum array; showMoreInfo splits devTime into hours and minutes, so it
	 * treats it as minutes.
	 */
	private float totalFue, totalMailage, avgFuel, devTime;
	/**
	 * nowCalendar is taken once at startup; xHourCalendar comes from TimeTool.xHourAgo with
	 * -DEFAULT_HOUR and seeds the default start date and time and the start pickers.
	 */
	private Calendar nowCalendar, xHourCalendar;
	private TextView tvShow;
	/**
	 * Set when a history request timed out, so a result that still arrives is dropped; reset at
	 * each new query.
	 */
	private boolean timeout=false;
	/**
	 * Fixes collected while real-time tracking runs, one per OnCarCoordinateChanged call, with
	 * local time text; cleared when tracking starts.
	 */
	private List<CarCoordinate> carList=null;
	/**
	 * Polling thread running realTimeTrackRun while real-time tracking is on.
	 */
	private Thread th;
	/**
	 * Number of completed polling sleeps; the trail is drawn only once at least one full interval
	 * has passed.
	 */
	private int count=0;
	private WaitingPop waitingPop;
	/**
	 * mAutoQueryInterval is the polling period in ms, mProgressInterval the progress tick in ms,
	 * and mProgressAccumulator the elapsed ms shown by realTimeTrackProg, wrapping at the polling
	 * period.
	 */
	private int mAutoQueryInterval = 20000;
	private int mProgressInterval = 100;
	private int mProgressAccumulator = 0;
	/**
	 * True while real-time tracking is off and false while it runs; the polling loop keeps going
	 * only while it is false.
	 */
	private boolean isRealTimeTrack=true;
	private Dialog dialog;
	/**
	 * True when the latest fix is under ten minutes old; it picks the moving-car icon both for the
	 * single-fix marker and in RealTimePlay.
	 */
	boolean isNewPos=false;

	/**
	 * Gets the mileage/fuel source of the current device, requests the car's position at once,
	 * registers for user changes and builds the views; the listener that receives the position is
	 * added in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.historytrack_mabc);
		track = CEXContext.getMileageAndFuelDay(CEXContext
				.getCurrentCexNumber());
		CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate();
		ManageUserActivity.addListener(this);
		inni();
		initTogBtnPlay();
	}

	/**
	 * Calls init_pop so the time panel views exist, then wires the main layout, centres the map on
	 * the last saved position, and creates the handler and the summary popup content.
	 */
	private void inni() {
		init_pop();
		nowCalendar = Calendar.getInstance();
		// xHourCalendar is the default query start; its date and time are formatted into startDate
		// and startTime further down.
		xHourCalendar = TimeTool.xHourAgo(-DEFAULT_HOUR);
		historyTrackDatas = new ArrayList<HistoryTrackData>();
		historyDatas = new ArrayList<MileageFuelForDayData>();
		carCoodDataList = new ArrayList<CarCoordinate>();
		carList	=new ArrayList<CarCoordinate>();
		
		
		realTimeTrackProg = (ProgressBar) findViewById(R.id.realTrackProg);
		// The progress bar is shown only while real-time tracking runs.
		realTimeTrackProg.setVisibility(View.INVISIBLE);
		ic_realTime_track = (ImageView) findViewById(R.id.ic_realTime_track);
		tvShow = (TextView) findViewById(R.id.tvShow);
		tvShow.setShadowLayer(3, 3, 3, Color.GRAY);
		btnChoose = (Button) findViewById(R.id.btnChoose);
		btnData = (Button) findViewById(R.id.btnData);
		// The data button and its icon stay hidden until a replay with data is loaded.
		btnData.setVisibility(View.INVISIBLE);
		btnTrack=(Button) findViewById(R.id.btnRealtime_track);
		findViewById(R.id.track_data_icon).setVisibility(View.INVISIBLE);
		btnGetPosition = (Button) findViewById(R.id.btnGetPosition);
		btnStop = (Button) findViewById(R.id.btnStop);
		btnRew = (Button) findViewById(R.id.btnRew);
		btnFf = (Button) findViewById(R.id.btnFf);
		btnBack = (ImageButton) findViewById(R.id.btnBack);

		btnHome = (ImageButton) findViewById(R.id.btnHome);
		btnHome.setVisibility(View.VISIBLE);
		btnHome.setImageResource(R.drawable.ic_title_btn_info);
		// The info button shows a full-screen explanation popup, which check() builds on first
		// use.
		btnHome.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				check();
				mPopupWindow.showAtLocation((View) findViewById(R.id.historytrack_mabc_linear), Gravity.CENTER, 0, 0);
			}
		});
		tableRowControl = (TableRow) findViewById(R.id.tableRowControl);
		((TextView) findViewById(R.id.TextTitle)).setText(getResources()
				.getString(R.string.parking_track));
		mMapView = (MapView) findViewById(R.id.MapView02);
		overlays = mMapView.getOverlays();
		mMapController = mMapView.getController();
		mMapView.setEnabled(true);
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);
		// Fallback position used when nothing is stored; index 0 is longitude and index 1
		// latitude.
		double[] longLat = { 113.941117, 22.55585 };// 如果无法获取用户最近保存数据则使用的默认经纬度
		// Stored values are E6 integers with latitude first; a zero in either keeps the fallback.
		// Example: a stored 22555850 becomes 22.55585.
		int[] lastPoint = getLastSavedLatLong();
		if(lastPoint[0] != 0 && lastPoint[1] != 0)
		{
			longLat[1] = lastPoint[0]/1E6;
			longLat[0] = lastPoint[1]/1E6;
		}

		// mGeoPoint is later replaced by each raw fix, while mNewGeoPotint stays as the start
		// position and is where the map returns when a query finds no data.
		mGeoPoint = new GeoPoint((int) (longLat[1] * 1E6),(int) (longLat[0] * 1E6));
		mNewGeoPotint = new GeoPoint((int) (longLat[1] * 1E6),(int) (longLat[0] * 1E6));
		mMapController.animateTo(mNewGeoPotint);
		mMapController.setZoom(13);
		// Marks the start position with the stopped-car icon.
		myItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(R.drawable.map_mark_stop),
				HistoryTrackMABCActivity.this);
		myItemizedOverlay.addOverlay(new OverlayItem(mNewGeoPotint, getResources().getString(R.string.location_ok),getResources().getString(R.string.morenweizhi)));
		overlays.add(myItemizedOverlay);
		// Default replay speed is 600 ms per point, shown as factor 3. Rew and Ff move sleepTag in
		// steps of 2 between 2 and 10, that is 200 to 1000 ms per point, while showSleep goes from
		// 5 down to 1.
		sleepNum = 6;
		sleepTag = sleepNum;
		showSleep = 3;
		tvShow.setText(showSleep + getString(R.string.X));
		startDate = TimeTool.dateFormat(xHourCalendar.get(Calendar.YEAR),xHourCalendar.get(Calendar.MONTH) + 1,xHourCalendar.get(Calendar.DAY_OF_MONTH));
		startTime = TimeTool.timeFormat(xHourCalendar.get(Calendar.HOUR_OF_DAY),xHourCalendar.get(Calendar.MINUTE), 0);
		btnChoose.setOnClickListener(this);
		btnData.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnGetPosition.setOnClickListener(this);
		btnFf.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnRew.setOnClickListener(this);
		btnTrack.setOnClickListener(this);
		// The handler runs on the main thread; both marker threads post their UI steps to it and
		// the replay thread sends UPDATEUI here.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATEUI:
					// The summary is shown here only when the replay reached its end by itself;
					// btnStop already shows it and sets isStop.
					if (isStop == false) {
						showMoreInfo(historyDatas);
						isStop = true;
					}
					togBtnPlay.setChecked(true);
					break;
				}
			}
		};
		iPreference = CEXContext.getPreference(CEXContext.getCurrentCexNumber());
		iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());
		// Single bubble overlay shared by every marker overlay; tapping a marker moves it to that
		// marker.
		popItemizedOverlay = new PopItemizedOverlay(getResources().getDrawable(R.drawable.map_mark),
				HistoryTrackMABCActivity.this);
		// The summary popup content is inflated once and reused by every showMoreInfo call.
		drivingView = LayoutInflater.from(this).inflate(R.layout.map_particular_content, null);
		mSlideDrawerUrgentacceleration = (TextView) drivingView.findViewById(R.id.historytrack_detail_content_jijiasu_id);
		mSlideDrawerUrgentslowdown = (TextView) drivingView.findViewById(R.id.historytrack_detail_content_jijiansu_id);
		mSlideDrawerJibiandao = (TextView) drivingView.findViewById(R.id.historytrack_detail_content_jibiandaos_id);
		mSlideDrawerJizhuansu = (TextView) drivingView.findViewById(R.id.historytrack_detail_content_gaozhuansu_id);
		mSlideDrawerSpeeding = (TextView) drivingView.findViewById(R.id.historytrack_detail_content_chaosu_id);
		mSlideDrawerNomatch = (TextView) drivingView.findViewById(R.id.historytrack_detail_content_pipeishu_id);
		mSlideDrawerTotalMailage = (TextView) drivingView.findViewById(R.id.historytrack_detail_content_totalMeal_id);
		mSlideDrawerTotalFuel = (TextView) drivingView.findViewById(R.id.historytrack_detail_content_fuel_id);
		mSlideDrawerAvgFuel = (TextView) drivingView.findViewById(R.id.historytrack_detail_content_age_fuel_id);
		mSlideDrawerDevTime = (TextView) drivingView.findViewById(R.id.historytrack_detail_content_drivtime_id);
		avgSpeed = (TextView) drivingView.findViewById(R.id.historytrack_detail_avgSpeed);
		btnOk = (Button) drivingView.findViewById(R.id.btnOk);
		// Closes the summary and drops the window so the next showMoreInfo builds a new one.
		btnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (driving_pop != null && driving_pop.isShowing()) {
					driving_pop.dismiss();
					driving_pop = null;
				}
			}
		});

	}
    /**
     * Builds the full-screen explanation popup on the first call; its confirm button closes it.
     */
    private void check() {
		mview = getLayoutInflater().inflate(R.layout.historytrack_explain, null);
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mview, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			mPopupWindow.setFocusable(true);
			btnConfirm = (Button) mview.findViewById(R.id.historytrack_confirm_btn);
			btnConfirm.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (mPopupWindow != null && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
				}
			});
		}

	}

	/**
	 * Closes the summary and waiting popups before pausing and reports the pause to IStatistics.
	 */
	protected void onPause() {
		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
			driving_pop = null;
		}
		if (waitingPop != null && waitingPop.isShowing()) {
			waitingPop.cancel();
		}
		super.onPause();
		iStatistics.setOnPause(this);
	}
	/**
	 * Listeners are added here and removed in onStop, so query answers arrive only between these
	 * two calls; an old summary popup is closed.
	 */
	@Override
	protected void onResume() {
		// 添加数据的监听器
		track.addMileageAndFuelDayListener(this);
		CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).addCarCoordinateListener(this);
		if (driving_pop != null)
			driving_pop.dismiss();
		super.onResume();
		iStatistics.setOnResume(this);
	}

	/**
	 * Closes both popups and removes the two listeners added in onResume.
	 */
	@Override
	protected void onStop() {
		if (waitingPop != null && waitingPop.isShowing()) {
			waitingPop.cancel();
		}
		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
			driving_pop = null;
		}
		CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).removeCarCoordinateListener(this);
		track.removeMileageAndFuelDayListener(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pending handler runnables are removed and the polling and playback threads are
		// interrupted so that none of them touch views after destruction.
		if (mHandler != null) {
			mHandler.removeCallbacks(dialog_runnable);
			mHandler.removeCallbacks(map_runnable);
			mHandler.removeCallbacks(mProgressRunnable);
			mHandler.removeCallbacks(realTimeMap_runnable);
		}
		if(th != null)
		{
			th.interrupt();
			th = null;
		}
		if(thread != null)
		{
			thread.interrupt();
		}
		if(waitingPop != null && waitingPop.isShowing())
		{
			waitingPop.cancel();
		}
		if (mMapView != null) {
			mMapView.removeAllViews();
			overlays.remove(myItemizedOverlay);
			overlays.clear();
		}
		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
			driving_pop = null;
		}
		CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).removeCarCoordinateListener(this);
		ManageUserActivity.removeListener(this);
		super.onDestroy();
	}
    
	/**
	 * Passed negated to TimeTool.xHourAgo to get the default query start.
	 */
	private static final int DEFAULT_HOUR = 4;
	/**
	 * Dispatches every button of the main layout and the time panel by view id. Actions that would
	 * leave a shown replay or a running real-time track first go through a confirmation dialog,
	 * whose positive button cancels the current mode and then performs the action.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnGetPosition) {//获取车辆位置信息
			// With a replay shown, or real-time tracking running, the user confirms first; the
			// dialog handlers cancel that mode and then request the position the same way as
			// below.
			if(isHistoryTrackShow == true)
			{
				showDialog(NOTICE_CHANGGETOCARCOORDINATE);
			}
			else
			{
				if(isRealTimeTrack == false)
				{
						showDialog(NOTICE_CHANGETOCAR);
				}
				else
				{	
					// Neither mode is active: the map is cleared, the replay controls and the time
					// panel are hidden, and a waiting popup appears below the back button.
					overlays.clear();
					mMapView.invalidate();
					tableRowControl.setVisibility(View.GONE);
					if (pop_time != null && pop_time.isShowing())// 如果时间选择面板是显示的
						pop_time.dismiss();
					if (waitingPop != null && waitingPop.isShowing()) {
						waitingPop.cancel();
					}

					waitingPop = new WaitingPop(this);
					waitingPop.showProgressBar();
					waitingPop.setTitle(getString(R.string.wait));
					waitingPop.setButton(getString(R.string.cancel), new OnClickListener() {

						@Override
						public void onClick(View v) {
							waitingPop.cancel();
							mHandler.removeCallbacks(dialog_runnable);
						}// 取消弹出信息
					});
					waitingPop.showAsDropDown(findViewById(R.id.btnBack));
					if (waitingPop != null && waitingPop.isShowing()) {
						// After 600 ms the position is requested. On a true return a 29 s timeout
						// replaces this runnable, and OnCarCoordinateChanged removes it when a fix
						// arrives; on false the popup closes with an error toast. From the click
						// the wait lasts at most about 29.6 s.
						dialog_runnable = new Runnable() {

							@Override
							public void run() {
								if(CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate() == true)
								{
									mHandler.removeCallbacks(dialog_runnable);
									dialog_runnable = new Runnable()
									{

										@Override
										public void run() {
											if(waitingPop!=null){
												waitingPop.cancel();
											}
											Toast.makeText(HistoryTrackMABCActivity.this, getString(R.string.historytrack_request_overtime), Toast.LENGTH_LONG).show();
											mHandler.removeCallbacks(dialog_runnable);
										}
									};
									mHandler.postDelayed(dialog_runnable, 29*1000);
								}
								else
								{
									waitingPop.cancel();
									if (mHandler != null && dialog_runnable != null) {
										mHandler.removeCallbacks(dialog_runnable);
									}
									Toast.makeText(HistoryTrackMABCActivity.this, R.string.historytrack_query_error, Toast.LENGTH_SHORT).show();
								}
							}
						};
						mHandler.postDelayed(dialog_runnable, 600);
					}
				}
			}
		} else if (id == R.id.btnBack) {
			finish();
		} else if (id == R.id.e_date || id == R.id.i_date) {
			showDialog(DATEPICKER_START);//开始日期
		} else if (id == R.id.e_time || id == R.id.i_time) {
			showDialog(TIMEPICKER_START);//开始时间
		} else if (id == R.id.btnQuery) {
			// A shown replay is ended first: isStop lets its thread run out, and
			// cancle_HistoryTrack interrupts it and hides its controls.
			if(isHistoryTrackShow == true)
			{
				isStop = true;
				cancle_HistoryTrack();
			}
			timeout = false;
			pop_time.dismiss();
			// The source drops its old day data and the map is cleared before the new request.
			track.deleteMileageFuelForDay();
			overlays.clear();
			// 转UTC时间
			start = startDate + " " + startTime;
			// end is interval steps after the local start (startDate and startTime joined by a
			// space), computed by getNLaterTimes; both bounds are then converted to GMT and must
			// be in order.
			end = DateTools.getNLaterTimes(startDate, startTime, interval);
			start = TimeTool.parseToGMT(start);
			end = TimeTool.parseToGMT(end);
			if (!TimeTool.isBefore(start, end))
			{
				showDialog(NOTICE_TIMEMUSTBEFORE);
			} else 
			{
				// The GMT bounds are stored under the keys start and end in the device
				// preferences.
				KeyValuePair startPair = new KeyValuePair("start", start);
				KeyValuePair endPair = new KeyValuePair("end", end);
				iPreference.addPreference(startPair);
				iPreference.addPreference(endPair);
				// 判断start和end是否合法及相隔时间是否合法
				if (track.getMileageAndFuelDay(start, end, 0))		//获取历史轨迹数据
				{
					// 构建旋转dialog
					waitingPop = new WaitingPop(this);
					// The bar runs from 0 to 100, fed by OnLoadingMileageAndFuelDay and set to 100
					// in OnAddMileageAndFuelDayFinish.
					waitingPop.setMax(100);
					waitingPop.setProgress(0);
					waitingPop.setTitle(getString(R.string.wait));
					waitingPop.setButton(getString(R.string.cancel), 
							new OnClickListener() 
							{
								@Override
								public void onClick(View v) 
								{
									waitingPop.cancel();
									mHandler.removeCallbacks(dialog_runnable);
								}
							});

					waitingPop.showAsDropDown(findViewById(R.id.btnBack));
					if (waitingPop != null && waitingPop.isShowing()) 
					{
						// 30 s timeout; setting timeout makes OnLoadedHistoryTarckData drop a
						// result that still arrives, and each progress callback restarts this
						// wait.
						dialog_runnable = new Runnable() 
						{

							@Override
							public void run() {
								waitingPop.cancel();
								timeout=true;
								Toast.makeText(HistoryTrackMABCActivity.this, getString(R.string.historytrack_request_overtime), Toast.LENGTH_LONG).show();
								mHandler.removeCallbacks(dialog_runnable);
							}};

							mHandler.postDelayed(dialog_runnable, 30000);
					}
				} else {
					// The request returned false, so the list shown by the data button is emptied.
					Toast.makeText(HistoryTrackMABCActivity.this,getString(R.string.historytrack_query_error), Toast.LENGTH_SHORT).show();
					historyTrackDatas.clear();
				}
			}
		} else if (id == R.id.btnCancel) {
			pop_time.dismiss();
		} else if (id == R.id.btnChoose) {
			// A shown replay is paused, and sleepNum 10000 makes each wait 1,000,000 ms until the
			// toggle is released, which restores sleepTag.
			if (isHistoryTrackShow == true) 
			{
				togBtnPlay.setChecked(true);
				sleepNum = 10000;
			}
			if(isRealTimeTrack == false)
			{
				showDialog(NOTICE_CHANGETOHISTORY);
			}
			else
			{				
				// The choose button toggles the time panel: a second press closes it.
				if (pop_time != null && pop_time.isShowing()) {
					pop_time.dismiss();
					pop_time = null;
				} else {
					// Panel size 270 x 275 dp, for example 540 x 550 px at density 2.
					int width = DensityUtil.dp2px(HistoryTrackMABCActivity.this, 270);
					int height = DensityUtil.dp2px(HistoryTrackMABCActivity.this, 275);
					showTimePopupWindow(0, 0,width,height);
				}
			}
		} else if (id == R.id.btnData) {
			if(pop_time != null && pop_time.isShowing())
			{
				pop_time.dismiss();
			}
			// The replay is paused before the list screen opens; onActivityResult restarts or
			// resumes it.
			togBtnPlay.setChecked(true);
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putParcelableArrayList("data", historyTrackDatas);
			i.putExtras(b);
			i.setClass(HistoryTrackMABCActivity.this,HistoryTrackListActivity.class);
			startActivityForResult(i, RESULT_PLAY_MABC);
		} else if (id == R.id.btnStop) {
			// isStop removes the waits and notify wakes a waiting thread, so the replay thread
			// posts its remaining steps at once, while the map jumps to the last satellite-mode
			// point and the summary appears immediately.
			isStop = true;
			togBtnPlay.setChecked(true);
			mMapController.animateTo(pointArrSatelliteMode[pointArrSatelliteMode.length - 1]);
			synchronized (thread) {
				thread.notify();
			}
			
			showMoreInfo(historyDatas);
		} else if (id == R.id.btnRew) {
			// Rew slows the replay by 200 ms per point, up to 1000 ms; the new speed applies from
			// the next wait.
			if (sleepTag < 10) {
				sleepNum += 2;
				sleepTag += 2;
				showSleep--;
				tvShow.setText(showSleep + getString(R.string.X));
			}
		} else if (id == R.id.btnFf) {
			// Ff speeds it up by 200 ms per point, down to 200 ms.
			if (sleepTag > 2) {
				sleepNum -= 2;
				sleepTag -= 2;
				showSleep++;
				tvShow.setText(showSleep + getString(R.string.X));
			}
		} else if (id == R.id.btnRealtime_track) {
			// Starting real-time tracking while a replay is shown needs confirmation.
			if(isHistoryTrackShow == true)
			{
				showDialog(NOTICE_CHANGETOREATIME);
			}
			else
			{
				if(isRealTimeTrack == true)//当前未在实时追踪，开始实时追踪
				{
					// The flag and icon switch first, then the position is requested; only on a
					// true return do the progress bar and the polling thread start. setMax gives
					// 20000 * (100 / 100) = 20000 with integer division, the accumulator's range.
					isRealTimeTrack = false;
					ic_realTime_track.setImageResource(R.drawable.switch_on);
					
					try {
						if(CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate() == true)
						{
							realTimeTrackProg.setVisibility(View.VISIBLE);
							realTimeTrackProg.setMax(mAutoQueryInterval*(mProgressInterval/100));
							mHandler.postDelayed(mProgressRunnable, mProgressInterval);
							carList.clear();
							count = 0;
							th = new Thread(realTimeTrackRun);
							th.start();	
						}
						else
						{
							Toast.makeText(HistoryTrackMABCActivity.this, R.string.historytrack_query_error, Toast.LENGTH_SHORT).show();
							cancelReatime_track();
						}
					} catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				else	//正在实时追踪，停止实时追踪
				{
					// The flag ends the polling loop, the interrupt cuts its current sleep short,
					// and the progress ticks are removed.
					isRealTimeTrack = true;
					realTimeTrackProg.setVisibility(View.INVISIBLE);
					ic_realTime_track.setImageResource(R.drawable.switch_off);
					if(th != null)
					{
						th.interrupt();
						th = null;
					}
					mHandler.removeCallbacks(mProgressRunnable);
				}
			}
		}
	}
	
	/**
	 * Polling loop: requests a position, sleeps for the polling period and counts the finished
	 * interval, until the flag turns true or an interrupt ends the sleep.
	 */
	Runnable realTimeTrackRun = new Runnable() {
		
		@Override
		public void run() {
			try {
				while (isRealTimeTrack == false) {
					CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate();
					Thread.sleep(mAutoQueryInterval);
					count++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Switches on the result code, not the request code. Unchecking the toggle calls its listener,
	 * which with isStop true restarts the replay from the first point and redraws the behaviour
	 * markers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (resultCode) {
		case RESULT_PLAY_MABC:
			isStop = true;
			tableRowControl.setVisibility(View.VISIBLE);
			togBtnPlay.setChecked(false);
			isHistoryTrackShow = true;
			break;
		case RESULT_BACK_MABC:
			// Back from the list without a stop: the replay resumes where it paused.
			if (isStop == false)
				togBtnPlay.setChecked(false);
			break;
		}
	}

	/**
	 * Activity.showDialog calls this once per id and reuses the dialog afterwards, so each picker
	 * keeps the value it was created or last set with. The start pickers write startDate or
	 * startTime and echo them into the panel.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATEPICKER_START:
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// monthOfYear is zero-based, hence the plus one.
							startDate = TimeTool.dateFormat(year,
									monthOfYear + 1, dayOfMonth);
							e_date.setText(startDate);
						}
					}, xHourCalendar.get(Calendar.YEAR), xHourCalendar.get(Calendar.MONTH),
					xHourCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		case DATEPICKER_END:
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
						}
					}, nowCalendar.get(Calendar.YEAR), nowCalendar.get(Calendar.MONTH),
					nowCalendar.get(Calendar.DAY_OF_MONTH));
			break;
		case TIMEPICKER_START:
			dialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							startTime = TimeTool.timeFormat(hourOfDay, minute, 0);
							e_time.setText(startTime);
						}
					}, xHourCalendar.get(Calendar.HOUR_OF_DAY), xHourCalendar.get(Calendar.MINUTE), true);
			break;
		case TIMEPICKER_END:
			dialog = new TimePickerDialog(this,
					new TimePickerDialog.OnTimeSetListener() {
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
						}
					}, nowCalendar.get(Calendar.HOUR_OF_DAY), nowCalendar.get(Calendar.MINUTE), true);
			break;
		case NOTICE_TIMEMUSTBEFORE://提示(开始时间必须早于结束时间)
			dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.notify))
					.setMessage(getString(R.string.timemustbefore))
					.setPositiveButton(getString(R.string.ok), null).show();
			break;
		case NOTICE_CHANGGETOCARCOORDINATE://提示(改为获取当前车辆位置)
			// Confirmed switch from replay to a position request: the replay is stopped and
			// cancelled, the map cleared, and the request runs with the same 600 ms delay and 29 s
			// timeout as the direct path in onClick.
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.notify))
			.setMessage(getString(R.string.changetocarcoordinate))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	isStop = true;
                	cancle_HistoryTrack();
                	overlays.clear();
    				mMapView.invalidate();
    				
    				waitingPop = new WaitingPop(HistoryTrackMABCActivity.this);
    				waitingPop.showProgressBar();
    				waitingPop.setTitle(getString(R.string.wait));
    				waitingPop.setButton(getString(R.string.cancel), new OnClickListener() {

    					@Override
    					public void onClick(View v) {
    						waitingPop.cancel();
    						mHandler.removeCallbacks(dialog_runnable);
    					}// 取消弹出信息
    				});
    				waitingPop.showAsDropDown(findViewById(R.id.btnBack));
    				if (waitingPop != null && waitingPop.isShowing()) {
    					dialog_runnable = new Runnable() {

    						@Override
    						public void run() {
    							if(CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate() == true)
    							{
    								mHandler.removeCallbacks(dialog_runnable);
    								dialog_runnable = new Runnable()
    								{

    									@Override
    									public void run() {
    										waitingPop.cancel();
    										Toast.makeText(HistoryTrackMABCActivity.this, getString(R.string.historytrack_request_overtime), Toast.LENGTH_LONG).show();
    										mHandler.removeCallbacks(dialog_runnable);
    									}
    								};
    								mHandler.postDelayed(dialog_runnable, 29*1000);
    							}
    							else
    							{
    								waitingPop.cancel();
    								mHandler.removeCallbacks(dialog_runnable);
    								Toast.makeText(HistoryTrackMABCActivity.this, R.string.historytrack_query_error, Toast.LENGTH_SHORT).show();
    							}
    						}
    					};
    					mHandler.postDelayed(dialog_runnable, 600);
    				}
                }
            })//按确定，执行
		    .setNegativeButton(getString(R.string.cancel), null)//按取消或其它，关闭
		    .show();
			break;
		case NOTICE_CHANGETOCAR:						//从实时追踪改为获取车辆当前位置
			// Confirmed switch from real-time tracking to a position request: tracking is
			// cancelled first, then the same request sequence runs.
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.notify))
			.setMessage(getString(R.string.changetocarcoordinate))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
                public void onClick(DialogInterface dialog, int whichButton) 
                {
                	cancelReatime_track();
                	overlays.clear();
    				mMapView.invalidate();
    				
    				waitingPop = new WaitingPop(HistoryTrackMABCActivity.this);
    				waitingPop.showProgressBar();
    				waitingPop.setTitle(getString(R.string.wait));
    				waitingPop.setButton(getString(R.string.cancel), new OnClickListener() {

    					@Override
    					public void onClick(View v) {
    						waitingPop.cancel();
    						mHandler.removeCallbacks(dialog_runnable);
    					}// 取消弹出信息
    				});
    				waitingPop.showAsDropDown(findViewById(R.id.btnBack));
    				if (waitingPop != null && waitingPop.isShowing()) {
    					dialog_runnable = new Runnable() {

    						@Override
    						public void run() {
    							if(CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate() == true)
    							{
    								mHandler.removeCallbacks(dialog_runnable);
    								dialog_runnable = new Runnable()
    								{

    									@Override
    									public void run() {
    										waitingPop.cancel();
    										Toast.makeText(HistoryTrackMABCActivity.this, getString(R.string.historytrack_request_overtime), Toast.LENGTH_LONG).show();
    										mHandler.removeCallbacks(dialog_runnable);
    									}
    								};
    								mHandler.postDelayed(dialog_runnable, 29*1000);
    							}
    							else
    							{
    								waitingPop.cancel();
    								mHandler.removeCallbacks(dialog_runnable);
    								Toast.makeText(HistoryTrackMABCActivity.this, R.string.historytrack_query_error, Toast.LENGTH_SHORT).show();
    							}
    						}
    					};
    					mHandler.postDelayed(dialog_runnable, 600);
    				}
                }
            })//按确定，执行
		    .setNegativeButton(getString(R.string.cancel), null)//按取消或其它，关闭
		    .show();
			break;
		case NOTICE_CHANGETOHISTORY:
			// Confirmed switch from real-time tracking to a history query: tracking stops, the map
			// is cleared and the time panel opens.
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.notify))
			.setMessage(getString(R.string.changeToHistory))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
                public void onClick(DialogInterface dialog, int whichButton) 
                {
					cancelReatime_track();
					overlays.clear();
					mMapView.invalidate();
					int width = DensityUtil.dp2px(HistoryTrackMABCActivity.this, 270);
					int height = DensityUtil.dp2px(HistoryTrackMABCActivity.this, 275);
					showTimePopupWindow(0, 0,width,height);
                }
            })//按确定，执行
		    .setNegativeButton(getString(R.string.cancel), null)//按取消或其它，关闭
		    .show();
			break;
		case NOTICE_CHANGETOREATIME:
			// Confirmed switch from replay to real-time tracking: only when the position request
			// returns true is the replay cancelled and tracking started with the same progress and
			// polling setup as in onClick; otherwise tracking stays off.
			dialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.notify))
			.setMessage(getString(R.string.changeToRealTime))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
                public void onClick(DialogInterface dialog, int whichButton) 
                {
					if(CEXContext.getCarCoordinate(CEXContext.getCurrentCexNumber()).getCarCoordinate() == true)
					{
						isStop = true;
						cancle_HistoryTrack();
	                	overlays.clear();
	    				mMapView.invalidate();
	    				
	    				isRealTimeTrack = false;
	    				ic_realTime_track.setImageResource(R.drawable.switch_on);
	    				realTimeTrackProg.setVisibility(View.VISIBLE);
						realTimeTrackProg.setMax(mAutoQueryInterval*(mProgressInterval/100));
						mHandler.postDelayed(mProgressRunnable, mProgressInterval);
						carList.clear();
						count = 0;
						try
						{
							if(th != null)
							{
								th.start();
							}
							else
							{
								th = new Thread(realTimeTrackRun);
								th.start();
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
					else
					{
						Toast.makeText(HistoryTrackMABCActivity.this, R.string.historytrack_query_error, Toast.LENGTH_SHORT).show();
						cancelReatime_track();
					}
                }
            })//按确定，执行
		    .setNegativeButton(getString(R.string.cancel), null)//按取消或其它，关闭
		    .show();
			break;
		default:
			break;
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog1) {
		super.onPrepareDialog(id, dialog1);
	}
	//设置时间选择(开始和结束时间)面板的大小
	private void showTimePopupWindow(int x,int y,int w, int h) {
		// A new window wraps the same view_time each time, and the fields are refilled with the
		// stored start so the panel shows the last chosen values.
		pop_time = new PopupWindow(view_time);
		pop_time.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_normal));
		pop_time.setFocusable(true);
		pop_time.setWidth(w);
		pop_time.setHeight(h);
		// 显示window
		pop_time.showAtLocation((View) findViewById(R.id.btnBack), Gravity.CENTER, x, y);
		e_date.setText(startDate);
		e_time.setText(startTime);
	}

	/**
	 * Turns loaded records into three parallel lists: a HistoryTrackData per point for the bubble
	 * and the list screen, a raw E6 point and a converted E6 point. Example: latitude 22.55585
	 * becomes 22555850. An empty or null list returns early and leaves the previous arrays.
	 */
	private void getPointArr(List<MileageFuelForDayData> historyTrackData) {
		if(historyTrackData == null || historyTrackData.size()==0){
			return;
		}else{
			pointArrSatelliteMode = new GeoPoint[historyTrackData.size()];
			pointArrMapMode = new GeoPoint[historyTrackData.size()];
			historyTrackDatas.clear();
			for (int i = 0; i < historyTrackData.size(); i++) 
			{
				HistoryTrackData data = new HistoryTrackData();
				data.setTrackTime(historyTrackData.get(i).getTime());
				data.setTrackLatitude(historyTrackData.get(i).getLatitude());
				data.setTrackLongitude(historyTrackData.get(i).getLongitude());
				data.setTrackSpeed(historyTrackData.get(i).getSpeed());
				data.setTrackDirection(historyTrackData.get(i).getDirection());
				data.setTrackElevation(historyTrackData.get(i).getAltitude());
				historyTrackDatas.add(data);
				double[] ds = new double[2];
				ds[0] = historyTrackData.get(i).getLongitude();
				ds[1] = historyTrackData.get(i).getLatitude();
				ds = CoordinateGoogle.change(historyTrackData.get(i).getLongitude(),
						historyTrackData.get(i).getLatitude(), true);// 正向转换（火星坐标系。由gps坐标系转到火星坐标系
				int latitude = (int) (ds[1] * 1E6);
				int longitude = (int) (ds[0] * 1E6);
				pointArrMapMode[i] = new GeoPoint(latitude, longitude);
				pointArrSatelliteMode[i] = new GeoPoint(
						(int) (historyTrackData.get(i).getLatitude() * 1E6),
						(int) (historyTrackData.get(i).getLongitude() * 1E6));
			}
		}

	}

	/**
	 * Replaces every overlay with the green whole-track line and the moving marker, which is why
	 * behaviour markers are added after each call.
	 */
	private void showHistoryTrack() 
	{
		final PlayOverLay playOverLay = new PlayOverLay(this);
		if(mMapView != null && overlays != null && overlays.size()!=0)
		{
			overlays.clear();
		}
		WholeLineOverLay wholeLineOverLay = new WholeLineOverLay();
		overlays.add(wholeLineOverLay);
		overlays.add(playOverLay);
		// Playback thread. For each point it posts a UI runnable that moves the marker, then waits
		// sleepNum*100 ms on its own monitor. With isStop true it skips the wait and runs straight
		// to the end. An interrupt ends it; a previous playback that still waits is ended here.
		if (thread != null)
		{
			thread.interrupt();
		}
		thread = new Thread() 
		{
			public void run() 
			{
				// An empty array ends the thread at once, before any step.
				if (pointArrSatelliteMode == null || pointArrSatelliteMode.length == 0)
				{
					return;
				} 
				else 
				{
					for (int i = 0; i < pointArrSatelliteMode.length; i++) 
					{
						final int index = i;
						// Only the newest step is kept pending, so a busy main thread skips
						// intermediate points instead of queueing them.
						if(mHandler != null && map_runnable != null)
		                {
		                	mHandler.removeCallbacks(map_runnable);
		                }
						map_runnable = new Runnable() 
						{
							@Override
							public void run() {
									// On the main thread: the marker advances and the map
									// recentres only when the marker has left the middle of the
									// screen.
									playOverLay.nextIndex(index);
									if (playOverLay.isOut() && mMapController != null && playOverLay.curPoint != null) {
									mMapController.animateTo(playOverLay.curPoint);
								}
								mMapView.invalidate();
							}
						};
						if (mHandler != null && map_runnable != null) {
							mHandler.post(map_runnable);
						}
						// btnStop and the play toggle synchronize on this same thread object to
						// call notify().
						synchronized (thread) {
							try {
								if (isStop == false)
									thread.wait(sleepNum * 100);// 延迟
							} catch (InterruptedException e) {
								return;
							}
						}
						// After the last point the handler shows the summary and resets the
						// toggle.
						if (i == pointArrSatelliteMode.length - 1) {
							Message msg = mHandler.obtainMessage(UPDATEUI);
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Required by MapActivity; reports that no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Handles each position fix: clears every overlay, converts time and position, stores the raw
	 * position as the last saved one, ends a pending request and shows a marker with a bubble.
	 * While tracking, the fix is also added to carList and the red trail redrawn; otherwise the
	 * map just centres on the marker.
	 */
	public void OnCarCoordinateChanged(CarCoordinate obj) {

        try {
            if (mMapView == null) {
                return;
            }
            if(overlays!=null && overlays.size()!=0)
            {
                overlays.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		// The fix time is UTC in yyMMddHHmmss form and is shown in the default zone as yyyy-MM-dd
		// HH:mm:ss; on a parse error the text stays empty and isNewPos keeps its earlier value.
		SimpleDateFormat sdfUTC = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
		SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		String strTimeString = new String();
		try {
			Date d = sdfUTC.parse(obj.getTime());
			strTimeString = sdfLocal.format(d);
            // Fresh means under 600,000 ms old: a fix 9 minutes old gets the moving icon, one 11
            // minutes old the stopped icon.
            isNewPos = (new Date().getTime() - d.getTime() < 10 * 60 * 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		int speed = (int) obj.getSpeed();
		int orientation = (int) obj.getOrientation();
		String msg = new String(
				getResources().getString(R.string.history_speed)
						+ speed
						+ getResources().getString(R.string.history_direction)
						+ orientation
						+ getResources().getString(R.string.history_limit));
		// mGeoPoint keeps the raw position for saving; point is the converted one used on the map.
		mGeoPoint = new GeoPoint((int) (obj.getLatitude() * 1E6),
				(int) (obj.getLongitude() * 1E6));
		double[] ds = new double[2];
		ds[0] = 0;
		ds[1] = 0;
		ds = CoordinateGoogle
				.change(obj.getLongitude(), obj.getLatitude(), true);// 正向转换
		GeoPoint point = new GeoPoint((int) (ds[1] * 1E6), (int) (ds[0] * 1E6));
		try {
			if (mMapController == null || point == null) {
				return;
			}
			mMapController.animateTo(point);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Saved as E6 integers so the next start opens at this position.
        setLastSavedLatLong(mGeoPoint.getLatitudeE6(), mGeoPoint.getLongitudeE6());
        // A pending position request is answered, so its timeout and waiting popup go.
        if (waitingPop != null && waitingPop.isShowing()) {
            mHandler.removeCallbacks(dialog_runnable);
            waitingPop.cancel();
        }
        myItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(isNewPos ? R.drawable.map_mark :  R.drawable.map_mark_stop), HistoryTrackMABCActivity.this);
		try {
			if (myItemizedOverlay != null) {
				myItemizedOverlay.addOverlay(new OverlayItem(point, strTimeString,msg));
				overlays.add(myItemizedOverlay);
				overlays.add(popItemizedOverlay);
			}
			if (myItemizedOverlay.GeoList.size() == 0)

				return;
			// The new marker is focused and the shared bubble moved to it.
			OverlayItem item = myItemizedOverlay.GeoList.get(0);
			myItemizedOverlay.setFocus(item);
			popItemizedOverlay.dismiss();
			popItemizedOverlay.addOverlay(item);
			if (isRealTimeTrack == false) {
				CarCoordinate carData = new CarCoordinate();
				carData.setLatitude(obj.getLatitude());
				carData.setAltitude(obj.getAltitude());
				carData.setLongitude(obj.getLongitude());
				carData.setOrientation(obj.getOrientation());
				carData.setPrecision(obj.getPrecision());
				carData.setTime(strTimeString);
				carData.setSpeed(obj.getSpeed());
				carList.add(carData);
				// count is zero until the first polling interval has passed, so earlier fixes get
				// only the marker; after that the whole collected trail is rebuilt and the view
				// follows its last point.
				if (carList != null && carList.size() > 0
						&& count >= 1) {
					getPoint(carList);
					mMapController.animateTo(carArrMapMode[carArrMapMode.length-1]);
					showRealTimeCar(carArrMapMode.length-1);
				}
			} else {
				mMapController.animateTo(item.getPoint());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marker overlay for single fixes; tapping a marker moves the shared bubble there and centres
	 * the map, and tapping elsewhere closes the bubble.
	 */
	class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();

		public MyItemizedOverlay(Drawable marker, Context mcontext) {
			// boundCenterBottom puts the marker's bottom centre on the point.
			super(boundCenterBottom(marker));
		}

		@Override
		protected OverlayItem createItem(int index) {
			return GeoList.get(index);
		}

		public int size() {
			return GeoList.size();
		}

		protected boolean onTap(int i) {
			popItemizedOverlay.dismiss();
			OverlayItem item = GeoList.get(i);
			setFocus(item);
			popItemizedOverlay.addOverlay(item);
			mMapController.animateTo(item.getPoint());
			return true;
		}

		/**
		 * populate() makes the base class read size() and createItem() again so the new item is
		 * drawn.
		 */
		public void addOverlay(OverlayItem overlay) {
			if (overlay != null) {
				GeoList.add(overlay);
				populate();
			}
		}

		/**
		 * super.onTap returns false when no item was hit; the tap is always consumed.
		 */
		public boolean onTap(GeoPoint geoPoint, MapView mapView) {
			if (!super.onTap(geoPoint, mapView))
				popItemizedOverlay.dismiss();
			return true;
		}
	}

	/**
	 * Draws the replay marker and a bubble with time, speed and direction for the current index;
	 * the replay thread's main-thread steps set the index and trigger the redraws.
	 */
	class PlayOverLay extends Overlay {
		private Context context;
		private GeoPoint[] pointArr;
		private GeoPoint curPoint;
		/**
		 * -1 until the first step; draw skips indices outside the array.
		 */
		private int currentIndex = -1;
		private Point p;

		public PlayOverLay(Context context) {
			this.context = context;
		}

		public void nextIndex(int nextIndex) {
			currentIndex = nextIndex;
		}

		/**
		 * True when the last drawn position lies outside the middle 60 % of the display. Example:
		 * on 480 x 800 it is out when x < 96, x > 384, y < 160 or y > 640. Before the first draw p
		 * is null and the result is false.
		 */
		public boolean isOut() {
			boolean flag = false;
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			if (p != null
					&& (width * 4 / 5 < p.x || width / 5 > p.x
							|| height * 4 / 5 < p.y || height / 5 > p.y)) {
				flag = true;
			}
			return flag;
		}

		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
                            long when) {
			super.draw(canvas, mapView, shadow);
			// Picks the converted points for normal map view and the raw points for satellite
			// view.
			if (mapView != null && !mapView.isSatellite()) {
				pointArr = pointArrMapMode;
			} else {
				pointArr = pointArrSatelliteMode;
			}
			Paint paint = new Paint();
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.map_mark);
			boolean flag = false;
			if (mapView == null)
				return flag;
			
			if (mapView != null) {
				Projection projection = mapView.getProjection();
				if (currentIndex == -1
						|| currentIndex >= pointArr.length)
					return flag;
				curPoint = pointArr[currentIndex];
				p = new Point();
				projection.toPixels(curPoint, p);
			}
			// historyTrackDatas is indexed like the point arrays, so the same index gives the text
			// for the drawn point.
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
			// The bubble layout is inflated, measured without bounds, laid out at its own size and
			// rendered through the drawing cache to a bitmap that is drawn on the map canvas.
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
					mPopView.measure(View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0,
									View.MeasureSpec.UNSPECIFIED));
					mPopView.layout(0, 0, mPopView.getMeasuredWidth(),
							mPopView.getMeasuredHeight());
					mPopView.buildDrawingCache();
					Bitmap mBitmap = mPopView.getDrawingCache();
					// Marker centred on p, bubble centred horizontally with its bottom at the
					// marker's top. Example: a 40 x 40 marker and a 120 x 60 bubble at p (200,
					// 300) are drawn at (180, 280) and (140, 220).
					canvas.drawBitmap(bmp, p.x - bmp.getWidth() / 2, p.y
							- bmp.getHeight() / 2, paint);
					canvas.drawBitmap(mBitmap,p.x - mBitmap.getWidth() / 2,
							p.y - mBitmap.getHeight() - bmp.getHeight() / 2,paint);
					mPopView.setDrawingCacheEnabled(false);
					flag = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return flag;
		}
	}

	/**
	 * Real-time counterpart of PlayOverLay: the same marker and bubble drawing over the car arrays
	 * and carCoodDataList, with the marker icon chosen by isNewPos.
	 */
	class RealTimePlay extends Overlay {
		private Context context;
		private GeoPoint[] pointArr;
		private GeoPoint curPoint;
		private int currentIndex = -1;
		private Point p;

		public RealTimePlay(Context context) {
			this.context = context;
		}

		public void nextIndex(int nextIndex) {
			currentIndex = nextIndex;
		}

		public boolean isOut() {
			boolean flag = false;
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			if (p != null
					&& (width * 4 / 5 < p.x || width / 5 > p.x
							|| height * 4 / 5 < p.y || height / 5 > p.y)) {
				flag = true;
			}
			return flag;
		}

		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
                            long when) {
			super.draw(canvas, mapView, shadow);
			if (mapView.isSatellite()) {
				pointArr = carArrSatelliteMode;
			} else {
				pointArr = carArrMapMode;
			}
			Paint paint = new Paint();
			Bitmap marker = BitmapFactory.decodeResource(getResources(), isNewPos ? R.drawable.map_mark :  R.drawable.map_mark_stop);
			boolean flag = false;
			Projection projection = mapView.getProjection();
			if (currentIndex == -1 || currentIndex >= pointArr.length)
				return flag;
			curPoint = pointArr[currentIndex];
			p = new Point();
			projection.toPixels(curPoint, p);
			// carCoodDataList is rebuilt by getPoint in the same order as the car arrays.
			String time = carCoodDataList.get(currentIndex).getTime();
			float direction = carCoodDataList.get(currentIndex)
					.getOrientation();
			int speed = (int) carCoodDataList.get(currentIndex)
					.getSpeed();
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
			mPopView.measure(
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED));
			mPopView.layout(0, 0, mPopView.getMeasuredWidth(),
					mPopView.getMeasuredHeight());
			mPopView.buildDrawingCache();
			Bitmap mBitmap = mPopView.getDrawingCache();
			canvas.drawBitmap(marker, p.x - marker.getWidth() / 2, p.y
					- marker.getHeight() / 2, paint);
			canvas.drawBitmap(mBitmap, p.x - mBitmap.getWidth() / 2, p.y
					- mBitmap.getHeight() - marker.getHeight() / 2, paint);
			mPopView.setDrawingCacheEnabled(false);
			flag = true;
			return flag;
		}

	}

	/**
	 * Draws the whole replay as one green 4 px path, projecting each point again on every draw so
	 * the line follows zoom and panning. Each segment starts with moveTo, so the path is a chain
	 * of separate segments; with fewer than two points nothing is drawn.
	 */
	class WholeLineOverLay extends Overlay {
		private GeoPoint[] pointArr;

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
			paint.setStrokeWidth(4);
			Projection projection = mapView.getProjection();
			Path path = new Path();
			float[] pts = new float[2];
			for (int i = 0; i < pointArr.length - 1; i++) {
				GeoPoint p1 = pointArr[i];
				GeoPoint p2 = pointArr[i + 1];
				Point point = new Point();
				projection.toPixels(p1, point);
				path.moveTo(point.x, point.y);
				Point point2 = new Point();
				projection.toPixels(p2, point2);
				path.lineTo(point2.x, point2.y);
				pts[0] = point2.x;
				pts[1] = point2.y;
			}
			canvas.drawPath(path, paint);
			return true;
		}
	}

	/**
	 * The same drawing for the real-time trail, red and 6 px wide, over the car arrays.
	 */
	class WholeLineCar extends Overlay {
		private GeoPoint[] pointArr;

		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
                            long when) {
			Log.i("trackdbg",">>>>>开始画轨迹线");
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
			Projection projection = mapView.getProjection();
			Path path = new Path();
			float[] pts = new float[2];
			for (int i = 0; i < pointArr.length - 1; i++) {

				GeoPoint p1 = pointArr[i];
				GeoPoint p2 = pointArr[i + 1];
				Point point = new Point();
				projection.toPixels(p1, point);
				path.moveTo(point.x, point.y);
				Point point2 = new Point();
				projection.toPixels(p2, point2);
				path.lineTo(point2.x, point2.y);
				pts[0] = point2.x;
				pts[1] = point2.y;
			}
			canvas.drawPath(path, paint);
			return true;
		}
	}

	/**
	 * Progress callback of the history request; besides updating the bar it restarts the 30 s
	 * timeout, so the request times out only after 30 s without any progress.
	 */
	@Override
	public void OnLoadingMileageAndFuelDay(IMileageAndFuelDay iMileageAndFuelDay,
			int progressValue) 
	{
		if(waitingPop != null)
		{
			waitingPop.setProgress(progressValue);
		}
		mHandler.removeCallbacks(dialog_runnable);
		try {
			dialog_runnable = new Runnable() {
				public void run() {
					waitingPop.cancel();
					timeout=true;
					Toast.makeText(HistoryTrackMABCActivity.this, 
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
	/**
	 * 点击显示历史轨迹地址，加载完后调用该函数，用于显示添加点的数据。
	 */
	@Override
	public void OnLoadMileageAndFuelDayFinish(MileageFuelForDayPicData picData,
			ArrayList<MileageFuelForDayData> datas) {
	}
	/**
	 * 点击显示历史轨迹地址，呼叫cex后调用该函数，判断是否呼叫成功。
	 */
	@Override
	public void OnAddMileageAndFuelDayFinish() 
	{
		// Asks the source for track data between start and end turned back into local time; the
		// data itself arrives in OnLoadedHistoryTarckData.
		track.getHistoryTrackData(TimeTool.parseToLocal(start), TimeTool.parseToLocal(end));
		if (waitingPop != null && waitingPop.isShowing() == true) 
		{	
			waitingPop.setProgress(100);
			waitingPop.cancel();
		}
		// The query has answered, so its timeout goes, also when the wait was cancelled before.
		mHandler.removeCallbacks(dialog_runnable);
	}
	
	@Override
	public void OnRecevierOpData(List<MileageFuelForDayData> list, float[] sum,
			int[] driverData) {
	}

	/**
	 * Receives the replay: datas holds the points, list the behaviour records, and sum and
	 * driverData the totals. A result after a timeout is ignored. With points, the controls appear
	 * and the replay starts at the first point; with none, the start marker returns and a toast
	 * reports no data.
	 */
	@Override
	public void OnLoadedHistoryTarckData(ArrayList<MileageFuelForDayData> datas, List<MileageFuelForDayData> list, float[] sum, int[] driverData) 
	{
		if(timeout) return;
		if (datas.size()!= 0) {
			btnData.setVisibility(View.VISIBLE);
			findViewById(R.id.track_data_icon).setVisibility(View.VISIBLE);
			tableRowControl.setVisibility(View.VISIBLE);
			isHistoryTrackShow = true;
			isStop = false;
			getPointArr(datas);								//获取历史轨迹数据集合
			showHistoryTrack();								//显示历史轨迹图
			// Behaviour markers go after showHistoryTrack, which clears the overlay list.
			showBadBehavior(list);
			mMapController.animateTo(pointArrSatelliteMode[0]);
			historyDatas = list;
			// driverData indices 0 to 5 and sum indices 0 to 3 map to the counters and sums in
			// this fixed order, so both arrays need at least that many entries.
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
		}
		else
		{
            if(mNewGeoPotint != null) {
		        mMapController.animateTo(mNewGeoPotint);
            }
            // No data: the start position is marked again, since the query cleared the map.
            myItemizedOverlay = new MyItemizedOverlay(getResources().getDrawable(R.drawable.map_mark), HistoryTrackMABCActivity.this);
			myItemizedOverlay.addOverlay(new OverlayItem(mNewGeoPotint, "", ""));
            overlays.add(myItemizedOverlay);
			Toast.makeText(HistoryTrackMABCActivity.this, R.string.no_historyData, Toast.LENGTH_LONG).show();
			historyTrackDatas.clear();
		}
	}

	/**
	 * 在图上显示不良驾驶行为的坐标点
	 */
	private void showBadBehavior(List<MileageFuelForDayData> list) 
	{
		// Each record with flag 1 to 6 gets its own single-item overlay with a colour, a name and
		// the record time as snippet; other flags get no marker. Positions are converted like the
		// map-mode replay points.
		for (int i = 0; i < list.size(); i++) 
		{
			// 正向转换
			double[] ds = new double[2];
			ds[0] = list.get(i).getLongitude();
			ds[1] = list.get(i).getLatitude();
			ds = CoordinateGoogle.change(list.get(i).getLongitude(),list.get(i).getLatitude(), true);// 由标准经纬度转到火星坐标系
				int latitude = (int) (ds[1] * 1E6);
				int longitude = (int) (ds[0] * 1E6);
				GeoPoint gp = new GeoPoint(latitude, longitude);
				if (list.get(i).getDboFlag() == 1) 
				{
					MyItemOverLay m_bad = new MyItemOverLay(getResources().getDrawable(R.drawable.red), this);
					m_bad.addOverlay(new OverlayItem(gp,getResources().getString(R.string.slowdDown), list.get(i).getTime()));
					overlays.add(m_bad);
				} 
				else if (list.get(i).getDboFlag() == 2) 
				{
					MyItemOverLay m_bad = new MyItemOverLay(getResources().getDrawable(R.drawable.blue),this);
					m_bad.addOverlay(new OverlayItem(gp,getResources().getString(R.string.speedUp), list.get(i).getTime()));
					overlays.add(m_bad);
				} 
				else if (list.get(i).getDboFlag() == 3) 
				{
					MyItemOverLay m_bad = new MyItemOverLay(getResources().getDrawable(R.drawable.green), this);
					m_bad.addOverlay(new OverlayItem(gp,getResources().getString(R.string.quickTurn), list.get(i).getTime()));
					overlays.add(m_bad);
				} 
				else if (list.get(i).getDboFlag() == 4)
				{
					MyItemOverLay m_bad = new MyItemOverLay(getResources().getDrawable(R.drawable.cambridge_blue),this);
					m_bad.addOverlay(new OverlayItem(gp,getResources().getString(R.string.engineighrotation), list.get(i).getTime()));
					overlays.add(m_bad);
				} 
				else if (list.get(i).getDboFlag() == 5)
				{
					MyItemOverLay m_bad = new MyItemOverLay(getResources().getDrawable(R.drawable.purple), this);
					m_bad.addOverlay(new OverlayItem(gp, getResources().getString(R.string.mismatch), list.get(i).getTime()));
					overlays.add(m_bad);
				} 
				else if (list.get(i).getDboFlag() == 6)
				{
					MyItemOverLay m_bad = new MyItemOverLay(getResources().getDrawable(R.drawable.yellow), this);
					m_bad.addOverlay(new OverlayItem(gp, getResources().getString(R.string.overSpeed), list.get(i).getTime()));
					overlays.add(m_bad);
				}
		}
	}
	/**
	 * 实现更多的信息列表
	 */
	private void showMoreInfo(List<MileageFuelForDayData> list)
	{
		// Counters are shown as plain integers and the sums with two decimals.
		mSlideDrawerUrgentacceleration.setText(jijiasu_sum + "");
		mSlideDrawerUrgentslowdown.setText(jijiansu_sum + "");
		mSlideDrawerJibiandao.setText(quickTurn_sum + "");
		mSlideDrawerJizhuansu.setText(gaozhuansu_sum + "");
		mSlideDrawerSpeeding.setText(overSpeed_sum + "");
		mSlideDrawerNomatch.setText(noMatch_sum + "");
		mSlideDrawerTotalMailage.setText(String.format(" %.2f", totalMailage));
		mSlideDrawerTotalFuel.setText(String.format(" %.2f", totalFue));
		mSlideDrawerAvgFuel.setText(String.format(" %.2f", avgFuel));
		// devTime is taken as minutes: 135 gives 2 h 15 min. Average speed is mileage per hour,
		// rounded, so 90 over 135 min gives 40; a zero time shows 0.
		int hour = (int) devTime / 60;
		int minute = (int) devTime % 60;
		mSlideDrawerDevTime.setText(String.format("%d %s  %d %s",hour, getString(R.string.unit_hours), minute, getString(R.string.unit_points)));
		if (devTime != 0) {
			int speed = Math.round(totalMailage * 60 / devTime);
			avgSpeed.setText(speed + "");
		} else {
			avgSpeed.setText(0 + "");
		}
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		String[] arrays = getResources().getStringArray(R.array.ba_hav_driver);
		// The rows stop at the first record with flag 0 or above 6; flags 1 to 6 select the name
		// at index 0 to 5 of ba_hav_driver, and the time column drops the first ten characters of
		// the time text.
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			byte type = list.get(i).getDboFlag();
			if (type == 0 || type > 6)
				break;
			row.put(FIRST_COLUMN, list.get(i).getTime().subSequence(10, list.get(i).getTime().length()));
			row.put(SECOND_COLUMN, arrays[type - 1]);
			row.put(THIRD_COLUMN, list.get(i).getLongitude() + "");
			row.put(FOURTH_COLUMN, list.get(i).getLatitude() + "");
			row.put(FIVTH_COLUMN, list.get(i).getGpsSpeed() + "");
			row.put(SIXTH_COLUMN, list.get(i).getAltitude() + "");
			row.put(SEVENTH_COLUMN, list.get(i).getDirection() + "");
			rows.add(row);
		}

		SimpleAdapter adapter = new SimpleAdapter(HistoryTrackMABCActivity.this,
				rows,
				R.layout.mileagefuel_list,
				new String[] { FIRST_COLUMN, SECOND_COLUMN, FIVTH_COLUMN, SIXTH_COLUMN, SEVENTH_COLUMN },
				new int[] { R.id.FirstText_m, R.id.SecondText_m,
						R.id.FifthText_m, R.id.SixthText_m, R.id.SeventhText_m });
		ListView lviews = (ListView) drivingView.findViewById(R.id.listViews);
		lviews.setAdapter(adapter);
		// drivingView is reused and a view can belong to only one window at a time, so the old
		// popup is closed before a new one wraps it.
		if (driving_pop != null)
			driving_pop.dismiss();
		driving_pop = new PopupWindow(drivingView);
		driving_pop.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.big_btn_bg_pressed));
		driving_pop.setFocusable(true);
		driving_pop
				.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		driving_pop
				.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 显示window
		driving_pop.showAsDropDown(findViewById(R.id.btnBack), 0, 0);
	}

	@Override
	public void OnCarCoordinateLoadingDataState(ICarCoordinate obj,
			int progress) {

	}
	@Override
	public void OnCarCoordinateLoadingDataFinish(ICarCoordinate obj) {
	}
	//获取车辆实时位置信息坐标点（实时追踪）
	private void getPoint(List<CarCoordinate> carCoordinateList) {
		// Rebuilds the trail arrays and carCoodDataList from all collected fixes in the same
		// order, with raw and converted points as in getPointArr.
		carArrSatelliteMode = new GeoPoint[carCoordinateList.size()];
		carArrMapMode = new GeoPoint[carCoordinateList.size()];
		carCoodDataList.clear();
		for (int i = 0; i < carCoordinateList.size(); i++) {
			CarCoordinate carCoordinate = new CarCoordinate();
			carCoordinate.setAltitude(carCoordinateList.get(i).getAltitude());
			carCoordinate.setLatitude(carCoordinateList.get(i).getLatitude());
			carCoordinate.setLongitude(carCoordinateList.get(i).getLongitude());
			carCoordinate.setSpeed(carCoordinateList.get(i).getSpeed());
			carCoordinate.setOrientation(carCoordinateList.get(i).getOrientation());
			carCoordinate.setTime(carCoordinateList.get(i).getTime());
			carCoordinate.setPrecision(carCoordinateList.get(i).getPrecision());
			carCoodDataList.add(carCoordinate);
			double[] ds = new double[2];
			ds[0] = carCoordinateList.get(i).getLongitude();
			ds[1] = carCoordinateList.get(i).getLatitude();
			ds = CoordinateGoogle.change(carCoordinateList.get(i).getLongitude(),
					carCoordinateList.get(i).getLatitude(), true);// 正向转换
			int latitude = (int) (ds[1] * 1E6);
			int longitude = (int) (ds[0] * 1E6);
			carArrMapMode[i] = new GeoPoint(latitude, longitude);
			carArrSatelliteMode[i] = new GeoPoint(
					(int) (carCoordinateList.get(i).getLatitude() * 1E6),
					(int) (carCoordinateList.get(i).getLongitude() * 1E6));
		}
	}
	//显示实时追踪的车辆实时位置坐标
	private void showRealTimeCar(final int point)
	{
		// Replaces the overlays with the red trail and a marker at index point, then starts a
		// thread that posts one step for that index; callers pass the last index, so the loop runs
		// once. It shares the thread field and the replay wait.
		Log.i("trackdbg","展示实时轨迹");
		final RealTimePlay playOverLay = new RealTimePlay(this);
		overlays.clear();
		WholeLineCar wholeLineOverLay = new WholeLineCar();
		overlays.add(wholeLineOverLay);
		overlays.add(playOverLay);
		thread = new Thread() {
			public void run() {											
				for (int i = point; i < carArrSatelliteMode.length; i++)
				{
					if(mHandler != null && realTimeMap_runnable != null)
                    {
                    	mHandler.removeCallbacks(realTimeMap_runnable);
                    }
					realTimeMap_runnable = new Runnable()
					{
						@Override
						public void run() {
							playOverLay.nextIndex(point);
							if (playOverLay.isOut()) {
								mMapController.animateTo(playOverLay.curPoint);
							}
							mMapView.invalidate();
						}
					};
					if(mHandler != null && realTimeMap_runnable != null)
					{
						mHandler.post(realTimeMap_runnable);
					}
					// With isStop false the thread waits sleepNum * 100 ms before ending; an
					// interrupt is only logged.
					synchronized (thread) {
						try {
							if (isStop == false)
								thread.wait(sleepNum * 100);// 延迟
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		thread.start();
	}
	
	/**
	 * 读取上次记录的终点坐标(E6格式)
	 */
	int[] getLastSavedLatLong() 
	{
        // Returns latitude E6 then longitude E6; a value that is missing or does not parse stays
        // 0, and the caller uses the pair only when both are non-zero.
        int[] ret = new int[2];

        String latStr = CEXContext.getPreference(CEXContext
                .getCurrentCexNumber()).getPreference("cl_last_saved_lat")
                .getValue();
        String longStr = CEXContext.getPreference(CEXContext
                .getCurrentCexNumber()).getPreference("cl_last_saved_long")
                .getValue();

        try 
        {
            ret[0] = Integer.parseInt(latStr);
            ret[1] = Integer.parseInt(longStr);
        } catch (Exception e) 
        {
        }

        return ret;
    }
	/**
	 * 保存上次记录的终点坐标(E6格式)
	 */
	void setLastSavedLatLong(int latE6, int longE6) 
	{
        // Stored as decimal text of the E6 values under the keys read back at startup.
        KeyValuePair kvpLat = new KeyValuePair("cl_last_saved_lat",
                Integer.valueOf(latE6).toString());
        KeyValuePair kvpLong = new KeyValuePair("cl_last_saved_long",
                Integer.valueOf(longE6).toString());

        CEXContext.getPreference(CEXContext.getCurrentCexNumber())
                .setPreference(kvpLat);
        CEXContext.getPreference(CEXContext.getCurrentCexNumber())
                .setPreference(kvpLong);
    }
	//取消实时追踪
	private void cancelReatime_track()
	{
	    // Setting the flag to true and the interrupt end the polling loop; the progress bar stops.
	    isRealTimeTrack = true;
		if(th != null)
		{
			th.interrupt();
			th = null;
		}
		// The progress ticks stop, the bar and switch icon go back to off, and the time panel is
		// closed.
		mHandler.removeCallbacks(mProgressRunnable);
		realTimeTrackProg.setVisibility(View.INVISIBLE);
		ic_realTime_track.setImageResource(R.drawable.switch_off);
		if (pop_time != null && pop_time.isShowing())
			pop_time.dismiss();
	}
	//取消历史轨迹数据显示
	private void cancle_HistoryTrack()
	{
		// Hides the playback controls and data entry, closes both popups and ends a playback
		// thread that waits. It does not touch the map overlays.
		if (thread != null)
		{
			thread.interrupt();
		}
		tableRowControl.setVisibility(View.GONE);
		isHistoryTrackShow = false;
		btnData.setVisibility(View.INVISIBLE);
		findViewById(R.id.track_data_icon).setVisibility(View.INVISIBLE);
		if (pop_time != null && pop_time.isShowing())
			pop_time.dismiss();
		if (driving_pop != null && driving_pop.isShowing()) {
			driving_pop.dismiss();
			driving_pop = null;
		}
	}
	
	/**
	 * Back key: the polling thread and all pending runnables are stopped before the default
	 * handling, which closes the activity.
	 */
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    {  
	    	if(th != null)
	    	{
	    		th.interrupt();
	    		th = null;
	    	}
	    	if(waitingPop != null && waitingPop.isShowing())
	    	{
	    		waitingPop.cancel();
	    	}
	    	if (mHandler != null) 
	    	{
				mHandler.removeCallbacks(dialog_runnable);
				mHandler.removeCallbacks(map_runnable);
				mHandler.removeCallbacks(mProgressRunnable);
				mHandler.removeCallbacks(realTimeMap_runnable);
			}
	    }  
	    return super.onKeyDown(keyCode, event);  
	}

	/**
	 * Advances the bar by 100 every 100 ms and wraps to 0 at 20000, so one fill lasts one polling
	 * period; it re-posts itself until removed.
	 */
	Runnable mProgressRunnable = new Runnable()
	{
		public void run()
		{
			mProgressAccumulator += mProgressInterval;
			realTimeTrackProg.setProgress(mProgressAccumulator);
			if(mProgressAccumulator < (mAutoQueryInterval))
			{
				mHandler.postDelayed(mProgressRunnable, mProgressInterval);
			}
			else
			{
				mProgressAccumulator = 0;
				mHandler.postDelayed(mProgressRunnable, mProgressInterval);
			}
		}
	};
    /**
     * 显示多用户窗体
     */
    public void showMuiltUserWindow()
    {
        // Opens the user management screen, whose user changes come back through the listener
        // registered in onCreate.
        Intent it = new Intent(this, ManageUserActivity.class);
        startActivity(it);
    }
    
	@Override
	public void requestUserLogin(String userName) {
		
	}
	
	@Override
	public void requestUserRememberPassword(String userName, boolean isRemember) {
		
	}
	
	/**
	 * Switches to another user's data: the listener moves from the old source to the new one, a
	 * position request goes out for that user, and both replay and real-time tracking stop before
	 * the map is cleared.
	 */
	@Override
	public void requestDefaultUser(String userName) {
		track.removeMileageAndFuelDayListener(this);
		track = CEXContext.getMileageAndFuelDay(userName);
		CEXContext.getCarCoordinate(userName).getCarCoordinate();
		track.addMileageAndFuelDayListener(this);
		isStop = true;
		cancle_HistoryTrack();
		cancelReatime_track();
		overlays.clear();
		mMapView.invalidate();
	}
	
	/**
	 * Icon, name and class of this screen for IModuleManager.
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
		return HistoryTrackMABCActivity.class;
	}
	//初始化选择时间面板
	private void init_pop() {
		// The panel view is inflated once; every pop_time wraps this same view.
		view_time = LayoutInflater.from(this).inflate(R.layout.track_time_choose, null);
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
		String[] items = getResources().getStringArray(R.array.track_choose_times);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		// Index 3 gives interval 4, the same as the field's initial value.
		mSpinner.setSelection(3, true);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			 	@Override
		         public void onItemSelected(AdapterView<?> arg0, View arg1,
		        		 int position, long arg3) {
		             interval = position + 1;
		         }
		         @Override
		         public void onNothingSelected(AdapterView<?> arg0) {
		         }
		 });
	}
	private void initTogBtnPlay()
	{
		// Checked means paused. Unchecking resumes: after a stop it restarts the replay from the
		// first point and redraws the behaviour markers; otherwise it restores the chosen speed
		// and wakes the waiting thread.
		togBtnPlay = (ToggleButton) findViewById(R.id.togBtnPlay);
		togBtnPlay.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					togBtnPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_play_selector));
					// Pausing sets the step wait to 999999 tenths, about 28 hours, so the playback
					// thread effectively blocks in wait() until notify() wakes it or an interrupt
					// ends it.
					sleepNum = 999999;
				}
				else
				{
					togBtnPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_pause_selector));
					if (isStop) 
					{
						sleepNum = sleepTag;
						isStop = false;
						showHistoryTrack();
						showBadBehavior(historyDatas);
						
					}
					else 
					{
						sleepNum = sleepTag;
						if (thread != null)
						{
							synchronized (thread)
							{
								thread.notify();
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Single-item overlay for a behaviour marker; a tap moves the shared bubble to it and adds the
	 * bubble overlay to the map list, which the replay setup does not contain.
	 */
	class MyItemOverLay extends ItemizedOverlay<OverlayItem> {
		private Context mContext;
		private List<OverlayItem> GeoPointList = new ArrayList<OverlayItem>();
		LinearLayout mPopView;
		TextView tvTitle, tvMsg;

		public MyItemOverLay(Drawable marker, Context context) {
			super(boundCenterBottom(marker));
			this.mContext = context;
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
		public boolean onTap(int i) {
			mPopView = (LinearLayout) LayoutInflater.from(mContext).inflate(
					R.layout.history_detail_pop, null);
			tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
			tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
			tvTitle.setText(GeoPointList.get(i).getTitle());
			tvMsg.setText(GeoPointList.get(i).getSnippet());
			popItemizedOverlay.dismiss();
			OverlayItem item = GeoPointList.get(i);
			setFocus(item);
			popItemizedOverlay.addOverlay(item);
			overlays.add(popItemizedOverlay);
			return true;
		}

		public void addOverlay(OverlayItem overlay) {
			if (overlay != null) {
				GeoPointList.add(overlay);
				populate();
			}
		}
	}

	/**
	 * Shows one bubble above a chosen marker. size() reports 0, so the base class handles no
	 * items, and the overridden draw paints the stored bubble item itself.
	 */
	class PopItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		Context mContext;
		Paint mPaint;
		LinearLayout mPopView;
		OverlayItem mOverlayItem;
		TextView tvTitle, tvMsg;

		public PopItemizedOverlay(Drawable marker, Context context) {
			super(boundCenterBottom(marker));
			mContext = context;
			mPopView = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.history_detail_pop, null);
			tvTitle = (TextView) mPopView.findViewById(R.id.tvTitle);
			tvMsg = (TextView) mPopView.findViewById(R.id.tvMsg);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			// Marker height from the constructor's drawable; the bubble's bottom is placed this
			// far above the point.
			height = marker.getIntrinsicHeight();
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

		int height;

		/**
		 * Renders title and snippet into a bitmap and wraps it in a new item at the same point.
		 * Example: a 120 x 60 bitmap with height 40 gets bounds (-60, -100, 60, -40), centred
		 * above the point.
		 */
		public void addOverlay(OverlayItem item) {
			if (item != null) {
				String msg = item.getSnippet();
				tvTitle.setText(item.getTitle());
				tvMsg.setText(msg);
				mPopView.setDrawingCacheEnabled(true);
				mPopView.measure(View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
						.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				mPopView.layout(0, 0, mPopView.getMeasuredWidth(),
						mPopView.getMeasuredHeight());
				mPopView.buildDrawingCache();
				Bitmap mBitmap = mPopView.getDrawingCache();
				Drawable d = new BitmapDrawable(mBitmap);
				d.setBounds(-mBitmap.getWidth() / 2, -mBitmap.getHeight()
						- height, mBitmap.getWidth() / 2, -height);
				mOverlayItem = new OverlayItem(item.getPoint(), "", "");
				mOverlayItem.setMarker(d);
				populate();
			}
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean b) {
			if (mOverlayItem != null) {
				Projection projection = mapView.getProjection();
				Point p = projection.toPixels(mOverlayItem.getPoint(),
						null);
				drawAt(canvas, mOverlayItem.getMarker(0), p.x, p.y, false);
			}
		}

		/**
		 * Clearing the item makes draw paint nothing and drops the focus.
		 */
		public void dismiss() {
			mOverlayItem = null;
			mPopView.setDrawingCacheEnabled(false);
			setLastFocusedIndex(-1);
			populate();
		}
	}

}
