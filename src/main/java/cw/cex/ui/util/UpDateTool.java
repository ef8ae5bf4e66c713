/*
 * Splits UTF-8 text into sections headed by bracketed lines and maps each header name to its
 * trimmed body.
 */
package cw.cex.ui.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/** 版本描述文件解析：每种语言一段，段首为 [zh_CN]、[en_US] 等 */
public class UpDateTool {

	public static HashMap<String, String> parse(InputStream in) {
		HashMap<String, String> map = new HashMap<String, String>();
		String key = null;
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// For example, "[en_US]" starts the key en_US; any lines before the first header
				// are dropped.
				if (line.startsWith("[") && line.endsWith("]")) {
					if (key != null) {
						// Saves the previous section; a repeated header replaces the earlier body.
						map.put(key, text.toString().trim());
					}
					key = line.substring(1, line.length() - 1).trim();
					text.setLength(0);
				} else {
					text.append(line).append('\n');
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stores the last section, which has no header after it; after a read error the partial
		// text is still saved.
		if (key != null) {
			map.put(key, text.toString().trim());
		}
		return map;
	}
}
