/*
 * Keeps application settings in the cex_global SharedPreferences. For string and number keys it
 * falls back to the Properties that Initialize loads from raw default_config, and Initialize must
 * run first because every accessor goes through mContext. Registered devices are stored as one
 * newline-joined list, with per-device integer flags under status_<name> and auto_<name>. Changing
 * the default device notifies listeners, and deleting the default device resets it to a
 * placeholder name. Device data folders sit under the app files directory and are created on
 * demand.
 */
package cw.cex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.pelberix.cex.module.R;

import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.IGlobalConfigListener;
import cw.cex.integrate.Users;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Application-wide settings: defaults from raw default_config, the user's choices and the device
 * list (with save-password and auto-login flags) kept in the "cex_global" SharedPreferences.
 */
public class GlobalConfig implements IGlobalConfig {

	/**
	 * Placeholder name for the default device, used when none is set or when the default device
	 * was deleted.
	 */
	private static final String NO_DEVICE = "_default_";
	private static final String KEY_DEVICES = "devices";

	private Context mContext;
	private Properties mDefaults = new Properties();
	private List<IGlobalConfigListener> mListeners = new ArrayList<IGlobalConfigListener>();

	public GlobalConfig() {
	}

	@Override
	public void Initialize(Context context) {
		// The application context is kept rather than the caller's, so holding it does not keep an
		// activity alive.
		mContext = context.getApplicationContext();
		// A missing or unreadable resource is only logged. Lookups then fall back to empty
		// strings.
		try {
			InputStream in = mContext.getResources().openRawResource(R.raw.default_config);
			mDefaults.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SharedPreferences sp() {
		return mContext.getSharedPreferences("cex_global", Context.MODE_PRIVATE);
	}

	private String getString(String key) {
		// The lookup order is the stored preference, then default_config, then "".
		return sp().getString(key, mDefaults.getProperty(key, ""));
	}

	private boolean putString(String key, String value) {
		return sp().edit().putString(key, value).commit();
	}

	/**
	 * Empty or non-numeric values read as 0, so an unset port with no default gives 0.
	 */
	private int getInt(String key) {
		try {
			return Integer.parseInt(getString(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String getServerIP() {
		return getString("server_ip");
	}

	@Override
	public boolean setServerIP(String strServerIP) {
		return putString("server_ip", strServerIP);
	}

	@Override
	public int getServerPort() {
		return getInt("server_port");
	}

	@Override
	public boolean setServerPort(int iServerPort) {
		// An out-of-range port is refused without writing anything; 0 or 70000 both return false.
		return iServerPort > 0 && iServerPort <= 65535 && putString("server_port", String.valueOf(iServerPort));
	}

	@Override
	public String getTestServerIP() {
		return getString("test_server_ip");
	}

	@Override
	public boolean setTestServerIP(String strServerIP) {
		return putString("test_server_ip", strServerIP);
	}

	@Override
	public int getTestServerPort() {
		return getInt("test_server_port");
	}

	@Override
	public boolean setTestServerPort(int iServerPort) {
		return iServerPort > 0 && iServerPort <= 65535
				&& putString("test_server_port", String.valueOf(iServerPort));
	}

	@Override
	public boolean setTestServer(boolean isTest) {
		return sp().edit().putBoolean("test_server", isTest).commit();
	}

	@Override
	public boolean isTestServer() {
		return sp().getBoolean("test_server", false);
	}

	@Override
	public String getCurrVerDescFilePath() {
		return getCEXAbsolutePath(mContext) + "/curr_ver_desc.xml";
	}

	@Override
	public String getConfigVersion() {
		// This value is read only from default_config, never from the preferences.
		return mDefaults.getProperty("config_version", "");
	}

	@Override
	public String getNewestVerDescFilePath() {
		return getCEXAbsolutePath(mContext) + "/newest_ver_desc.xml";
	}

	@Override
	public String getCEXAbsolutePath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Returns null when the package lookup throws. The callers turn that into "" or 0.
	 */
	private PackageInfo packageInfo() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getAppVersionName() {
		PackageInfo info = packageInfo();
		return info == null ? "" : info.versionName;
	}

	@Override
	public int getAppVersionCode() {
		PackageInfo info = packageInfo();
		return info == null ? 0 : info.versionCode;
	}

	@Override
	public void setNewestVersionCode(int newVerCode) {
		sp().edit().putInt("newest_version_code", newVerCode).commit();
	}

	@Override
	public int getNewestVersionCode() {
		return sp().getInt("newest_version_code", 0);
	}

	@Override
	public String getServiceCenterNumber() {
		return getString("service_center_number");
	}

	@Override
	public boolean setServiceCenterNumber(String strServiceCenterNumber) {
		return putString("service_center_number", strServiceCenterNumber);
	}

	private List<String> devices() {
		// Newline is the separator, so a device name must not contain one.
		String all = sp().getString(KEY_DEVICES, "");
		List<String> list = new ArrayList<String>();
		// An empty string means no devices. Without this check, split would give one empty name.
		if (all.length() > 0) {
			list.addAll(Arrays.asList(all.split("\n")));
		}
		return list;
	}

	private void saveDevices(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String name : list) {
			sb.append(sb.length() > 0 ? "\n" : "").append(name);
		}
		putString(KEY_DEVICES, sb.toString());
	}

	@Override
	public String[] getAllDeviceUserName() {
		return devices().toArray(new String[0]);
	}

	/** Adds the device, or updates its flags when it is already listed. */
	@Override
	public boolean addDeviceUserName(String strName, int iStatusFlag, int iAuto_loginFlag) {
		List<String> list = devices();
		// A listed name is not added twice, but its flags are still overwritten below.
		if (!list.contains(strName)) {
			list.add(strName);
			saveDevices(list);
		}
		return sp().edit().putInt("status_" + strName, iStatusFlag).putInt("auto_" + strName, iAuto_loginFlag)
				.commit();
	}

	@Override
	public boolean deleteDeviceByUserName(String strDeviceUserName) {
		List<String> list = devices();
		// An unlisted name returns false, and no flags are touched.
		if (!list.remove(strDeviceUserName)) {
			return false;
		}
		saveDevices(list);
		sp().edit().remove("status_" + strDeviceUserName).remove("auto_" + strDeviceUserName).commit();
		// Resetting to NO_DEVICE goes through setDefaultDevice, so listeners hear the change.
		if (strDeviceUserName.equals(getDefaultDeviceUserName())) {
			setDefaultDevice(NO_DEVICE);
		}
		return true;
	}

	@Override
	public boolean setsavePasswordflag(String strUserName, int saveflag) {
		// Unlisted names are refused, so flags are only ever written for registered devices.
		return devices().contains(strUserName) && sp().edit().putInt("status_" + strUserName, saveflag).commit();
	}

	@Override
	public boolean setAuto_Login(String strUserName, int autoFlag) {
		return devices().contains(strUserName) && sp().edit().putInt("auto_" + strUserName, autoFlag).commit();
	}

	@Override
	public int getAuto_loginFlag(String strUserName) {
		// A missing flag reads as 0; getAutoLoginUsers treats only 1 as auto-login.
		return sp().getInt("auto_" + strUserName, 0);
	}

	@Override
	public List<String> getAutoLoginUsers() {
		List<String> result = new ArrayList<String>();
		for (String name : devices()) {
			if (getAuto_loginFlag(name) == 1) {
				result.add(name);
			}
		}
		return result;
	}

	@Override
	public List<String> getSavePasswordUserList() {
		ArrayList<String> result = new ArrayList<String>();
		for (String name : devices()) {
			// Only status 1 counts as save-password.
			if (sp().getInt("status_" + name, 0) == 1) {
				result.add(name);
			}
		}
		return result;
	}

	@Override
	public List<Users> getAllUsersList() {
		List<Users> result = new ArrayList<Users>();
		for (String name : devices()) {
			Users user = new Users();
			user.setUserName(name);
			user.setStatusFlag(sp().getInt("status_" + name, 0));
			user.setAuto_LoginFlag(getAuto_loginFlag(name));
			result.add(user);
		}
		return result;
	}

	/** Listeners hear OnUserChanged when the default device really changes. */
	@Override
	public boolean setDefaultDevice(String strDeviceUserName) {
		// The old value is read before writing so listeners get both names. Writing the name
		// already set succeeds without notifying anyone.
		String old = getDefaultDeviceUserName();
		boolean ok = putString("default_device", strDeviceUserName);
		if (ok && !old.equals(strDeviceUserName)) {
			for (IGlobalConfigListener listener : new ArrayList<IGlobalConfigListener>(mListeners)) {
				listener.OnUserChanged(old, strDeviceUserName);
			}
		}
		return ok;
	}

	@Override
	public String getDefaultDeviceUserName() {
		return sp().getString("default_device", NO_DEVICE);
	}

	@Override
	public void createAllFilesForDirector(String strDeviceUserName) {
		// mkdirs returns false when the folder already exists, and that result is ignored.
		new File(getCEXAbsolutePath(mContext), strDeviceUserName).mkdirs();
	}

	@Override
	public boolean setExitState(boolean state) {
		return sp().edit().putBoolean("exit_state", state).commit();
	}

	@Override
	public boolean getExitState() {
		return sp().getBoolean("exit_state", false);
	}

	/** The device's folder under the CEX path (created when missing). */
	@Override
	public String getDeviceDataPath(String strDeviceUserName) {
		// The folder is created on every call, so a database opened under it works even for a
		// device seen for the first time.
		createAllFilesForDirector(strDeviceUserName);
		return getCEXAbsolutePath(mContext) + "/" + strDeviceUserName;
	}

	@Override
	public Context getSavedContext() {
		return mContext;
	}

	@Override
	public void addIGlobalConfigListener(IGlobalConfigListener iGlobalConfigListener) {
		if (!mListeners.contains(iGlobalConfigListener)) {
			mListeners.add(iGlobalConfigListener);
		}
	}

	@Override
	public void removeIGlobalConfigListener(IGlobalConfigListener iGlobalConfigListener) {
		mListeners.remove(iGlobalConfigListener);
	}
}
