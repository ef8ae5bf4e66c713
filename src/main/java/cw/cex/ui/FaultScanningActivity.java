/*
 * Runs a fault-code scan for the currently selected CEX unit and reveals the result row by row. On
 * create and on each refresh, init resets the screen to seven blank rows, and updataNewInformation
 * asks the IFaultCode object for fresh data while arming a timeout. When the listener callback
 * delivers codes, parseCode sorts them into per-row flags and code lists. sendMessage_run then
 * posts numbered steps every 500 ms, so mHandler redraws the list one row longer each time and
 * shows the summary at step 7. refresh_Flag and overtime_flag are shared by these paths to block
 * overlapping scans and to drop replies that arrive after a timeout.
 */
package cw.cex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.FaultCodeData;
import cw.cex.integrate.IFaultCode;
import cw.cex.integrate.IFaultCodeListener;
import cw.cex.ui.ModuleManager.IModuleManager;
import cw.cex.ui.multiuser.IMuiltUserListener;
import cw.cex.ui.util.DensityUtil;
import cw.cex.ui.util.WaitingPop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FaultScanningActivity extends Activity implements IFaultCodeListener,View.OnClickListener,IMuiltUserListener,IModuleManager{

	/**
	 * Step numbers posted by sendMessage_run. Steps 1 to 7 each reveal that many list rows, while
	 * step 8 has no case in mHandler and only ends the sequence.
	 */
	private final static int START_CHECK_1=1;
	private final static int START_CHECK_2=2;
	private final static int START_CHECK_3=3;
	private final static int START_CHECK_4=4;
	private final static int START_CHECK_5=5;
	private final static int START_CHECK_6=6;
	private final static int START_CHECK_7=7;
	private final static int START_CHECK_8=8;
	
	private IFaultCode faultCode;
	private ArrayList<HashMap<String,Object>> mdata;
	private String[] mFaultCodeList;
	private String[] scanItems = null;
	/**
	 * One flag per category, where 1 means faulty. parseCode fills indexes 0 to 6, with 6 being
	 * low battery, and list row positions index it directly.
	 */
	private byte[] state = new byte[8];
	private Handler mdelayHandler;
	/**
	 * Set when the 15 s timeout fires while the scan is still running. OnIFaultCodeUpdate ignores
	 * late replies until init clears it on the next refresh.
	 */
	private boolean overtime_flag = false;
	private WaitingPop mpNetCongestion;
	private ProgressBar mProgressBar;
	private TextView mTextView;
	private ListView mlist;
	private Button refreshBtn;
	private Button historyBtn;
	private PopupWindow mPop;
	private View mView;
	private PopupWindow mPopupWindow;
	/**
	 * True while a scan is under way. The refresh and history buttons do nothing until the failure
	 * path, the timeout or step 7 sets it false.
	 */
	private boolean refresh_Flag = true;
	
	/**
	 * Posted after 500 ms when the update request could not be sent. It shows the congestion
	 * message and the failed state, and frees the refresh button.
	 */
	Runnable overtime = new Runnable(){
		@Override
		public void run() {
			netCongestion(getString(R.string.net_congestion));
			falseUpdateInfo();
			refresh_Flag = false;
		}
	};
	
	Runnable delay_runable = new Runnable(){
		@Override
		public void run() {
			// After step 7 the progress bar is GONE and isShown is false, so a timer that slips
			// through does nothing; only a scan still in progress is marked as timed out.
			if ((null != mProgressBar) && (true == mProgressBar.isShown())) {
				netCongestion(getString(R.string.net_overtime));
				falseUpdateInfo();
				refresh_Flag = false;
				overtime_flag = true;	
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.faultcode_detestion);
		scanItems = getResources().getStringArray(R.array.scanItems); 
		// The fault code object is bound to the current CEX number; requestDefaultUser swaps it
		// when the user changes.
		faultCode = CEXContext.getFaultCode(CEXContext.getCurrentCexNumber());
		faultCode.addIFaultCodeListener(this);
		init();
		// The timeout runnables started here touch mProgressBar and mTextView, which init looks
		// up, so init must come first.
		updataNewInformation();
		refreshBtn = (Button) findViewById(R.id.faultcodeREF);
		refreshBtn.setOnClickListener(this);
		historyBtn = (Button) findViewById(R.id.faultcodeHIS);
		historyBtn.setOnClickListener(this);
		
		ManageUserActivity.addListener(this);
	}
	
	/**
	 * Puts the screen back into the scanning state: clears overtime_flag, shows the progress bar,
	 * hides the result icon and draws seven blank, disabled rows through displayData(0). Both the
	 * first load and each refresh go through here.
	 */
	private void init() {
		overtime_flag = false;
		mProgressBar = (ProgressBar)this.findViewById(R.id.faultcodeQuery);
		mTextView = (TextView)this.findViewById(R.id.detesting);
		mProgressBar.setVisibility(View.VISIBLE);
		
		ImageView iv = (ImageView) findViewById(R.id.faultcodePro);
    	iv.setVisibility(View.GONE);
    	/** actually Faultcode state init*/
    	mTextView.setText(R.string.fault_scan_ing);
    	/**list init*/
		mlist = (ListView) this.findViewById(R.id.testList);
		mlist.setClickable(false);
		mlist.setEnabled(false);
		displayData(0);
		Button ret = (Button) this.findViewById(R.id.ButtonExit);
		ret.setOnClickListener(this);
	}
	
	private void updataNewInformation() {
		// A true result means the request went out and a reply is awaited. Both timers are cleared
		// before a new Handler is made, so no timer from an earlier scan can fire into this one.
		boolean sent = faultCode.updatePlatformFaultCodeData();
		if (sent == true){
			if (mdelayHandler != null) {
				mdelayHandler.removeCallbacks(delay_runable);
				mdelayHandler.removeCallbacks(overtime);
			}
			mdelayHandler=new Handler();
			// If the reply does not complete the reveal within 15 s, delay_runable reports a
			// timeout.
			mdelayHandler.postDelayed(delay_runable, 15000);
		}
		else {
			/**request not sent, report failure shortly*/
			if (mdelayHandler != null){
				mdelayHandler.removeCallbacks(overtime);
				mdelayHandler.removeCallbacks(delay_runable);
			}
			mdelayHandler=new Handler();
			mdelayHandler.postDelayed(overtime, 500);
		}
	}
	
	private void falseUpdateInfo() {
		mProgressBar.setVisibility(View.GONE);
		mTextView.setText(R.string.fault_scan_false);
		ImageView iv = (ImageView) findViewById(R.id.faultcodePro);
    	iv.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Rebuilds the adapter with exactly seven rows. The first num rows show scanItems names with a
	 * warning or safe icon taken from state, and the rest are blank. For example, num = 3 gives
	 * three named rows and 7 - 3 = 4 blank ones. num must not exceed scanItems.length.
	 */
	private void displayData(int num) {
		mdata = new ArrayList<HashMap<String,Object>>();
		int i=0;
		for (i=0;i<num;i++)
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("item1", scanItems[i]);		
			if (1 == state[i])
			{
				map.put("pic1", R.drawable.fault_code_warning);
				map.put("state1", R.drawable.fault_code_right_unpress);
				
			}
			else
			{
				map.put("pic1", R.drawable.fault_cade_safe);
				map.put("state1", R.drawable.main_btn_bg_normal);					
			}
			mdata.add(map);
		} 
		for (i=0;i<(7-num);i++)
		{
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("item1", "");
			map.put("pic1", R.drawable.main_btn_bg_normal);
			map.put("state1", R.drawable.main_btn_bg_normal);
			mdata.add(map);				
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this,mdata,R.layout.faultcode_detestion_list,
				new String[]{"pic1","item1","state1"},new int[]{R.id.faultcodeSafe,R.id.detestion_1,R.id.detestion_2});
		
		mlist.setAdapter(adapter);		
		
		// Only rows flagged 1 respond. Row 6 is the battery row, which has no code list, so it
		// shows a dialog instead. Other rows open a popup listing the codes that parseCode put in
		// marray at that index.
		mlist.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				// position indexes state directly, so row order must match the state indexes.
				if ( 1 == state[position])
				{
					// 特別處理電量不足
					if( 6 == position ) {
						AlertDialog.Builder dig = new AlertDialog.Builder(FaultScanningActivity.this);
						dig.setTitle(getString(R.string.battery_state));
						dig.setMessage(getString(R.string.battery_lower));
						dig.setPositiveButton(getString(R.string.logouts), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						
						dig.create().show();
					}else {
						if( null != marray.get(position) ) {
							//先關閉已顯示的 Pop
		            		if( null != mPop && mPop.isShowing()) {
		            			mPop.dismiss();
		            		}
							disPlay( marray.get(position) );
						}
					}
	          	}	
			}
			
		});
	}
	
	/**
	 * Shows a 300 x 260 dp popup centred on the layout, listing each code with its time and
	 * details. When getFaultCodeDetails returns null, the not-found text is shown instead. The
	 * popup closes on an outside touch or on its close button, and mPop keeps it so other clicks
	 * and onDestroy can dismiss it.
	 */
	private void disPlay(ArrayList<FaultCodeData> mdata_log) {
		mView = LayoutInflater.from(FaultScanningActivity.this).inflate(R.layout.faultcode_popupwindow, null);	  
		ListView lv=(ListView)mView.findViewById(R.id.fault_code_popID);
		
		List<HashMap<String,Object>> lt = new ArrayList<HashMap<String,Object>>();
		for (int i=0;i<mdata_log.size();i++)
		{
			HashMap<String,Object> map_log = new HashMap<String,Object>();
			map_log.put("fCode", mdata_log.get(i).getFaultCode());
			map_log.put("fTime",mdata_log.get(i).getFaultOccurTime());  
			String info = faultCode.getFaultCodeDetails(mdata_log.get(i).getFaultCode());
			if (info == null) {
				info = getString(R.string.fault_nofind_information);
			}
			map_log.put("fDetails",info);
			lt.add(map_log);
		}
		SimpleAdapter adapter = new SimpleAdapter(this,lt,R.layout.faultcode_popupwindow_list,
				new String[]{"fCode","fTime","fDetails"},new int[]{R.id.faultTV02,R.id.faultTV04,R.id.faultTV06});
			lv.setAdapter(adapter);
		
			mPop = new PopupWindow(mView,  DensityUtil.dp2px(this, 300), DensityUtil.dp2px(this, 260));
			mPop.update();
			mPop.setTouchable(true);
			mPop.setFocusable(true);
			mPop.setOutsideTouchable(true);   // 設置點擊屏幕其他地方關閉
			 mPop.showAtLocation((View) findViewById(R.id.faultcode_linear),Gravity.CENTER, 0, 0);
			mPop.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						mPop.dismiss();
						return true;
					}
					return false;
				}
			});   
			Button button = (Button) mView.findViewById(R.id.faultcodeGuanbi);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if( null != mPop && mPop.isShowing()) {
						mPop.dismiss();
					}
				}
			});	
	} 

	private ArrayList<ArrayList<FaultCodeData>> marray;
	
	/**
	 * Rebuilds marray as eight empty lists and clears every flag, so nothing from an earlier scan
	 * survives. Each code goes to the first category, in the order tested, whose prefix it
	 * contains. For example, "P0301" contains "P03" and lands in row 1. Codes that match none are
	 * left out. Low battery is carried only as state[6], with an empty list.
	 */
	private void parseCode(List<FaultCodeData> faultCodeData,byte batteryState) {
		marray = new ArrayList<ArrayList<FaultCodeData>>();
		for(int ii=0;ii<state.length;ii++) {
			marray.add(ii, new ArrayList<FaultCodeData>());
		}
		//重置狀態
		for(int i=0;i<state.length;i++) {
			state[i] = 0;
		}
		// 電量不足要加
		if( 1 == batteryState ) {
			state[6] = 1;
		}
		for(int i=0;i<faultCodeData.size();i++) {
			String code = faultCodeData.get(i).getFaultCode();	 
			 if(code.contains("P01") || (code.contains("P02"))) {
				 state[0] = 1;
				 marray.get(0).add(faultCodeData.get(i));
			 } else if (code.contains("P03")) {
				 state[1] = 1;
				 marray.get(1).add(faultCodeData.get(i));
			 } else if (code.contains("P04")) {
				 state[2] = 1;
				 marray.get(2).add(faultCodeData.get(i));
			 } else if (code.contains("P05")) {
				 state[3] = 1;
				 marray.get(3).add(faultCodeData.get(i));
			 } else if (code.contains("P06")) {
				 state[4] = 1;
				 marray.get(4).add(faultCodeData.get(i));
			 } else if (code.contains("P07") || (code.contains("P08"))) {
				 state[5] = 1;
				 marray.get(5).add(faultCodeData.get(i));
			 }
	   }
	}

	/**
	 * Runs on mHandler's thread every 500 ms, sending the current step and then advancing number.
	 * After sending step 8 it stops and resets number to 1, so the next reply starts again from
	 * the first row.
	 */
	Runnable sendMessage_run=new Runnable(){
		public void run() {
			Message m = new Message();
			m.what=number;
			mHandler.sendMessage(m);	     	    	
	        if(number==START_CHECK_8){
	          	mHandler.removeCallbacks(sendMessage_run);
	          	number = 1;
	        }
	        else { 
	         	mHandler.postDelayed(sendMessage_run, 500);
	         	number ++;
	        }
			}
		};
		private int number=1;
		
	
	Handler mHandler = new Handler()
    {      
        public void handleMessage(Message msg)
        {
            switch(msg.what){
	    	case START_CHECK_1:
	    		{
	    						        
		    		// Step 1 looks the list up again and keeps it disabled, so rows can't be
		    		// tapped while the reveal is still running.
		    		mlist = (ListView) findViewById(R.id.testList);
		    		mlist.setClickable(false);
		    		mlist.setFocusable(false);
		    		mlist.setEnabled(false);
	    			displayData(START_CHECK_1);	    			
	    		}	    		    		
	    		break;	    	
	    	case START_CHECK_2:
	    		{
	    			displayData(START_CHECK_2);	    			
	    		}	    		
	    		break;
	    	case START_CHECK_3:
	    		{
	    			displayData(START_CHECK_3);
	    		}	    		
	    		break;
	    	case START_CHECK_4:
	    		{
	    			displayData(START_CHECK_4);
	    		}	    		
	    		break;
	    	case START_CHECK_5:
	    		{
	    			displayData(START_CHECK_5);
	    		}	    		
	    		break;
	    	case START_CHECK_6:
	    		{
	    			displayData(START_CHECK_6);
	    			
	    		}	    		
	    		break;
	    	case START_CHECK_7:
	    		{
	    			// Step 7 shows the last row and ends the scan. It enables row clicks and swaps
	    			// the progress bar for the result icon. It picks the no-fault or fault text
	    			// from whether any flag is 1, frees the buttons through refresh_Flag and
	    			// cancels the 15 s timeout.
	    			displayData(START_CHECK_7);
	    			
	    			mlist.setFocusable(true);
	    			mlist.setClickable(true);
		    		mlist.setEnabled(true);
	    			mProgressBar.setVisibility(View.GONE);
	    			ImageView iv = (ImageView) findViewById(R.id.faultcodePro);
	    			iv.setVisibility(View.VISIBLE);
	    			boolean noFault = true;
	    			for(int i=0;i<state.length;i++) {
	    				if( 1 == state[i] ) {
	    					noFault = false;
	    				}
	    			}
	    			if( noFault ) {
	    				mTextView.setText(R.string.fault_scan_no);
	    				iv.setImageResource(R.drawable.fault_code_progressbar_ok);
	    			}
	    			else {
	    				mTextView.setText(R.string.fault_scan_yes);
	    				iv.setImageResource(R.drawable.fault_code_progressbar_error);
	    			}
	    			refresh_Flag = false;
	    			if( null != mdelayHandler ) {
	    				mdelayHandler.removeCallbacks(delay_runable);
	    			}
	    		} 
	    		break;
	    	default:
	    		break;
              }
            super.handleMessage(msg);
        }
    };
    
	/**
	 * Called by the fault code object with the codes and the battery flag. The data is sorted
	 * before the reveal starts, since the handler steps read state.
	 */
	public void OnIFaultCodeUpdate(IFaultCode obj, List<FaultCodeData> faultCodeData, byte batteryState) {	
		if( false == overtime_flag ) {
			mFaultCodeList = new String[faultCodeData.size()];
			for (int i=0;i<faultCodeData.size();i++){
				mFaultCodeList[i]= faultCodeData.get(i).getFaultCode();
			}
			parseCode(faultCodeData, batteryState);
			mHandler.postDelayed(sendMessage_run, 500);
		}
	}
	
	/**
	 * Loading callbacks are not used by this screen.
	 */
	public void OnLoadingFaultCodeData(IFaultCode obj, int i) {}
	
	public void OnLoadedFaultCodeData(IFaultCode obj,List<FaultCodeData> faultCodeData) {}
	
	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		if (btnId == R.id.faultcodeREF)
		{
			if (mPop != null && mPop.isShowing()) {
				mPop.dismiss();
			}
			// A refresh while a scan is still running is ignored, so only one request and one set
			// of timers is active at a time.
			if (!refresh_Flag)
			{
				refresh_Flag = true;
				init();
				updataNewInformation();	
			}
		}
		else if (btnId == R.id.faultcodeHIS)
		{
			if (mPop != null && mPop.isShowing()) {
				mPop.dismiss();
			}
			// History opens only when no scan is running.
			if (!refresh_Flag) {
				Intent intent=new Intent(); 
				intent.setClass(FaultScanningActivity.this, HistoryFaultCodeActivity.class); 
				startActivity(intent);
			}
		} 
		else if( btnId == R.id.btnBack ) {
			// 手動將 PopupWindow 離開
			if( null != mPop && mPop.isShowing()) {
				mPop.dismiss();
			}
			finish();
		}
		else if (btnId == R.id.ButtonExit) {
			finish();
		} 
		else {
			// 手動將 PopupWindow 離開
			if( null != mPop && mPop.isShowing()) {
				mPop.dismiss();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on back and still passes the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Replaces any message popup already showing with a new one that has only the given title and
	 * an OK button, anchored below the main layout.
	 */
	private void netCongestion(String text) {
		if( null != mpNetCongestion && mpNetCongestion.isShowing() ) {
			mpNetCongestion.cancel();
		}
		
		mpNetCongestion = new WaitingPop(this);
		
		mpNetCongestion.hiddenProgressBar();
		mpNetCongestion.hiddenProgressBarHorizontal();
		
		mpNetCongestion.setButton(getString(R.string.net_sure),new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mpNetCongestion.cancel();
			}
		});
		
		mpNetCongestion.setTitle(text);
		mpNetCongestion.showAsDropDown(findViewById(R.id.faultcode_linear));
	}
	
	protected void onDestroy() {
		if( null != mpNetCongestion && mpNetCongestion.isShowing() ) {
			mpNetCongestion.cancel();
		}
		if( null != mPop && mPop.isShowing() ) {
			mPop.dismiss();
		}
		if (null != mPopupWindow && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		// Unregistering and removing the pending timers and reveal steps stop the fault code
		// object, the user manager and the handlers from calling back into this closed screen.
		if (null != mdelayHandler) {
			mdelayHandler.removeCallbacksAndMessages(null);
		}
		mHandler.removeCallbacksAndMessages(null);
		faultCode.removeIFaultCodeListener(this);
		ManageUserActivity.removeListener(this);
		super.onDestroy();
	}
	
	//顯示多用戶選單
	public void showMuiltUserWindow() {
		// Opens the multi-user screen; this activity registered itself as its listener in
		// onCreate.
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
	 * 切換預設連接的 CEX 車機，執行 Detach Event 與 Attach Event
	 */
	@Override
	public void requestDefaultUser(String userName) {
		// Listening moves to the new user's fault code object, so replies for the old unit no
		// longer reach this screen. Stopping sendMessage_run and resetting number keeps a
		// half-done reveal from drawing over the new scan.
		faultCode.removeIFaultCodeListener(this);
		faultCode = CEXContext.getFaultCode(userName);
		faultCode.addIFaultCodeListener(this);
		refresh_Flag = true;
		mHandler.removeCallbacks(sendMessage_run);
		number = 1;
		init();
		updataNewInformation();	
	}

	/**
	 * Module entry for IModuleManager, giving the icon, the title and the activity class to open.
	 */
	@Override
	public int getImageId() {
		return R.drawable.ic_fault_code;
	}

	@Override
	public String getModuleName(Context context) {
		return context.getResources().getString(R.string.title_FC);
	}

	@Override
	public Class<?> getClassName() {
		return FaultScanningActivity.class;
	}
}
