package cw.cex.logical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cw.cex.integrate.CEXContext;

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
				if(!CEXContext.getGlobalConfig().getExitState())
				{
					ConnectionDirector connDirector = (ConnectionDirector)CEXContext.getConnectionDirector();
					// state 2: send a heartbeat; states 8 and 5: log in again
					if(2 == connDirector.getConnectionState())
					{
						connDirector.triggerHeartbeat();
						return;
					}
					if(8 == connDirector.getConnectionState() || 5 == connDirector.getConnectionState())
					{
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
