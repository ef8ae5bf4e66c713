/*
 * Exercises the user management list for several devices, each logged in through the login screen
 * against the local platform. Most tests start from twoUsers: manageUsers launches the app from
 * the splash screen and logs in if needed, then the new-user button logs demo2 in, and that
 * returns to the list with demo2 as the default. Helpers find a row by its username text and click
 * its online switch or remember box, then wait; answer fills the latest password dialog.
 * Assertions check both the rows and the saved configuration and per-user connection states behind
 * them.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.integrate.IPreference;
import cw.cex.ui.DrivingSecretaryActivity;
import cw.cex.ui.LoginAvtivity;
import cw.cex.ui.MainActivity;
import cw.cex.ui.ManageUserActivity;
import cw.cex.ui.SplashActivity;
import cw.cex.ui.util.MD5Tool;

/** Manage several cars/users, with demo and demo2 saved by logging in. */
@RunWith(RobolectricTestRunner.class)
public class ManageUsersTest {
	private AppHost host;
	/**
	 * Assertions read saved users, defaults and auto-login lists through this config.
	 */
	private final IGlobalConfig config = CEXContext.getGlobalConfig();

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startPlatform(0);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	/**
	 * Every user in these tests logs in with the password 123456, which is also the password demo3
	 * registers with.
	 */
	private Activity login(String user) throws Exception {
		((EditText) host.current.findViewById(R.id.LOGINID)).setText(user);
		((EditText) host.current.findViewById(R.id.LOGINPASSWORD)).setText("123456");
		host.current.findViewById(R.id.loginOK).performClick();
		return host.settle(2000);
	}

	/** Starts the app (logging in the user the login screen shows, demo when none) and opens user management as the car button does. */
	private Activity manageUsers() throws Exception {
		// The splash screen may land directly on the main screen (auto-login) or on the login
		// screen; a prefilled login id is used, otherwise demo.
		host.launch(SplashActivity.class);
		Activity main = host.settle(2000);
		if (main instanceof LoginAvtivity) {
			String user = ((EditText) main.findViewById(R.id.LOGINID)).getText().toString();
			main = login(user.isEmpty() ? "demo" : user);
		}
		((MainActivity) main).showMuiltUserWindow();
		return host.settle(500);
	}

	/** demo logged in first, demo2 added with the new-user button: demo2 is the default. */
	private Activity twoUsers() throws Exception {
		manageUsers();
		assertTrue(click(R.id.multiuser_btn_new) instanceof LoginAvtivity);
		return login("demo2");
	}

	private Activity click(int id) throws Exception {
		host.current.findViewById(id).performClick();
		return host.settle(1000);
	}

	private ListView list() {
		return (ListView) host.current.findViewById(R.id.multiuser_listview);
	}

	private int position(String user) {
		for (int i = 0; i < list().getCount(); i++) {
			if (text(row(i), R.id.multiuser_username).equals(user)) {
				return i;
			}
		}
		return -1;
	}

	private View row(int position) {
		// A ListView only holds its visible rows as children, so the position is made relative to
		// the first visible one; an unknown user (-1) gives a null row.
		return list().getChildAt(position - list().getFirstVisiblePosition());
	}

