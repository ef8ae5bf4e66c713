/*
 * Android service that brings up the connection directors when it is created and tears them all
 * down when it is destroyed. onCreate initializes the global config first, then hands it to
 * CreateConnectiondirector, which reads auto-login users and server addresses from it, and
 * registers a NetworkChangedReceiver for connectivity broadcasts. onDestroy unregisters that
 * receiver and takes every director from CEXContext through its shutdown steps. A static listener
 * list, shared by all instances and fillable before the service exists, is walked on every start
 * command, calling serviceEnd on each entry.
 */
package cw.cex.logical;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.IGlobalConfigListener;
import cw.cex.integrate.IServiceEndListener;

import java.util.LinkedList;

/**
 * @ClassName: CEXService
 * @Description: This service starts up the connection directors and watches for network changes.
 */

public class CEXService extends Service{
    // 存放所有服务结束监听者的list
    static private LinkedList<IServiceEndListener> mListener = null;

    // define the network changed receiver.
    private NetworkChangedReceiver mNetworkChangedReceiver = null;
    
    			
		@Override
		public IBinder onBind(Intent arg0) {
			// Returning null means clients cannot bind; the service is only ever started.
			return null;
		}
		
		@Override
		public void onCreate() {
			super.onCreate();
			Log.i("CWCEX","CEXService.onCreate");
			Log.i("CWCEX","Service thread: "+Thread.currentThread().toString());
			// The list may already exist because addListener can run before the service is
			// created.
			if(null == mListener)
			{
				mListener = new LinkedList<IServiceEndListener>();
			}
			IGlobalConfig gConfig = CEXContext.getGlobalConfig();
			// Initialize runs before the directors are built because startAllDirector reads the
			// auto-login list and server settings from this config.
			gConfig.Initialize(this.getApplicationContext());
            CreateConnectiondirector cc = new CreateConnectiondirector(this.getApplicationContext());
            cc.startAllDirector(CEXContext.getGlobalConfig());
			
			// register the network changed receiver.
			mNetworkChangedReceiver = new NetworkChangedReceiver();
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			// Registered here and unregistered in onDestroy, so the receiver lives exactly as long
			// as the service.
			registerReceiver(mNetworkChangedReceiver,intentFilter);
		}

		@Override
		public int onStartCommand( final Intent intent, int flags, int startId )
		{
			Log.i("CWCEX","CEXService.onStartCommand");
			if(mListener!=null)
			{
				for(int i=0; i< mListener.size(); i++)
				{
					// Each start request, not only the first, notifies every registered listener
					// in insertion order.
					mListener.get(i).serviceEnd();
				}
			}

			// START_STICKY asks the system to recreate the service after it is killed, which runs
			// onCreate again.
			return Service.START_STICKY;
		}
		
		@Override
		public void onDestroy()
		{
			Log.i("CWCEX","CEXService.onDestroy");
			IGlobalConfig globalConfig = CEXContext.getGlobalConfig();
			// The null check plus the reset below keep unregisterReceiver from running twice on
			// the same receiver.
			if(mNetworkChangedReceiver != null)
			{
				unregisterReceiver(mNetworkChangedReceiver);
				mNetworkChangedReceiver = null;
			}
			// every device's director: onCreate starts one for each auto-login user
			for (IConnectionDirector connDirector : CEXContext.getAllIConnectionDiretor())
			{
				// Teardown roughly reverses the setup in CreateConnectiondirector: stop, detach
				// listeners, stop the background thread, delete, then exit the library; each cast
				// throws ClassCastException if a director is not a ConnectionDirector.
				connDirector.stop();
			
				globalConfig.removeIGlobalConfigListener((IGlobalConfigListener)connDirector);
			
				connDirector.removeConnectionDirectorListener(((IConnectionDirectorListener)	CEXContext.getPreference(connDirector.getCexNumber())));
			
				((ConnectionDirector)connDirector).stopBackgroundThread();
			
				connDirector.deleteConnectionDirector();
			
				((ConnectionDirector)connDirector).exitLib();
			}
			
			super.onDestroy();
			Log.i("CWCEX","CEXService destroy complete");
		}
		
		public static void addListener(IServiceEndListener listener)
		{
			// Lazy creation lets callers register before onCreate has run.
			if(mListener == null)
			{
				mListener = new LinkedList<IServiceEndListener>();
			}
			mListener.add(listener);
		}
		
		public static void removeListener(IServiceEndListener listener)
		{
			if(mListener != null)
			{
				mListener.remove(listener);
			}
		}
	}
