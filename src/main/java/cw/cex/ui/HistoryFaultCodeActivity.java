/*
 * Shows the current device's stored fault codes in a list. onCreate registers the screen as a
 * listener on that device's FaultCode and asks it to load the history; OnLoadedFaultCodeData then
 * fills the list, and a new scan result triggers a fresh load. onDestroy removes the listener, so
 * the screen is not called back after it is gone.
 */
package cw.cex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import cw.cex.data.FaultCode;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.FaultCodeData;
import cw.cex.integrate.IFaultCode;
import cw.cex.integrate.IFaultCodeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The fault codes found by earlier scans of the current device, with their times and details.
 */
public class HistoryFaultCodeActivity extends Activity implements IFaultCodeListener {

	private FaultCode mFaultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.history_faultcode);
		((TextView) findViewById(R.id.TextTitle)).setText(R.string.fault_history);
		((ImageButton) findViewById(R.id.btnBack)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mFaultCode = (FaultCode) CEXContext.getFaultCode(CEXContext.getCurrentCexNumber());
		// The listener is added before the load is requested, so the loaded result is not missed.
		mFaultCode.addIFaultCodeListener(this);
		mFaultCode.loadHistoryFaultCodeData();
	}

	@Override
	protected void onDestroy() {
		mFaultCode.removeIFaultCodeListener(this);
		super.onDestroy();
	}

	/** A scan answered while this screen shows: its codes are in the history now. */
	public void OnIFaultCodeUpdate(IFaultCode obj, List<FaultCodeData> faultCodeData, byte batteryState) {
		mFaultCode.loadHistoryFaultCodeData();
	}

	/**
	 * Loading progress is not shown.
	 */
	public void OnLoadingFaultCodeData(IFaultCode obj, int i) {
	}

	/**
	 * Rebuilds the whole list on each call, so a later load replaces the rows instead of adding to
	 * them. A code without details shows the fault_nofind_information text. When there are no
	 * rows, the list is hidden and the noHistoryFaultCode view is shown instead.
	 */
	public void OnLoadedFaultCodeData(IFaultCode obj, List<FaultCodeData> faultCodeData) {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (FaultCodeData data : faultCodeData) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("code", data.getFaultCode());
			row.put("time", data.getFaultOccurTime());
			String details = obj.getFaultCodeDetails(data.getFaultCode());
			row.put("details", details == null ? getString(R.string.fault_nofind_information) : details);
			rows.add(row);
		}
		ListView list = (ListView) findViewById(R.id.historyFaultCodeList);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.faultcode_history_list,
				new String[] { "code", "time", "details" }, new int[] { R.id.histv01, R.id.histv02, R.id.histv03 }));
		list.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
		findViewById(R.id.noHistoryFaultCode).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