	private View row(String user) {
		return row(position(user));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int image(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void clickIn(String user, int id) throws Exception {
		row(user).findViewById(id).performClick();
		host.settle(1000);
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void answer(String password) throws Exception {
		((EditText) dialog().findViewById(R.id.inputPassword)).setText(password);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(1000);
	}

	private int state(String user) {
		return CEXContext.getConnectionDirector(user).getConnectionState();
	}

	private String s(int id) {
		return host.app.getString(id);
	}

	@Test
	public void listShowsEveryDeviceAndFollowsTheirStatesLive() throws Exception {
		Activity m = twoUsers();
		assertTrue(m instanceof ManageUserActivity);
		assertEquals(2, list().getCount());
		for (String user : new String[] { "demo", "demo2" }) {
			assertEquals(s(R.string.connect_ok), text(row(user), R.id.multiuser_state));
			assertEquals(R.drawable.muiltuser_connection, image(row(user), R.id.multiuser_Head));
			assertEquals(R.drawable.multiuser_switch_on, image(row(user), R.id.multiuser_isLanded));
			assertTrue(((CheckBox) row(user).findViewById(R.id.multiuser_isRemember)).isChecked());
		}
		// Only the default device's row uses the pressed background.
		assertEquals(R.drawable.btn_bg_pressed, shadowOf(row("demo2").getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.btn_bg_normal, shadowOf(row("demo").getBackground()).getCreatedFromResId());
		assertEquals("demo2", text(m, R.id.multiuser_txt_username));
		assertEquals(s(R.string.connect_ok), text(m, R.id.multiuser_txt_state));
		// Stopping the platform updates both the row and the header to connect_false while the
		// screen stays open.
		host.server.stop();
		host.settle(500);
		assertEquals(s(R.string.connect_false), text(row("demo"), R.id.multiuser_state));
		assertEquals(s(R.string.connect_false), text(m, R.id.multiuser_txt_state));
	}

	@Test
	public void tappedDeviceBecomesTheDefaultAndStaysSoAfterLeaving() throws Exception {
		Activity m = twoUsers();
		// Tapping a row makes it the default at once, and the choice is still in effect on the
		// main screen after leaving.
		list().performItemClick(row("demo"), position("demo"), position("demo"));
		host.settle(200);
		assertEquals("demo", text(m, R.id.multiuser_txt_username));
		assertEquals(R.drawable.btn_bg_pressed, shadowOf(row("demo").getBackground()).getCreatedFromResId());
		Activity main = click(R.id.btnBack);
		assertTrue(main instanceof MainActivity);
		assertEquals("demo", config.getDefaultDeviceUserName());
		assertEquals("(demo)" + s(R.string.connect_ok), text(main, R.id.ic_connect_text));
	}

	@Test
	public void switchTakesOfflineAndBringsRememberedOnlineWithItsStoredPassword() throws Exception {
		twoUsers();
		// The switch takes demo offline: state 7, connect_stop in its row, and demo removed from
		// the auto-login list.
		clickIn("demo", R.id.multiuser_isLanded);
		assertEquals(7, state("demo"));
		assertEquals(s(R.string.connect_stop), text(row("demo"), R.id.multiuser_state));
		assertEquals(Arrays.asList("demo2"), config.getAutoLoginUsers());
		// After a full restart with a new platform, switching demo back on uses its stored
		// password with no dialog, giving state 2 and auto-login for both users.
		host.shutdown();
		host.startPlatform(0);
		manageUsers();
		clickIn("demo", R.id.multiuser_isLanded);
		assertEquals(2, state("demo"));
		assertEquals(s(R.string.connect_ok), text(row("demo"), R.id.multiuser_state));
		assertEquals(Arrays.asList("demo", "demo2"), config.getAutoLoginUsers());
	}

	@Test
	public void switchAsksForThePasswordWhenNoneIsRemembered() throws Exception {
		twoUsers();
		// With the device offline and its password forgotten, switching it on must ask for the
		// password, and the answer logs it in.
		clickIn("demo", R.id.multiuser_isLanded);
		clickIn("demo", R.id.multiuser_isRemember);
		clickIn("demo", R.id.multiuser_isLanded);
		assertTrue(dialog().isShowing());
		answer("123456");
		assertEquals(2, state("demo"));
		assertEquals(s(R.string.connect_ok), text(row("demo"), R.id.multiuser_state));
	}

	@Test
	public void rememberBoxRemembersOnlineDevicesAsksForOfflineOnesAndForgets() throws Exception {
		twoUsers();
		// For an online device, the box forgets the password and then remembers it again without
		// asking.
		clickIn("demo", R.id.multiuser_isRemember);
		assertEquals(Arrays.asList("demo2"), config.getSavePasswordUserList());
		clickIn("demo", R.id.multiuser_isRemember);
		assertEquals(Arrays.asList("demo", "demo2"), config.getSavePasswordUserList());
		// For an offline device, the second click asks for a password; the device stays out of the
		// list until the answer, and then its MD5 is stored as KEY_PASSWORD.
		clickIn("demo2", R.id.multiuser_isLanded);
		clickIn("demo2", R.id.multiuser_isRemember);
		clickIn("demo2", R.id.multiuser_isRemember);
		assertEquals(Arrays.asList("demo"), config.getSavePasswordUserList());
		answer("abc");
		assertEquals(Arrays.asList("demo", "demo2"), config.getSavePasswordUserList());
		assertEquals(MD5Tool.md5("abc"), CEXContext.getPreference("demo2").getPreference(IPreference.KEY_PASSWORD).getValue());
	}

	@Test
	public void allOfflineBehindAShortWaitThenAllOnlineAfterARestart() throws Exception {
		twoUsers();
		// Cancel takes every device offline and empties auto-login; a wait popup follows, and the
		// loop gives it up to 300 × 100 ms to close.
		click(R.id.multiuser_btn_cancel);
		assertEquals(7, state("demo"));
		assertEquals(7, state("demo2"));
		assertTrue(config.getAutoLoginUsers().isEmpty());
		for (int i = 0; i < 300 && shadowOf(host.app).getLatestPopupWindow().isShowing(); i++) {
			host.settle(100);
		}
		assertFalse(shadowOf(host.app).getLatestPopupWindow().isShowing());
		host.shutdown();
		host.startPlatform(0);
		manageUsers();
		// After a restart, the login-all button brings both remembered devices back to state 2.
		click(R.id.multiuser_btn_login);
		assertEquals(2, state("demo"));
		assertEquals(2, state("demo2"));
		assertEquals(s(R.string.connect_ok), text(row("demo"), R.id.multiuser_state));
	}

	@Test
	public void allOnlineAsksWhenSomeAreRememberedAndWarnsWhenNone() throws Exception {
		twoUsers();
		click(R.id.multiuser_btn_cancel);
		clickIn("demo2", R.id.multiuser_isRemember);
		// With only demo remembered, login-all asks onlineOrNot first, and confirming brings only
		// demo online while demo2 stays at 7.
		click(R.id.multiuser_btn_login);
		assertEquals(s(R.string.onlineOrNot), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(1000);
		assertEquals(2, state("demo"));
		assertEquals(7, state("demo2"));
		clickIn("demo", R.id.multiuser_isRemember);
		// Once neither device is remembered, login-all warns noSavepwdUser instead.
		click(R.id.multiuser_btn_login);
		assertEquals(s(R.string.noSavepwdUser), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void newUserLogsInFromHereAndIsListed() throws Exception {
		manageUsers();
		assertEquals(1, list().getCount());
		Activity login = click(R.id.multiuser_btn_new);
		// The login screen is told through the "Activity" extra to return to the list after
		// logging in.
		assertEquals("ManageUserActivity", login.getIntent().getStringExtra("Activity"));
		assertTrue(login("demo2") instanceof ManageUserActivity);
		assertEquals(2, list().getCount());
		assertEquals(s(R.string.connect_ok), text(row("demo2"), R.id.multiuser_state));
	}

	private void delete(String user) throws Exception {
		// The long-click listener is called directly and must ask delOrNot followed by the user
		// name and "?".
		list().getOnItemLongClickListener().onItemLongClick(list(), row(user), position(user), position(user));
		assertEquals(s(R.string.delOrNot) + user + "?", shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(500);
	}

	@Test
	public void longPressDeletesADeviceButNotTheLast() throws Exception {
		twoUsers();
		delete("demo");
		// Deleting demo removes its connection director and its saved user name.
		for (IConnectionDirector d : CEXContext.getAllIConnectionDiretor()) {
			assertFalse(d.getCexNumber().equals("demo"));
		}
		assertEquals(Arrays.asList("demo2"), Arrays.asList(config.getAllDeviceUserName()));
		assertEquals(1, list().getCount());
		AlertDialog before = dialog();
		// Long-pressing the only remaining device opens no new dialog, so the latest dialog is
		// still the old one, and nothing is deleted.
		list().getOnItemLongClickListener().onItemLongClick(list(), row("demo2"), 0, 0);
		assertSame(before, dialog());
		assertEquals(1, list().getCount());
		assertEquals(Arrays.asList("demo2"), Arrays.asList(config.getAllDeviceUserName()));
	}

	@Test
	public void deletingTheDefaultDeviceMakesAnotherTheDefault() throws Exception {
		Activity m = twoUsers();
		// Deleting the default device moves the default to the one that is left, in the config,
		// the header and the pressed row alike.
		delete("demo2");
		assertEquals("demo", config.getDefaultDeviceUserName());
		assertEquals("demo", text(m, R.id.multiuser_txt_username));
		assertEquals(R.drawable.btn_bg_pressed, shadowOf(row("demo").getBackground()).getCreatedFromResId());
		assertEquals("(demo)" + s(R.string.connect_ok), text(click(R.id.btnBack), R.id.ic_connect_text));
	}

	/** Exit with both devices off the network: no device's connection thread is left running. */
	@Test
	public void exitEndsEveryDevicesConnectionThread() throws Exception {
		twoUsers();
		host.server.stop();
		host.settle(500);
		// click returns the main screen, whose own back button then opens the exit popup.
		click(R.id.btnBack).findViewById(R.id.btnBack).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btnLogout).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(500);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The pattern matches exactly the threads named for demo and demo2; each gets up to 2
			// s to end.
			if (t.getName().matches("ConnectionDirector-demo2?")) {
				t.join(2000);
				assertFalse(t.getName(), t.isAlive());
			}
		}
	}

	@Test
	public void helpFromDrivingSecretaryShowsTheExplanation() throws Exception {
		assertTrue(host.openModule(host.loginAs("demo"), R.string.drivingSecreatary) instanceof DrivingSecretaryActivity);
		// From the driving secretary screen, the manage button opens the same user list, and its
		// home button shows the multi-user explanation.
		assertTrue(click(R.id.btn_manage_muiltuser) instanceof ManageUserActivity);
		click(R.id.btnHome);
		assertTrue(host.popupTexts().contains(s(R.string.mulituser_explain1)));
	}

	@Test
	public void longPressAsksToDeleteWithoutMakingTheRowTheDefault() throws Exception {
		Activity m = twoUsers();
		float x = list().getWidth() / 2f, y = row("demo").getTop() + row("demo").getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// A real touch held for 1000 ms at the row's centre, longer than the long-press delay,
		// must raise the delete prompt without the release counting as a tap.
		list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		host.settle(1000);
		list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		host.settle(200);
		assertEquals(s(R.string.delOrNot) + "demo?", shadowOf(dialog()).getMessage().toString());
		assertEquals("demo2", text(m, R.id.multiuser_txt_username));
	}

	@Test
	public void deletingAnEarlierDeviceKeepsTheTappedOneCurrent() throws Exception {
		Activity m = twoUsers();
		click(R.id.multiuser_btn_new);
		// demo3 is registered and logged in from the list, making three rows; demo2 is then tapped
		// as the default.
		click(R.id.loginREGISTER);
		((EditText) host.current.findViewById(R.id.registerID)).setText("demo3");
		((EditText) host.current.findViewById(R.id.password1)).setText("123456");
		((EditText) host.current.findViewById(R.id.password2)).setText("123456");
		click(R.id.applicationID);
		login("demo3");
		list().performItemClick(row("demo2"), position("demo2"), position("demo2"));
		// Deleting demo, a row above the default, shifts the positions, but demo2 must stay
		// current.
		delete("demo");
		assertEquals("demo2", text(m, R.id.multiuser_txt_username));
		assertEquals("(demo2)" + s(R.string.connect_ok), text(click(R.id.btnBack), R.id.ic_connect_text));
	}

	@Test
	public void rememberingAnOfflineDeviceAgainGoesOnlineWithTheNewPassword() throws Exception {
		twoUsers();
		// demo2 goes offline, and remembering it again stores "abc"; forgetting and remembering
		// once more stores 123456, which replaces "abc", so the switch connects (state 2).
		clickIn("demo2", R.id.multiuser_isLanded);
		clickIn("demo2", R.id.multiuser_isRemember);
		clickIn("demo2", R.id.multiuser_isRemember);
		answer("abc");
		clickIn("demo2", R.id.multiuser_isRemember);
		clickIn("demo2", R.id.multiuser_isRemember);
		answer("123456");
		clickIn("demo2", R.id.multiuser_isLanded);
		assertEquals(2, state("demo2"));
	}
}
