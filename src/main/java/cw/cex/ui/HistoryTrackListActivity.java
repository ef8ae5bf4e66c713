/*
 * Lists the track points handed over in the intent and reports back which button closed the
 * screen. The result code is derived once in onCreate from the calling class and used by the play
 * button, the back button and the back key. Each point becomes one row of time, speed, direction
 * and elevation.
 */
package cw.cex.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.integrate.HistoryTrackData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the track points a map screen passes in ("data"). Play answers resultCode = the caller's
 * request code, back answers request code + 1 (the map screens switch on resultCode).
 */
public class HistoryTrackListActivity extends Activity {

	private int mRequestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.historydata);
		// No extra tells the callers apart: their request codes are 10 Google, 14 Baidu, 12 MapABC.
		ComponentName caller = getCallingActivity();
		// getCallingActivity() is null unless the screen was started for a result, and then, as
		// for any unknown caller, the code falls to 12; e.g. HistoryTrackBMActivity gets 14 for
		// play and 15 for back.
		String name = caller == null ? "" : caller.getClassName();
		mRequestCode = name.equals(HistoryTrackActivity.class.getName()) ? 10 : name
				.equals(HistoryTrackBMActivity.class.getName()) ? 14 : 12;
		((TextView) findViewById(R.id.TextTitle)).setText(R.string.his_data);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				answer(mRequestCode + 1);
			}
		});
		ImageButton btnHome = (ImageButton) findViewById(R.id.btnHome);
		btnHome.setVisibility(View.VISIBLE);
		btnHome.setImageResource(R.drawable.play_play_selector);
		btnHome.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				answer(mRequestCode);
			}
		});
		// Callers must put the points in the extra "data", because the extras are read here
		// without a check.
		ArrayList<HistoryTrackData> datas = getIntent().getExtras().getParcelableArrayList("data");
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (HistoryTrackData data : datas) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("time", data.getTrackTime());
			// The cast to int drops the fraction, e.g. 42.7 shows as 42.
			row.put("speed", (int) data.getTrackSpeed());
			row.put("direction", data.getTrackDirection());
			row.put("elevation", data.getTrackElevation());
			rows.add(row);
		}
		((ListView) findViewById(R.id.historyListView)).setAdapter(new SimpleAdapter(this, rows,
				R.layout.historyitem, new String[] { "time", "speed", "direction", "elevation" }, new int[] {
						R.id.tvTime, R.id.tvSpeed, R.id.tvDirection, R.id.tvElevation }));
	}

	/**
	 * setResult must come before finish() for the caller to receive the code.
	 */
	private void answer(int resultCode) {
		setResult(resultCode);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key gives the same result as the back button instead of the default cancel
		// result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			answer(mRequestCode + 1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
