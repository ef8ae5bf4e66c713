/*
 * Registers a new user. onClick validates the three fields and, once they are valid, opens a
 * dedicated connection director that sends the name with the MD5 hex of the password. The server
 * answer arrives in OnUserRegisterResult, which stops and deletes that director and clears
 * mDirector. On success it returns the name in the result intent and finishes; otherwise it shows
 * an error toast.
 */
package cw.cex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelberix.cex.module.R;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IUserRegisterListener;
import cw.cex.ui.util.MD5Tool;

/** 注册新用户：成功后带 "REGISTERNAME" 返回登录界面 */
public class RegisterActivity extends Activity implements IUserRegisterListener, View.OnClickListener {
	private EditText mUserName, mPassword1, mPassword2;
	// 只用于注册的连接，不与已保存设备的连接混用
	private static final String REGISTER_DIRECTOR = "_register_";
	private IConnectionDirector mDirector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mUserName = (EditText) findViewById(R.id.registerID);
		mPassword1 = (EditText) findViewById(R.id.password1);
		mPassword2 = (EditText) findViewById(R.id.password2);
		findViewById(R.id.applicationID).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name = mUserName.getText().toString().trim();
		String pass1 = mPassword1.getText().toString().trim();
		String pass2 = mPassword2.getText().toString().trim();
		// The checks run in order: empty fields, a password shorter than 6, then a mismatch; for
		// example "abc" fails the length check before the match is tested.
		if (name.equals("") || pass1.equals("") || pass2.equals("")) {
			show(R.string.password_not_null);
		} else if (pass1.length() < 6) {
			show(R.string.password_less_6);
		} else if (!pass1.equals(pass2)) {
			show(R.string.enter_password_fail);
		} else if (mDirector == null) {
			// 未登录即可注册，服务器地址取自全局配置
			mDirector = CEXContext.getConnectionDirector(REGISTER_DIRECTOR);
			mDirector.setStartType(IConnectionDirector.START_TYPE_USER_REGISTER);
			mDirector.requestUserRegister(this, name, MD5Tool.md5(pass1));
		}
	}

	@Override
	public void OnUserRegisterResult(String userName, int result) {
		mDirector.stop();
		CEXContext.deleteConnectionDirector(REGISTER_DIRECTOR);
		// Cleared so the user can submit again after a failure.
		mDirector = null;
		if (result == IUserRegisterListener.RESULT_OK) {
			show(R.string.register_sucess);
			// The caller reads the new user name from the REGISTERNAME extra.
			setResult(Activity.RESULT_OK, new Intent().putExtra("REGISTERNAME", userName));
			finish();
		} else if (result == RESULT_ALREADY_REGISTERED) {
			show(R.string.device_already_register);
		} else {
			show(R.string.register_false);
		}
	}

	private void show(int resId) {
		Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
	}
}
