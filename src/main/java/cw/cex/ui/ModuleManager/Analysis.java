/*
 * Loads module lists from two raw XML resources and turns each module start tag into a ModuleInfo
 * holding its name attribute and numeric id, in document order. Both public getters share parse,
 * which returns whatever was collected before any error.
 */
package cw.cex.ui.ModuleManager;

import android.content.Context;
import android.util.Xml;

import com.pelberix.cex.module.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads the module lists: raw module (all modules, in grid order) and raw custom_module (per-brand changes). */
public class Analysis {

	public List<ModuleInfo> getModuleXml(Context context) {
		return parse(context, R.raw.module);
	}

	public List<ModuleInfo> getCustomModuleXml(Context context) {
		return parse(context, R.raw.custom_module);
	}

	/** Each <module name="class name" id="n"/> in document order. */
	private List<ModuleInfo> parse(Context context, int rawId) {
		List<ModuleInfo> list = new ArrayList<ModuleInfo>();
		try {
			InputStream in = context.getResources().openRawResource(rawId);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			// Walks pull events until END_DOCUMENT; tags with any other name are skipped.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && parser.getName().equals("module")) {
					list.add(new ModuleInfo(parser.getAttributeValue(null, "name"),
							Integer.parseInt(parser.getAttributeValue(null, "id"))));
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
