/*
 * Caches one device's track points and turns them into trip sums. getMileageAndFuelDay sends a
 * TRACK request for a GMT range. It writes each returned point into a per-device SQLite table in
 * one transaction, reporting percent progress and then completion to listeners.
 * getHistoryTrackData later reads a local-time range back in time order, sums fuel, mileage and
 * driving minutes, counts flagged events, and posts it all to listeners on the main thread. Both
 * go through db(), and times are stored as epoch milliseconds, so the two time zones meet in one
 * column.
 */
package cw.cex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IDataStorageLocation;
import cw.cex.integrate.IMileageAndFuelDay;
import cw.cex.integrate.IMileageAndFuelDayListener;
import cw.cex.integrate.MileageFuelForDayData;
import cw.cex.logical.ConnectionDirector;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * Track points of a stretch: fetched from the platform (TRACK), kept in the device folder's
 * SQLite store (schema raw mileage_fuel_forday), then read back with the stretch's sums.
 */
public class MileageFuelForDay implements IMileageAndFuelDay, IDataStorageLocation {

	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";
	private String mCexNumber;
	private SQLiteDatabase mDb;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<IMileageAndFuelDayListener> mListeners = new ArrayList<IMileageAndFuelDayListener>();

	public MileageFuelForDay(String cexNumber) {
		mCexNumber = cexNumber;
	}

	/**
	 * Opens the store lazily on the first call and caches it; synchronized so two first calls
	 * cannot both open it. The \\A delimiter matches only at the start of input, so next() returns
	 * the whole raw schema as one string for execSQL.
	 */
	private synchronized SQLiteDatabase db() {
		if (mDb == null) {
			mDb = SQLiteDatabase.openOrCreateDatabase(new File(CEXContext.getGlobalConfig().getDeviceDataPath(
					mCexNumber), "mileage_fuel_forday.db"), null);
			Scanner s = new Scanner(CEXContext.getGlobalConfig().getSavedContext().getResources()
					.openRawResource(R.raw.mileage_fuel_forday), "UTF-8").useDelimiter("\\A");
			mDb.execSQL(s.next());
			s.close();
		}
		return mDb;
	}

