/*
 * Builds a driving-assistant screen whose panels place a phone call to a service-center number,
 * open a web address from resources, or show a help popup. During creation it checks whether the
 * map app package is installed and either enables the two navigation panels or shows a separate
 * panel that opens the web address. The service number comes from the connection director, falling
 * back to the global config. The navigation panels only call when the connection is logged in, and
 * then blank the stored navigation preferences. It also reports pause and resume to a statistics
 * object and supplies an icon, name and class through the module-manager interface.
 */
package cw.cex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IStatistics;
import cw.cex.ui.ModuleManager.IModuleManager;

import java.util.List;

public class DrivingSecretaryActivity extends Activity implements
	OnClickListener , IModuleManager{
	ImageButton btnHome, btnManage, btnExplain;
	private IStatistics iStatistics;
	/**
	 * Compared for exact equality against every installed package name in isExistmMapABC.
	 */
	private String packageName = "com.autonavi.minimap";// 高德地图
	/**
	 * Static, so the value is shared by every instance; each scan resets it to false before
	 * searching.
	 */
	public static boolean Is_ExistMapABC = false; // 是否安装高德地图
	private TextView txttitle, txtfirst, txtsecond, txtthree, txtfour,
			txtfive;
	private Button btnConfirm;
	View mview;
	/**
	 * Created lazily by check() on the first explain tap and reused afterwards.
	 */
	PopupWindow mPopupExplainWindow;
	LinearLayout notify_navi, oneNavi, surrounding_search,
			service_resevation, more_service;
	View mPopView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.driving_assistant);
		TextView textview = (TextView) findViewById(R.id.TextTitle);
		textview.setText(getResources().getString(R.string.drivingSecreatary));
		init();
	}

	public void init() {
		// onPause and onResume dereference this, so init must run during onCreate before either
		// callback.
		iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());
		// 返回
		btnHome = (ImageButton) findViewById(R.id.btnBack);
		btnHome.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				DrivingSecretaryActivity.this.finish();
			}
		});
		// The explain button is the view with id btnHome, which is made visible here.
		btnExplain = (ImageButton) findViewById(R.id.btnHome);
		btnExplain.setVisibility(View.VISIBLE);
		btnExplain.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// check() must run first because it creates the popup on first use; otherwise
				// showAtLocation would be called on null.
				check();
				mPopupExplainWindow.showAtLocation(
						(View) DrivingSecretaryActivity.this
								.findViewById(R.id.btnBack),
						Gravity.CENTER, 0, 0);

			}
		});
		// 高德地图一键导航
		oneNavi = (LinearLayout) findViewById(R.id.one_btn_navi_layout);
		surrounding_search = (LinearLayout) findViewById(R.id.surrounding_search_layout);
		service_resevation = (LinearLayout) findViewById(R.id.service_resevation_layout);
		more_service = (LinearLayout) findViewById(R.id.more_service_layout);
		notify_navi=(LinearLayout) findViewById(R.id.notify_navi_layout);
		// Runs before the listeners are attached and decides which panels are usable from the
		// package scan.
		setBtn();// 根据高德地图是否安装决定
		oneNavi.setOnClickListener(this);
		surrounding_search.setOnClickListener(this);
		service_resevation.setOnClickListener(this);
		more_service.setOnClickListener(this);
		notify_navi.setOnClickListener(this);
	}
	

	@Override
	public void onClick(View view) {
		// A null or empty number here, for example "", falls back to the global config number.
		String pNumber = CEXContext.getConnectionDirector().getServiceCenterNumber();
		String number;
		if (pNumber==null||pNumber.length()<=0) {
			number = CEXContext.getGlobalConfig().getServiceCenterNumber();
		}else{
			number = pNumber;
		}
		
		// Dispatches on the clicked view's id; any id not listed does nothing, though the number
		// lookup still runs.
		int id = view.getId();
		if (id == R.id.more_service_layout || id == R.id.service_resevation_layout) { // 更多服务、服务预约
			phone(number);
		} else if (id == R.id.one_btn_navi_layout || id == R.id.surrounding_search_layout) { // 一键导航、周边查询
			statuDialog(number);
		} else if (id == R.id.notify_navi_layout) { //更多导航工具
			try {
				String address=getResources().getString(R.string.gaode_url);
				Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(address)); 
				startActivity(intent); 
				} catch (Exception e) {
				e.printStackTrace();
				}
		}
	}

	/**
	 * Scans every installed package for an exact match of packageName and sets the static flag
	 * from the result.
	 */
	private boolean isExistmMapABC() {
		Is_ExistMapABC = false;
		List<PackageInfo> packageInfoList = getPackageManager()
				.getInstalledPackages(0);
		// Linear scan that stops at the first match; with no match the flag stays false.
		for (int i = 0; i < packageInfoList.size(); i++) {
			String packageNames = packageInfoList.get(i).packageName;
			if (packageNames.equals(packageName)) {
				Is_ExistMapABC = true;
				break;
			};
		}
		return Is_ExistMapABC;
	}

	public void phone(String numberPhone) {
		String mobile = numberPhone;
		try {
			Intent intent = new Intent();
			// CALL dials at once rather than opening the dialer; any failure from startActivity is
			// printed and no call is made.
			intent.setAction("android.intent.action.CALL");
			intent.setData(Uri.parse("tel:" + mobile));// mobile为你要拨打的电话号码，模拟器中为模拟器编号也是全局拨号
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes a View, matching a click-handler signature, but ignores it and opens the
	 * user-management screen.
	 */
	public void showMuiltUserWindow(View v) {
		Intent it = new Intent(DrivingSecretaryActivity.this,
				ManageUserActivity.class);
		startActivity(it);
	}

	/**
	 * 说明
	 */
	private void check() {
		// A fresh view is inflated on every call, but the popup is only built when the field is
		// null, so later calls keep showing the first window and its texts.
		mview = getLayoutInflater().inflate(R.layout.maintainrecord_explain,
				null);
		txttitle = (TextView) mview.findViewById(R.id.explain_title);
		txtfirst = (TextView) mview.findViewById(R.id.explain_first);
		txtsecond = (TextView) mview.findViewById(R.id.explain_second);
		txtthree = (TextView) mview.findViewById(R.id.explain_three);
		txtfour = (TextView) mview.findViewById(R.id.explain_four);
		txtfive = (TextView) mview.findViewById(R.id.explain_five);

		if (mPopupExplainWindow == null) {
			mPopupExplainWindow = new PopupWindow(mview,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			mPopupExplainWindow.setFocusable(true);
			txttitle.setText(R.string.secreatary_explain_title);
			txtfirst.setText(R.string.secretary_explain1);
			txtsecond.setText(R.string.secreatary_explain2);
			txtthree.setText(R.string.secreatary_explain3);
			txtfour.setText(R.string.secreatary_explain4);
			txtfive.setText(R.string.secreatary_explain5);
			btnConfirm = (Button) mview
					.findViewById(R.id.maintainrecord_confirm_btn);
			btnConfirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Dismisses only when the window exists and is currently showing.
					if (mPopupExplainWindow != null
							&& mPopupExplainWindow
									.isShowing()) {
						mPopupExplainWindow.dismiss();
					}

				}
			});
		}

	}
	

	private void setBtn() {
		// Not installed: navigation panels disabled and the web-address panel shown; installed:
		// the reverse, with INVISIBLE still reserving the panel's space.
		if (!isExistmMapABC()) {
			oneNavi.setEnabled(false);
			surrounding_search.setEnabled(false);
			notify_navi.setVisibility(Button.VISIBLE);
		} else {
			oneNavi.setEnabled(true);
			surrounding_search.setEnabled(true);
			notify_navi.setVisibility(Button.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		iStatistics.setOnPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		iStatistics.setOnResume(this);
	}
	
	private void statuDialog(String phoneNum){
		// Any state other than logged in shows a notice with an OK button and makes no call.
		if (CEXContext.getConnectionDirector().getConnectionState() != IConnectionDirector.STATE_LOGIN_OK) {
			new AlertDialog.Builder(this)
            .setTitle(R.string.notify)
            .setMessage(R.string.statu_notice)
            .setPositiveButton(R.string.ok, null)
            .create()
            .show();
		}else{
			phone(phoneNum);
			// After the call, the name, latitude and longitude keys in "naviSp" are overwritten
			// with empty strings; commit writes them synchronously.
			SharedPreferences preference = getSharedPreferences("naviSp", Context.MODE_PRIVATE);//获取SharedPreference对象
			Editor editor = preference.edit(); // 获取编辑器
			editor.putString("name", "");
			editor.putString("latitude", "");
			editor.putString("longtitude", "");
			editor.commit();
		}
	}

	@Override
	public int getImageId() {
		// Icon the module manager shows for this module.
		return R.drawable.ic_icall;
	}

	@Override
	public String getModuleName(Context context) {
		 // Resolved with the caller's context, so it can be called without an instance of this
		 // activity running.
		 return context.getResources().getString(R.string.drivingSecreatary);
	}

	@Override
	public Class<?> getClassName() {
		return DrivingSecretaryActivity.class;
	}
	
}
