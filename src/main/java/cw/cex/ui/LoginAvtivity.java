/*
 * Runs the login screen. It fills the user field from the current device's stored user name. On
 * confirm it starts a connection director for the typed user with an MD5 hash of the trimmed
 * password, and registers this activity as that director's listener before starting it. State
 * callbacks then either save the user data, password hash, save-password choice and session ID and
 * move on, or show an error popup and stop and delete the director. The loginFlag field, the wait
 * popup and the 25-second mTimeoutWaiter link the click, callback and timeout paths, and two
 * private preference files hold the data-usage reminder flag and the save-password flag.
 */
package cw.cex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.IStatistics;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.CreateConnectiondirector;
import cw.cex.ui.MyGesture.MyApplication;
import cw.cex.ui.util.MD5Tool;
import cw.cex.ui.util.WaitingPop;

public class LoginAvtivity extends Activity implements IConnectionDirectorListener
{

	private EditText mLoginUser;
	private EditText mLoginPassword;
	private Button mLoginOK;
	private Button mLoginRegister;
	private Button mLoginCall;
	private View.OnClickListener loginListener;
	/**
	 * Progress popup shown while a login is pending; callbacks reset loginFlag only when this
	 * popup is still showing.
	 */
	private WaitingPop mpWaitDialog;
	/**
	 * Message popup with a single OK button, replaced by each netCongestion call.
	 */
	private WaitingPop mpNetCongestion;



	private Dialog mflowdialog;
	private CheckBox mcheckbox;
	/**
	 * Whether the data-usage reminder opens at start; it is stored as the inverse of the dialog's
	 * checkbox.
	 */
	private boolean mflowRemindFlag = true;



	private CheckBox mSavePassword;
	
	/**
	 * FLOWFLAG/FLOW name the file and key of the reminder flag, and
	 * SAVEPASSWORD/SAVE_PASSWORD_FLAG those of the save-password choice; both read as true when
	 * nothing is stored.
	 */
	private static String FLOWFLAG = "flowflag";
	private static String FLOW= "flow";
	private static String SAVEPASSWORD = "savepassword";
	private static String SAVE_PASSWORD_FLAG = "save_password_flag";
	/**
	 * Key under which saveSessionID stores the session ID, as decimal text, in the logged-in
	 * user's preferences.
	 */
	private static String LOGIN_SESSIONID = "main_sessionID";
	private boolean savePasswordFlag;
	private IStatistics iStatistics ;
	
	/**
	 * Blocks a second login while one is pending: it is set on confirm and cleared on a terminal
	 * state, on timeout or on the back key, each time only while the wait popup is showing.
	 */
	private boolean loginFlag =false;
	private Handler mHandler=new Handler();
	/**
	 * Makes UserNameWatcher clear the password only on the first edit of the user name.
	 */
	private boolean userNameListenerFlag =false;

	/**
	 * User whose director is in use; it stays empty until the first login attempt, yet callbacks,
	 * timeout and onDestroy look up the director by this name.
	 */
	private String m_username = "";
	
