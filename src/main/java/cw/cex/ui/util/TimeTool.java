package cw.cex.ui.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** 时间工具：日期时间格式化与本地/GMT转换 */
public class TimeTool {

	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** Now moved by the given hours (negative = earlier). */
	public static Calendar xHourAgo(int hours) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, hours);
		return c;
	}

	/** yyyy-MM-dd; month 1..12 */
	public static String dateFormat(int year, int month, int day) {
		return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
	}

	/** HH:mm:ss */
	public static String timeFormat(int hour, int minute, int second) {
		return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
	}

	/** Local "yyyy-MM-dd HH:mm:ss" to the same time in GMT. */
	public static String parseToGMT(String local) {
		return convert(local, TimeZone.getDefault(), TimeZone.getTimeZone("GMT"));
	}

	/** GMT "yyyy-MM-dd HH:mm:ss" to the same time in the local zone. */
	public static String parseToLocal(String gmt) {
		return convert(gmt, TimeZone.getTimeZone("GMT"), TimeZone.getDefault());
	}

	/** Whether first is strictly earlier than second (both "yyyy-MM-dd HH:mm:ss"). */
	public static boolean isBefore(String first, String second) {
		SimpleDateFormat sdf = new SimpleDateFormat(PATTERN, Locale.US);
		try {
			return sdf.parse(first).before(sdf.parse(second));
		} catch (ParseException e) {
			return false;
		}
	}

	/** Re-formats value from the pattern fromModel to the pattern toModel; value unchanged if it doesn't parse. */
	public static String transformDateModel(String fromModel, String toModel, String value) {
		try {
			return new SimpleDateFormat(toModel, Locale.getDefault()).format(new SimpleDateFormat(fromModel,
					Locale.getDefault()).parse(value));
		} catch (ParseException e) {
			return value;
		}
	}

	private static String convert(String time, TimeZone from, TimeZone to) {
		SimpleDateFormat in = new SimpleDateFormat(PATTERN, Locale.US);
		in.setTimeZone(from);
		SimpleDateFormat out = new SimpleDateFormat(PATTERN, Locale.US);
		out.setTimeZone(to);
		try {
			return out.format(in.parse(time));
		} catch (ParseException e) {
			return time;
		}
	}
}
