/*
 * Sends a FAULT request and parses the answer into FaultCodeData items. Each item is written to a
 * per-device fault_history table, and the items go to listeners together with the battery byte.
 * loadHistoryFaultCodeData replays that table. Code descriptions come from a raw resource that is
 * read into a map on the first lookup and kept for the object's life. One lazily opened handle
 * serves the answer callback, the history load and ClearCache.
 */
package cw.cex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.FaultCodeData;
import cw.cex.integrate.IDataStorageLocation;
import cw.cex.integrate.IFaultCode;
import cw.cex.integrate.IFaultCodeListener;
import cw.cex.logical.ConnectionDirector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

/**
 * Fault codes of one device: scanned through the platform (FAULT), every code found kept in a local
 * history (fault_code.db under the device folder), details looked up in raw fault_code
 * ("code<TAB>text" lines).
 */
public class FaultCode implements IFaultCode, IDataStorageLocation {
	private String mCexNumber;
	private List<IFaultCodeListener> mListeners = new ArrayList<IFaultCodeListener>();
	private Map<String, String> mDetails;
	private SQLiteDatabase mDb;

	public FaultCode(String cexNumber) {
		mCexNumber = cexNumber;
	}

	private SQLiteDatabase db() {
		if (mDb == null) {
			mDb = SQLiteDatabase.openOrCreateDatabase(new File(CEXContext.getGlobalConfig().getDeviceDataPath(mCexNumber),
					"fault_code.db"), null);
			// UNIQUE(code, time) together with INSERT OR IGNORE below stores a code seen again at
			// the same time only once.
			mDb.execSQL("CREATE TABLE IF NOT EXISTS fault_history (code TEXT NOT NULL, time TEXT NOT NULL, UNIQUE (code, time))");
		}
		return mDb;
	}

	@Override
	public boolean addIFaultCodeListener(IFaultCodeListener listener) {
		return !mListeners.contains(listener) && mListeners.add(listener);
	}

	@Override
	public boolean removeIFaultCodeListener(IFaultCodeListener listener) {
		return mListeners.remove(listener);
	}

	/** Answer: battery state (1 low), then items "code,timeMillis"; the codes also go to the history. */
	@Override
	public boolean updatePlatformFaultCodeData() {
		return ((ConnectionDirector) CEXContext.getConnectionDirector(mCexNumber)).sendRequest("FAULT",
				new ConnectionDirector.IAnswer() {
					@Override
					public void onAnswer(int code, String[] payload) {
						if (code != 0)
							return;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
						List<FaultCodeData> list = new ArrayList<FaultCodeData>();
						// A missing or empty second field means no codes. Listeners still hear the
						// battery state, with an empty list.
						if (payload.length > 1 && payload[1].length() > 0) {
							for (String item : payload[1].split(";")) {
								String[] f = item.split(",");
								// f[0] is the code. f[1] is epoch milliseconds, shown as
								// yyyy-MM-dd HH:mm:ss in the default time zone.
								FaultCodeData data = new FaultCodeData(f[0], sdf.format(new Date(Long.parseLong(f[1]))));
								db().execSQL("INSERT OR IGNORE INTO fault_history (code, time) VALUES (?, ?)",
										new Object[] { data.getFaultCode(), data.getFaultOccurTime() });
								list.add(data);
							}
						}
						// If the first field is missing or not a number, parseByte throws. The
						// items above are then already stored, but no listener is told.
						byte battery = Byte.parseByte(payload[0]);
						for (IFaultCodeListener l : new ArrayList<IFaultCodeListener>(mListeners))
							l.OnIFaultCodeUpdate(FaultCode.this, list, battery);
					}
				});
	}

	/** Tells the listeners the number of stored codes (OnLoadingFaultCodeData), then the codes, newest first. */
	public void loadHistoryFaultCodeData() {
		List<FaultCodeData> list = new ArrayList<FaultCodeData>();
		// The time text sorts like a number because the format runs from the largest unit down, so
		// this order is newest first, with ties broken by code.
		Cursor c = db().rawQuery("SELECT code, time FROM fault_history ORDER BY time DESC, code", null);
		// Listeners hear the row count before any row is read.
		for (IFaultCodeListener l : new ArrayList<IFaultCodeListener>(mListeners))
			l.OnLoadingFaultCodeData(this, c.getCount());
		while (c.moveToNext())
			list.add(new FaultCodeData(c.getString(0), c.getString(1)));
		c.close();
		for (IFaultCodeListener l : new ArrayList<IFaultCodeListener>(mListeners))
			l.OnLoadedFaultCodeData(this, list);
	}

	@Override
	public String getFaultCodeDetails(String faultCode) {
		if (mDetails == null) {
			mDetails = new HashMap<String, String>();
			Scanner in = new Scanner(CEXContext.getGlobalConfig().getSavedContext().getResources()
					.openRawResource(R.raw.fault_code), "UTF-8");
			while (in.hasNextLine()) {
				// Each line is split at its first tab only, so a description may itself contain
				// tabs. Lines without a tab, or starting with #, are skipped, and a repeated code
				// keeps its last text.
				String[] f = in.nextLine().split("\t", 2);
				if (f.length == 2 && !f[0].startsWith("#"))
					mDetails.put(f[0], f[1]);
			}
			in.close();
		}
		// Returns null for a code that is not in the resource.
		return mDetails.get(faultCode);
	}

	@Override
	public void ClearCache() {
		db().delete("fault_history", null, null);
	}
}