	/**
	 * Parses PATTERN text in the given zone to epoch milliseconds; unparsable text gives 0, so a
	 * bad bound becomes the start of the epoch.
	 */
	private static long millis(String time, TimeZone zone) {
		SimpleDateFormat sdf = new SimpleDateFormat(PATTERN, Locale.US);
		sdf.setTimeZone(zone);
		try {
			return sdf.parse(time).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Snapshot of the listeners, so a callback that adds or removes a listener does not disturb
	 * the loop that is iterating over them.
	 */
	private List<IMileageAndFuelDayListener> listeners() {
		return new ArrayList<IMileageAndFuelDayListener>(mListeners);
	}

	@Override
	public boolean addMileageAndFuelDayListener(IMileageAndFuelDayListener listener) {
		// A listener already registered is not added twice, and the call then returns false.
		if (mListeners.contains(listener)) {
			return false;
		}
		return mListeners.add(listener);
	}

	@Override
	public boolean removeMileageAndFuelDayListener(IMileageAndFuelDayListener listener) {
		return mListeners.remove(listener);
	}

	@Override
	public void deleteMileageFuelForDay() {
		// With no where clause this removes every stored point, whatever range it was fetched for;
		// ClearCache does the same.
		db().delete("mileage_fuel_forday", null, null);
	}

	@Override
	public void ClearCache() {
		deleteMileageFuelForDay();
	}

	@Override
	public boolean getMileageAndFuelDay(String startGMT, String endGMT, int type) {
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		ConnectionDirector director = (ConnectionDirector) CEXContext.getConnectionDirector(mCexNumber);
		return director.sendRequest("TRACK", new ConnectionDirector.IAnswer() {
			@Override
			public void onAnswer(int code, String[] payload) {
				// Any nonzero code drops the answer without touching the store or telling
				// listeners.
				if (code != 0) {
					return;
				}
				// An empty payload or an empty first element gives no items, so nothing is
				// inserted, but listeners still get the finish call.
				String[] items = payload.length == 0 || payload[0].length() == 0 ? new String[0] : payload[0]
						.split(";");
				SQLiteDatabase db = db();
				int progress = -1;
				db.beginTransaction();
				for (int i = 0; i < items.length; i++) {
					// time, lat, lon, speed, direction, mileage, fuel, flag
					String[] f = items[i].split(",");
					ContentValues values = new ContentValues();
					values.put("time", Long.parseLong(f[0]));
					values.put("latitude", Double.parseDouble(f[1]));
					values.put("longitude", Double.parseDouble(f[2]));
					values.put("speed", Float.parseFloat(f[3]));
					values.put("direction", Float.parseFloat(f[4]));
					values.put("mileage", Float.parseFloat(f[5]));
					values.put("fuel", Float.parseFloat(f[6]));
					values.put("dbo_flag", Integer.parseInt(f[7]));
					// CONFLICT_REPLACE lets a point that clashes with an existing row under the
					// table's constraints replace that row, instead of making the insert fail.
					db.insertWithOnConflict("mileage_fuel_forday", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					// Integer percent, and each value is announced once. With 3 items this gives
					// 33, 66 and 100, so three calls. With 250 items, i=0 and i=1 both give 0, and
					// only the first of them notifies.
					if ((i + 1) * 100 / items.length != progress) {
						progress = (i + 1) * 100 / items.length;
						for (IMileageAndFuelDayListener listener : listeners()) {
							listener.OnLoadingMileageAndFuelDay(MileageFuelForDay.this, progress);
						}
					}
				}
				// The inserts become visible together only here, while listeners have already been
				// told progress for rows that were still uncommitted.
				db.setTransactionSuccessful();
				db.endTransaction();
				for (IMileageAndFuelDayListener listener : listeners()) {
					listener.OnAddMileageAndFuelDayFinish();
				}
			}
		}, String.valueOf(millis(startGMT, gmt)), String.valueOf(millis(endGMT, gmt)));
	}

	@Override
	public void getHistoryTrackData(String start, String end) {
		// Bounds are parsed in the device's default zone, unlike the GMT fetch; both compare as
		// epoch milliseconds against the time column.
		TimeZone local = TimeZone.getDefault();
		Cursor c = db().rawQuery("SELECT time, latitude, longitude, speed, direction, mileage, fuel, dbo_flag"
				+ " FROM mileage_fuel_forday WHERE time >= ? AND time <= ? ORDER BY time", new String[] {
				String.valueOf(millis(start, local)), String.valueOf(millis(end, local)) });
		final ArrayList<MileageFuelForDayData> datas = new ArrayList<MileageFuelForDayData>();
		final List<MileageFuelForDayData> events = new ArrayList<MileageFuelForDayData>();
		// sum: total fuel, total mileage, average fuel (per 100 km), driving minutes
		final float[] sum = new float[4];
		// Counts per event flag, at index flag-1 for flags 1..6; rows with any other flag add
		// nothing here.
		final int[] driverData = new int[6];
		SimpleDateFormat sdf = new SimpleDateFormat(PATTERN, Locale.US);
		// Previous row's time, mileage and fuel; the first row only seeds them, so sums start with
		// the second point.
		long last = 0;
		float mileage = 0, fuel = 0;
		while (c.moveToNext()) {
			if (datas.size() > 0) {
				// driving time: the intervals that end moving
				if (c.getFloat(3) > 0) {
					// Example: rows at 10:00 and 10:05, the second at speed 40, add 5 minutes; if
					// the second has speed 0, the gap is not counted.
					sum[3] += (c.getLong(0) - last) / 60000f;
				}
				// mileage and fuel are the device's trip counters: add the increments, a drop is a new trip
				sum[1] += c.getFloat(5) >= mileage ? c.getFloat(5) - mileage : c.getFloat(5);
				sum[0] += c.getFloat(6) >= fuel ? c.getFloat(6) - fuel : c.getFloat(6);
			}
			last = c.getLong(0);
			mileage = c.getFloat(5);
			fuel = c.getFloat(6);
			byte flag = (byte) c.getInt(7);
			// Formatted in the default zone, the same zone used to parse the query bounds.
			MileageFuelForDayData data = new MileageFuelForDayData(sdf.format(new Date(last)), c.getDouble(1),
					c.getDouble(2), c.getFloat(3), c.getFloat(3), c.getFloat(4), 0, flag);
			datas.add(data);
			if (flag >= 1 && flag <= 6) {
				// events holds the same objects as datas, not copies.
				events.add(data);
				driverData[flag - 1]++;
			}
		}
		c.close();
		// Fuel per 100 units of mileage: 6 fuel over 80 mileage gives 7.5. Zero mileage gives 0
		// instead of a division by zero.
		sum[2] = sum[1] == 0 ? 0 : sum[0] * 100 / sum[1];
		// Listeners are called on the main thread, whichever thread ran the query; the arrays are
		// final so the Runnable can capture them.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (IMileageAndFuelDayListener listener : listeners()) {
					listener.OnLoadedHistoryTarckData(datas, events, sum, driverData);
				}
			}
		});
	}
}
