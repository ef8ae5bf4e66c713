// Stand-in for the Umeng feedback SDK (com.umeng.fb): opens the local feedback screen; nothing is sent.
package com.umeng.fb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelberix.cex.module.R;
import com.umeng.fb.helper.FeedBackListener;

import java.util.Map;

public class UMFeedbackService {

	static FeedBackListener listener;
	static boolean goBackVisible;
	static Map<String, String> contactMap;

	public static void setFeedBackListener(FeedBackListener l) {
		listener = l;
	}

	public static void setGoBackButtonVisible() {
		goBackVisible = true;
	}

	public static void openUmengFeedbackSDK(Context context) {
		Intent intent = new Intent(context, FeedbackActivity.class);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The view of the app's resource named name (defType "id"), looked up in the app's R. */
	public static View findViewById(Activity activity, String defType, String name) {
		try {
			return activity.findViewById(Class.forName(R.class.getName() + "$" + defType).getField(name).getInt(null));
		} catch (Exception e) {
			return null;
		}
	}

	/** Kept by the feedback screen with the feedback it is submitting. */
	public static void setContactMap(Map<String, String> map) {
		contactMap = map;
	}
}
