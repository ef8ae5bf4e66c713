/*
 * Appends one tab-separated line per event, holding a timestamp, the event name and a detail, to a
 * file in the device folder. It covers error reports, activity pauses and resumes, and uncaught
 * exceptions once setOnError has installed its handler.
 */
package cw.cex.data;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IStatistics;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Usage statistics: page visits and errors appended to statistics.log in the device folder. */
public class Statistics implements IStatistics {

	private static boolean mErrorHandlerSet = false;
	private String mCexNumber;

	public Statistics(String cexNumber) {
		mCexNumber = cexNumber;
	}

	/**
	 * Opens the file in append mode for each line and closes it again; if writing fails, the line
	 * goes to the Android log instead.
	 */
	private synchronized void log(String event, String detail) {
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "\t" + event
				+ "\t" + detail + "\n";
		try {
			FileWriter out = new FileWriter(CEXContext.getGlobalConfig().getDeviceDataPath(mCexNumber)
					+ "/statistics.log", true);
			out.write(line);
			out.close();
		} catch (Exception e) {
			Log.e("Statistics", line, e);
		}
	}

	@Override
	public void reportError(Context context, String error) {
		log("error", error);
	}

	/** Uncaught exceptions are logged as errors before the previous handler gets them. */
	@Override
	public void setOnError(Context context) {
		// The flag is static, so only the first setOnError among all instances installs a handler,
		// and crash lines then go to that instance's device folder.
		synchronized (Statistics.class) {
			if (mErrorHandlerSet) {
				return;
			}
			mErrorHandlerSet = true;
		}
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				// Newlines become spaces so the whole stack trace stays on one log line.
				log("crash", sw.toString().replace('\n', ' '));
				// Passing the exception on keeps the earlier handler's behaviour; when there was
				// none, nothing else receives it.
				if (previous != null) {
					previous.uncaughtException(thread, ex);
				}
			}
		});
	}

	@Override
	public void setOnPause(Activity activity) {
		log("pause", activity.getClass().getSimpleName());
	}

	@Override
	public void setOnResume(Activity activity) {
		log("resume", activity.getClass().getSimpleName());
	}
}
