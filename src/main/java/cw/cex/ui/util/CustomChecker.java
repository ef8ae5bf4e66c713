/*
 * Runs one background fetch of custom brand data. onPreExecute captures the current device number
 * and its sub-centre id on the UI thread. doInBackground loads key=value properties through
 * UpdateChecker.load, and onPostExecute stores the result in that device's preferences and
 * notifies each listener. mAnswered separates a server reply from any other failure.
 */
package cw.cex.ui.util;

import android.os.AsyncTask;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.KeyValuePair;

import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 定制信息检查：按当前设备的分中心号从 customChecker_HTTP_URL（或 execute 给出的 URL）取定制品牌名和服务号码，
 * 存入该设备的偏好。
 */
public class CustomChecker extends AsyncTask<URL, Void, CustomChecker.CustomInfo> {

	public interface ICustomCheckerListener {
		void customCheckResult(boolean needUpdate, CustomInfo cusInfo);
	}

	public static class CustomInfo {
		public String mSubCenterID;
		public String mBrandName;
		public String mServiceNumber;
	}

	private List<ICustomCheckerListener> mListeners = new ArrayList<ICustomCheckerListener>();
	private String mCexNumber;
	private String mSubCenterID;
	// 服务器已应答（有或没有该分中心的定制信息）
	private boolean mAnswered;

	public void addCustomCheckerListener(ICustomCheckerListener listener) {
		mListeners.add(listener);
	}

	@Override
	protected void onPreExecute() {
		mCexNumber = CEXContext.getCurrentCexNumber();
		// Read here rather than in the background, so the whole task uses the device that was
		// current when it started.
		mSubCenterID = CEXContext.getConnectionDirector(mCexNumber).getSubCenterID();
	}

	@Override
	protected CustomInfo doInBackground(URL... params) {
		try {
			String base = params.length > 0 ? params[0].toString() : CEXContext.getGlobalConfig()
					.getSavedContext().getString(R.string.customChecker_HTTP_URL);
			// The sub-centre id is URL-encoded into the id query parameter.
			Properties p = UpdateChecker.load(new URL(base + "?id=" + URLEncoder.encode(mSubCenterID, "UTF-8")));
			mAnswered = true;
			CustomInfo info = new CustomInfo();
			info.mSubCenterID = mSubCenterID;
			// A missing key becomes an empty string.
			info.mBrandName = p.getProperty("name", "");
			info.mServiceNumber = p.getProperty("number", "");
			return info;
		} catch (FileNotFoundException e) {
			// 该分中心没有定制信息
			mAnswered = true;
		} catch (Exception e) {
			// Other failures leave mAnswered false, so the check day is not recorded.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(CustomInfo info) {
		IPreference pref = CEXContext.getPreference(mCexNumber);
		if (info != null) {
			pref.setPreference(new KeyValuePair("custom_brand_name", info.mBrandName));
			pref.setPreference(new KeyValuePair("custom_service_number", info.mServiceNumber));
			// Written only when the server returned data.
			pref.setPreference(new KeyValuePair("custom_file_exists", "1"));
		}
		if (mAnswered) {
			// Stored as epoch milliseconds in text form, both for a reply with data and for a
			// not-found reply.
			pref.setPreference(new KeyValuePair("custom_check_day", String.valueOf(System.currentTimeMillis())));
		}
		for (ICustomCheckerListener listener : mListeners) {
			// needUpdate is true exactly when info is non-null.
			listener.customCheckResult(info != null, info);
		}
	}
}
