/*
 * Robolectric tests of the update check and the custom-information check against the WebServer on
 * its fixed port. Each test starts an AppHost platform. serve() starts the WebServer on either
 * stubs/web or a seed() copy whose version.txt is rewritten, and tearDown stops it. Tests log in
 * as demo, let time pass with settle() and finishTasks(), then read the latest dialog's title and
 * message, a started intent, a toast or the demo user's stored preferences. One test holds the
 * port with a raw socket that answers only after the 10 s timeout.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cw.cex.integrate.CEXContext;
import cw.cex.stub.WebServer;
import cw.cex.ui.MainActivity;
import cw.cex.ui.SettingsActivity;

/** Automatic and on-demand update check, version information, custom information. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * The default-language version description served from stubs/web; it is expected whenever the
	 * locale has no description of its own.
	 */
	private static final String EN = "1. Faster login and automatic reconnection\n2. History track display fixed";
	/**
	 * Gives each test its own folders for seed(), which are removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppHost host;
	private WebServer web;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startPlatform(0);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
		if (web != null) {
			web.stop();
		}
	}

	private void serve(File seed) throws Exception {
		web = new WebServer(seed);
		web.start(WebServer.DEFAULT_PORT);
	}

	/** stubs/web with the served version code replaced. */
	private File seed(int code) throws Exception {
		File dir = tmp.newFolder();
		for (String f : new String[] { "custom.txt", "version_desc.txt" }) {
			Files.copy(new File("stubs/web", f).toPath(), new File(dir, f).toPath());
		}
		// Only the version code varies: seed(1) matches the app's own version, since that test
		// shows no dialog, and seed(2) is newer.
		Files.write(new File(dir, "version.txt").toPath(), ("code=" + code + "\nname=V1.1.0\n").getBytes("UTF-8"));
		return dir;
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	private String pref(String key) {
		return CEXContext.getPreference("demo").getPreference(key).getValue();
	}

	private String title() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private SettingsActivity openSettings(Activity main) throws Exception {
		return (SettingsActivity) host.openModule(main, R.string.more);
	}

	private void autoCheckOff() {
		// Writes the key the Settings auto_check_update box uses, so the main screen makes no
		// automatic check and only check_update_now asks.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("auto_check_update", false).commit();
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void mainScreenOffersNewerVersionAfter2500ms() throws Exception {
		serve(new File("stubs/web"));
		assertTrue(host.loginAs("demo") instanceof MainActivity);
		// Right after login no update dialog is up yet; the check comes after about 2500 ms.
		assertFalse(title().startsWith(text(R.string.update)));
		host.settle(2600);
		host.finishTasks();
		assertEquals(text(R.string.update) + "V1.1.0", title());
		assertEquals("1. 优化登录和自动重连\n2. 修正历史轨迹显示问题", message());
		assertEquals(2, CEXContext.getGlobalConfig().getNewestVersionCode());
		// A newer version leaves update_checked_day empty; only a check that finds the same
		// version stores a timestamp.
		assertEquals("", pref("update_checked_day"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1:8765/download/cex-1.1.0.apk", download.getDataString());
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void unknownLocaleFallsBackToDefaultLanguageThenToUpdateRemind() throws Exception {
		File seed = seed(2);
		serve(seed);
		Activity main = host.loginAs("demo");
		host.settle(2600);
		host.finishTasks();
		// fr has no description of its own, so the default-language one is shown.
		assertEquals(EN, message());
		// With the description file gone, the on-demand check falls back to the update_remind
		// text.
		new File(seed, "version_desc.txt").delete();
		SettingsActivity settings = openSettings(main);
		AppHost.clickPreference(settings, "check_update_now");
		host.finishTasks();
		assertEquals(text(R.string.update_remind), message());
	}

	@Test
	public void sameVersionShowsNothingAndKeepsItsDescriptionForSettings() throws Exception {
		serve(seed(1));
		Activity main = host.loginAs("demo");
		Dialog before = ShadowDialog.getLatestDialog();
		host.settle(2600);
		host.finishTasks();
		assertSame(before, ShadowDialog.getLatestDialog());
		// Stored as epoch milliseconds of the check, so it lies within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(pref("update_checked_day"))) < 60000);
		SettingsActivity settings = openSettings(main);
		AppHost.clickPreference(settings, "app_version");
		// The version entry shows the description kept from the automatic check.
		assertEquals(EN, message());
		AppHost.clickPreference(settings, "check_update_now");
		host.finishTasks();
		assertEquals(text(R.string.is_news_version), message());
	}

	@Test
	public void checkNowFromSettingsShowsSpinnerThenTheUpdate() throws Exception {
		autoCheckOff();
		serve(new File("stubs/web"));
		SettingsActivity settings = openSettings(host.loginAs("demo"));
		AppHost.clickPreference(settings, "check_update_now");
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
		host.finishTasks();
		assertFalse(spinner.isShowing());
		assertEquals(text(R.string.update) + "V1.1.0", title());
		assertEquals(EN, message());
	}

	@Test
	public void serviceDownShowsNothingOnMainAndNoNewsInSettings() throws Exception {
		// No WebServer is started here, so every request to its port fails and nothing is stored.
		Activity main = host.loginAs("demo");
		Dialog before = ShadowDialog.getLatestDialog();
		host.settle(2600);
		host.finishTasks();
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals("", pref("update_checked_day"));
		assertEquals("", pref("custom_check_day"));
		SettingsActivity settings = openSettings(main);
		AppHost.clickPreference(settings, "app_version");
		assertEquals(text(R.string.version_name), message());
		AppHost.clickPreference(settings, "check_update_now");
		host.finishTasks();
		assertEquals(text(R.string.no_news_version), message());
	}

	@Test
	public void checkNowTimesOutAfter10sAndIgnoresTheLateAnswer() throws Exception {
		autoCheckOff();
		SettingsActivity settings = openSettings(host.loginAs("demo"));
		// Binds the WebServer's port but never answers on its own; the accept below takes the
		// app's connection and holds it.
		ServerSocket silent = new ServerSocket(WebServer.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress());
		AppHost.clickPreference(settings, "check_update_now");
		Socket late = silent.accept();
		Dialog spinner = ShadowDialog.getLatestDialog();
		// The spinner is still up at 9 s and gone by 10 s, when a no_news_version toast appears.
		host.settle(9000);
		assertTrue(spinner.isShowing());
		host.settle(1000);
		assertFalse(spinner.isShowing());
		assertEquals(text(R.string.no_news_version), ShadowToast.getTextOfLatestToast());
		answerLate(late, silent);
		host.finishTasks();
		silent.close();
		// The late answer still sets the newest version code to 2, but no dialog follows: the
		// latest dialog is still the spinner.
		assertEquals(2, CEXContext.getGlobalConfig().getNewestVersionCode());
		assertSame(spinner, ShadowDialog.getLatestDialog());
	}

	/** Answers the held request, then every later one on the port: the version, 404 for anything else. */
	private static void answerLate(final Socket held, final ServerSocket port) {
		new Thread() {
			public void run() {
				try {
					// Starts with the held socket, then accepts further connections; closing the
					// port makes accept throw, which ends the thread.
					for (Socket s = held; true; s = port.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Only the request line decides the answer; any other path gets 404.
						boolean version = request.readLine().startsWith("GET /version ");
						// Skips header lines up to the blank line; a connection that closes first
						// gives null here and ends the thread.
						while (request.readLine().length() > 0) {
						}
						// Uses HTTP/1.0 and closes the socket after writing, so the body ends
						// where the stream ends.
						s.getOutputStream().write((version ? "HTTP/1.0 200 OK\r\n\r\ncode=2\nname=V1.1.0\n"
								: "HTTP/1.0 404 Not Found\r\n\r\n").getBytes("UTF-8"));
						s.close();
					}
				} catch (Exception closed) {
				}
			}
		}.start();
	}

	@Test
	public void customInfoOfTheSubCentreIsStoredAndShownInTheTitle() throws Exception {
		serve(new File("stubs/web"));
		host.loginAs("demo");
		// Lets the custom-information request complete before its stored values are read.
		host.finishTasks();
		assertEquals("CEX 北京", pref("custom_brand_name"));
		assertEquals("4006000101", pref("custom_service_number"));
		assertEquals("1", pref("custom_file_exists"));
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(pref("custom_check_day"))) < 60000);
		// A newly launched main screen reads the stored brand into its title.
		MainActivity again = host.launch(MainActivity.class);
		host.settle(100);
		assertEquals("CEX 北京", ((TextView) again.findViewById(R.id.TextTitle)).getText().toString());
	}
}
