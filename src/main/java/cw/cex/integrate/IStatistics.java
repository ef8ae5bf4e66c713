/*
 * Usage statistics hooks: error reports, a global error hook, and activity pause and resume.
 */
package cw.cex.integrate;

import android.app.Activity;
import android.content.Context;

public interface IStatistics {
	void reportError(Context context, String error);

	void setOnError(Context context);

	void setOnPause(Activity activity);

	void setOnResume(Activity activity);
}
