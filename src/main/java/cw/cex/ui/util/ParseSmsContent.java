package cw.cex.ui.util;

import cw.cex.ui.AlarmManage.SmsTextData;

import java.util.HashMap;
import java.util.Map;

/**
 * Service-centre SMS, plain text, fields separated by '#':
 * <pre>
 * CEX#B0#name#lat#lon   navigation target, lat/lon in decimal degrees (name holds no '#')
 * CEX#C0#text           insurance message
 * CEX#A0#text           alarm: illegal start (A1 vibration, A2 ACC ignition)
 * </pre>
 * e.g. "CEX#B0#Tiananmen#39.908692#116.397477". Anything else is not a CEX message.
 */
public class ParseSmsContent {

	public static boolean isCEXSmsContent(String content) {
		return content.matches("(?s)CEX#(B0#[^#]+#-?\\d+(\\.\\d+)?#-?\\d+(\\.\\d+)?|[AC]\\d#.*)");
	}

	/** "B0", "C0", "A0"...; only for CEX messages. */
	public static String getSmsType(String content) {
		return content.substring(4, 6);
	}

	/** Keys "name", "latitude", "longtitude" (String values, as naviSp keeps them). */
	public static Map<String, Object> getNaviInfo(String content) {
		String[] fields = content.split("#");
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("name", fields[2]);
		info.put("latitude", fields[3]);
		info.put("longtitude", fields[4]);
		return info;
	}

	/** null when the message has no text. */
	public static SmsTextData getInsuranceSMS(String content) {
		String text = content.substring(7).trim();
		return text.length() == 0 ? null : new SmsTextData(text);
	}
}
