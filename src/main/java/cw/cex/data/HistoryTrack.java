/*
 * ClearCache opens the device's history_track.db and runs the whole raw history_track resource as
 * one statement, so the table exists. It then deletes every row and closes the file. No handle is
 * kept between calls.
 */
package cw.cex.data;

import android.database.sqlite.SQLiteDatabase;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IDataStorageLocation;
import cw.cex.integrate.IHistoryTrack;

import java.io.File;
import java.util.Scanner;

/** The history-track store in the device folder (schema raw history_track); ClearCache empties it. */
public class HistoryTrack implements IHistoryTrack, IDataStorageLocation {

	private String mCexNumber;

	public HistoryTrack(String cexNumber) {
		mCexNumber = cexNumber;
	}

	@Override
	public void ClearCache() {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(CEXContext.getGlobalConfig()
				.getDeviceDataPath(mCexNumber), "history_track.db"), null);
		Scanner s = new Scanner(CEXContext.getGlobalConfig().getSavedContext().getResources()
				.openRawResource(R.raw.history_track), "UTF-8").useDelimiter("\\A");
		db.execSQL(s.next());
		s.close();
		db.delete("history_track", null, null);
		db.close();
	}
}
