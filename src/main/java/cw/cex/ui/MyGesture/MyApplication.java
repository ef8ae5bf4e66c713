/*
 * Keeps a list of registered activities so that exit can finish all of them at once; onCreate
 * stores the running instance for getInstance.
 */
package cw.cex.ui.MyGesture;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

/** 应用程序：记录打开的Activity，退出时全部关闭 */
public class MyApplication extends Application {

	private static MyApplication instance;
	private List<Activity> mActivityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// Duplicates are ignored, so exit finishes each activity once.
		if (!mActivityList.contains(activity)) {
			mActivityList.add(activity);
		}
	}

	/** Finishes every added activity. */
	public void exit() {
		for (Activity activity : mActivityList) {
			activity.finish();
		}
		// Cleared after finishing so a later exit does not finish the same activities again.
		mActivityList.clear();
	}
}
