/*
 * Main dashboard screen for whichever device account CEXContext currently marks as current.
 * onCreate starts the connection service and builds a launcher grid from two module lists. It also
 * registers the activity for connection, preference, driving-behaviour, mileage/fuel, user-switch
 * and service-end callbacks; onDestroy removes those registrations again. Every onResume
 * recomputes this month's grade, mileage, fuel use, driving time and average speed. When the
 * stored sync timestamp is old enough, onResume also asks the server for any days the local data
 * lacks. requestDefaultUser and serviceEnd repeat the same remove, re-initialise and re-add
 * sequence, so the listeners move to the objects of the new current number.
 */
package cw.cex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.module.R;

import cw.cex.data.util.DateTools;
import cw.cex.integrate.BadDrivingHabitsDataTimes;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IDrivingBehaviorOptimization;
import cw.cex.integrate.IDrivingBehaviorOptimizationListener;
import cw.cex.integrate.IGlobalConfigListener;
import cw.cex.integrate.IMileageAndFuelMonth;
import cw.cex.integrate.IMileageAndFuelMonthListener;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.IPreferenceListener;
import cw.cex.integrate.IServiceEndListener;
import cw.cex.integrate.IStatistics;
import cw.cex.integrate.KeyValuePair;
import cw.cex.integrate.MileageAndFuelData;
import cw.cex.logical.CEXService;
import cw.cex.logical.CreateConnectiondirector;
import cw.cex.ui.ModuleManager.Analysis;
import cw.cex.ui.ModuleManager.ModuleFactory;
import cw.cex.ui.ModuleManager.ModuleInfo;
import cw.cex.ui.MyGesture.MyApplication;
import cw.cex.ui.custom.CustomRatingBar;
import cw.cex.ui.multiuser.IMuiltUserListener;
import cw.cex.ui.util.CustomChecker;
import cw.cex.ui.util.CustomChecker.ICustomCheckerListener;
import cw.cex.ui.util.DensityUtil;
import cw.cex.ui.util.MyGridViewAdapter;
import cw.cex.ui.util.UpDateTool;
import cw.cex.ui.util.UpdateChecker;
import cw.cex.ui.util.UpdateChecker.AppVersionInfo;
import cw.cex.ui.util.UpdateChecker.IUpdateCheckerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity registers itself as every one of these listeners. Several callbacks further down
 * have empty bodies and only satisfy the interfaces.
 */
