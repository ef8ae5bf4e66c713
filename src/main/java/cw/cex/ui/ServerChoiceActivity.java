/*
 * Edits the formal and test server addresses and ports, and chooses which of the two is active.
 * showConfig fills the fields from the global config at start and on Reset. Save validates both
 * ports, writes all five values back to the config and closes; if a port is bad, it marks that
 * field and stays open.
 */
package cw.cex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IGlobalConfig;

/** 工程菜单：选择正式或测试服务器并设置其地址和端口 */
public class ServerChoiceActivity extends Activity implements View.OnClickListener {
	private RadioButton mFormal, mTest;
	private EditText mFormalIp, mFormalPort, mTestIp, mTestPort;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_choice);
		mFormal = (RadioButton) findViewById(R.id.radioBtnFormal);
		mTest = (RadioButton) findViewById(R.id.radioBtnTest);
		mFormalIp = (EditText) findViewById(R.id.etFormalServersIp);
		mFormalPort = (EditText) findViewById(R.id.etFormalServersPort);
		mTestIp = (EditText) findViewById(R.id.etTestServersIp);
		mTestPort = (EditText) findViewById(R.id.etTestServersPort);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnReset).setOnClickListener(this);
		showConfig();
	}

	private void showConfig() {
		IGlobalConfig config = CEXContext.getGlobalConfig();
		mFormalIp.setText(config.getServerIP());
		mFormalPort.setText(String.valueOf(config.getServerPort()));
		mTestIp.setText(config.getTestServerIP());
		mTestPort.setText(String.valueOf(config.getTestServerPort()));
		mFormal.setChecked(!config.isTestServer());
		mTest.setChecked(config.isTestServer());
	}

	@Override
	public void onClick(View v) {
		// Reset discards edits by reloading the saved values.
		if (v.getId() == R.id.btnReset) {
			showConfig();
			return;
		}
		int formalPort = port(mFormalPort);
		int testPort = port(mTestPort);
		// Only the first invalid port gets an error, and nothing is saved until both ports pass.
		if (formalPort < 0) {
			mFormalPort.setError(getString(R.string.server_port));
		} else if (testPort < 0) {
			mTestPort.setError(getString(R.string.server_port));
		} else {
			IGlobalConfig config = CEXContext.getGlobalConfig();
			config.setServerIP(mFormalIp.getText().toString().trim());
			config.setServerPort(formalPort);
			config.setTestServerIP(mTestIp.getText().toString().trim());
			config.setTestServerPort(testPort);
			// The test server is active exactly when its radio button is checked; otherwise the
			// formal one is.
			config.setTestServer(mTest.isChecked());
			finish();
		}
	}

	/** 1..65535，否则 -1 */
	private static int port(EditText et) {
		try {
			// Spaces are trimmed first, so " 8080 " gives 8080, while "0", "70000" and "abc" all
			// give -1.
			int port = Integer.parseInt(et.getText().toString().trim());
			return port > 0 && port <= 65535 ? port : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
