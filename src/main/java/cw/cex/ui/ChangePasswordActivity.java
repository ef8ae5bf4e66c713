/*
 * Checks the three password fields and sends the old and new passwords as MD5 hashes through the
 * current connection director, then reacts to the result. On success the new hash is stored in the
 * current device's preferences before the screen closes. Cancel withdraws the listener, so a late
 * answer is not handled by a finished screen.
 */
package cw.cex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IChangePassword;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.KeyValuePair;
import cw.cex.ui.util.MD5Tool;

/** 修改当前设备的登录密码 */
public class ChangePasswordActivity extends Activity implements IChangePassword, View.OnClickListener {
	private EditText mOldPassword, mNewPassword, mConfirmPassword;
	/**
	 * The new hash is kept from the send until the answer, so the stored preference matches what
	 * was sent to the platform.
	 */
	private String mNewMd5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		mOldPassword = (EditText) findViewById(R.id.oldPassword);
		mNewPassword = (EditText) findViewById(R.id.newPassword);
		mConfirmPassword = (EditText) findViewById(R.id.confirmPassword);
		findViewById(R.id.savePasswordBtn).setOnClickListener(this);
		findViewById(R.id.cancelPasswordBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Cancel first withdraws this screen from the director, so a reply that arrives after
		// finish() is not passed here.
		if (v.getId() == R.id.cancelPasswordBtn) {
			CEXContext.getConnectionDirector().requestCancelChangePassword(this);
			finish();
			return;
		}
		String oldPass = mOldPassword.getText().toString().trim();
		String newPass = mNewPassword.getText().toString().trim();
		String confirm = mConfirmPassword.getText().toString().trim();
		// Checks run in order on the trimmed text: any field empty, a new password under 6
		// characters, then a mismatched confirmation; e.g. "abc12" fails the length check.
		if (oldPass.equals("") || newPass.equals("") || confirm.equals("")) {
			show(R.string.password_not_null);
		} else if (newPass.length() < 6) {
			show(R.string.password_less_6);
		} else if (!newPass.equals(confirm)) {
			show(R.string.new_password_error);
		} else {
			// 与登录相同，密码以MD5发送
			mNewMd5 = MD5Tool.md5(newPass);
			// false means the request was not queued, which happens when the director is not
			// logged in.
			if (!CEXContext.getConnectionDirector().requestServerChangePassword(this, MD5Tool.md5(oldPass), mNewMd5)) {
				show(R.string.change_password_fail);
			}
		}
	}

	@Override
	public void OnChangePasswordResult(int result) {
		// The director posts this call to the main thread, so toasts and finish() can run
		// directly.
		if (result == IChangePassword.RESULT_OK) {
			CEXContext.getPreference(CEXContext.getCurrentCexNumber()).setPreference(
					new KeyValuePair(IPreference.KEY_PASSWORD, mNewMd5));
			show(R.string.change_password_sucess);
			finish();
		} else if (result == RESULT_OLD_PASSWORD_ERROR) {
			show(R.string.old_password_error);
		} else {
			show(R.string.change_password_fail);
		}
	}

	private void show(int resId) {
		Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
	}
}
