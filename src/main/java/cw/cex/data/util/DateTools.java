package cw.cex.data.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** 日期工具 */
public class DateTools {

	private static final long DAY = 24L * 3600 * 1000;

	/** Rounds to 2 decimals (half up). */
	public static float prograinFloatTo2(float f) {
		return new BigDecimal(Float.toString(f)).setScale(2, RoundingMode.HALF_UP).floatValue();
	}

	/** Whether now lies more than seconds after last (both "yyyy-MM-dd HH:mm:ss"). */
	public static boolean isAfter(String last, String now, int seconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			return sdf.parse(now).getTime() - sdf.parse(last).getTime() > seconds * 1000L;
		} catch (ParseException e) {
			return true;
		}
	}

	/** Number of days from..to, both included ("yyyy-MM-dd"); 1 when equal. */
	public static int getDays(String from, String to) {
		return (int) Math.round((double) (parseDay(to).getTime() - parseDay(from).getTime()) / DAY) + 1;
	}

	/** The date days after date ("yyyy-MM-dd"). */
	public static String getAfterDate(String date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(parseDay(date));
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	/** "yyyy-MM-dd HH:mm:ss" hours after date + " " + time, but not later than now (the end of a track window). */
	public static String getNLaterTimes(String date, String time, int hours) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(sdf.parse(date + " " + time));
			c.add(Calendar.HOUR_OF_DAY, hours);
			return sdf.format(c.after(Calendar.getInstance()) ? new Date() : c.getTime());
		} catch (ParseException e) {
			return date + " " + time;
		}
	}

	/** Current month, 1..12. */
	public static int getMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	private static Date parseDay(String day) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
		} catch (ParseException e) {
			return new Date();
		}
	}
}
