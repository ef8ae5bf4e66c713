/*
 * Shows a splash image, starts CEXService and waits for its serviceEnd callback before choosing
 * the next screen. The listener is added before startService so the callback can reach this
 * activity, and it is removed both in serviceEnd and in onDestroy. One second after serviceEnd,
 * the activity opens MainActivity if any connection director is active. Otherwise it opens the
 * login screen when the default user name is "_default_" or no auto-login users exist, and
 * MainActivity in every other case, and then finishes.
 */
package cw.cex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IServiceEndListener;
import cw.cex.logical.CEXService;
import cw.cex.ui.util.BitmapCache;

import java.util.List;

public class SplashActivity extends Activity implements IServiceEndListener {
	private ImageView splashID;
	/**
	 * Runs the delayed navigation; onDestroy clears its pending callbacks.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cex_waiting);
		
		BitmapCache mBmpCache = BitmapCache.getInstance();
		
		// The splash drawable is fetched through the shared BitmapCache, with 720 and 1280 as its
		// size arguments.
		Bitmap bitmap = mBmpCache
				.getBitmap(R.drawable.splash,this,720,1280);
		
		splashID = (ImageView) findViewById(R.id.splashID);
		splashID.setImageBitmap(bitmap);
		
		CEXService.addListener(this);
		Intent intents = new Intent(SplashActivity.this, CEXService.class);
		startService(intents);
	}
	private void startHandler(){
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				String username = CEXContext.getGlobalConfig().getDefaultDeviceUserName();
				// The checks run in order: an active connection skips login even with no saved
				// user. For example, if every director is stopped or initial and the user is
				// "_default_", the login screen opens.
				boolean exitflag = checkExitState(CEXContext.getAllIConnectionDiretor());
				Log.i("mbrown", "exitflag=" + exitflag);
				if (exitflag) {
						Intent it = new Intent(SplashActivity.this,
								MainActivity.class);
						startActivity(it);
						finish();
						
					} else if (username.equals("_default_")||CEXContext.getGlobalConfig().getAutoLoginUsers().size()==0) {
						Intent loginIntent = new Intent(SplashActivity.this,
								LoginAvtivity.class);
						startActivity(loginIntent);
						finish();
					} else {
						Intent it = new Intent(SplashActivity.this,
								MainActivity.class);
						startActivity(it);   
						finish();
						
					}
			}
		}, 1000);
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void serviceEnd() {
		CEXService.removeListener(this);
		// Navigation is delayed by one second after the service ends.
		startHandler();
	}
	@Override
	protected void onDestroy() {
		// Also removed here in case the activity is destroyed before the service ends; a pending
		// navigation is dropped with the screen.
		CEXService.removeListener(this);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * 检查是否有连接状态既不是7也不是1的设备
	 * @param iconnectionDirectors
	 * @return
	 */
	public boolean checkExitState(List<IConnectionDirector> iconnectionDirectors)
	{
		// Returns true at the first director whose state is neither STATE_STOPPED nor
		// STATE_INITIAL; an empty list gives false.
		boolean result = false;
		for(int i=0; i<iconnectionDirectors.size(); i++)
		{
			if(iconnectionDirectors.get(i).getConnectionState() != IConnectionDirector.STATE_STOPPED 
				&& iconnectionDirectors.get(i).getConnectionState() != IConnectionDirector.STATE_INITIAL )
			{
				result = true;
				break;
			}
		}
		return result;
	}
}