public class MainActivity extends Activity implements IConnectionDirectorListener, IGlobalConfigListener,
		IPreferenceListener, IUpdateCheckerListener, ICustomCheckerListener, IMileageAndFuelMonthListener,
		IDrivingBehaviorOptimizationListener, IMuiltUserListener, IServiceEndListener {
	private View mLogoutMenuView;
	public PopupWindow mPopupWindow;
	public PopupWindow mPopupWindowGrade;
	private View mview;
	private Button btnConfirm;
	private PopupWindow mPWLogout;
	private ProgressDialog mDialog;
	/**
	 * Public static copy of the last grade computed in getOptimization, so it can be read without
	 * an instance of this activity. It can hold a negative value when no grade exists.
	 */
	public static int DB_GRADE;
	/**
	 * This month's litres per 100 km, rounded by DateTools.prograinFloatTo2. It is 0 when the
	 * month's mileage is 0. Example: 30 L over 400 km gives 100 * 30 / 400 = 7.5.
	 */
	public static float MONTH_FUEL;
	private Dialog updateDialog;
	private ImageView MaintainFortifySate;
	private Handler mHandler;
	private Button addcar;
	private ImageButton mBtnBack;
	private ImageButton mBtnInfo;
	private ImageView ConnectImage;
	private TextView ConnectText;
	/**
	 * Preference key that getSessionID reads to get the session id passed to reLogin.
	 */
	private static String MAIN_SESSIONID = "main_sessionID";

	private CustomRatingBar mRatingBars;
	/**
	 * Threshold passed as the third argument to DateTools.isAfter in onResume. It decides when
	 * server data is synced again.
	 */
	private final int REMOTETIME = 120;

	/**
	 * A negative grade means no points. getOptimization maps it to zero stars and the "no points"
	 * text.
	 */
	private int mGrade = -3;// Grade的初始值
	private Runnable mRunAutoCheckUpdate;
	/**
	 * Time the last update check was started by this instance, kept only in memory.
	 * autoCheckUpdate uses it so that checks start at most once per 8 seconds.
	 */
	private Long lastCheckTime = 0L;
	// 拖拽条的指示箭头
	private ImageView myImage1;
	// 拖拽控件
	private SlidingDrawer drawer1;
	// 横向更多的图片
	private HorizontalScrollView hsView;
	// 拖拽条中纵向排列的GridView
	private GridView myContent1;
	// 横向平铺的GridView
	private GridView myScrollContent;
	private Button btnDriverFormula;
	private MyGridViewAdapter adapter;

	/**
	 * This value and the trip fields below stay -1 until getOptimization first fills them.
	 */
	float mTripMileage = -1; // 里程
	float mTripFuel = -1; // 油耗

	int mTHour = -1; // 行驶时间
	int mTMin = -1;

	float mA_hour = -1;

	private IConnectionDirector mIConnectionDirector;
	private IDrivingBehaviorOptimization mDrivingBehaviorOptimization;
	private IPreference mIPreference;
	private IMileageAndFuelMonth mMileageAndFuelMonth;

	private IPreference mDBO_FuelPerTime;
	private IStatistics iStatistics;

	/**
	 * Built by getAllModule. Index i matches items_name[i], imafeInfo[i] and position i in both
	 * grids.
	 */
	List<ModuleInfo> moduleList;

	String[] items_name = null;
	int[] imafeInfo = null;
	/**
	 * Timestamp of the last accepted click, shared by the rating bar and the formula button. A
	 * click on either view within 1000 ms of the last accepted one opens nothing.
	 */
	private long unixTime = 0;

	/**
	 * One handler serves the connection icon, the car button and both buttons of the logout popup.
	 * It dispatches on the clicked view's id.
	 */
	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();
			if (id == R.id.ic_connect_image) {
				// A re-login is attempted only in these three states, and clicks in any other
				// state are ignored. The session id falls back to 0 when the stored text does not
				// parse.
				if (CEXContext.getConnectionDirector().getConnectionState() == IConnectionDirector.STATE_ALREADY_LOGIN
						|| CEXContext.getConnectionDirector().getConnectionState() == IConnectionDirector.STATE_NETWORK_ERR
						|| CEXContext.getConnectionDirector().getConnectionState() == IConnectionDirector.STATE_LOGIN_ERR_USER_PASS) {
					CEXContext.getConnectionDirector().reLogin(getSessionID());
				}
			} else if (id == R.id.btnLogout) {
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.quit_comfirm)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Order matters: all server connections are stopped before the
								// service is stopped, and only then does MyApplication exit.
								dialog.dismiss();
								//停止连接服务器
								CreateConnectiondirector cc = new CreateConnectiondirector(MainActivity.this);
								cc.stopAllConnection(CEXContext.getGlobalConfig());
								
								Intent i = new Intent();
								i.setClass(MainActivity.this, CEXService.class);
								stopService(i);
								MyApplication.getInstance().exit();
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			} else if (id == R.id.btnChangeUser) {
				// 设置自动登录标志位为0-需要重新登录
				CEXContext.getGlobalConfig().setAuto_Login(CEXContext.getCurrentCexNumber(), 0);
				// 停止连接
				CEXContext.getConnectionDirector().stop();
				// Before this, the auto-login flag for the current number is set to 0 and the
				// director is stopped. Then the login screen opens and this activity finishes.
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, LoginAvtivity.class);
				MainActivity.this.startActivity(intent);
				MainActivity.this.finish();
			} else if (id == R.id.carchoose) {
				showMuiltUserWindow();
			}
		}
	};
	/**
	 * The position indexes moduleList directly. This works because both grids share one adapter
	 * built from arrays that parallel moduleList.
	 */
	private OnItemClickListener itemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String intentName;
			ModuleFactory mf = ModuleFactory.getModuleFactoryInstance();
			Intent itent = new Intent();
			// The history-track entry is remapped to an activity for the selected map engine. The
			// listed name is the fallback when neither checked engine is selected.
			if (moduleList.get(position).getName().equals("cw.cex.ui.HistoryTrackBMActivity")) {
				if (CEXContext.getMapEngineChooser().isGoogleMapsSelected()) {
					intentName = "cw.cex.ui.HistoryTrackActivity";
				} else if (CEXContext.getMapEngineChooser().isMapABCSelected()) {
					intentName = "cw.cex.ui.HistoryTrackMABCActivity";
				} else {
					intentName = "cw.cex.ui.HistoryTrackBMActivity";
				}
			} else {
				intentName = moduleList.get(position).getName();
			}
			// ModuleFactory turns the chosen name into the activity class to launch.
			itent.setClass(MainActivity.this, mf.getModuleClass(intentName));
			startActivity(itent);
			// Only logs the car button's screen position. It has no effect on the navigation
			// above.
			int x, y;
			int[] location = new int[2];
			addcar.getLocationOnScreen(location);
			x = location[0];
			y = location[1];
			Log.i("tt", "x>>>" + x);
			Log.i("tt", "y>>>" + y);
		}
	};

	/**
	 * Order matters here. The content view must exist before userChangedInit and init look up
	 * views. init must create mRatingBars before the first onResume calls getOptimization, and
	 * userChangedInit must set iStatistics before onPause or onResume use it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("CWCEX", "Activity thread: " + Thread.currentThread().toString());
		// 无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before this call; Android rejects window features
		// once content is set.
		setContentView(R.layout.odb_main);
		// The activity registers for serviceEnd before starting the service, so that an early end
		// is not missed.
		CEXService.addListener(this);
		// 开启CEX连接服务
		Intent intents = new Intent(this, CEXService.class);
		startService(intents);
		
		mHandler = new Handler();
		MyApplication.getInstance().addActivity(this);

		TextView title = (TextView) findViewById(R.id.TextTitle);
		String brandName = CEXContext.getPreference(CEXContext.getCurrentCexNumber())
				.getPreference("custom_brand_name").getValue();
		// An empty custom brand name falls back to the app name. On the test server a "-T" suffix
		// is appended.
		if (brandName.equals("")) {
			brandName = getString(R.string.app_name);
		}
		if (CEXContext.getGlobalConfig().isTestServer()) {
			title.setText(brandName + "-T");
		} else {
			title.setText(brandName);
		}
		
		//自适应屏幕，调整界面布局
		addLayout();

		CEXContext.getGlobalConfig().addIGlobalConfigListener(this);

		userChangedInit();
		init();
		checkCustomInfo();
		initInfo();

		// These fields keep the exact instances registered below. requestDefaultUser and
		// serviceEnd later unregister through them before replacing them.
		mIPreference = CEXContext.getPreference(CEXContext.getCurrentCexNumber());
		mIConnectionDirector = CEXContext.getConnectionDirector();
		mDrivingBehaviorOptimization = CEXContext.getDrivingBehaviorOptimization(CEXContext.getCurrentCexNumber());
		mMileageAndFuelMonth = CEXContext.getMileageAndFuelMonth(CEXContext.getCurrentCexNumber());

		// 监听程序事件
		mIPreference.addPreferenceListener(this);
		mIConnectionDirector.setMainActivity(this);
		mIConnectionDirector.addConnectionDirectorListener(this);
		mDrivingBehaviorOptimization.addDrivingBehaviorOptimizationListener(this);
		mMileageAndFuelMonth.addMileageAndFuelMonthListener(this);

		ManageUserActivity.addListener(this);

		btnDriverFormula = (Button) findViewById(R.id.driverFormula);
		btnDriverFormula.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取系统时间
				Calendar calendar = Calendar.getInstance();
				long clickTime = calendar.getTimeInMillis();
				// Debounce: a second click within 1000 ms of the last accepted click, from this
				// button or the rating bar, is dropped.
				if (clickTime - unixTime > 1 * 1000) {
					Intent it = new Intent();
					it.setClass(MainActivity.this, MainPopGradeActivity.class);
					startActivity(it);
					unixTime = clickTime;
				}
			}
		});
	}

	/**
	 * Refreshes the lock icon and the plate text, and stores "on" for speechTag when it is empty.
	 * mDBO_FuelPerTime is then pointed at the current number's preferences, the same object
	 * onResume reads the sync time from.
	 */
	private void initInfo() {
		getFortifyState();
		getUserInfo();//获取用户信息

		// speechTag用于记录是否开启了 sppokenTraffic方式，如果没有，则默认开启
		IPreference iPreference = CEXContext.getPreference(CEXContext.getCurrentCexNumber());
		if (iPreference.getPreference("speechTag").getValue().equals("")) {
			iPreference.setPreference(new KeyValuePair("speechTag", "on"));
		}

		mDBO_FuelPerTime = CEXContext.getPreference(CEXContext.getCurrentCexNumber());
		CEXContext.getIStatistics(CEXContext.getCurrentCexNumber()).setOnError(this);
	}

	/**
	 * Caches iStatistics for the current number. It paints the connection indicator right away
	 * from the current state, passing 0 as the old state, instead of waiting for a callback.
	 */
	private void userChangedInit() {
		iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());

		OnConnectionStateChanged(CEXContext.getConnectionDirector(), CEXContext.getConnectionDirector()
				.getConnectionState(), 0);
		CEXContext.getConnectionDirector().setMainActivity(this);
	}

	public void showMuiltUserWindow() {
		Intent it = new Intent(this, ManageUserActivity.class);
		startActivity(it);
	}

	/**
	 * The popup and its confirm handler are built only while mPopupWindow is null. Once it exists,
	 * the popup is reused as is, and the confirm button only dismisses it when it is showing.
	 */
	private void check() {
		// 新建弹出窗口
		mview = getLayoutInflater().inflate(R.layout.driverformula, null);

		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mview, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mPopupWindow.setFocusable(true);

			btnConfirm = (Button) mview.findViewById(R.id.driverformula_confirm_btn);

			btnConfirm.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 退出PopupWindow
					if (mPopupWindow != null && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
				}
			});
		}
	}

	

	// 主页面初始化
	private void init() {
		
		// Called once from onCreate. The launcher sizes depend on the screen width and on the
		// module count from getAllModule, so getAllModule must run before items_name is read.
		ConnectImage = (ImageView) findViewById(R.id.ic_connect_image);
		ConnectImage.setOnClickListener(listener);

		// 汽车品牌名后的按钮,动态显示当前使用的汽车牌照
		addcar = (Button) findViewById(R.id.carchoose);
		addcar.setOnClickListener(listener);
		
		getAllModule();
		// 自定义GridView实例化
		myContent1 = (GridView) findViewById(R.id.myContent1);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int dpwidth = DensityUtil.px2dp(MainActivity.this, width);
		// Column count is the screen width in dp divided by 70. Example: 720 px at density 2 is
		// 360 dp, which gives 5 columns.
		int NumColumns = dpwidth / 70;
		myContent1.setNumColumns(NumColumns);
		// 自定义GridView实例化
		myScrollContent = (GridView) findViewById(R.id.myscrollContent);

		// 横向GridView的宽度按图标个数计算
		ViewGroup.LayoutParams lp = myScrollContent.getLayoutParams();
		// Width in dp is items * dpwidth / columns, evaluated left to right. With 8 items, 360 dp
		// and 5 columns that is 2880 / 5 = 576 dp.
		lp.width = DensityUtil.dp2px(MainActivity.this, items_name.length * dpwidth/ NumColumns);
		lp.height = DensityUtil.dp2px(MainActivity.this, 65);
		myScrollContent.setLayoutParams(lp);
		
		// One column per item puts every icon in a single row, which the HorizontalScrollView then
		// scrolls.
		myScrollContent.setNumColumns(items_name.length);
		
		
		// 实例化SlidingDrawer
		drawer1 = (SlidingDrawer) findViewById(R.id.drawer1);
		
		ViewGroup.LayoutParams lay= drawer1.getLayoutParams();
		lay.width = LayoutParams.MATCH_PARENT;
		double columnCount = NumColumns;
		// The column count is converted to double so that ceil sees the fractional quotient. For 8
		// items in 5 columns: ceil(1.6) = 2 rows, so the drawer is 50 + 75 * 2 = 200 dp tall.
		int rowCount = (int) (Math.ceil(items_name.length/columnCount));
		int height =50+75*rowCount;
		lay.height=DensityUtil.dp2px(MainActivity.this, height);
		drawer1.setLayoutParams(lay);
		
		// 拖拽条的指示箭头
		myImage1 = (ImageView) findViewById(R.id.myImage1);
		// 横向更多的图片
		hsView = (HorizontalScrollView) findViewById(R.id.hsView);
		// 实例化自定义的MyGridViewAdapter对象
		adapter = new MyGridViewAdapter(this, items_name, imafeInfo);
		// 将适配器对象添加到相对应的控件
		myContent1.setAdapter(adapter);
		// 将适配器对象添加到相对应的控件
		myScrollContent.setAdapter(adapter);
		// 给SlidingDrawer组件添加打开事件监听器，当组件被打开时触发该事件：
		drawer1.setOnDrawerOpenListener(new OnDrawerOpenListener() {
			// The drawer grid and the scroll strip use the same adapter, so the same icons appear
			// in each. Opening the drawer hides the strip and closing it shows the strip again.
			public void onDrawerOpened() {// 重写onDrawerOpened()构造方法
				myImage1.setImageResource(R.drawable.ic_btns_drawer_indicator_close);// 设置向下的箭头图片
				// 拖拽条打开时，隐藏下方的箭头
				hsView.setVisibility(View.GONE);
			}
		});

		// 给SlidingDrawer组件添加关闭事件监听器，当组件被关闭时触发该事件：
		drawer1.setOnDrawerCloseListener(new OnDrawerCloseListener() {
			public void onDrawerClosed() {// 重写onDrawerClosed()构造方法
				myImage1.setImageResource(R.drawable.ic_btns_drawer_indicator_open);// 设置向上的箭头图片
				// 拖拽条关闭时，显示下方的箭头
				hsView.setVisibility(View.VISIBLE);
			}
		});

		//点击图标，可进入相应的Activity
		myContent1.setOnItemClickListener(itemListener);
		// 点击图标，可进入相应的Activity
		myScrollContent.setOnItemClickListener(itemListener);

		// The logout popup is built once here. Its two buttons go through the shared click
		// listener, and the back button shows it 5 px right of and below itself.
		mLogoutMenuView = LayoutInflater.from(this).inflate(R.layout.logout_pop_menu, null);
		((Button) mLogoutMenuView.findViewById(R.id.btnChangeUser)).setOnClickListener(listener);
		((Button) mLogoutMenuView.findViewById(R.id.btnLogout)).setOnClickListener(listener);

		mPWLogout = new PopupWindow(mLogoutMenuView);
		mPWLogout.setBackgroundDrawable(getResources().getDrawable(R.drawable.user_bg));
		mPWLogout.setFocusable(true);
		mPWLogout.setWidth(LayoutParams.WRAP_CONTENT);
		mPWLogout.setHeight(LayoutParams.WRAP_CONTENT);

		// 返回
		mBtnBack = (ImageButton) findViewById(R.id.btnBack);
		mBtnBack.setVisibility(View.VISIBLE);
		// 点击返回切换账号或者退出CEX界面
		mBtnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPWLogout.showAsDropDown(findViewById(R.id.btnBack), 5, 5);
			}
		});

		// 关于软件
		mBtnInfo = (ImageButton) findViewById(R.id.btnHome);
		mBtnInfo.setImageResource(R.drawable.ic_title_btn_info);
		mBtnInfo.setVisibility(View.VISIBLE);
		// 点击"关于CEX驾驶习惯公式"到达弹出页面
		mBtnInfo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// check() guarantees mPopupWindow exists before it is shown centred over the main
				// layout.
				check();
				mPopupWindow.showAtLocation((View) findViewById(R.id.linear), Gravity.CENTER, 0, 0);
			}
		});

		// 星级评分
		mRatingBars = (CustomRatingBar) findViewById(R.id.indicator_ratingbars);
		mRatingBars.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 为了防止多次点击，进行的评分
				// 获取系统时间
				Calendar calendar = Calendar.getInstance();
				long clickTime = calendar.getTimeInMillis();
									
				// Same 1000 ms debounce as the formula button, using the shared unixTime.
				if (clickTime - unixTime > 1 * 1000) {
					Intent it = new Intent();
					it.setClass(MainActivity.this, MainPopGradeActivity.class);
					startActivity(it);
					unixTime = clickTime;
				}
			}
		});
	}
	
	//自适应屏幕，调整界面布局
	private void addLayout(){
		// The screen height is converted to dp to pick the block's height. 320 dp or less gives
		// 120 dp, above 480 dp gives 270 dp, and anything between gives 240 dp. Example: 800 px at
		// density 1.5 is about 533 dp, so 270 dp.
		RelativeLayout rl= (RelativeLayout)findViewById(R.id.relativeLayout1);
		//获取屏幕高度
		int height = getWindowManager().getDefaultDisplay().getHeight();
		//将屏幕高度转化成device independent pixels (dip或dp)
		height = DensityUtil.px2dp(MainActivity.this, height);
		//按屏幕高度选择布局高度
		int lastHeight;
		if(320>=height){
			lastHeight =DensityUtil.dp2px(MainActivity.this,120);
		}else if(height>480){
			lastHeight =DensityUtil.dp2px(MainActivity.this,270);
		}else{
			lastHeight =DensityUtil.dp2px(MainActivity.this,240);
		}
		
		ViewGroup.LayoutParams lp = rl.getLayoutParams();
		lp.width= LayoutParams.MATCH_PARENT;
		lp.height=lastHeight;
		
		rl.setLayoutParams(lp);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new runnable is created and posted 2500 ms later on every start. onDestroy removes
		// only the one stored last.
		mRunAutoCheckUpdate = new Runnable() {
			@Override
			public void run() {
				autoCheckUpdate();
			}
		};
		mHandler.postDelayed(mRunAutoCheckUpdate, 2500);
	}

	@Override
	protected void onPause() {
		// A showing progress dialog is cancelled before pausing, and statistics are then told
		// about the pause.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		super.onPause();
		iStatistics.setOnPause(this);
	}

	/**
	 * 自动检查软件更新检查
	 */
	private void autoCheckUpdate() {
		// "update_checked_day" holds milliseconds, and text that does not parse leaves 0, so the
		// two-day test passes. A check starts only when all three hold: more than 172,800,000 ms
		// (2 days) since the stored time, more than 8 s since this instance last checked, and the
		// auto_check_update setting is true (default true). The result comes back through
		// onUpdateCheckResult.
		KeyValuePair kvp = CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference(
				"update_checked_day");
		Long checkedTime = 0L;
		Long currTime = System.currentTimeMillis();

		try {
			checkedTime = Long.parseLong(kvp.getValue());
		} catch (NumberFormatException e) {

		}

		// 条件1：距上次检测到已是最新版本的时间点超过2天
		// 条件2：距上次检测超过8秒
		if ((currTime - checkedTime) > 172800000L && (currTime - lastCheckTime) > 8000
				&& PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_check_update", true)) {
			lastCheckTime = System.currentTimeMillis();
			UpdateChecker checker = new UpdateChecker();
			checker.addUpdateCheckerListener(this);
			checker.execute();
		}

	}

	// 里程 驾驶评分 油耗等获取
	private void getOptimization(boolean isUpdataGrade) {
		// 获取驾驶评分公式的接口
		IDrivingBehaviorOptimization dbo = CEXContext.getDrivingBehaviorOptimization(CEXContext
				.getCurrentCexNumber());
		// 获取里程、油耗、行驶时间等接口
		IMileageAndFuelMonth mam = CEXContext.getMileageAndFuelMonth(CEXContext.getCurrentCexNumber());
		// 主页面驾驶评分的TextView
		TextView DriverGrade = (TextView) findViewById(R.id.driverGrade);

		// 截取当前月一号至今日为时间段
		String frontTime;
		// The range runs from the first of the current month to today, both as yyyy-MM-dd. On the
		// 17th it covers days 1 through 17. The split below takes the year and month from today's
		// formatted date.
		String backTime;
		String[] ft;
		Date date = new Date();
		Calendar cl = Calendar.getInstance();
		date = cl.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		backTime = sdf.format(date);
		ft = backTime.split("-");
		frontTime = String.format(Locale.getDefault(), "%s-%s-01", ft[0], ft[1]);

		// 获取驾驶评分
		mGrade = dbo.getDrivingBehaviorGrade(frontTime, backTime);
		// The grade is stored before the sign check, so DB_GRADE can hold a negative value even
		// though the screen then shows 0.
		DB_GRADE = mGrade;// 作为保存驾驶评分等级给主界面积分等级用
		// 获取点和打分文字
		if (mGrade < 0) { // 当为负值时，显示0分
			// A negative grade means no score: zero stars and the "no points" text are shown.
			mRatingBars.setGrade(0);
			DriverGrade.setText(getString(R.string.no_points));
		} else {
			mRatingBars.setGrade(mGrade);
			DriverGrade.setText(Integer.toString(mGrade) + getString(R.string.points));
		}

		// 获取主页面显示的本月数据（本月 1日至今天）
		// 保存本月里程总和
		mTripMileage = (float) mam.getCountMileage(frontTime, backTime);
		// 保存本月油耗的总和
		mTripFuel = (float) mam.getCountFuel(frontTime, backTime);
		// 获取本月行车时间
		int countTime = mam.getCountTime(frontTime, backTime);
		// 计算时和分
		mTHour = countTime / 60;
		// countTime is in minutes. Example: 135 gives 2 h 15 min and mA_hour 2.25, and 90 km over
		// 2.25 h gives an average speed of 40 km/h.
		mTMin = countTime % 60;
		// 本月行车时间（小时），用于计算平均车速
		mA_hour = (float) ((float) countTime / 60.0);
		float tripMileage = mTripMileage;
		float tripFuel = mTripFuel;
		int tHour = mTHour;
		int tMin = mTMin;
		float a_hour = mA_hour;
		int a_speed = 0;
		// With no driving time the average speed stays 0 instead of dividing by zero.
		if (0.0f != a_hour) {
			a_speed = Math.round(tripMileage / a_hour);
		}
		// 当里程为0时置0油耗(防止被除数为0)
		if (0.0f == tripMileage) {
			// With zero mileage the fuel figure is 0, which avoids dividing by zero.
			MONTH_FUEL = DateTools.prograinFloatTo2(0.0f);
		} else {
			// 计算油耗(总油耗和总里程)
			MONTH_FUEL = DateTools.prograinFloatTo2(100 * tripFuel / tripMileage);
		}
		// 主页面下区域的ListView(显示总里程，总油耗，百公里油耗，驾驶时间(单位：时，分)，平均车速(单位：公里每小时))
		ListView lv = (ListView) findViewById(R.id.mainlistView);
		// Each row is a map with MainKey and MainValue. The SimpleAdapter below binds them to
		// mainTV01 and mainTV02 in this order: mileage, fuel, fuel per 100 km, time, speed.
		List<Map<String, Object>> lit = new ArrayList<Map<String, Object>>();
		// 显示本月总里程
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("MainKey", String.format("%s" + "\t", getString(R.string.total_mileage)));
		map1.put("MainValue", String.format("%.2f km", tripMileage));
		lit.add(map1);
		// 显示本月总油耗
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("MainKey", String.format("%s" + "\t", getString(R.string.total_comsumption_of_fuel)));
		map2.put("MainValue", String.format("%.2f L", tripFuel));
		lit.add(map2);
		// 显示本月百公里油耗
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("MainKey", String.format("%s" + "\t", getString(R.string.curr_month_fuel_comsumption)));
		// Same per-100-km formula as MONTH_FUEL, but formatted straight to two decimals instead of
		// going through DateTools.
		map3.put(
				"MainValue",
				String.format(
						"%.2f %s",
						0.0f == tripMileage ? 0.0 : tripFuel * 100.0 / tripMileage,
						getString(R.string.fuel_unit)));
		lit.add(map3);
		// 显示本月驾驶时间
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("MainKey", String.format("%s" + "\t", getString(R.string.total_driver_time)));
		map4.put("MainValue", String.format("%d %s  %d %s", tHour, getString(R.string.unit_hours), tMin,
				getString(R.string.unit_points)));
		lit.add(map4);
		// 显示本月平均车速
		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("MainKey", String.format("%s" + "\t", getString(R.string.main_aver_speed)));
		map5.put("MainValue", String.format("%d %s", a_speed, "km/h"));
		lit.add(map5);

		SimpleAdapter adapter = new SimpleAdapter(this, lit, R.layout.main_listview_layout, new String[] {
				"MainKey", "MainValue" }, new int[] { R.id.mainTV01, R.id.mainTV02 });
		lv.setAdapter(adapter);
	}

	// 车品牌名后的按钮显示当前使用的车牌号(默认车品牌名)
	private void getUserInfo() {

		// Reads the plate stored for the current number. An empty value shows the "choose car"
		// text after the label.
		String licencePlate = CEXContext.getPreference(CEXContext.getCurrentCexNumber())
				.getPreference(IPreference.KEY_LICENCE_PLATE_NUM).getValue();

		// 如果已经添加了车牌号则按钮显示车品牌名+车牌号（不显示“默认车辆”的字样）
		if (!licencePlate.equals("")) {
			
			String username = CEXContext.getGlobalConfig().getDefaultDeviceUserName();
			
			// A plate equal to the default device user name is blanked, so only the label is
			// shown.
			if (username.equals(licencePlate)) {
				licencePlate = "";
			}
			addcar = (Button) findViewById(R.id.carchoose);
			addcar.setText(getString(R.string.car_licence) + " " + licencePlate);
		}
		// 如果没有车牌号则显示车品牌名+<选择车辆>
		else {
			addcar = (Button) findViewById(R.id.carchoose);
			addcar.setText(getString(R.string.car_licence) + " " + getString(R.string.choose_car));
		}
	}
	
	// 是否设防(布防/未布防)
	private void getFortifyState() {
		// Sets a locked or unlocked car icon from the platform fortification state. It runs from
		// initInfo, onResume, OnUserChanged and every connection state change.
		MaintainFortifySate = (ImageView) findViewById(R.id.state_1);
		boolean state = CEXContext.getManualFortify(CEXContext.getCurrentCexNumber()).getPaltformFortificationState();
		if (state) {
			MaintainFortifySate.setBackgroundResource(R.drawable.ic_car_locked);
		} else {
			MaintainFortifySate.setBackgroundResource(R.drawable.ic_car_unlocked);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 用于行程里程和安全评分的显示是否更新
		if (1 == requestCode) {
			// Request code 1 triggers a refresh of the grade and monthly figures. onResume
			// refreshes them as well.
			getOptimization(true);
		}
	}

	@Override
	protected void onDestroy() {
		
		// Mirrors the registrations made in onCreate. The statistics and connection objects are
		// fetched again for the current number here, not read from the cached fields.
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}

		if (mPWLogout != null) {
			mPWLogout.dismiss();
		}

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
			mDialog = null;
		}
		// CEXService keeps this activity as a listener until removed here or in serviceEnd.
		CEXService.removeListener(this);
		mHandler.removeCallbacks(mRunAutoCheckUpdate);
		// 去除监听
		CEXContext.getGlobalConfig().removeIGlobalConfigListener(this);
		CEXContext.getPreference(CEXContext.getCurrentCexNumber()).removePreferenceListener(this);
		// Clearing the director's main activity reference matches the setMainActivity(this) calls
		// made during setup.
		CEXContext.getConnectionDirector(CEXContext.getCurrentCexNumber()).setMainActivity(null);
		CEXContext.getConnectionDirector(CEXContext.getCurrentCexNumber()).removeConnectionDirectorListener(this);
		CEXContext.getDrivingBehaviorOptimization(CEXContext.getCurrentCexNumber())
				.removeDrivingBehaviorOptimizationListener(this);
		CEXContext.getMileageAndFuelMonth(CEXContext.getCurrentCexNumber()).removeMileageAndFuelMonthListener(this);
		ManageUserActivity.removeListener(this);
		super.onDestroy();
	}

	/**
	 * Asks for confirmation and finishes this activity only on OK; Cancel only closes the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		builder1.setMessage(getString(R.string.quit_comfirm));
		builder1.setTitle(getString(R.string.notify));
		builder1.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
		builder1.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

		builder1.show();
	}

	// 实现返回按键功能
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键退出
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back finishes the activity. Every key, back or not, returns true, so none reaches
			// the default handling.
			finish();
		}
		return true;
	}

	/**
	 * The views are looked up again on each call because userChangedInit calls this directly. The
	 * text is "(user)" followed by a status string.
	 */
	@Override
	public void OnConnectionStateChanged(IConnectionDirector director, int newState, int oldState) {
		ConnectImage = (ImageView) findViewById(R.id.ic_connect_image);
		ConnectText = (TextView) findViewById(R.id.ic_connect_text);

		String userName = CEXContext.getGlobalConfig().getDefaultDeviceUserName();
		// 连接上
		if (newState == IConnectionDirector.STATE_LOGIN_OK) {
			// Only STATE_LOGIN_OK shows the OK icon; every other state shows the error icon with a
			// state-specific text.
			ConnectImage.setBackgroundResource(R.drawable.ic_connect_ok);
			ConnectText.setText("(" + userName + ")" + getString(R.string.connect_ok));
		} else {
			ConnectImage.setBackgroundResource(R.drawable.ic_connect_error);
			if (CEXContext.getGlobalConfig().getDefaultDeviceUserName() == null) {
				ConnectText.setText("(" + userName + ")" + getString(R.string.connect_start));
			} else if (IConnectionDirector.STATE_LOGIN_ERR_NORESPONSE == newState || IConnectionDirector.STATE_LOGIN_ERR_USER_PASS == newState) {

				ConnectText.setText("(" + userName + ")" + getString(R.string.connect_error));
			} else if (IConnectionDirector.STATE_ALREADY_LOGIN == newState) {
				ConnectText.setText("(" + userName + ")" + getString(R.string.main_already_login));
			} else if (IConnectionDirector.STATE_STARTED == newState) {
				ConnectText.setText("(" + userName + ")" + getString(R.string.connect_start));
			} else if (IConnectionDirector.STATE_STOPPED == newState) {
				ConnectText.setText("(" + userName + ")" + getString(R.string.connect_stop));
			} else if (IConnectionDirector.STATE_INITIAL == newState) {
				ConnectText.setText("(" + userName + ")" + getString(R.string.connect_no_login));
			} else if (IConnectionDirector.STATE_NETWORK_ERR == newState) {
				ConnectText.setText("(" + userName + ")" + getString(R.string.connect_false));
			} else {
				// Unlisted states show the director's login failure code as two hex digits. For
				// example, code 5 is shown as "0x05".
				ConnectText.setText(String.format(
						"(" + "%s" + ")" + "%s" + "0x%02X",
						userName,
						getString(R.string.start_longin_failed),
						CEXContext.getConnectionDirector().getLoginFailedCode()));
			}
		}
		// The fortify icon is refreshed on every connection state change.
		getFortifyState();
	}

	@Override
	public void OnReceivedServerMessage(IConnectionDirector director, String message, int type) {
	}

	@Override
	protected void onResume() {
		// Each resume refreshes the lock icon, cancels a showing progress dialog, reports the
		// resume to statistics and recomputes the month figures.
		getFortifyState();

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
		}
		super.onResume();
		iStatistics.setOnResume(this);

		getOptimization(true);

		// 获取上次同步服务器数据的时间
		String lastTime = mDBO_FuelPerTime.getPreference("LastRemoteData").getValue("");

		// 获取当前时间戳
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// The timestamp uses the same yyyy-MM-dd HH:mm:ss format as the value stored under
		// LastRemoteData, so the two can be compared.
		String nowTime = df.format(new Date());
		// 同步服务器数据和本地数据库
		if (null == lastTime || lastTime.equals("")) {
			mDBO_FuelPerTime.setPreference(new KeyValuePair("LastRemoteData", nowTime));
		} else if (DateTools.isAfter(lastTime, nowTime, REMOTETIME)) {
			mDBO_FuelPerTime.setPreference(new KeyValuePair("LastRemoteData", nowTime));
			syncRemoteDBO_Data(); // 同步服务器关于驾驶行为优化的数据
			syncRemoteFuelMileage_Data(); // 同步服务器关于里程和油耗的数据
		}
	}

	@Override
	public void OnUserChanged(String oldUserName, String newUserName) {

		
		// Unlike getUserInfo, this shows the stored plate as is, even when it is empty or equals
		// the default user name.
		addcar.setText(getString(R.string.car_licence)
				+ " "
				+ CEXContext.getPreference(CEXContext.getCurrentCexNumber())
						.getPreference(IPreference.KEY_LICENCE_PLATE_NUM).getValue());

		// 判断当前设防状态
		getFortifyState();

		getOptimization(true);
	}

	@Override
	public void OnPreferenceChanged(IPreference obj, String[] keys) {
		// Only the licence plate key updates the UI; other changed keys are ignored.
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].equals(IPreference.KEY_LICENCE_PLATE_NUM)) {
				addcar.setText(getString(R.string.car_licence)
						+ " "
						+ CEXContext.getPreference(CEXContext.getCurrentCexNumber())
								.getPreference(IPreference.KEY_LICENCE_PLATE_NUM).getValue());
			}
		}
	}

	@Override
	public void OnPreferenceAdded(IPreference obj, String[] keys) {
	}

	@Override
	public void OnPreferenceDeleted(IPreference obj, String[] keys) {
	}

	@Override
	public void onUpdateCheckResult(boolean needUpdate, AppVersionInfo verInfo) {
		String versionUrl;
		String message;
		// Nothing happens without version info, or when the current number is empty or
		// "_default_".
		if (verInfo != null) {
			if (CEXContext.getCurrentCexNumber().equals("") || CEXContext.getCurrentCexNumber().equals("_default_")) {
				return;
			}
			versionUrl = verInfo.mVersionURL;

			// Nothing is shown unless an update is needed.
			if (needUpdate) {
				try {
					String path = CEXContext.getGlobalConfig().getNewestVerDescFilePath();
					File file = new File(path);

					String key;
					HashMap<String, String> map;
					// The description file is parsed into a map keyed by language_country, such as
					// "en_US". The key named by the default_language string is the fallback.
					// Without the file, a generic reminder text is used.
					if (file.exists()) {
						InputStream in = new FileInputStream(file);
						// 解析XML
						map = UpDateTool.parse(in);

						key = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
						if (map.containsKey(key)) {
							message = map.get(key);
						} else {
							message = map.get(getString(R.string.default_language));
						}
					} else {

						message = getString(R.string.update_remind);
					}

					// The dialog is kept in updateDialog so that onDestroy can dismiss it if it is
					// still showing.
					updateDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.update) + verInfo.mVersionName)
					.setMessage(message)
					.setPositiveButton(getString(R.string.download_now), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							if (versionUrl != null) {
								Uri url = Uri.parse(versionUrl);
								Intent intent = new Intent(Intent.ACTION_VIEW, url);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// NEW_TASK is set because the intent is started from the saved
								// context rather than from this activity.
								CEXContext.getGlobalConfig().getSavedContext().startActivity(intent);
							} else {
								// Without a URL, the download button only shows a failure toast.
								Toast.makeText(MainActivity.this,
										getString(R.string.download_failed),Toast.LENGTH_SHORT).show();
							}

						}
					}).setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					updateDialog.show();

				} catch (FileNotFoundException e) {
					// Reached if the file can't be opened even though exists() was true. The
					// dialog is then skipped.
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * 获取sesstionID
	 */
	private int getSessionID() {
		// Any parse failure, such as empty text, gives session id 0.
		String sessionIdText = CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference(MAIN_SESSIONID)
				.getValue();
		int sID = 0;
		try {
			sID = Integer.parseInt(sessionIdText);
		} catch (Exception e) {
			// getValue("")-异常不用显示
			sID = 0;
		}
		return sID;
	}

	private void checkCustomInfo() {
		KeyValuePair kvp = CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference(
				"custom_check_day");
		Long checkedTime = 0L;
		Long currTime = System.currentTimeMillis();

		try {
			checkedTime = Long.parseLong(kvp.getValue());
		} catch (Exception e) {

		}

		// Runs at most once per 72,000,000 ms (20 hours) from the stored "custom_check_day" time.
		// Unparsable text counts as 0, so the check is due.
		if ((currTime - checkedTime) > 72000000L) {
			String subcentetID = CEXContext.getConnectionDirector().getSubCenterID();

			// Without a sub-center id there is nothing to check.
			if (subcentetID == null || subcentetID.length() == 0) {
				return;
			}
			String customFile = CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference(
					"custom_file_exists").getValue();
			// The checker runs only while "custom_file_exists" is empty. Its result callback below
			// does nothing.
			if (customFile.equals("")) {
				CustomChecker cuschecker = new CustomChecker();
				cuschecker.addCustomCheckerListener(this);
				cuschecker.execute();
			}
		}
	}

	@Override
	public void customCheckResult(boolean needUpdate, CustomChecker.CustomInfo cusInfo) {

	}

	// ---IMileageAndFuelMonthListener
	@Override
	public void OnMileageAndFuelMonthChange() {
		getOptimization(true);
	}

	@Override
	public void OnComprehensiveFuelConsumptionChange() {

	}

	// ---IDrivingBehaviorOptimizationLitener
	@Override
	public void OnDrivingBehaviorGradeChange(float grade) {

	}

	@Override
	public void OnIdlerTimeChange() {

	}

	@Override
	public void OnBadDrivingHabitsTimeChange() {

	}

	/**
	 * A change in bad-habit counts recomputes the grade and the monthly figures.
	 */
	@Override
	public void OnBadDrivingHabitsTimesChange() {
		// 获取驾驶评分和信息等
		getOptimization(true);
	}

	@Override
	public void OnMileageAndFuelMonthPer(int per) {

	}

	@Override
	public void OnDrivingBehaviorOptimizationLoadingDataState(int state) {

	}

	@Override
	public void OnDrivingBehaviorOptimizationLoadingDataFinish() {

	}

	/**
	 * The local bad-habit list for this month is compared with the number of days from the 1st to
	 * today, and only the gap is requested from the server.
	 */
	private void syncRemoteDBO_Data() {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());

		// 本地时间
		Date now = new Date();
		String yearMonth = sf.format(now);

		// 时间段起点
		String frontTime = yearMonth + "-01";

		// 时间段终点
		String backTime;
		Calendar time = Calendar.getInstance();
		time.setTime(now);
		int curYear = time.get(Calendar.YEAR);
		int curMonth = time.get(Calendar.MONTH);
		int curDay = time.get(Calendar.DAY_OF_MONTH);

		// On the 1st the range is a single day. Calendar.MONTH starts at zero, hence the + 1
		// below.
		if (curDay == 1) {
			backTime = frontTime;
		} else {
			backTime = String
					.format(Locale.getDefault(), "%1$4d-%2$02d-%3$02d", curYear, curMonth + 1, curDay);
		}

		IDrivingBehaviorOptimization dbo = CEXContext.getDrivingBehaviorOptimization(CEXContext
				.getCurrentCexNumber());

		ArrayList<BadDrivingHabitsDataTimes> badHabitsList = dbo
				.getBadDrivingHabitsTimesList(frontTime, backTime);

		// When there are fewer local entries than days, the request starts at
		// getAfterDate(frontTime, size - 1). With 5 entries the offset is 4, so the last stored
		// entry's day is fetched again along with the rest.
		int cntdays = DateTools.getDays(frontTime, backTime);
		if (badHabitsList != null && badHabitsList.size() < cntdays) {
			String requestFrontTime = frontTime;
			if (badHabitsList.size() != 0) {
				requestFrontTime = DateTools.getAfterDate(frontTime, badHabitsList.size() - 1);
			}

			// When the counts match, only today is requested. A null list or a larger count
			// requests nothing.
			dbo.updateBadDrivingHabitsTimes(requestFrontTime, backTime);
		} else if (badHabitsList != null && badHabitsList.size() == cntdays) {
			// 数据已齐全时只同步当天
			dbo.updateBadDrivingHabitsTimes(backTime, backTime);
		}
	}

	/**
	 * Same gap logic as syncRemoteDBO_Data, applied to the monthly mileage and fuel list: from the
	 * 1st, or from the offset size - 1, up to today, or only today when the counts match.
	 */
	private void syncRemoteFuelMileage_Data() {
		IMileageAndFuelMonth mMFDao = CEXContext.getMileageAndFuelMonth(CEXContext.getCurrentCexNumber());

		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());

		// 本地时间
		Date now = new Date();
		String yearMonth = sf.format(now);

		// 时间段起点
		String frontTime = yearMonth + "-01";

		// 时间段终点
		String backTime;
		Calendar time = Calendar.getInstance();
		time.setTime(now);
		int curYear = time.get(Calendar.YEAR);
		int curMonth = time.get(Calendar.MONTH);
		int curDay = time.get(Calendar.DAY_OF_MONTH);

		if (curDay == 1) {
			backTime = frontTime;
		} else {
			backTime = String
					.format(Locale.getDefault(), "%1$4d-%2$02d-%3$02d", curYear, curMonth + 1, curDay);
		}

		ArrayList<MileageAndFuelData> mMFDataList = mMFDao.getMileageAndFuelMonth(
				frontTime, backTime);

		int cntdays = DateTools.getDays(frontTime, backTime);
		// A null list, or more entries than days, sends no request.
		if (mMFDataList != null && mMFDataList.size() < cntdays) {
			String requestFrontTime = frontTime;
			if (mMFDataList.size() != 0) {
				requestFrontTime = DateTools.getAfterDate(frontTime, mMFDataList.size() - 1);
			}
			mMFDao.requestServerMileageAndFuelMonth(requestFrontTime, backTime);

		} else if (mMFDataList != null && mMFDataList.size() == cntdays) {
			// 数据已齐全时只同步当天
			mMFDao.requestServerMileageAndFuelMonth(backTime, backTime);
		}
	}

	@Override
	public void requestUserLogin(String userName) {
	}

	@Override
	public void requestUserRememberPassword(String userName, boolean isRemember) {
	}

	/**
	 * Order matters. Removal must go through the cached fields first, because they reference the
	 * objects registered earlier. Only then are the views re-initialised for the new current
	 * number and the fields re-read and registered again.
	 */
	@Override
	public void requestDefaultUser(String userName) {
		// 去除监听
		mIPreference.removePreferenceListener(this);
		mIConnectionDirector.setMainActivity(null);
		mIConnectionDirector.removeConnectionDirectorListener(this);
		mDrivingBehaviorOptimization.removeDrivingBehaviorOptimizationListener(this);
		mMileageAndFuelMonth.removeMileageAndFuelMonthListener(this);
		
		// userChangedInit and initInfo now read the new current number and repaint the connection,
		// lock and plate views.
		userChangedInit();
		initInfo();
		
		mIPreference = CEXContext.getPreference(CEXContext.getCurrentCexNumber());
		mIConnectionDirector = CEXContext.getConnectionDirector();
		mDrivingBehaviorOptimization = CEXContext.getDrivingBehaviorOptimization(CEXContext.getCurrentCexNumber());
		mMileageAndFuelMonth = CEXContext.getMileageAndFuelMonth(CEXContext.getCurrentCexNumber());

		// 监听程序事件
		mIPreference.addPreferenceListener(this);
		mIConnectionDirector.setMainActivity(this);
		mIConnectionDirector.addConnectionDirectorListener(this);
		mDrivingBehaviorOptimization.addDrivingBehaviorOptimizationListener(this);
		mMileageAndFuelMonth.addMileageAndFuelMonthListener(this);
	}

	/**
	 * The progress dialog is cancelled and dropped when the activity stops.
	 */
	@Override
	protected void onStop() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.cancel();
			mDialog = null;
		}
		super.onStop();
	}

	@Override
	public void serviceEnd() {
		CEXService.removeListener(this);

		// 去除监听
		mIPreference.removePreferenceListener(this);
		mIConnectionDirector.setMainActivity(null);
		mIConnectionDirector.removeConnectionDirectorListener(this);
		mDrivingBehaviorOptimization.removeDrivingBehaviorOptimizationListener(this);
		mMileageAndFuelMonth.removeMileageAndFuelMonthListener(this);
		
		userChangedInit();
		initInfo();
		
		mIPreference = CEXContext.getPreference(CEXContext.getCurrentCexNumber());
		mIConnectionDirector = CEXContext.getConnectionDirector();
		mDrivingBehaviorOptimization = CEXContext.getDrivingBehaviorOptimization(CEXContext.getCurrentCexNumber());
		mMileageAndFuelMonth = CEXContext.getMileageAndFuelMonth(CEXContext.getCurrentCexNumber());

		// 监听程序事件
		mIPreference.addPreferenceListener(this);
		mIConnectionDirector.setMainActivity(this);
		mIConnectionDirector.addConnectionDirectorListener(this);
		mDrivingBehaviorOptimization.addDrivingBehaviorOptimizationListener(this);
		mMileageAndFuelMonth.addMileageAndFuelMonthListener(this);
	}
	
	// 返回所有需要显示的module模块的数组
	private void getAllModule() {

		// 获取单例工厂
		ModuleFactory mf = ModuleFactory.getModuleFactoryInstance();
		// 获取Analysis解析类
		Analysis as = new Analysis();
		// 定义需要展示的列表
		moduleList = new ArrayList<ModuleInfo>();

		// 通过customModule解析出自定义module模块--module更改需要显示/不需要显示/展示顺序的方法
		List<ModuleInfo> customlist = as.getCustomModuleXml(MainActivity.this);

		// 通过Module解析出所有模块--module提供的所有接口
		List<ModuleInfo> module = as.getModuleXml(MainActivity.this);

		// 合并customModuleList--moduleList
		moduleList = combinelist(customlist, module, mf);


		// 封装所有需要展示的模块的图标和名字
		imafeInfo = new int[moduleList.size()];
		// Index i of both arrays matches moduleList.get(i). Icons and display names come from
		// ModuleFactory by module name, and init and the grids rely on this alignment.
		items_name = new String[moduleList.size()];
			
		for (int i = 0; i < moduleList.size(); i++) {
			imafeInfo[i] = mf.getImgID(moduleList.get(i).getName());
			items_name[i] = mf.getModuleName(MainActivity.this,
					moduleList.get(i).getName());
		}
	}

	// 将存储有自定义的module的customModuleList--moduleList与总的moduleList融合
	private List<ModuleInfo> combinelist(List<ModuleInfo> less_list,
			List<ModuleInfo> more_list, ModuleFactory mf) {
		// less_list is the custom list and more_list the full list, and both arguments are
		// changed: less_list is cleared and more_list gains the extra entries.
		List<ModuleInfo> result = new ArrayList<ModuleInfo>();
		List<ModuleInfo> delet_list = new ArrayList<ModuleInfo>();
		for (int i = 0; i < less_list.size(); i++) {
			// 如果id等于1则代表需要展示在主页上
			if (1 == less_list.get(i).getId()) {
				// Custom entries with id 1 are appended to more_list unless contains() already
				// finds them. Entries with any other id are collected as names to hide.
				if (!more_list.contains(less_list.get(i))) {
					more_list.add(less_list.get(i));
				}
			} else { // 当id不等于1的时候记录下来
				delet_list.add(less_list.get(i));
			}
		}
		less_list.clear();
		// 依次剔除不需要展示的图标
		int k = 0;
		// The walk stops at the first entry with id 0, with icon id 0 or with an empty display
		// name. Entries after that point are never shown.
		while (k < more_list.size() && 0 != more_list.get(k).getId()) {
			if (0 == mf.getImgID(more_list.get(k).getName())
					|| mf.getModuleName(MainActivity.this,
							more_list.get(k).getName()).equals("")) {
				break;
			}
			// Example: full list [A, B, C], custom D with id 1 and B with id 2. more_list becomes
			// [A, B, C, D], B is hidden, and the result is [A, C, D].
			boolean flag = true;
			// 对delet_list中的每一个需要过滤的module图标进行比对，如果相匹配，则flag设置为false
			for (int j = 0; j < delet_list.size(); j++) {
				if (more_list.get(k).getName().equals(delet_list.get(j).getName())) {
					flag = false;
				}
			}
			if (flag) {
				result.add(more_list.get(k));
			}
			k++;
		}
		return result;
	}

}
