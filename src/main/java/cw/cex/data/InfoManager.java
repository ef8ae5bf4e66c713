/*
 * Stores messages for one device in an infomanager table, opened on first use through
 * MileageAndFuel.openDatabase. Each new entry gets a title chosen by its type, the current local
 * time, and the row id returned by the insert. Reads filter by type in id order, and deletion
 * removes rows one id at a time.
 */
package cw.cex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IInfoManager;
import cw.cex.integrate.InfoManagerData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Messages kept for one device (infomanager.db under the device folder, schema in raw infomanager). */
public class InfoManager implements IInfoManager {
	/** infoType of a navigation target from the service centre (data = place name). */
	public static final int TYPE_NAVI = 10;
	/** infoType of an insurance message. */
	public static final int TYPE_INSURANCE = 11;
	private String mCexNumber;
	private SQLiteDatabase mDb;

	public InfoManager(String cexNumber) {
		mCexNumber = cexNumber;
	}

	private SQLiteDatabase db() {
		if (mDb == null)
			mDb = MileageAndFuel.openDatabase(mCexNumber, "infomanager.db", R.raw.infomanager);
		return mDb;
	}

	/** The title of an entry, by its type. */
	private String note(int infoType) {
		Context context = CEXContext.getGlobalConfig().getSavedContext();
		if (infoType == TYPE_NAVI)
			return context.getString(R.string.navi_info);
		if (infoType == TYPE_INSURANCE)
			return context.getString(R.string.insurance_message);
		return context.getString(R.string.infomanager);
	}

	@Override
	public InfoManagerData addInfoManager(String infoData, int infoType, String latitude, String longitude) {
		String note = note(infoType);
		// Local time, to the second, in the same text form that is stored and returned.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		ContentValues values = new ContentValues();
		values.put("type", infoType);
		values.put("note", note);
		values.put("time", time);
		values.put("data", infoData);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		// SQLiteDatabase.insert returns -1 on failure, and that value goes unchanged into the
		// returned data.
		long id = db().insert("infomanager", null, values);
		return new InfoManagerData(id, infoType, note, time, infoData, latitude, longitude);
	}

	@Override
	public ArrayList<InfoManagerData> getInfoManagerByType(int infoType) {
		ArrayList<InfoManagerData> list = new ArrayList<InfoManagerData>();
		Cursor c = db().query("infomanager", new String[] { "id", "type", "note", "time", "data", "latitude", "longitude" },
				"type = ?", new String[] { String.valueOf(infoType) }, null, null, "id");
		while (c.moveToNext())
			list.add(new InfoManagerData(c.getLong(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
					c.getString(5), c.getString(6)));
		c.close();
		return list;
	}

	@Override
	public void deleteInfoManager(List<Long> ids) {
		// Each id gets its own delete, outside a transaction. An id with no row simply deletes
		// nothing.
		for (Long id : ids)
			db().delete("infomanager", "id = ?", new String[] { String.valueOf(id) });
	}
}
