/*
 * Builds, configures and starts connection directors held in CEXContext, and can stop the ones
 * that are online. startAllDirector has two paths. With no auto-login users it only prepares the
 * current account's director and never calls start. Otherwise it configures and starts one
 * director per auto-login user, taking the password and session id from that user's preferences.
 * StartNewDirector repeats that per-user setup for a single account, using a password passed in.
 * stopAllConnection first gathers every device user whose director is logged in or rejected for
 * bad credentials, then stops those directors.
 */
package cw.cex.logical;

import android.content.Context;
import android.util.Log;

import com.pelberix.cex.module.R;

import cw.cex.data.IProtocolHelper;
import cw.cex.data.IViolationReceiver;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IConnectionDirectorListener;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.IPreference;
import cw.cex.ui.AlarmManage.IAlarmMessageReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @ClassName: CreateConnectiondirector 
 * @Description: create connectionDirector and deal the activities of conection.
 */
public class CreateConnectiondirector
{
	/**
	 * The application context, used here only to read the version-name string resource.
	 */
	private Context mcontext;
	
	public CreateConnectiondirector(Context context) {
		mcontext = context;
		
	}
	
	public class User 
	{
	    /**
	     * Both fields start as an empty name and a zero flag.
	     */
	    public String mUserName = "";
	    public int mStatusFlag = 0; 
	}
	
	public void startAllDirector(IGlobalConfig gConfig) {	
		
	    List<String> auto_list = gConfig.getAutoLoginUsers();
	    Log.i("lxh", "Auto Login User size is :"+auto_list.size());
	    // With no auto-login users the director gets listeners, a background thread, a server
	    // address and a version, but no user name, password, session id or start call.
	    if(auto_list.size()==0){
			
			String name = CEXContext.getCurrentCexNumber();
			IConnectionDirector director = CEXContext.getConnectionDirector(name);
			// stop runs before any reconfiguration so a connection already running on this
			// director ends first.
			director.stop();
			IPreference pref = CEXContext.getPreference(name);
			// This call and the next ignore their return values and are made only for their
			// effect.
			CEXContext.getInfoManager(name);
			CEXContext.getMapEngineChooser();
			
			director.addConnectionDirectorListener((IConnectionDirectorListener)pref);
			((ConnectionDirector)director).startBackgroundThread();
			director.createConnectionDirector();
			// The test flag picks the test server's IP and port, otherwise the production ones;
			// the same choice appears in each setup path.
			if(gConfig.isTestServer()){
				director.setServerAddress(gConfig.getTestServerIP(),
						gConfig.getTestServerPort());
			}else{
				director.setServerAddress(gConfig.getServerIP(),
						gConfig.getServerPort());
			}
			((ConnectionDirector)director).setSoftVersion(mcontext.getString(R.string.version_name));
			
		}else{
			
		
	    for(int i = 0 ; i<auto_list.size();i++){
			
			String name = auto_list.get(i);
			IConnectionDirector director = CEXContext.getConnectionDirector(name);
			// Director files are created for each auto-login user before its director is
			// configured.
			gConfig.createAllFilesForDirector(name);
			director.stop();
			IPreference pref = CEXContext.getPreference(name);
			CEXContext.getMapEngineChooser();
			((IProtocolHelper)director).addIAlarmMessageReceiver((IAlarmMessageReceiver)CEXContext.getAlarmInfoManage());
			((IProtocolHelper)director).addIViolationReceiver((IViolationReceiver)CEXContext.getTrafficViolation(name));
		
			director.addConnectionDirectorListener((IConnectionDirectorListener)pref);
			((ConnectionDirector)director).startBackgroundThread();
			director.createConnectionDirector();
			if(gConfig.isTestServer()){
				director.setServerAddress(gConfig.getTestServerIP(),
						gConfig.getTestServerPort());
			}else{
				director.setServerAddress(gConfig.getServerIP(),
						gConfig.getServerPort());
			}
			
			director.setUserName(name);
			director.setPassword(pref.getPreference(IPreference.KEY_PASSWORD).getValue());
			// The session id falls back to 0 when the preference is missing, null or not an
			// integer, since any exception is swallowed; for example "42" gives 42 and "abc"
			// leaves 0.
			int sid = 0;
			try{
				sid = Integer.parseInt(pref.getPreference("main_sessionID").getValue());
			}catch(Exception e)
	        {
	            //Nothing to do.
	        }
			director.setSessionID(sid);
			
			((ConnectionDirector)director).setSoftVersion(mcontext.getString(R.string.version_name));
			// Only this branch starts the directors; each auto-login user gets a director that is
			// started.
			director.start();
    	
	    }
		}
	}
	
	/**
	 * Same setup as one pass of the auto-login loop, except the password comes from the caller, no
	 * director files are created and getInfoManager is called in place of getMapEngineChooser.
	 */
	public void StartNewDirector(String name,String password){
		IConnectionDirector director = CEXContext.getConnectionDirector(name);
		director.stop();
		IPreference pref = CEXContext.getPreference(name);
		CEXContext.getInfoManager(name);
		
		((IProtocolHelper)director).addIAlarmMessageReceiver((IAlarmMessageReceiver)CEXContext.getAlarmInfoManage());
		((IProtocolHelper)director).addIViolationReceiver((IViolationReceiver)CEXContext.getTrafficViolation(name));
	
		director.addConnectionDirectorListener((IConnectionDirectorListener)pref);
		((ConnectionDirector)director).startBackgroundThread();
		director.createConnectionDirector();
		if(CEXContext.getGlobalConfig().isTestServer()){
			director.setServerAddress(CEXContext.getGlobalConfig().getTestServerIP(),
					CEXContext.getGlobalConfig().getTestServerPort());
		}else{
			director.setServerAddress(CEXContext.getGlobalConfig().getServerIP(),
					CEXContext.getGlobalConfig().getServerPort());
		}
		director.setUserName(name);
		director.setPassword(password);
		int sid = 0;
		try{
			// The same parse-or-0 rule as in startAllDirector applies to the session id.
			sid = Integer.parseInt(pref.getPreference("main_sessionID").getValue());
		}catch(Exception e)
        {
            //Nothing to do.
        }
		director.setSessionID(sid);

		((ConnectionDirector)director).setSoftVersion(mcontext.getString(R.string.version_name));
		
		director.start();
		
	}
	
	/**
	 * Returns true only if at least one director was stopped. For example, with three users where
	 * only one is STATE_LOGIN_OK, one director is stopped and the result is true.
	 */
	public boolean stopAllConnection(IGlobalConfig globCongig)
	{
		boolean ret = false;
		String[] allUserName = globCongig.getAllDeviceUserName();
		List<String> onLineUser = new ArrayList<String>();
		// A null or empty user array leaves the list empty, so nothing is stopped and the result
		// is false.
		if(allUserName!=null&&allUserName.length > 0)
		{
			for(int i=0; i<allUserName.length; i++)
			{
				int state = CEXContext.getConnectionDirector(allUserName[i]).getConnectionState();
				// connection states that count as online
				if(IConnectionDirector.STATE_LOGIN_OK == state || IConnectionDirector.STATE_LOGIN_ERR_USER_PASS == state)
				{
					onLineUser.add(allUserName[i]);
				}
			}
		}
		if(onLineUser!=null&&onLineUser.size()>0)
		{
			for(int i=0; i<onLineUser.size(); i++)
			{
				// States are read in the first loop and directors stopped in this second one, so a
				// stop cannot change which users were selected.
				CEXContext.getConnectionDirector(onLineUser.get(i)).stop();
				ret = true;
			}
		}
		return ret;
	}
}
