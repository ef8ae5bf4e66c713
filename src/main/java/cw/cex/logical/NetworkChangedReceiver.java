/*
 * Handles connectivity-change broadcasts registered by CEXService. When at least one network is
 * connected and the app is not in its exit state, it checks the current director. A logged-in
 * director gets an immediate heartbeat. One in the already-logged-in or network-error state
 * re-logs in with the saved session id. Any other state, or no connected network, leads to no
 * action.
 */
package cw.cex.logical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;

public class NetworkChangedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
		{
			boolean hasNetwork = false;
			Log.i("NetworkChangedReceiver", "CONNECTIVITY_ACTION");
			ConnectivityManager connMgr =
			  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo[] networkInfoArr = connMgr.getAllNetworkInfo();
			// The loop keeps going after the first connected network so every connected type is
			// logged.
			for(int i=0; i<networkInfoArr.length; i++)
			{
				if(networkInfoArr[i].isConnected())
				{
					hasNetwork = true;
					Log.i("NetworkChangedReceiver", "The network connection: "+networkInfoArr[i].getTypeName()+" is connected.");
				}
			}
			if(hasNetwork)
			{
				Log.i("NetworkChangedReceiver", "There is at least one networ connected.");
				// A set exit state suppresses any reconnect or heartbeat.
				if(!CEXContext.getGlobalConfig().getExitState())
				{
					// The no-argument lookup returns the current director, not one per user.
					ConnectionDirector connDirector = (ConnectionDirector)CEXContext.getConnectionDirector();
					// logged in: send a heartbeat; already logged in elsewhere or network error: log in again
					if(IConnectionDirector.STATE_LOGIN_OK == connDirector.getConnectionState())
					{
						connDirector.triggerHeartbeat();
						return;
					}
					if(IConnectionDirector.STATE_ALREADY_LOGIN == connDirector.getConnectionState() || IConnectionDirector.STATE_NETWORK_ERR == connDirector.getConnectionState())
					{
						// The session id defaults to 0 if the preference is missing or unparsable.
						int sid = 0;
				        try{
				    		sid = Integer.parseInt(CEXContext.getPreference(CEXContext.getCurrentCexNumber()).getPreference("main_sessionID").getValue());
				        }catch(Exception e)
				        {
				            //Nothing to do.
				        }
						connDirector.reLogin(sid);
						return;
					}
				}
			}
		}
	}
}
