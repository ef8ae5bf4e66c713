/*
 * Shows the current device's licence plate and fortification state, and lets the user switch
 * fortification on or off. onCreate fetches the statistics and fortify objects for the current CEX
 * number and registers as a fortify listener. initview then reads the platform state through
 * getManualFortifyState, which sets mSetFFFlag and redraws the views through setFF. A button press
 * asks the fortify object for the opposite state and shows a waiting popup until
 * OnFortificationFinsh arrives or 25 seconds pass, after which a short message reports the result.
 * requestDefaultUser moves the listener to another user's fortify object, and onDestroy
 * unregisters from both the fortify object and ManageUserActivity.
 */
package cw.cex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IManualFortify;
import cw.cex.integrate.IManualFortifyListener;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.IStatistics;
import cw.cex.ui.ModuleManager.IModuleManager;
import cw.cex.ui.MyGesture.MyApplication;
import cw.cex.ui.multiuser.IMuiltUserListener;
import cw.cex.ui.util.WaitingPop;

/**
 * 手动设防功能，主界面
 * 
 */
public class ManualFortifyActivity extends Activity implements IManualFortifyListener,IMuiltUserListener,IModuleManager{

	/**
	 * Dismiss button inside the explanation popup; it is assigned only when check() first creates
	 * mPopupWindow.
	 */
	private Button btnConfirm;
	private TextView mLicense_tv, mSetFF_State_tv;
	private ImageView mCar_locked_iv;
	private Button mSetFF_btn;

	private static final int CANCELFF = 0;
	private static final int STARTUPFF = 1;
	/**
	 * Stays -1 until getManualFortifyState runs, then holds CANCELFF (not fortified) or STARTUPFF
	 * (fortified); the click handler treats any value other than CANCELFF as fortified and asks to
	 * remove fortification.
	 */
	private int mSetFFFlag = -1;

	private ImageButton btnHome, btnExplain;
	/**
	 * mpWaitDialog is the popup shown while a request is pending, and mpNetCongestion is the short
	 * result message; each is replaced the next time it is shown.
	 */
	private WaitingPop mpWaitDialog,mpNetCongestion;
	public PopupWindow mPopupWindow;
	
	private IManualFortify mManualFortify;
	private IStatistics iStatistics;
	/**
	 * Last known fortification state, from the platform read or the finish callback; the timeout
	 * runnable in showProgressDialog reads it to pick its failure text.
	 */
	private boolean myState = false;
	
	// claim params;
	private View mview;
	
