/*
 * On the UI thread it stops the connection of each listed user and turns off that user's auto
 * login. It then sleeps the given number of milliseconds in the background and closes the wait
 * window.
 */
package cw.cex.ui;

import android.os.AsyncTask;

import cw.cex.integrate.CEXContext;
import cw.cex.ui.multiuser.ManageUserInfo;
import cw.cex.ui.util.WaitingPop;

import java.util.List;

/** 一键取消：所有设备下线并去除自动登录，等待给定的毫秒数后关闭等待框 */
public class WaitWinAsyncTask extends AsyncTask<Integer, Void, Void> {
	private WaitingPop mWaitWindow;
	private List<ManageUserInfo> mInfoList;

	public WaitWinAsyncTask(WaitingPop waitWindow, List<ManageUserInfo> infoList) {
		mWaitWindow = waitWindow;
		mInfoList = infoList;
	}

	@Override
	protected void onPreExecute() {
		for (ManageUserInfo info : mInfoList) {
			CEXContext.getConnectionDirector(info.getmUserName()).stop();
			CEXContext.getGlobalConfig().setAuto_Login(info.getmUserName(), 0);
		}
	}

	@Override
	protected Void doInBackground(Integer... params) {
		try {
			// Only the first parameter is read, so execute must be given at least one value.
			Thread.sleep(params[0]);
		} catch (InterruptedException e) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after the sleep, whether or not the sleep was interrupted.
		mWaitWindow.cancel();
	}
}
