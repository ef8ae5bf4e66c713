/*
 * Checks for a newer app version in the background. doInBackground fetches key=value properties
 * and compares code with the installed version code. When the server version is the same or newer,
 * it downloads the description from url plus "/desc" into the newest-description or
 * current-description file. onPostExecute saves the newest code, records the check day when no
 * update is needed and notifies every listener. open and load are shared with CustomChecker.
 */
package cw.cex.ui.util;

import android.os.AsyncTask;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.KeyValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 软件更新检查：从 updateChecker_DOWN_URL（或 execute 给出的 URL）取最新版本信息（code/name/url），
 * 从其后加 "/desc" 的地址取版本描述文件，与 IGlobalConfig.getAppVersionCode 比较。
 */
public class UpdateChecker extends AsyncTask<URL, Void, UpdateChecker.AppVersionInfo> {

	public interface IUpdateCheckerListener {
		void onUpdateCheckResult(boolean needUpdate, AppVersionInfo verInfo);
	}

	/** 服务器上的最新版本 */
	public static class AppVersionInfo {
		public int mVersionCode;
		public String mVersionName;
		public String mVersionURL;
	}

	private static final int TIMEOUT = 10000;
	private List<IUpdateCheckerListener> mListeners = new ArrayList<IUpdateCheckerListener>();
	/**
	 * Set in the background and read in onPostExecute; it stays false when the fetch fails.
	 */
	private boolean mNeedUpdate;

	public void addUpdateCheckerListener(IUpdateCheckerListener listener) {
		mListeners.add(listener);
	}

	@Override
	protected AppVersionInfo doInBackground(URL... params) {
		IGlobalConfig config = CEXContext.getGlobalConfig();
		try {
			URL url = params.length > 0 ? params[0] : new URL(config.getSavedContext().getString(
					R.string.updateChecker_DOWN_URL));
			Properties p = load(url);
			AppVersionInfo info = new AppVersionInfo();
			// A missing or non-numeric code throws, and the whole result becomes null.
			info.mVersionCode = Integer.parseInt(p.getProperty("code").trim());
			info.mVersionName = p.getProperty("name", "");
			info.mVersionURL = p.getProperty("url");
			// For example, server 12 against installed 11 needs an update; 11 against 11 does not,
			// but the current description is still saved.
			mNeedUpdate = info.mVersionCode > config.getAppVersionCode();
			// 新版本的描述存为最新版本描述；与本程序同版本时即为当前版本描述
			if (info.mVersionCode >= config.getAppVersionCode()) {
				File file = new File(mNeedUpdate ? config.getNewestVerDescFilePath() : config
						.getCurrVerDescFilePath());
				try {
					saveTo(new URL(url + "/desc"), file);
				} catch (FileNotFoundException e) {
					// A missing description on the server deletes any file previously saved at
					// that path.
					file.delete();
				}
			}
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(AppVersionInfo info) {
		if (info != null) {
			CEXContext.getGlobalConfig().setNewestVersionCode(info.mVersionCode);
			// The check day is recorded only when the app is already up to date.
			if (!mNeedUpdate) {
				CEXContext.getPreference(CEXContext.getCurrentCexNumber()).setPreference(
						new KeyValuePair("update_checked_day", String.valueOf(System.currentTimeMillis())));
			}
		}
		for (IUpdateCheckerListener listener : mListeners) {
			listener.onUpdateCheckResult(mNeedUpdate, info);
		}
	}

	static InputStream open(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		// Both connecting and reading give up after 10 seconds.
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn.getInputStream();
	}

	/** key=value 文本（UTF-8） */
	static Properties load(URL url) throws IOException {
		InputStream in = open(url);
		Properties p = new Properties();
		try {
			p.load(new InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
		return p;
	}

	private static void saveTo(URL url, File file) throws IOException {
		InputStream in = open(url);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[4096];
		int n;
		// Copies in 4 KB chunks until read returns -1 at the end of the stream.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
	}
}