	private TextView txttitle, txtfirst, txtsecond, txtthree, txtfour, txtfive;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.indfor);
		MyApplication.getInstance().addActivity(this);
		// Both lookups use the CEX number current at creation, so statistics and fortify calls
		// follow that device until requestDefaultUser swaps the fortify object.
		iStatistics = CEXContext.getIStatistics(CEXContext.getCurrentCexNumber());
		TextView tvTitle = (TextView) findViewById(R.id.TextTitle);
		tvTitle.setText(getResources().getString(R.string.title_IF));
		mManualFortify = CEXContext.getManualFortify(CEXContext.getCurrentCexNumber());
		/**
		 * add this Object observer
		 */
		mManualFortify.addManualFortifyListener(this);
		initview();

		// return button
		btnHome = (ImageButton) findViewById(R.id.btnBack);
		btnHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ManualFortifyActivity.this.finish();
			}
		});

		// claim button
		btnExplain = (ImageButton) findViewById(R.id.btnHome);
		btnExplain.setVisibility(View.VISIBLE);
		// check() makes sure mPopupWindow exists, so showAtLocation always has a popup to show,
		// centred over the page's root layout.
		btnExplain.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				check();
				mPopupWindow.showAtLocation((View) findViewById(R.id.manualfortify_linear), Gravity.CENTER, 0, 0);
			}
		});
		// Registers for user-switch callbacks such as requestDefaultUser; onDestroy removes this
		// registration.
		ManageUserActivity.addListener(this);
	}

	/**
	 * Set up markup
	 */
	private void check() {
		mview = getLayoutInflater().inflate(R.layout.maintainrecord_explain,
				null);
		txttitle = (TextView) mview.findViewById(R.id.explain_title);
		txtfirst = (TextView) mview.findViewById(R.id.explain_first);
		txtsecond = (TextView) mview.findViewById(R.id.explain_second);
		txtthree = (TextView) mview.findViewById(R.id.explain_three);
		txtfour = (TextView) mview.findViewById(R.id.explain_four);
		txtfive = (TextView) mview.findViewById(R.id.explain_five);
		
		// The PopupWindow and its texts are set up only on the first call; later calls reuse the
		// existing popup.
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow(mview, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			// activity focus
			mPopupWindow.setFocusable(true);
			txttitle.setText(R.string.manualfortify_title);
			txtfirst.setText(R.string.manualfortify_explain);
			txtsecond.setText(R.string.manualfortify_explain2);
			txtthree.setText(R.string.manualfortify_explain3);
			txtfour.setText("");
			txtfive.setText("");

			btnConfirm = (Button) mview
					.findViewById(R.id.maintainrecord_confirm_btn);
			btnConfirm.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPopupWindow != null && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
				}
			});
		}

	}

	private void initview() {
		// The plate is read from the preferences of the current device; an empty value means no
		// vehicle is bound, and the unbound text is shown instead.
		String carLicence = CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference(IPreference.KEY_LICENCE_PLATE_NUM).getValue();
		mLicense_tv = (TextView) findViewById(R.id.carId_tv);
		if(carLicence.equals(""))
			mLicense_tv.setText(R.string.unbound_vehicles);
		else
		{
			// If the stored plate equals the default device user name, a blank plate is shown.
			String username = CEXContext.getGlobalConfig().getDefaultDeviceUserName();
			if(username.equals(carLicence))
				carLicence="";
			mLicense_tv.setText(carLicence);
		}
		mCar_locked_iv = (ImageView) findViewById(R.id.car_locked_id);
		mSetFF_State_tv = (TextView) findViewById(R.id.car_state_tv);
		mSetFF_btn = (Button) findViewById(R.id.setFF_btn);

		// This must run after the three views above are found, because setFF writes to all of
		// them.
		getManualFortifyState();

		mSetFF_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// CANCELFF means the vehicle is currently not fortified, so the press asks for
				// true; otherwise it asks for false. A false return means the request was not
				// sent, so the failure text shows at once and no waiting popup appears.
				if (mSetFFFlag == CANCELFF) {
					boolean sent = mManualFortify.setFortificationState(true);
					if(sent)
					{
						showProgressDialog();
					}
					else
						netCongestion(getString(R.string.start_fortify_fail));
				} else {
					boolean sent = mManualFortify.setFortificationState(false);
					if(sent)
					{
						showProgressDialog();
					}
					else
						netCongestion(getString(R.string.remove_fortify_fail));	
				}
			}
		});
	}

	// Set fortify state drawable
	private void setFF(int data) {
		// Any other value, such as the initial -1, leaves the views unchanged.
		switch (data) {
		case CANCELFF:
			mCar_locked_iv.setImageResource(R.drawable.car_unlocked_big);
			mSetFF_btn.setText(R.string.startupFF);
			mSetFF_State_tv.setText(R.string.undefended_vehicles);
			mSetFF_State_tv.setBackgroundResource(R.drawable.unfortify_bg);
			break;
		case STARTUPFF:
			mCar_locked_iv.setImageResource(R.drawable.car_locked_big);
			mSetFF_btn.setText(R.string.cancelFF);
			mSetFF_State_tv.setText(R.string.vehicles_already_fortify);
			mSetFF_State_tv.setBackgroundResource(R.drawable.fortify_bg);
			break;
		}
	}

	// Observe changes fortify state ==true | false
	@Override
	public void OnFortificationStateChange(final IManualFortify obj, final boolean state) {
	}

	// Observe waiting finsh succcess==true | fales
	@Override
	public void OnFortificationWaiting(IManualFortify obj) {
	}

	/**
	 * Cancels the waiting popup first, so the 25 s timeout finds it not showing and stays silent.
	 * Example: a start request succeeds with state true, so mSetFFFlag becomes STARTUPFF, the
	 * button shows the cancel text and the start-success message appears.
	 */
	@Override
	public boolean OnFortificationFinsh(final IManualFortify obj, final boolean state) {
		if (mpWaitDialog != null && mpWaitDialog.isShowing()) {
			mpWaitDialog.cancel();
		}

		myState = state;
		if (myState) {
			mSetFFFlag = STARTUPFF;
			setFF(mSetFFFlag);
			netCongestion(getString(R.string.start_fortify_success));	
		} else {
			mSetFFFlag = CANCELFF;
			setFF(mSetFFFlag);
			netCongestion(getString(R.string.remove_fortify_success));
		}
		return true;
	}

	// obtain state of fortify
	private void getManualFortifyState() {
		// Called when the views are built and again after a user switch; it sets both the views
		// and mSetFFFlag from the platform's state.
		myState = mManualFortify.getPaltformFortificationState();
		if (myState) {
			setFF(STARTUPFF);
			mSetFFFlag = STARTUPFF;
		} else {
			setFF(CANCELFF);
			mSetFFFlag = CANCELFF;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The statistics object is told about each pause and resume of this activity.
		iStatistics.setOnPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		iStatistics.setOnResume(this);
	}

	@Override
	protected void onDestroy() {
		// The popups are cancelled and both listeners removed, so the fortify object and the user
		// manager stop calling into this finished activity.
		super.onDestroy();
		if (mpWaitDialog != null && mpWaitDialog.isShowing()){
			mpWaitDialog.cancel();
		}
		if (mpNetCongestion != null && mpNetCongestion.isShowing()){
			mpNetCongestion.cancel();
		}
		mManualFortify.removeManualFortifyListener(this);
		ManageUserActivity.removeListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void showProgressDialog() {
		// An older waiting popup is cancelled; its own timeout runnable then finds it not showing
		// and does nothing.
		if (mpWaitDialog != null)
			mpWaitDialog.cancel();
		mpWaitDialog = new WaitingPop(this);
		mpWaitDialog.showProgressBar();
		mpWaitDialog.hiddenBtnCancel();
		mpWaitDialog.showAsDropDown(findViewById(R.id.btnBack));
		// The Handler is created on the calling thread, which is the UI thread here, so the
		// timeout runs there too.
		Handler handler = new Handler();
		// Runs after 25000 ms and acts only if this popup is still showing: no finish callback
		// cancelled it and no later request replaced it. If myState is still true, the request was
		// to remove fortification, so the remove failure is shown. Otherwise the start failure is
		// shown.
		final WaitingPop wait = mpWaitDialog;
		handler.postDelayed(new Runnable() {
			public void run() {
				// execute the task
				if (wait.isShowing()) {
					wait.cancel();
					if (myState == true) 
					{
						netCongestion(getString(R.string.remove_fortify_fail));
					}
					else
					{
						netCongestion(getString(R.string.start_fortify_fail));
					}
				}
			}
		}, 25000);
	}

	/**
	 * Shows a text-only popup under the back button for 1500 ms; it is used for both success and
	 * failure texts.
	 */
	private void netCongestion(String text) {
		if (mpNetCongestion != null && mpNetCongestion.isShowing())
			mpNetCongestion.cancel();
		mpNetCongestion = new WaitingPop(this);
		mpNetCongestion.hiddenProgressBar();
		mpNetCongestion.hiddenProgressBarHorizontal();
		mpNetCongestion.hiddenBtnCancel();
		mpNetCongestion.setTitle(text);
		mpNetCongestion.showAsDropDown(findViewById(R.id.btnBack));
		Handler handler = new Handler();
		// The timer captures this popup, so it closes only this message and never a newer one that
		// replaced it.
		final WaitingPop message = mpNetCongestion;
		handler.postDelayed(new Runnable() {
			public void run() {
				if (message.isShowing()){
					message.cancel();
				}
			}
		}, 1500);
	}

	public void showMuiltUserWindow() {
		Intent it = new Intent(this,ManageUserActivity.class);
		this.startActivity(it);
	}
	
	@Override
	public void requestUserLogin(String userName) {
		
	}

	@Override
	public void requestUserRememberPassword(String userName,boolean isRemember) {
		
	}

	@Override
	public void requestDefaultUser(String userName) {
		// Moves the listener from the old fortify object to the one for userName, then initview
		// reads the plate and state again and reattaches the button handler.
		mManualFortify.removeManualFortifyListener(this);
		mManualFortify = CEXContext.getManualFortify(userName);
		mManualFortify.addManualFortifyListener(this);
		initview();
	}

	@Override
	public int getImageId() {
		return R.drawable.ic_fortify;
	}

	@Override
	public String getModuleName(Context context) {
		return context.getResources().getString(R.string.Manualfortify);
	}

	@Override
	public Class<?> getClassName() {
		return ManualFortifyActivity.class;
	}
}
