// Stand-in for the Umeng feedback SDK (com.umeng.fb.helper): the app's hooks into the feedback screen.
package com.umeng.fb.helper;

import android.app.Activity;

import java.util.Map;

public interface FeedBackListener {

	/** The feedback screen opens; contactMap holds the contact saved by the last submit. */
	void onResetFB(Activity activity, Map<String, String> contactMap, Map<String, String> remarkMap);

	/** The user submits, before the feedback is kept; the app may call UMFeedbackService.setContactMap. */
	void onSubmitFB(Activity activity);
}
