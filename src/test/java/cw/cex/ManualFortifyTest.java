/*
 * Checks the manual fortify screen opened from the main grid: the plate, state text, button label
 * and picture it shows, the lock icon on the main screen, and the arm and disarm requests sent to
 * the platform. shown joins the four values with '/', so a single string compares against armed or
 * disarmed; after a click, settleUntil waits for the expected string. Two tests use QuietPlatform,
 * which gives no reply until the test calls answer, to check the 25 s timeout and that each
 * request gets its own timer.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cw.cex.integrate.CEXContext;
import cw.cex.stub.PlatformServer;
import cw.cex.ui.ManageUserActivity;
import cw.cex.ui.ManualFortifyActivity;
import cw.cex.ui.SplashActivity;

/** Manual fortify, reached from the main screen's grid. */
@RunWith(RobolectricTestRunner.class)
public class ManualFortifyTest {
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startPlatform(0);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	private Activity openFortify(String user) throws Exception {
		Activity screen = host.openModule(host.loginAs(user), R.string.Manualfortify);
		assertTrue(screen instanceof ManualFortifyActivity);
		return screen;
	}

	/** The screen's plate, state text, button text and picture. */
	private String shown(Activity a) {
		// The picture is compared by its resource entry name, e.g. car_locked_big.
		return ((TextView) a.findViewById(R.id.carId_tv)).getText() + "/" + ((TextView) a.findViewById(R.id.car_state_tv)).getText()
				+ "/" + ((TextView) a.findViewById(R.id.setFF_btn)).getText() + "/"
				+ a.getResources().getResourceEntryName(shadowOf(((ImageView) a.findViewById(R.id.car_locked_id)).getDrawable()).getCreatedFromResId());
	}

	private String mainLock(Activity main) {
		return main.getResources().getResourceEntryName(shadowOf(main.findViewById(R.id.state_1).getBackground()).getCreatedFromResId());
	}

	/** Lets time pass until the screen shows want (at most 2 s); a popup shown with it is still up. */
	private void settleUntil(Activity a, String want) throws Exception {
		// Each pass calls settle(0) and stops early on a match; if none comes, the caller's next
		// assertEquals shows the difference.
		for (int i = 0; i < 40 && !want.equals(shown(a)); i++)
			host.settle(0);
	}

	private String armed(String plate) {
		return plate + "/" + text(R.string.vehicles_already_fortify) + "/" + text(R.string.cancelFF) + "/car_locked_big";
	}

	private String disarmed(String plate) {
		return plate + "/" + text(R.string.undefended_vehicles) + "/" + text(R.string.startupFF) + "/car_unlocked_big";
	}

	@Test
	public void showsPlatformStateHereAndOnMainScreen() throws Exception {
		Activity main = host.loginAs("demo");
		assertEquals("ic_car_locked", mainLock(main));
		assertEquals(armed("京A12345"), shown(host.openModule(main, R.string.Manualfortify)));
	}

	@Test
	public void armAndDisarmChangeThePlatformState() throws Exception {
		// demo2 starts disarmed, so the button arms it and a success popup follows.
		Activity screen = openFortify("demo2");
		assertEquals(disarmed("沪B67890"), shown(screen));
		screen.findViewById(R.id.setFF_btn).performClick();
		settleUntil(screen, armed("沪B67890"));
		assertTrue(host.popupTexts().contains(text(R.string.start_fortify_success)));
		assertEquals(armed("沪B67890"), shown(screen));
		screen.findViewById(R.id.btnBack).performClick();
		assertEquals("ic_car_locked", mainLock(host.settle(200)));
		// restart the app; the platform keeps running
		PlatformServer platform = host.server;
		// Clearing host.server before shutdown leaves the platform running, so the relaunch finds
		// the armed state stored there and auto-logs in to the main screen.
		host.server = null;
		host.shutdown();
		host.server = platform;
		host.launch(SplashActivity.class);
		Activity main = host.settle(2000);
		assertEquals("ic_car_locked", mainLock(main));
		screen = host.openModule(main, R.string.Manualfortify);
		assertEquals(armed("沪B67890"), shown(screen));
		// Clicking again disarms and shows the remove success popup.
		screen.findViewById(R.id.setFF_btn).performClick();
		settleUntil(screen, disarmed("沪B67890"));
		assertTrue(host.popupTexts().contains(text(R.string.remove_fortify_success)));
		assertEquals(disarmed("沪B67890"), shown(screen));
	}

