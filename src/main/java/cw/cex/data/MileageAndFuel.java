/*
 * Keeps one row per day of mileage, fuel and driving seconds for one device, fills it from a DAYS
 * request, and sums or lists ranges of it. It also holds two static helpers that the other stores
 * reuse. openDatabase creates a device database and runs a schema resource. parseItems splits the
 * platform's item list into a map keyed by date. The handle opens on first use and is shared by
 * the queries, the answer callback and ClearCache.
 */
package cw.cex.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelberix.cex.module.R;

import cw.cex.data.util.DateTools;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IDataStorageLocation;
import cw.cex.integrate.IMileageAndFuelMonth;
import cw.cex.integrate.IMileageAndFuelMonthListener;
import cw.cex.integrate.MileageAndFuelData;
import cw.cex.logical.ConnectionDirector;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/** Daily mileage/fuel/driving time of a device, kept in SQLite (schema: raw mileage_fuel). */
public class MileageAndFuel implements IMileageAndFuelMonth, IDataStorageLocation {
	private String mCexNumber;
	private SQLiteDatabase mDB;
	private ArrayList<IMileageAndFuelMonthListener> mListeners = new ArrayList<IMileageAndFuelMonthListener>();

	public MileageAndFuel(String cexNumber) {
		mCexNumber = cexNumber;
	}

	/** Opens (creating) the device's database file and runs the schema in the raw resource. */
	static SQLiteDatabase openDatabase(String cexNumber, String fileName, int schemaId) {
		Context context = CEXContext.getGlobalConfig().getSavedContext();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				new File(CEXContext.getGlobalConfig().getDeviceDataPath(cexNumber), fileName), null);
		InputStream in = context.getResources().openRawResource(schemaId);
		// Statements are split on ';', so the schema must have no semicolon inside a statement,
		// such as in a string or a trigger body.
		Scanner sc = new Scanner(in, "UTF-8").useDelimiter(";");
		while (sc.hasNext()) {
			String sql = sc.next().trim();
			// Blank pieces, such as the text after the final ';', are skipped.
			if (sql.length() > 0) {
				db.execSQL(sql);
			}
		}
		sc.close();
		return db;
	}

	/** The platform's list field (`a,b,c;d,e,f`) by its first item field (the date). */
	static Map<String, String[]> parseItems(String[] payload) {
		Map<String, String[]> items = new HashMap<String, String[]>();
		// Only payload[0] is read. For example, "d1,5,0.4,600;d2" maps d1 to its four fields and
		// drops d2, which has no second field. If a date repeats, its later item wins.
		if (payload.length > 0) {
			for (String item : payload[0].split(";")) {
				String[] f = item.split(",");
				if (f.length > 1) {
					items.put(f[0], f);
				}
			}
		}
		return items;
	}

	private SQLiteDatabase db() {
		if (mDB == null) {
			mDB = openDatabase(mCexNumber, "mileage_fuel.db", R.raw.mileage_fuel);
		}
		return mDB;
	}

	@Override
	public boolean addMileageAndFuelMonthListener(IMileageAndFuelMonthListener listener) {
		return !mListeners.contains(listener) && mListeners.add(listener);
	}

	@Override
	public boolean removeMileageAndFuelMonthListener(IMileageAndFuelMonthListener listener) {
		return mListeners.remove(listener);
	}

	private double sum(String column, String from, String to) {
		// TOTAL gives 0.0 over no rows, where SUM would give NULL, so an empty range sums to 0.
		// The column name is concatenated into the SQL, and only the fixed names below are passed.
		Cursor c = db().rawQuery("SELECT TOTAL(" + column + ") FROM mileage_fuel WHERE date BETWEEN ? AND ?",
				new String[] { from, to });
		double r = c.moveToFirst() ? c.getDouble(0) : 0;
		c.close();
		return r;
	}

	@Override
	public double getCountMileage(String from, String to) {
		return sum("mileage", from, to);
	}

	@Override
	public double getCountFuel(String from, String to) {
		return sum("fuel", from, to);
	}

	@Override
	public int getCountTime(String from, String to) {
		// Seconds become whole minutes, truncated; 150 s gives 2.
		return (int) (sum("seconds", from, to) / 60);
	}

	@Override
	public ArrayList<MileageAndFuelData> getMileageAndFuelMonth(String from, String to) {
		ArrayList<MileageAndFuelData> list = new ArrayList<MileageAndFuelData>();
		Cursor c = db().rawQuery(
				"SELECT date, mileage, fuel, seconds FROM mileage_fuel WHERE date BETWEEN ? AND ? ORDER BY date",
				new String[] { from, to });
		while (c.moveToNext()) {
			// Each row is truncated on its own, so listed minutes can add up to less than
			// getCountTime. Two days of 90 s list 1 + 1, while the total is 3.
			list.add(new MileageAndFuelData(c.getString(0), c.getDouble(1), c.getDouble(2), c.getInt(3) / 60));
		}
		c.close();
		return list;
	}

	/** Asks the platform for the days from..to; every day of the range is stored (zeros when the platform has none). */
	@Override
	public boolean requestServerMileageAndFuelMonth(final String from, final String to) {
		ConnectionDirector director = (ConnectionDirector) CEXContext.getConnectionDirector(mCexNumber);
		return director.sendRequest("DAYS", new ConnectionDirector.IAnswer() {
			@Override
			public void onAnswer(int code, String[] payload) {
				// A failed answer stores nothing, and no listener is called.
				if (code != 0) {
					return;
				}
				Map<String, String[]> items = parseItems(payload);
				SQLiteDatabase db = db();
				db.beginTransaction();
				try {
					for (int i = 0, n = DateTools.getDays(from, to); i < n; i++) {
						String day = DateTools.getAfterDate(from, i);
						// A day the platform left out is written as zeros, replacing any older row
						// for that day.
						String[] f = items.containsKey(day) ? items.get(day) : new String[] { day, "0", "0", "0" };
						db.execSQL("INSERT OR REPLACE INTO mileage_fuel (date, mileage, fuel, seconds) VALUES (?, ?, ?, ?)",
								new Object[] { day, Double.parseDouble(f[1]), Double.parseDouble(f[2]),
										Long.parseLong(f[3]) });
					}
					// All days commit together. If a parse throws, endTransaction rolls the whole
					// range back.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				for (IMileageAndFuelMonthListener l : new ArrayList<IMileageAndFuelMonthListener>(mListeners)) {
					// Progress is reported straight as 100, with no steps in between.
					l.OnMileageAndFuelMonthPer(100);
					l.OnMileageAndFuelMonthChange();
					l.OnComprehensiveFuelConsumptionChange();
				}
			}
		}, from, to);
	}

	@Override
	public void ClearCache() {
		// Only rows are deleted; the file, the schema and the open handle stay.
		db().execSQL("DELETE FROM mileage_fuel");
	}
}
