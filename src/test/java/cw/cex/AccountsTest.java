/*
 * Drives the account screens through AppHost against a local PlatformServer, started in setUp.
 * Each test walks from the splash or main screen by typing into fields and clicking, then lets app
 * time pass so the next screen opens. Assertions read the screen that stands after the wait, the
 * latest toast, the server's request log and the config and preferences held by CEXContext.
 * tearDown empties CEXContext's static caches, so no state carries from one test to the next.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.IPreference;
import cw.cex.ui.ChangePasswordActivity;
import cw.cex.ui.LoginAvtivity;
import cw.cex.ui.MainActivity;
import cw.cex.ui.ProjectMenuActivity;
import cw.cex.ui.RegisterActivity;
import cw.cex.ui.ServerChoiceActivity;
import cw.cex.ui.SettingsActivity;
import cw.cex.ui.SplashActivity;
import cw.cex.ui.util.MD5Tool;

/** Register a user, change the password, project menu and server choice. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private AppHost host;
	/**
	 * The server's port, picked free by startPlatform(0); the server-choice test types it in as
	 * the test server's port.
	 */
	private int port;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		port = host.startPlatform(0);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	/**
	 * Returns whatever screen stands after 2 s of app time; callers expect the splash to have
	 * moved on to login by then.
	 */
	private Activity loginScreen() throws Exception {
		host.launch(SplashActivity.class);
		return host.settle(2000);
	}

	/**
	 * Acts on host.current, so the field must be on the screen shown now; a missing id or a view
	 * that is not an EditText fails with an exception.
	 */
	private void type(int id, String text) {
		((EditText) host.current.findViewById(id)).setText(text);
	}

	private Activity click(int id, long ms) throws Exception {
		host.current.findViewById(id).performClick();
		return host.settle(ms);
	}

	/**
	 * The returned screen shows where the login led, e.g. MainActivity or ProjectMenuActivity.
	 */
	private Activity login(String user, String password) throws Exception {
		type(R.id.LOGINID, user);
		type(R.id.LOGINPASSWORD, password);
		return click(R.id.loginOK, 2000);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast().toString();
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	/**
	 * Matches rows by identity with the very Preference object for key and clicks every match; a
	 * key not on the screen clicks nothing, and the current screen is still returned after the
	 * wait.
	 */
	private Activity clickPreference(String key) throws Exception {
		PreferenceActivity a = (PreferenceActivity) host.current;
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == a.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		return host.settle(500);
	}

	private Activity registerScreen() throws Exception {
		loginScreen();
		return click(R.id.loginREGISTER, 500);
	}

	private Activity register(String name, String pass1, String pass2) throws Exception {
		type(R.id.registerID, name);
		type(R.id.password1, pass1);
		type(R.id.password2, pass2);
		return click(R.id.applicationID, 1000);
	}

	/**
	 * Logs in as demo with 123456, opens the grid module titled R.string.more, which must be the
	 * settings screen, and taps its change-password entry.
	 */
	private Activity changePasswordScreen() throws Exception {
		assertTrue(host.openModule(host.loginAs("demo"), R.string.more) instanceof SettingsActivity);
		return clickPreference("change_password_setting");
	}

	private Activity changePassword(String old, String password, String confirm) throws Exception {
		type(R.id.oldPassword, old);
		type(R.id.newPassword, password);
		type(R.id.confirmPassword, confirm);
		return click(R.id.savePasswordBtn, 1000);
	}

	@Test
	public void registerReturnsTheNameToLoginWhereTheNewUserLogsIn() throws Exception {
		assertTrue(registerScreen() instanceof RegisterActivity);
		Activity login = register("car42", "abc123", "abc123");
		assertTrue(login instanceof LoginAvtivity);
		assertEquals(text(R.string.register_sucess), toast());
		// The login screen comes back with the new name already in its ID field.
		assertEquals("car42", ((EditText) login.findViewById(R.id.LOGINID)).getText().toString());
		assertTrue(login("car42", "abc123") instanceof MainActivity);
		assertEquals("car42", CEXContext.getCurrentCexNumber());
	}

	@Test
	public void registerErrorsShowTheirMessageAndStay() throws Exception {
		registerScreen();
		// The error cases run in turn on one register screen; each leaves it open and shows a
		// toast.
		register("car42", "", "abc123");
		assertEquals(text(R.string.password_not_null), toast());
		register("wren5", "abc", "abc");
		assertEquals(text(R.string.password_less_6), toast());
		// Checked after the two local cases only: an empty or short password is rejected before
		// any REGISTER request reaches the server.
		assertTrue(host.server.requests.stream().noneMatch(r -> r.startsWith("REGISTER")));
		register("car42", "abc123", "abc124");
		assertEquals(text(R.string.enter_password_fail), toast());
		// demo is already known to the platform server, so the server reports it as registered.
		register("demo", "abc123", "abc123");
		assertEquals(text(R.string.device_already_register), toast());
		// With the server stopped, registration cannot complete: the screen stays and the failure
		// toast shows.
		host.server.stop();
		assertTrue(register("car42", "abc123", "abc123") instanceof RegisterActivity);
		assertEquals(text(R.string.register_false), toast());
	}

	@Test
	public void changePasswordFromSettingsStoresTheNewOne() throws Exception {
		assertTrue(changePasswordScreen() instanceof ChangePasswordActivity);
		assertTrue(changePassword("123456", "654321", "654321") instanceof SettingsActivity);
		assertEquals(text(R.string.change_password_sucess), toast());
		// The stored password is the MD5 of the new one, not its plain text.
		assertEquals(MD5Tool.md5("654321"),
				CEXContext.getPreference("demo").getPreference(IPreference.KEY_PASSWORD).getValue());
	}

	@Test
	public void changePasswordErrorsShowTheirMessageAndCancelLeaves() throws Exception {
		changePasswordScreen();
		changePassword("123456", "", "");
		assertEquals(text(R.string.password_not_null), toast());
		changePassword("123456", "654", "654");
		assertEquals(text(R.string.password_less_6), toast());
		changePassword("123456", "654321", "654322");
		assertEquals(text(R.string.new_password_error), toast());
		// The old password must match: 111111 against the stored 123456 is refused and the screen
		// stays.
		assertTrue(changePassword("111111", "654321", "654321") instanceof ChangePasswordActivity);
		assertEquals(text(R.string.old_password_error), toast());
		assertTrue(click(R.id.cancelPasswordBtn, 500) instanceof SettingsActivity);
		// Neither the failed attempts nor cancelling changed the stored hash.
		assertEquals(MD5Tool.md5("123456"),
				CEXContext.getPreference("demo").getPreference(IPreference.KEY_PASSWORD).getValue());
	}

	@Test
	public void projectCodeOpensServerChoiceWhoseTestServerLoginUses() throws Exception {
		loginScreen();
		// An empty ID with this password opens the project menu instead of logging in.
		Activity menu = login("", "*(0607)#");
		assertTrue(menu instanceof ProjectMenuActivity);
		assertEquals(text(R.string.projectmenu), ((TextView) menu.findViewById(R.id.TextTitle)).getText().toString());
		assertTrue(clickPreference("server_choice") instanceof ServerChoiceActivity);
		// Binding port 0 and closing the socket yields a port nothing listens on. Typed in as the
		// formal server's port, it leaves the test-server settings as the way to reach the
		// platform server.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		type(R.id.etFormalServersPort, String.valueOf(closed.getLocalPort()));
		type(R.id.etTestServersIp, "127.0.0.1");
		// 70000 is above 65535, the highest TCP port, so saving is refused with an error on that
		// field and the config stays on the formal server.
		type(R.id.etTestServersPort, "70000");
		// settle(0) still runs one 50 ms step, enough for the radio button's click to take effect.
		click(R.id.radioBtnTest, 0);
		assertTrue(click(R.id.btnSave, 200) instanceof ServerChoiceActivity);
		assertNotNull(((EditText) host.current.findViewById(R.id.etTestServersPort)).getError());
		IGlobalConfig config = CEXContext.getGlobalConfig();
		assertFalse(config.isTestServer());
		type(R.id.etTestServersPort, String.valueOf(port));
		assertTrue(click(R.id.btnSave, 200) instanceof ProjectMenuActivity);
		// The config fetched before the save now reports the test server and its port, so the save
		// updates that same instance.
		assertTrue(config.isTestServer());
		assertEquals(port, config.getTestServerPort());
		Activity login = click(R.id.btnBack, 200);
		assertEquals(text(R.string.denglu_T), ((TextView) login.findViewById(R.id.TextTitle)).getText().toString());
		// Login as demo now succeeds by reaching the server on the test-server port.
		assertTrue(login("demo", "123456") instanceof MainActivity);
	}
}
