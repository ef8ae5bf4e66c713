/*
 * Builds the settings screen from the settings XML and reacts to taps, checkbox changes and
 * shared-preference edits for the current CEX number. onPreferenceTreeClick dispatches each tap by
 * preference key. The update check runs UpdateChecker with this activity as its listener and shows
 * a spinner. onUpdateCheckResult then shows the outcome, unless the ten-second timeout in
 * progressWaitting has already fired, which the shared whetherOvertime flag records. Speech, map
 * engine and nickname values are copied into the IPreference store of the current CEX number. The
 * shared-preference listener is registered in onCreate and removed in onDestroy, and the class
 * also supplies its icon, name and class through IModuleManager.
 */
package cw.cex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.cex.module.R;
import com.umeng.fb.UMFeedbackService;
import com.umeng.fb.helper.FeedBackListener;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IDataStorageLocation;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.IStatistics;
import cw.cex.integrate.KeyValuePair;
import cw.cex.ui.ModuleManager.IModuleManager;
import cw.cex.ui.util.UpDateTool;
import cw.cex.ui.util.UpdateChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 设置Activity
 */
public class SettingsActivity extends PreferenceActivity implements
		UpdateChecker.IUpdateCheckerListener, SharedPreferences.OnSharedPreferenceChangeListener,
		FeedBackListener, Preference.OnPreferenceChangeListener,IModuleManager {
	/**
	 * Spinner from the latest update check; onDestroy dismisses it if it was ever created.
	 */
	private ProgressDialog progress;
	/**
	 * Set true by the timeout in progressWaitting and reset to false before each check; while it
	 * is true, onUpdateCheckResult ignores the result.
	 */
	private boolean whetherOvertime;
	private Dialog updateDialog;
	private Dialog notifyDialog;
	/**
	 * Holds the "speechTag" value, "on" or "off", as read in onCreate and written in
	 * onPreferenceChange.
	 */
	public String speech_Tag="";
	private IStatistics iStatistics;
	/**
	 * This is the only preference registered with this activity as OnPreferenceChangeListener, so
	 * onPreferenceChange treats it as the source of every change.
	 */
	private CheckBoxPreference checkSpeech;
	private IPreference iPreference;

	/**
	 * Each branch matches one preference key, and only the update key is compared ignoring case;
	 * whichever branch runs, the click is still passed to super, whose result is returned.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// 检查新版
		if (preference.getKey().equalsIgnoreCase("check_update_now")) {
			UpdateChecker updateChecker = new UpdateChecker();
			updateChecker.addUpdateCheckerListener(this);
			updateChecker.execute(new URL[0]);
			// Cleared before the spinner and its timeout start, so a result arriving within ten
			// seconds is shown.
			whetherOvertime = false;
			progressWaitting();
		}
		// 官网
		else if (preference.getKey().equals("cw_cex_website")) {
			try {
				// The URL is read through the saved global context's resources; any failure to
				// build or start the browser intent is swallowed, so the tap then does nothing.
				String urlStr = CEXContext.getGlobalConfig()
						.getSavedContext().getResources().getString(
						R.string.cw_cex_website);
				Uri url = Uri.parse(urlStr);
				Intent intent = new Intent(Intent.ACTION_VIEW, url);
				// 这个Flag用于创建一个新的Task来启动这个Activity
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {

			}
		}
		// 修改密码
		else if (preference.getKey().equals("change_password_setting"))  
		{
			Intent i = new Intent();
			i.setClass(this, ChangePasswordActivity.class);
			startActivity(i);
		}
		// app版本
		else if (preference.getKey().equals("app_version")) {
			/**
			 *  更新内容 
			 */
			String updateMsg;
			try {
				// The description file maps locale keys to text. The key is language plus country,
				// e.g. "zh" and "CN" give "zh_CN"; an unlisted locale falls back to the key named
				// by the default_language string.
				String path = CEXContext.getGlobalConfig().getCurrVerDescFilePath(); 
				File file = new File(path);
				if(file.exists()){
					InputStream in = new FileInputStream(file);
					HashMap<String, String> verDesc = UpDateTool.parse(in);
					String currLanguage = Locale.getDefault().getLanguage().toString()+"_"+Locale.getDefault().getCountry().toString();
					if(verDesc.containsKey(currLanguage))
						updateMsg = verDesc.get(currLanguage);
					else {
						updateMsg = verDesc.get(getString(R.string.default_language));
					}
				} else {
					// Without a description file, only the version name is shown.
					updateMsg = getString(R.string.version_name);
				}
			
			// If opening the file throws FileNotFoundException, this dialog is skipped and only
			// the stack trace is printed.
			new AlertDialog.Builder(this).setTitle(getString(R.string.update_info))
					.setMessage(updateMsg)
					.setNegativeButton(getString(R.string.ok), null).show();
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		else if (preference.getKey().equals("feedback")) {
			// This activity is set as the feedback listener so onResetFB and onSubmitFB can
			// restore and save the contact mail.
			UMFeedbackService.setFeedBackListener(this);
			UMFeedbackService.setGoBackButtonVisible();
			UMFeedbackService.openUmengFeedbackSDK(this);
		}
		else if (preference.getKey().equals("clear_cache"))
		{
			// The cache is cleared only after the user confirms; cancelling just closes the
			// dialog.
			new AlertDialog.Builder(this).setTitle(R.string.clear_cache_confirm)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							clearCache();
						}
					}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
		else if(preference.getKey().equals("app_help"))
		{
			Intent intent = new Intent();
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	private Button btnConfirm;
	private ImageButton btnExplain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A custom title must be requested before any content is set, so this call precedes
		// super.onCreate and addPreferencesFromResource; the title layout is installed afterwards
		// with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_settings);  

		iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());
		
		iPreference = CEXContext.getPreference(CEXContext.getCurrentCexNumber());
		// Only "on" and "off" set the checkbox, and each writes the same value back to the store;
		// any other value leaves the checkbox as loaded from the XML and saved state.
		speech_Tag = iPreference.getPreference("speechTag").getValue();
		
		checkSpeech = (CheckBoxPreference) findPreference("check_speech");
		checkSpeech.setOnPreferenceChangeListener(this);	
		if(speech_Tag.equals("on"))
		{
			checkSpeech.setChecked(true);
			KeyValuePair kvp = new KeyValuePair("speechTag","on");
			CEXContext.getPreference(CEXContext.getCurrentCexNumber())
					.setPreference(kvp);

		}
		else if(speech_Tag.equals("off"))
		{
			checkSpeech.setChecked(false);
			KeyValuePair keyValuePair = new KeyValuePair("speechTag","off");
			CEXContext.getPreference(CEXContext.getCurrentCexNumber())
					.setPreference(keyValuePair);
		}
				
		final ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView TextTitle = (TextView) findViewById(R.id.TextTitle);
		TextTitle.setText(getResources().getString(R.string.more));
		
		// The btnHome slot of the custom title is reused as an info button that opens the
		// explanation popup.
		btnExplain = (ImageButton) findViewById(R.id.btnHome);
		btnExplain.setVisibility(View.VISIBLE);
		btnExplain.setImageResource(R.drawable.ic_title_btn_info);
		btnExplain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check() must run first, because the first tap is what creates mPopupWindow.
				check();
				mPopupWindow.showAtLocation((View) findViewById(R.id.btnHome), Gravity.CENTER,0,0);
			}
		});
		
		// 地图选择
		ListPreference chooseMap = (ListPreference) findPreference("choose_map_engine");
		// Display names and stored engine ids are matched by index between the two arrays.
		chooseMap.setEntries(CEXContext.getMapEngineChooser().getMapEngineNameList());
		chooseMap.setEntryValues(CEXContext.getMapEngineChooser()
				.getMapEngineList());
		// If no engine reports being selected, the summary from the XML stays.
		if (CEXContext.getMapEngineChooser().isGoogleMapsSelected()) {
			chooseMap.setSummary(R.string.google_maps);
		} else if (CEXContext.getMapEngineChooser().isMapABCSelected()) {
			chooseMap.setSummary(R.string.mabc_maps);
		} else if(CEXContext.getMapEngineChooser().isBaiduMapsSelected()){
			chooseMap.setSummary(R.string.baidu_maps);
		}
		
		// app版本信息
		Preference versionInfo = findPreference("app_version");
		versionInfo.setSummary(getString(R.string.version_name)
				+ " " + getString(R.string.version_info_detail));
		// 描述
		Preference userID = findPreference("user_id");
		// An empty custom brand name falls back to the app name for the title.
		String userTitle = CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference("custom_brand_name").getValue();
		//判断是否为自定义name
		if(!userTitle.equals(""))	
			userID.setTitle(userTitle);
		else
			userID.setTitle(R.string.app_name);
		
		// 关于
		String urlStr =  getResources().getString(R.string.cw_cex_website);
		Preference urlPre = findPreference("cw_cex_website");
		// With no website URL configured, the website entry is removed from the about category so
		// it cannot be tapped.
		if(urlStr!=null&&!urlStr.equals(""))
		{
			urlPre.setSummary(urlStr);
		}	
		else{
			PreferenceCategory base = (PreferenceCategory)findPreference("cw_cex_about");
			base.removePreference(urlPre);
		}
			
		// 油耗修正系数和里程修正系数
		Preference correction_factor = findPreference("correction_factor");
		// Both factors are shown with two decimals, e.g. 1.0 and 0.956 appear as 1.00 and 0.96.
		correction_factor.setSummary(String.format("%s: %.2f  %s: %.2f"
						, getString(R.string.fuel_correction_factor)
						, CEXContext.getConnectionDirector().getFuelCorrectionFactor()
						, getString(R.string.mileage_correction_factor)
						, CEXContext.getConnectionDirector().getMileageCorrectionFactor()));
		
		// 设备用户名
		userID.setSummary(getString(R.string.quickNum_text) + CEXContext.getGlobalConfig().getDefaultDeviceUserName());

		// 注册监听
		SharedPreferences pres = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Paired with the unregister in onDestroy; until then, onSharedPreferenceChanged runs for
		// every key changed in the default shared preferences.
		pres.registerOnSharedPreferenceChangeListener(this);
	}

	View mview;
	public PopupWindow mPopupWindow;
	/**
	 * Fills the explanation text by inserting the app name into the more_context format. The popup
	 * is built, with its confirm handler, only on the first call: it fills the parent and is
	 * focusable so it takes input. Later calls reuse that popup.
	 */
	private void check() {
		mview = this.getLayoutInflater().inflate(R.layout.setting_explain,null);
		
		TextView tv = (TextView)mview.findViewById(R.id.setting_explain_custom);
		String brandName = getResources().getString(R.string.app_name);
		String custom_name_replay = getResources().getString(R.string.more_context);
		custom_name_replay = String.format(custom_name_replay,brandName);
		tv.setText(custom_name_replay);
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
			mPopupWindow.setFocusable(true);
		
			btnConfirm = (Button) mview.findViewById(R.id.setting_confirm_btn);
			btnConfirm.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					if(mPopupWindow != null && mPopupWindow.isShowing())
						mPopupWindow.dismiss();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Statistics receive the pause and resume events in step with the activity lifecycle.
		iStatistics.setOnPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		iStatistics.setOnResume(this);
	}

	/**
	 * Unregistering stops preference callbacks from reaching a destroyed activity, and a spinner
	 * that is still set is dismissed before the window goes away.
	 */
	@Override
	protected void onDestroy() {
		// 注销监听
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		// 关闭进度对话框
		if (progress != null) {
			progress.dismiss();
		}
		super.onDestroy();
	}

	// 更新检查
	@Override
	public void onUpdateCheckResult(boolean needUpdate, UpdateChecker.AppVersionInfo verInfo) {

		// A result that arrives after the timeout is dropped, because the user has already seen
		// the timeout toast.
		if (whetherOvertime == false) {
			// 关闭进度对话框
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			// 如果没有最新版本信息
			if (verInfo == null) {
				// A null version info is reported as no newer version, whatever needUpdate says.
				dialog(getString(R.string.no_news_version));
				return;
			}

			// 临时变量
			final String versionUrl = verInfo.mVersionURL;

			// 是否需要更新
			if (needUpdate) {

				/**
				 *  更新内容 
				 */
				String updateMsg;
				try {
					// Uses the same locale lookup as the app_version tap, but on the newest
					// version's description file; without that file, a generic update reminder is
					// shown.
					String path = CEXContext.getGlobalConfig().getNewestVerDescFilePath(); 
					File file = new File(path);
					if(file.exists()){
						InputStream in = new FileInputStream(file);
						HashMap<String, String> verDesc = UpDateTool.parse(in);
						String currLanguage = Locale.getDefault().getLanguage().toString()+"_"+Locale.getDefault().getCountry().toString();
						if(verDesc.containsKey(currLanguage))
							updateMsg = verDesc.get(currLanguage);
						else {
							updateMsg = verDesc.get(getString(R.string.default_language));
						}
					} else {
						updateMsg = getString(R.string.update_remind);
					}
			
				updateDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.update) + verInfo.mVersionName)
						.setMessage(updateMsg)
						.setPositiveButton(getString(R.string.download_now),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										try {
											// The new-task flag lets the intent start from the
											// saved global context, which need not be an Activity;
											// any failure shows a download-failed notice instead.
											Uri url = Uri.parse(versionUrl);
											Intent intent = new Intent(
													Intent.ACTION_VIEW, url);
											// 这个Flag用于创建一个新的Task来启动这个Activity
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											CEXContext.getGlobalConfig()
													.getSavedContext()
													.startActivity(intent);
										} catch (Exception e1) {
											dialog(getString(R.string.download_failed));
										}
									}
								})
						.setNeutralButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
				updateDialog.show();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				dialog(getString(R.string.is_news_version));
			}
		}
	}

	// 弹出提示框
	private void dialog(String message) {
		// Each call replaces notifyDialog with a new one-button dialog.
		notifyDialog = new AlertDialog.Builder(this).setTitle(R.string.notify).setMessage(message)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		notifyDialog.show();
	}

	// 等待对话框
	private void progressWaitting() {
		// The spinner is cancellable; cancelling dismisses it without touching whetherOvertime, so
		// a later result is still shown.
		progress = new ProgressDialog(this);
		progress.setCancelable(true);
		progress.setTitle(R.string.checking_version);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progress.dismiss();
					}
				});
		progress.show();

		// 超时监听器
		Handler handler1 = new Handler();
		// The timeout checks this dialog instance rather than the field, so it acts only on the
		// spinner it was created with.
		final ProgressDialog wait = progress;
		// After 10000 ms, a spinner that is still showing means no answer: the flag is set, the
		// spinner is closed and a toast reports no newer version.
		handler1.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 如果没有反应
				if (wait.isShowing()) {
					whetherOvertime = true;
					wait.dismiss();
					Toast.makeText(SettingsActivity.this, R.string.no_news_version, Toast.LENGTH_SHORT).show();
				}
			}
		}, 10000);
	}

	/**
	 * 地图选择和昵称变化监听
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// When the stored value is missing, "map_engine_mabc" is used. The summary changes only
		// for the three known ids, but the chooser is given the value whatever it is.
		if (key.equals("choose_map_engine")) {
			String map = sharedPreferences.getString("choose_map_engine",
					"map_engine_mabc");
			ListPreference chooseMap = (ListPreference) findPreference("choose_map_engine");
			if (map.equals("map_engine_google")) {
				chooseMap.setSummary(R.string.google_maps);
			} else if (map.equals("map_engine_mabc")) {
				chooseMap.setSummary(R.string.mabc_maps);
			} else if (map.equals("map_engine_baidu")) {
				chooseMap.setSummary(R.string.baidu_maps);
			}
			CEXContext.getMapEngineChooser().selectMapEngine(map);
		}
		else if (key.equals("user_nickname")) {
			// The fallback is the nickname already in the store; the value is copied there, and
			// the summary is read back from that store.
			String nickname = sharedPreferences.getString("user_nickname",
					CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference("user_nickname").getValue());
			KeyValuePair kvp = new KeyValuePair("user_nickname",nickname);
			CEXContext.getPreference(CEXContext.getCurrentCexNumber())
					.setPreference(kvp);
			
			Log.i("jsmith","nickname = "+nickname);
			
			Preference nicknamep = findPreference("user_nickname");
			Log.i("jsmith",nicknamep.getKey().toString());
			nicknamep.setSummary(getString(R.string.nickname)
					+ CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference(nicknamep.getKey()).getValue());
		}
	}

	@Override
	public void onResetFB(Activity activity, Map<String, String> contactMap,
			Map<String, String> remarkMap) {
		// Restores the saved "mail" contact into the feedback form's email field; if no mail is
		// saved, the field is left as it is.
		EditText etMail = (EditText) UMFeedbackService.findViewById(activity,
				"id", "umeng_feedback_email");
		if (contactMap != null && contactMap.get("mail") != null) {
			String mail = contactMap.get("mail").toString();
			etMail.setText(mail);
		}
	}

	@Override
	public void onSubmitFB(Activity activity) {
		EditText etMail = (EditText) UMFeedbackService.findViewById(activity,
				"id", "umeng_feedback_email");
		// Replaces the contact map with just the typed email, which onResetFB later reads under
		// "mail".
		Map<String, String> contactMap = new HashMap<String, String>();
		contactMap.put("mail", etMail.getText().toString());
		UMFeedbackService.setContactMap(contactMap);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// onPreferenceChange runs before the checkbox takes its new value, so isChecked() gives
		// the old state: checked here means it is being turned off. newValue is not read, and
		// returning true lets the change be saved.
		if(checkSpeech.isChecked())
		{
			speech_Tag = "off";
			iPreference.setPreference(new KeyValuePair("speechTag", speech_Tag));
			System.out.println(speech_Tag);
		}
		else
		{
			speech_Tag = "on";
			iPreference.setPreference(new KeyValuePair("speechTag", speech_Tag));
			System.out.println(speech_Tag);
			
		}
		return true;
	}
	
	
	/**
	 * 清除当前缓存
	 */
	private void clearCache()
	{
		((IDataStorageLocation)CEXContext.getDrivingBehaviorOptimization(CEXContext.getCurrentCexNumber())).ClearCache();
		((IDataStorageLocation)CEXContext.getMileageAndFuelMonth(CEXContext.getCurrentCexNumber())).ClearCache();
		((IDataStorageLocation)CEXContext.getFaultCode(CEXContext.getCurrentCexNumber())).ClearCache();
		((IDataStorageLocation)CEXContext.getHistoryTrack(CEXContext.getCurrentCexNumber())).ClearCache();
		((IDataStorageLocation)CEXContext.getMileageAndFuelDay(CEXContext.getCurrentCexNumber())).ClearCache();
		((IDataStorageLocation)CEXContext.getMaintaining(CEXContext.getCurrentCexNumber())).ClearCache();
		// The six IDataStorageLocation stores of the current CEX number are cleared above;
		// insurance photos are cleared here.
		InsurancePhotographActivity.ClearCache();
		// LastRemoteData is set to one second after the Unix epoch, formatted as yyyy-MM-dd
		// HH:mm:ss in the default time zone.
		CEXContext.getPreference(CEXContext.getCurrentCexNumber())
									.setPreference(new KeyValuePair("LastRemoteData", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault()).format(new Date(1000))));
	}

	/**
	 * These three IModuleManager methods give this module's icon, its localized label and its
	 * activity class.
	 */
	@Override
	public int getImageId() {
		return R.drawable.ic_more;
	}

	@Override
	public String getModuleName(Context context) {
		return context.getResources().getString(R.string.more);
	}

	@Override
	public Class<?> getClassName() {
		return SettingsActivity.class;
	}

}
