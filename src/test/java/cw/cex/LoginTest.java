/*
 * Robolectric tests for start-up, login and its failures, calling the service centre, and
 * reconnecting, all against a local platform that host.startPlatform runs. The port startPlatform
 * returns is kept so a test can connect a second raw client or restart the platform on the same
 * port. Most tests run through splash, fill in the id and password, click OK and settle. They then
 * check the front activity, stored preferences, popup texts or the connection director's state,
 * which is compared as a raw number.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.NetworkChangedReceiver;
import cw.cex.ui.LoginAvtivity;
import cw.cex.ui.MainActivity;
import cw.cex.ui.SplashActivity;
import cw.cex.ui.util.MD5Tool;

/** Start, log in (and its error paths), call the service centre, automatic re-login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private AppHost host;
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
	 * After 2000 ms of settling, the splash has moved on to the login screen or, with saved
	 * credentials, to the main screen.
	 */
	private Activity start() throws Exception {
		host.launch(SplashActivity.class);
		return host.settle(2000);
	}

	private Activity login(String user, String password) throws Exception {
		Activity login = start();
		((EditText) login.findViewById(R.id.LOGINID)).setText(user);
		((EditText) login.findViewById(R.id.LOGINPASSWORD)).setText(password);
		login.findViewById(R.id.loginOK).performClick();
		return host.settle(2000);
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	@Test
	public void firstStartShowsSplashThenLoginWithFlowRemind() throws Exception {
		SplashActivity splash = host.launch(SplashActivity.class);
		assertNotNull(((ImageView) splash.findViewById(R.id.splashID)).getDrawable());
		Activity login = host.settle(2000);
		assertTrue(login instanceof LoginAvtivity);
		assertEquals("_default_", CEXContext.getGlobalConfig().getDefaultDeviceUserName());
		ShadowAlertDialog flow = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(flow.getMessage().toString().contains(text(R.string.app_name)));
		((CheckBox) flow.getView().findViewById(R.id.checkBox1)).performClick();
		// Ticking the box stores flow = false in "flowflag". The read defaults to true, so the
		// check fails if the key was never written.
		assertFalse(host.app.getSharedPreferences("flowflag", 0).getBoolean("flow", true));
	}

	@Test
	public void loginSavesUserAndOpensMain() throws Exception {
		Activity main = login("demo", "123456");
		assertTrue(main instanceof MainActivity);
		assertEquals("demo", CEXContext.getGlobalConfig().getDefaultDeviceUserName());
		IPreference pref = CEXContext.getPreference("demo");
		// The password is stored as the MD5 of the typed text, and the session id "1000" is the
		// value the local platform hands out.
		assertEquals(MD5Tool.md5("123456"), pref.getPreference(IPreference.KEY_PASSWORD).getValue());
		assertEquals("1000", pref.getPreference("main_sessionID").getValue());
		assertEquals("(demo)" + text(R.string.connect_ok), ((TextView) main.findViewById(R.id.ic_connect_text)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsConnectError() throws Exception {
		assertTrue(login("demo", "bad") instanceof LoginAvtivity);
		assertTrue(host.popupTexts().contains(text(R.string.connect_error)));
	}

	@Test
	public void platformDownShowsLoginFails() throws Exception {
		// With the platform stopped, the connection attempt is refused.
		host.server.stop();
		assertTrue(login("demo", "123456") instanceof LoginAvtivity);
		assertTrue(host.popupTexts().contains(text(R.string.login_fails)));
	}

	@Test
	public void platformSilentTimesOutAfter25s() throws Exception {
		// This socket accepts connections but never replies, so login waits. The 2000 ms inside
		// login plus 25000 ms more must pass the client's timeout.
		ServerSocket silent = new ServerSocket(0);
		CEXContext.getGlobalConfig().setServerPort(silent.getLocalPort());
		Activity login = login("demo", "123456");
		host.settle(25000);
		assertTrue(host.popupTexts().contains(text(R.string.login_fails)));
		silent.close();
	}

	@Test
	public void emptyPasswordSendsNothing() throws Exception {
		Activity login = login("demo", "");
		assertTrue(login instanceof LoginAvtivity);
		// No director registered for "demo" means no connection was attempted for an empty
		// password.
		for (IConnectionDirector d : CEXContext.getAllIConnectionDiretor()) {
			assertFalse("demo".equals(d.getCexNumber()));
		}
	}

	@Test
	public void loginElsewhereShowsAlreadyLogin() throws Exception {
		Activity main = login("demo", "123456");
		// A second raw client logs in as the same user with the same hash. The first session must
		// then report state 8 and show the already-logged-in text.
		Socket other = new Socket("127.0.0.1", port);
		PrintWriter out = new PrintWriter(other.getOutputStream(), true);
		out.println("1|LOGIN|demo|" + MD5Tool.md5("123456") + "|0|1.0");
		host.settle(1000);
		assertEquals(8, CEXContext.getConnectionDirector("demo").getConnectionState());
		assertEquals("(demo)" + text(R.string.main_already_login), ((TextView) main.findViewById(R.id.ic_connect_text)).getText().toString());
		other.close();
	}

	@Test
	public void callServiceCentre() throws Exception {
		Activity login = start();
		login.findViewById(R.id.loginCALL).performClick();
		Intent call = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + CEXContext.getGlobalConfig().getServiceCenterNumber(), call.getDataString());
		// A custom_service_number preference for the current user replaces the configured centre
		// number on the next call.
		CEXContext.getPreference(CEXContext.getCurrentCexNumber()).setPreference(new KeyValuePair("custom_service_number", "95500"));
		login.findViewById(R.id.loginCALL).performClick();
		assertEquals("tel:95500", shadowOf(host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void nextStartLogsInAgainAndNetworkChangeReconnects() throws Exception {
		login("demo", "123456");
		// The platform is restarted on the same port, so the saved credentials log in straight
		// from the splash to the main screen.
		host.shutdown();
		host.startPlatform(port);
		assertTrue(start() instanceof MainActivity);
		assertEquals(2, CEXContext.getConnectionDirector("demo").getConnectionState());
		// Stopping the platform moves the director from state 2 to 5 within 500 ms. After a
		// restart, the connectivity broadcast makes it reconnect back to 2.
		host.server.stop();
		host.settle(500);
		assertEquals(5, CEXContext.getConnectionDirector("demo").getConnectionState());
		host.startPlatform(port);
		new NetworkChangedReceiver().onReceive(host.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle(1000);
		assertEquals(2, CEXContext.getConnectionDirector("demo").getConnectionState());
	}
}