	/**
	 * Mirrors password_status in saveUserInformation: 1 when the password is saved, else 0.
	 */
	private int AUTOLOGIN_FlAG = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.login);

		TextView title = (TextView) this.findViewById(R.id.TextTitle);
		if(CEXContext.getGlobalConfig().isTestServer())
		{
			title.setText(this.getString(R.string.denglu_T));
		}
		else
		{
			title.setText(this.getString(R.string.denglu));
		}
		ImageButton homeBtn = (ImageButton) this.findViewById(R.id.btnHome);
		homeBtn.setVisibility(View.INVISIBLE);
		
		// The reminder dialog opens before init whenever the stored flag is true, which is the
		// default on first run.
		mflowRemindFlag = this.getFlag();
		if(mflowRemindFlag){
			flowDialog();
		}
		// init binds the views and sets iStatistics, which onPause and onResume then use.
		init();
		// Registering with MyApplication lets its exit() close this activity together with the
		// others.
		MyApplication.getInstance().addActivity(this);
		
		ImageButton backBtn = (ImageButton) this.findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// If the launching intent carries "Activity" = "ManageUserActivity", back only
				// finishes this screen; otherwise the whole app exits.
				Bundle bundle=getIntent().getExtras();
				String strAct = null;
				if(bundle != null){
			        strAct=bundle.getString("Activity");
				}
				if(strAct != null && strAct.equals("ManageUserActivity"))
				{
					intentToManageUser();
				}else
				{
					MyApplication.getInstance().exit();
				}
			}
		});
		
	}

	
	@Override
	protected void onPause(){
		super.onPause();
		iStatistics.setOnPause(this); 
	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// The title is set again on each resume, so a change of the test-server setting shows
		// after returning.
		TextView title = (TextView) this.findViewById(R.id.TextTitle);
		if(CEXContext.getGlobalConfig().isTestServer())
		{
			title.setText(R.string.denglu_T);
		}
		else
		{
			title.setText(R.string.denglu);
		}
		iStatistics.setOnResume(this);
	}
	
	private boolean getFlag(){
		SharedPreferences preference = this.getSharedPreferences(FLOWFLAG,Context.MODE_PRIVATE);
		// Defaults to true, so the reminder keeps opening until the user ticks the checkbox.
		return preference.getBoolean(FLOW,true);
		
	}
	
	private void flowDialog() {
		
		LayoutInflater inflater = this.getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.flow_remind_layout, (ViewGroup) this.findViewById(R.id.FlowRemind));
		String brandName = getString(R.string.app_name);
        String custom_name_replay = getString(R.string.flow_remind);
        // The flow_remind text takes the app name as its format argument.
        custom_name_replay = String.format(custom_name_replay, brandName);
        
		mflowdialog = new AlertDialog.Builder(this).setTitle(R.string.notify).setMessage(
				custom_name_replay).setView(layout1)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.main_exit), new DialogInterface.OnClickListener() {

					// Exit closes the login screen; OK only dismisses the dialog.
					public void onClick(DialogInterface dialog, int which) {
						LoginAvtivity.this.finish();
					}
				}).create();
		mflowdialog.show();
		mcheckbox = (CheckBox) layout1.findViewById(R.id.checkBox1);
		mcheckbox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Ticking stores false ("don't remind again") and unticking stores true; the value
				// is saved on each click, not when OK is pressed.
				mflowRemindFlag = !mcheckbox.isChecked();
				saveFlag();
			}
		});
	}

	private void saveFlag(){
		SharedPreferences perference = this.getSharedPreferences(FLOWFLAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = perference.edit();
		editor.putBoolean(FLOW,mflowRemindFlag);
		editor.commit();
	}
	
	public void init()
	{
		TextView tv = (TextView) this.findViewById(R.id.chengexinghao);
		
		// The custom_brand_name preference wins, and an empty value falls back to the app_name
		// string.
		String brandName = CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference("custom_brand_name").getValue();
		if(brandName.equals("")) {
			brandName = this.getResources().getString(R.string.app_name);
		}
		tv.setText(brandName+this.getString(R.string.register_number));
		iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());
		String username = CEXContext.getPreference(
				CEXContext.getCurrentCexNumber())
				.getPreference(IPreference.KEY_USER_NAME).getValue();
		mLoginUser = (EditText) this.findViewById(R.id.LOGINID);
		mLoginPassword = (EditText) this.findViewById(R.id.LOGINPASSWORD);
		
		mLoginOK = (Button) this.findViewById(R.id.loginOK);
		mLoginRegister = (Button) this.findViewById(R.id.loginREGISTER);
		mLoginCall = (Button) this.findViewById(R.id.loginCALL);
		mLoginUser.setText(username);
		// loginListener is built in the constructor, so it is already set when init attaches it to
		// the three buttons.
		mLoginOK.setOnClickListener(loginListener);
		mLoginRegister.setOnClickListener(loginListener);
		mLoginCall.setOnClickListener(loginListener);

		mSavePassword = (CheckBox)findViewById(R.id.savepassword);
		// The save-password choice is restored here; the checkbox listener only updates
		// savePasswordFlag, which is saved to preferences only after a successful login.
		savePasswordFlag =getSavePasswordState();
		mSavePassword.setChecked(savePasswordFlag);
		mSavePassword.setOnCheckedChangeListener(savePasswordListener);
		// The watcher is added after setText, so filling in the stored name does not clear the
		// password.
		mLoginUser.addTextChangedListener(new UserNameWatcher());
	}

	
	private OnCheckedChangeListener savePasswordListener  =  new OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			savePasswordFlag = isChecked;
		}
	};
	

	
	/**
	 * Builds the shared click listener in the constructor; it picks its action by the clicked
	 * view's ID.
	 */
	public LoginAvtivity()
	{
		loginListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int id = v.getId();

				if (id == R.id.loginREGISTER)
				{
					Intent register = new Intent();
					register.setClass(LoginAvtivity.this, RegisterActivity.class);
					// Request code 20 is matched in onActivityResult to fill in the newly
					// registered name.
					startActivityForResult(register, 20);
				}
				else if (id == R.id.loginCALL)
				{
					
					try
					{
						// Uses the device's custom_service_number, or the global service center
						// number when that is empty; any exception from starting the call is
						// printed and ignored.
						String phoneNumber = CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference("custom_service_number").getValue();
						if(phoneNumber.equals("")){
							phoneNumber = CEXContext.getGlobalConfig().getServiceCenterNumber();
						}
					
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:"+phoneNumber));  

						startActivity(intent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
				} 
				else if (id == R.id.loginOK)
				{
					// Hides the soft keyboard before the wait popup appears.
					if (getCurrentFocus() != null)
					{
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// Entering the project code as password opens the project menu
					String projectCode = "*(0607)#";
					// The password is checked for the project code before the empty-field check,
					// and the method returns without logging in.
					if(mLoginPassword.getText().toString().trim().equals(projectCode)){
						Intent i = new Intent();
						i.setClass(LoginAvtivity.this, ProjectMenuActivity.class);
						startActivity(i);
						return;
					}
					// Both trimmed fields must be non-empty; otherwise the click does nothing,
					// with no message.
					if(!mLoginUser.getText().toString().trim().equals("")&&!mLoginPassword.getText().toString().trim().equals("")){
						if(!loginFlag){
							loginFlag = true;
							loginDialog();	
							m_username = mLoginUser.getText().toString().trim();
							String password = mLoginPassword.getText().toString().trim();
							// The listener is added to the director found under this user name
							// before StartNewDirector runs, so this activity gets its state
							// changes.
							CEXContext.getConnectionDirector(m_username).addConnectionDirectorListener(LoginAvtivity.this);
							CreateConnectiondirector cd = new CreateConnectiondirector(LoginAvtivity.this);
							cd.StartNewDirector(m_username, MD5Tool.md5(password));
						}
					}
				} 
			}
		};

	}

	/**
	 * Replaces any previous wait popup with one that shows progress but no cancel button, under
	 * the back button, then re-arms the timeout.
	 */
	private void loginDialog()
	{
		if(mpWaitDialog!=null){
			mpWaitDialog.cancel();
		}
		mpWaitDialog = new WaitingPop(this);		
		mpWaitDialog.showProgressBar();
		mpWaitDialog.hiddenBtnCancel();
		mpWaitDialog.showAsDropDown(findViewById(R.id.btnBack));
		// The pending timeout is removed before posting again, so only one stays queued; 25*1000
		// gives 25000 ms.
		mHandler.removeCallbacks(mTimeoutWaiter);
		mHandler.postDelayed(mTimeoutWaiter,25*1000);
	}
	
	private void saveUserInformation(){
		String userName = mLoginUser.getText().toString().trim();
		String password1 = mLoginPassword.getText().toString().trim();
		String password = MD5Tool.md5(mLoginPassword.getText().toString().trim());
		int password_status;
		// Saving the password gives status 1, auto-login 1 and exit state false; not saving gives
		// 0, 0 and true.
		if(savePasswordFlag){
			password_status = 1;
			AUTOLOGIN_FlAG = 1;
			CEXContext.getGlobalConfig().setExitState(false);
		}else
		{
			password_status = 0;
			AUTOLOGIN_FlAG = 0;
			CEXContext.getGlobalConfig().setExitState(true);
		}
		// Director files, the stored name, the MD5 hash and the default device are written only
		// when addDeviceUserName returns true.
		if(CEXContext.getGlobalConfig().addDeviceUserName(userName, password_status,AUTOLOGIN_FlAG))
		{
			CEXContext.getGlobalConfig().createAllFilesForDirector(userName);
			IPreference pref = CEXContext.getPreference(userName);
			pref.setPreference(new KeyValuePair(IPreference.KEY_USER_NAME, userName));
			pref.setPreference(new KeyValuePair(IPreference.KEY_PASSWORD, password.toString()));
			CEXContext.getGlobalConfig().setDefaultDevice(userName);
		}		
	}
	private void saveSessionID()
	{
		KeyValuePair kvp = new KeyValuePair();
		kvp.setKey(LOGIN_SESSIONID);
		// The int session ID is stored as text, e.g. 1234 becomes "1234".
		String sID = Integer.valueOf(CEXContext.getConnectionDirector(m_username).getSessionID()).toString();
		Log.i("yjj", "saveSessionID");
		kvp.setValue(sID);
		CEXContext.getPreference(m_username).setPreference(kvp);
	}

	@Override
	public void OnConnectionStateChanged(IConnectionDirector director, int newState, int oldState)
	{
		if(newState == IConnectionDirector.STATE_LOGIN_OK){
			// On success the listener is removed first; then the user data, the save-password flag
			// and the session ID are saved in that order, before the popup and timeout are cleared
			// and the screen moves on.
			CEXContext.getConnectionDirector(m_username).removeConnectionDirectorListener(this);
			saveUserInformation();
			setSavePasswordState(savePasswordFlag);
			saveSessionID();		
			if(mpWaitDialog != null && mpWaitDialog.isShowing()){
				loginFlag = false;
				mpWaitDialog.cancel();
			}			
			if(mTimeoutWaiter!=null){
				mHandler.removeCallbacks(mTimeoutWaiter);
			}			
			Bundle bundle=this.getIntent().getExtras();
			String strAct = null;
			if(bundle != null){
		        strAct=bundle.getString("Activity");
			}
			if(strAct != null && strAct.equals("ManageUserActivity"))
			{
				intentToManageUser();
			}else{
				intentToMain();
			}
		}
		  
		// Each failure state shows its message, resets the pending login, and stops and deletes
		// the director, so the next confirm creates a new one.
		if( IConnectionDirector.STATE_LOGIN_ERR_USER_PASS == newState)
		{
			netCongestion(getString(R.string.connect_error));
			if(mpWaitDialog != null && mpWaitDialog.isShowing()){
				loginFlag = false;
				mpWaitDialog.cancel();	
				mHandler.removeCallbacks(mTimeoutWaiter);
			}			
			CEXContext.getConnectionDirector(m_username).stop();
			CEXContext.deleteConnectionDirector(m_username);
		}
		else if( IConnectionDirector.STATE_ALREADY_LOGIN == newState)
		{
			if(mpWaitDialog != null && mpWaitDialog.isShowing()){
				loginFlag = false;
				mpWaitDialog.cancel();	
				mHandler.removeCallbacks(mTimeoutWaiter);
			}						
			this.netCongestion(getString(R.string.main_already_login));
			CEXContext.getConnectionDirector(m_username).stop();
			CEXContext.deleteConnectionDirector(m_username);
		}
		else if( IConnectionDirector.STATE_LOGIN_ERR_NORESPONSE == newState || IConnectionDirector.STATE_NETWORK_ERR == newState)
		{
			netCongestion(getString(R.string.login_fails));
			if(mpWaitDialog != null && mpWaitDialog.isShowing()){
				loginFlag = false;
				mpWaitDialog.cancel();
				mHandler.removeCallbacks(mTimeoutWaiter);
			}
			CEXContext.getConnectionDirector(m_username).stop();
			CEXContext.deleteConnectionDirector(m_username);
		}
		else if(IConnectionDirector.STATE_LOGIN_FAILED == newState)
		{
			// The failure code is added as two uppercase hex digits, e.g. code 5 gives "0x05" and
			// 255 gives "0xFF".
			netCongestion(String.format("%s0x%02X", this.getString(R.string.start_longin_failed),CEXContext.getConnectionDirector(m_username).getLoginFailedCode()));
			if(mpWaitDialog != null && mpWaitDialog.isShowing()){
				loginFlag = false;
				mpWaitDialog.cancel();
				mHandler.removeCallbacks(mTimeoutWaiter);
			}			
			CEXContext.getConnectionDirector(m_username).stop();
			CEXContext.deleteConnectionDirector(m_username);
		}
		
	}

	/**
	 * Server messages are ignored on this screen.
	 */
	@Override
	public void OnReceivedServerMessage(IConnectionDirector director,
			String content, int confirmed) {
		
	}
	
	@Override
	protected void onDestroy(){
		// The listener is removed from the director found under m_username, which is still empty
		// if no login was tried.
		CEXContext.getConnectionDirector(m_username).removeConnectionDirectorListener(this);
		if(mpWaitDialog!=null){
			mpWaitDialog.cancel();
		}
		if(mpNetCongestion!=null){
			mpNetCongestion.cancel();
		}		
		if(mHandler!=null){
			mHandler.removeCallbacks(mTimeoutWaiter);
			// The handler is dropped after its pending timeout is removed.
			mHandler=null;
		}		
		super.onDestroy();
	}
	
	private void intentToMain()
	{
		Intent intent =new Intent();
		intent.setClass( this,MainActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Finishing returns to the activity below in the task stack.
	 */
	private void intentToManageUser()
	{
		finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A pending login is cancelled, with its director stopped and deleted, before the same
		// navigation as the on-screen back button; super still handles the key.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(mpWaitDialog != null && mpWaitDialog.isShowing()){
				loginFlag = false;
				mpWaitDialog.cancel();
				CEXContext.getConnectionDirector(m_username).stop();
				CEXContext.deleteConnectionDirector(m_username);
			}	
			
			Bundle bundle=this.getIntent().getExtras();
			String strAct = null;
			if(bundle != null){
		        strAct=bundle.getString("Activity");
			}
			if(strAct != null && strAct.equals("ManageUserActivity"))
			{
				intentToManageUser();
			}else
			{
				MyApplication.getInstance().exit();
			}
			
		}
		return super.onKeyDown(keyCode, event);

	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs for request 20 whatever the result code; a non-empty REGISTERNAME replaces the user
		// field, which triggers UserNameWatcher.
		if( 20 == requestCode)
		{
			if(data != null)
			{
				String username = data.getStringExtra("REGISTERNAME");
				if(!username.equals(""))
				{
					this.mLoginUser.setText(username);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Cancels a message popup that is still showing, then shows a new one with both progress bars
	 * hidden and an OK button that closes it.
	 */
	private void netCongestion(String text){
		if(mpNetCongestion!=null){
			if(mpNetCongestion.isShowing()){
				mpNetCongestion.cancel();
			}			
		}
		mpNetCongestion = new WaitingPop(this);
		mpNetCongestion.hiddenProgressBar();
		mpNetCongestion.hiddenProgressBarHorizontal();
		mpNetCongestion.setButton(getString(R.string.net_sure), new View.OnClickListener() {       
			
	           public void onClick(View v) {     
	        	   mpNetCongestion.cancel();
	           }        
        }); 
		mpNetCongestion.setTitle(text);
		mpNetCongestion.showAsDropDown(findViewById(R.id.btnBack));
	}
	
	/**
	 * Runs 25 s after loginDialog if no terminal state arrived: it resets the pending login, shows
	 * login_fails and stops the director, but unlike the failure callbacks it does not delete the
	 * director.
	 */
	private Runnable mTimeoutWaiter = new Runnable()
	{
		public void run()
		{
			if(mpWaitDialog != null && mpWaitDialog.isShowing()){
				loginFlag = false;
				mpWaitDialog.cancel();	
			}	
			netCongestion(LoginAvtivity.this.getString(R.string.login_fails));
			CEXContext.getConnectionDirector(m_username).stop();
		}
	};
	private boolean getSavePasswordState(){
		SharedPreferences preference = this.getSharedPreferences(SAVEPASSWORD,Context.MODE_PRIVATE);
		// Defaults to true, so the save-password box starts checked on first run.
		return preference.getBoolean(SAVE_PASSWORD_FLAG,true);
	}
	private void setSavePasswordState(boolean state){
		SharedPreferences preference = this.getSharedPreferences(SAVEPASSWORD,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(SAVE_PASSWORD_FLAG, state);
		editor.commit();
	}
	
	
	/**
	 * The first edit of the user name after creation clears the password; userNameListenerFlag is
	 * never reset, so later edits keep it.
	 */
	public class UserNameWatcher implements TextWatcher
	{
		public void afterTextChanged(Editable s) {
			if(!userNameListenerFlag){
				userNameListenerFlag = true;
				mLoginPassword.setText("");
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	};
	
	
}