	@Test
	public void notConnectedFailsAtOnce() throws Exception {
		Activity screen = openFortify("demo");
		// With the platform stopped, demo, which is armed, fails to disarm right away and its
		// shown state is unchanged.
		host.stopPlatform();
		screen.findViewById(R.id.setFF_btn).performClick();
		assertTrue(host.popupTexts().contains(text(R.string.remove_fortify_fail)));
		assertEquals(armed("京A12345"), shown(screen));
	}

	@Test
	public void noAnswerFailsAfter25s() throws Exception {
		QuietPlatform quiet = new QuietPlatform();
		// Pointing the server port at the silent platform means the request never gets an answer.
		CEXContext.getGlobalConfig().setServerPort(quiet.server.getLocalPort());
		Activity screen = openFortify("demo");
		screen.findViewById(R.id.setFF_btn).performClick();
		// No failure popup has appeared at 24 s, and one appears by 25 s; the state shown stays as
		// it was.
		host.settle(24000);
		assertFalse(host.popupTexts().contains(text(R.string.start_fortify_fail)));
		host.settle(1000);
		assertTrue(host.popupTexts().contains(text(R.string.start_fortify_fail)));
		assertEquals(disarmed("京A12345"), shown(screen));
		quiet.close();
	}

	@Test
	public void switchingDeviceShowsItsState() throws Exception {
		// demo2 is logged in first so both devices exist; making demo2 the default updates the
		// open screen to its plate and state.
		host.loginAs("demo2");
		Activity screen = openFortify("demo");
		assertEquals(armed("京A12345"), shown(screen));
		new ManageUserActivity().requestDefaultUser("demo2");
		assertEquals(disarmed("沪B67890"), shown(screen));
	}

	@Test
	public void helpShowsFortifyTexts() throws Exception {
		Activity screen = openFortify("demo");
		screen.findViewById(R.id.btnHome).performClick();
		assertEquals(Arrays.asList(text(R.string.manualfortify_title), text(R.string.manualfortify_explain),
				text(R.string.manualfortify_explain2), text(R.string.manualfortify_explain3), text(R.string.ok)), host.popupTexts());
	}

	@Test
	public void anEarlierRequestsTimerLeavesALaterRequestItsFullWait() throws Exception {
		QuietPlatform quiet = new QuietPlatform();
		CEXContext.getGlobalConfig().setServerPort(quiet.server.getLocalPort());
		Activity screen = openFortify("demo");
		screen.findViewById(R.id.setFF_btn).performClick();
		assertTrue(quiet.answer("FORTIFY_SET", "1"));
		settleUntil(screen, armed("京A12345"));
		// Worked timing: the first request is answered, 10 s pass, then a second request is sent
		// and 20 s more pass. That is 30 s after the first request but only 20 s after the second,
		// so its wait popup must still be up.
		host.settle(10000);
		screen.findViewById(R.id.setFF_btn).performClick();
		PopupWindow wait = shadowOf(host.app).getLatestPopupWindow();
		host.settle(20000);
		assertTrue(wait.isShowing());
		assertTrue(quiet.answer("FORTIFY_SET", "0"));
		settleUntil(screen, disarmed("京A12345"));
		assertTrue(host.popupTexts().contains(text(R.string.remove_fortify_success)));
		quiet.close();
	}
}
