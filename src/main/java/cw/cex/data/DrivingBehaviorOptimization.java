/*
 * Keeps one row per day (date, grade and comma-separated habit counts) for one device, and answers
 * range queries over those rows. updateBadDrivingHabitsTimes fills the table from a HABITS
 * request. The database opens on first use through MileageAndFuel.openDatabase, so the queries and
 * the answer callback share one handle. In the callback, listeners first hear the load code. On
 * success the table is rewritten for the range, and the month-to-date grade is recomputed from the
 * stored rows. Listeners are then told that loading finished.
 */
package cw.cex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelberix.cex.module.R;

import cw.cex.data.util.DateTools;
import cw.cex.integrate.BadDrivingHabitsDataTimes;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IDataStorageLocation;
import cw.cex.integrate.IDrivingBehaviorOptimization;
import cw.cex.integrate.IDrivingBehaviorOptimizationListener;
import cw.cex.logical.ConnectionDirector;

import java.util.ArrayList;
import java.util.Map;

/** Daily driving grade and bad-driving-habit counts of a device, kept in SQLite (schema: raw driving_behavior_optimization). */
public class DrivingBehaviorOptimization implements IDrivingBehaviorOptimization, IDataStorageLocation {
	private String mCexNumber;
	private SQLiteDatabase mDB;
	private ArrayList<IDrivingBehaviorOptimizationListener> mListeners = new ArrayList<IDrivingBehaviorOptimizationListener>();

	public DrivingBehaviorOptimization(String cexNumber) {
		mCexNumber = cexNumber;
	}

	/**
	 * The database is opened once per instance and kept. The schema resource runs on every fresh
	 * open.
	 */
	private SQLiteDatabase db() {
		if (mDB == null) {
			mDB = MileageAndFuel.openDatabase(mCexNumber, "driving_behavior_optimization.db",
					R.raw.driving_behavior_optimization);
		}
		return mDB;
	}

	@Override
	public boolean addDrivingBehaviorOptimizationListener(IDrivingBehaviorOptimizationListener listener) {
		return !mListeners.contains(listener) && mListeners.add(listener);
	}

	@Override
	public boolean removeDrivingBehaviorOptimizationListener(IDrivingBehaviorOptimizationListener listener) {
		return mListeners.remove(listener);
	}

	/** Mean of the graded days from..to, rounded; -1 when no day has a grade. */
	@Override
	public int getDrivingBehaviorGrade(String from, String to) {
		Cursor c = db().rawQuery(
				"SELECT AVG(grade) FROM driving_behavior WHERE date BETWEEN ? AND ? AND grade >= 0",
				new String[] { from, to });
		// AVG over no rows is NULL, and the isNull check turns that into -1. The query skips rows
		// stored with grade -1, so grades 80 and 85 give 82.5, which rounds to 83.
		int grade = c.moveToFirst() && !c.isNull(0) ? (int) Math.round(c.getDouble(0)) : -1;
		c.close();
		return grade;
	}

	@Override
	public ArrayList<FractionDay> getDrivingBehaviorGradeDetail(String from, String to) {
		ArrayList<FractionDay> list = new ArrayList<FractionDay>();
		Cursor c = db().rawQuery(
				"SELECT date, grade FROM driving_behavior WHERE date BETWEEN ? AND ? AND grade >= 0 ORDER BY date",
				new String[] { from, to });
		while (c.moveToNext()) {
			list.add(new FractionDay(c.getString(0), c.getInt(1)));
		}
		c.close();
		return list;
	}

	@Override
	public ArrayList<BadDrivingHabitsDataTimes> getBadDrivingHabitsTimesList(String from, String to) {
		ArrayList<BadDrivingHabitsDataTimes> list = new ArrayList<BadDrivingHabitsDataTimes>();
		Cursor c = db().rawQuery(
				"SELECT date, counts FROM driving_behavior WHERE date BETWEEN ? AND ? ORDER BY date",
				new String[] { from, to });
		while (c.moveToNext()) {
			// An empty counts string becomes an empty array rather than split's single empty
			// element, which Integer.parseInt would reject. For example, "3,0,1" gives {3, 0, 1}.
			String[] f = c.getString(1).length() == 0 ? new String[0] : c.getString(1).split(",");
			int[] times = new int[f.length];
			for (int i = 0; i < f.length; i++) {
				times[i] = Integer.parseInt(f[i]);
			}
			list.add(new BadDrivingHabitsDataTimes(c.getString(0), times));
		}
		c.close();
		return list;
	}

	/** Asks the platform for the days from..to; every day of the range is stored (no grade, no counts when the platform has none). */
	@Override
	public boolean updateBadDrivingHabitsTimes(final String from, final String to) {
		ConnectionDirector director = (ConnectionDirector) CEXContext.getConnectionDirector(mCexNumber);
		return director.sendRequest("HABITS", new ConnectionDirector.IAnswer() {
			@Override
			public void onAnswer(int code, String[] payload) {
				// The listeners are copied once, so the same set hears the start, change and
				// finish calls even if one of them unregisters in between.
				ArrayList<IDrivingBehaviorOptimizationListener> listeners = new ArrayList<IDrivingBehaviorOptimizationListener>(
						mListeners);
				for (IDrivingBehaviorOptimizationListener l : listeners) {
					// Every answer, failed or not, is first reported with its code.
					l.OnDrivingBehaviorOptimizationLoadingDataState(code);
				}
				if (code == 0) {
					Map<String, String[]> items = MileageAndFuel.parseItems(payload);
					SQLiteDatabase db = db();
					db.beginTransaction();
					try {
						// Each of the getDays(from, to) days starting at from is written. A day
						// the platform left out replaces any older row with grade -1 and empty
						// counts.
						for (int i = 0, n = DateTools.getDays(from, to); i < n; i++) {
							String day = DateTools.getAfterDate(from, i);
							String[] f = items.get(day);
							StringBuilder counts = new StringBuilder();
							// Index 0 is the date key and index 1 the grade; fields from index 2
							// on are the habit counts. For example, item "D,88,2,0,1" stores grade
							// 88 and counts "2,0,1".
							for (int k = 2; f != null && k < f.length; k++) {
								counts.append(k > 2 ? "," : "").append(f[k]);
							}
							db.execSQL("INSERT OR REPLACE INTO driving_behavior (date, grade, counts) VALUES (?, ?, ?)",
									new Object[] { day, f == null ? -1 : Integer.parseInt(f[1]), counts.toString() });
						}
						// All days commit together. If a parse throws, endTransaction runs without
						// this call, and the whole batch rolls back.
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					// If dates are yyyy-MM-dd, this gives the first day of to's month, so the
					// grade reported is the mean from that day up to to.
					int grade = getDrivingBehaviorGrade(to.substring(0, 8) + "01", to);
					for (IDrivingBehaviorOptimizationListener l : listeners) {
						l.OnBadDrivingHabitsTimesChange();
						l.OnDrivingBehaviorGradeChange(grade);
					}
				}
				// Finish is sent on every answer, including failures.
				for (IDrivingBehaviorOptimizationListener l : listeners) {
					l.OnDrivingBehaviorOptimizationLoadingDataFinish();
				}
			}
		}, from, to);
	}

	@Override
	public void ClearCache() {
		// Only rows are deleted; the file, the schema and the open handle stay.
		db().execSQL("DELETE FROM driving_behavior");
	}
}
