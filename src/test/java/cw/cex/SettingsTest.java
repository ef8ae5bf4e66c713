/*
 * Robolectric tests of the Settings screen. Each test starts an AppHost with a running platform,
 * logs user "demo" in through open() and drives preference entries. It then checks the demo user's
 * IPreference or the default shared preferences, the screen that was started, or what a dialog
 * shows. Some tests restart the app through AppHost to check that a choice persists.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.pelberix.cex.module.R;
import com.umeng.fb.FeedbackActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IMapEngineChooser;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.KeyValuePair;
import cw.cex.stub.WebServer;
import cw.cex.ui.ChangePasswordActivity;
import cw.cex.ui.HelpActivity;
import cw.cex.ui.MainActivity;
import cw.cex.ui.ModuleManager.ModuleFactory;
import cw.cex.ui.SettingsActivity;
import cw.cex.ui.SplashActivity;

/** The Settings screen reached from the main screen's grid, and each of its entries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private AppHost host;
	private Activity main;
	private SettingsActivity settings;
	private WebServer web;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startPlatform(0);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
		// Only tests that serve stubs/web set this; stopping it frees WebServer.DEFAULT_PORT, a
		// fixed port that a later test may bind again.
		if (web != null) {
			web.stop();
		}
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	private IPreference pref() {
		return CEXContext.getPreference("demo");
	}

	private String summary(String key) {
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	/** Logs demo in and opens Settings from the main screen's grid. */
	private void open() throws Exception {
		main = host.loginAs("demo");
		settings = (SettingsActivity) host.openModule(main, R.string.more);
	}

	private void click(String key) {
		AppHost.clickPreference(settings, key);
	}

	private void confirm(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, so the dialog's handler has finished
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the main grid's history-track entry starts (not opened: only which one is asked). */
	private String trackScreen(Activity main) {
		GridView grid = (GridView) main.findViewById(R.id.myContent1);
		for (int i = 0; i < grid.getCount(); i++) {
			// The entry is found by HistoryTrackBMActivity's module name, but the tests below show
			// this same entry starting a different screen as the map engine changes, so the name
			// only locates it.
			if (grid.getItemAtPosition(i).equals(ModuleFactory.getModuleFactoryInstance().getModuleName(main,
					"cw.cex.ui.HistoryTrackBMActivity"))) {
				grid.performItemClick(null, i, i);
			}
		}
		// getNextStartedActivity takes the oldest intent not yet consumed; if the entry started
		// nothing, this gives null and the line throws.
		return shadowOf(host.app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void opensFromTheGridWithTitleUserBrandVersionAndFactors() throws Exception {
		// Stored before open() so Settings reads the brand when it builds its entries; the user_id
		// entry shows it as its title.
		CEXContext.getPreference("demo").setPreference(new KeyValuePair("custom_brand_name", "CEX 北京"));
		open();
		assertEquals(text(R.string.more), ((TextView) settings.findViewById(R.id.TextTitle)).getText().toString());
		assertEquals("CEX 北京", settings.findPreference("user_id").getTitle());
		assertEquals(text(R.string.quickNum_text) + "demo", summary("user_id"));
		assertEquals(text(R.string.version_name) + " " + text(R.string.version_info_detail), summary("app_version"));
		assertEquals(text(R.string.fuel_correction_factor) + ": 1.05  " + text(R.string.mileage_correction_factor)
				+ ": 1.00", summary("correction_factor"));
		settings.findViewById(R.id.btnHome).performClick();
		assertTrue(host.popupTexts().contains(String.format(text(R.string.more_context), text(R.string.app_name))));
		settings.findViewById(R.id.btnBack).performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void mapEngineChoiceDecidesTheTrackScreenAndSurvivesARestart() throws Exception {
		open();
		// Before any choice, both the summary and the track screen reflect the MABC engine.
		assertEquals(text(R.string.mabc_maps), summary("choose_map_engine"));
		assertEquals("cw.cex.ui.HistoryTrackMABCActivity", trackScreen(main));
		// These are parallel arrays indexed by list position: 0 is google_maps with
		// HistoryTrackActivity, 1 is mabc_maps, and 2 is baidu_maps with HistoryTrackBMActivity.
		int[] names = { R.string.google_maps, R.string.mabc_maps, R.string.baidu_maps };
		String[] screens = { "HistoryTrackActivity", "HistoryTrackMABCActivity", "HistoryTrackBMActivity" };
		for (int i = 0; i < 3; i++) {
			click("choose_map_engine");
			AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
			list.getListView().performItemClick(null, i, i);
			list.dismiss(); // ListPreference posts this to the dialog's window, which Robolectric never attaches
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(text(names[i]), summary("choose_map_engine"));
			assertEquals("cw.cex.ui." + screens[i], trackScreen(main));
		}
		// Restarts with a fresh platform. The last pick was position 2, so once Splash settles on
		// the main screen, HistoryTrackBMActivity must still be chosen.
		host.shutdown();
		host.startPlatform(0);
		host.launch(SplashActivity.class);
		assertEquals("cw.cex.ui.HistoryTrackBMActivity", trackScreen(host.settle(2000)));
	}

	@Test
	public void unknownMapEngineLeavesTheSummaryAndIsStillPassedOn() throws Exception {
		open();
		// Writes a value the list does not offer straight into the default shared preferences,
		// bypassing the dialog. The summary keeps the previous engine, the chooser reports none of
		// its three engines, and the grid still starts HistoryTrackBMActivity.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("choose_map_engine", "map_engine_osm").commit();
		assertEquals(text(R.string.mabc_maps), summary("choose_map_engine"));
		IMapEngineChooser chooser = CEXContext.getMapEngineChooser();
		assertFalse(chooser.isGoogleMapsSelected() || chooser.isMapABCSelected() || chooser.isBaiduMapsSelected());
		assertEquals("cw.cex.ui.HistoryTrackBMActivity", trackScreen(main));
	}

	@Test
	public void speechMirrorsAndStoresSpeechTag() throws Exception {
		// Seeded "off" so the box must start unchecked; each click then flips both the box and the
		// stored speechTag between "on" and "off".
		pref().setPreference(new KeyValuePair("speechTag", "off"));
		open();
		CheckBoxPreference speech = (CheckBoxPreference) settings.findPreference("check_speech");
		assertFalse(speech.isChecked());
		click("check_speech");
		assertTrue(speech.isChecked());
		assertEquals("on", pref().getPreference("speechTag").getValue());
		click("check_speech");
		assertFalse(speech.isChecked());
		assertEquals("off", pref().getPreference("speechTag").getValue());
	}

	@Test
	public void websiteOpensTheSite() throws Exception {
		open();
		assertEquals(text(R.string.cw_cex_website), summary("cw_cex_website"));
		click("cw_cex_website");
		Intent site = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(text(R.string.cw_cex_website), site.getDataString());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void emptyWebsiteRemovesTheEntry() throws Exception {
		// mcc999 selects resources where cw_cex_website is empty; Settings then drops that entry
		// but keeps the others, such as feedback.
		assertEquals("", text(R.string.cw_cex_website));
		open();
		assertNull(settings.findPreference("cw_cex_website"));
		assertNotNull(settings.findPreference("feedback"));
	}

	@Test
	public void changePasswordOpensItsScreen() throws Exception {
		open();
		click("change_password_setting");
		assertTrue(host.settle(100) instanceof ChangePasswordActivity);
	}

	@Test
	public void feedbackKeepsTheEmailForNextTime() throws Exception {
		open();
		click("feedback");
		Activity feedback = host.settle(100);
		assertTrue(feedback instanceof FeedbackActivity);
		EditText mail = (EditText) feedback.findViewById(R.id.umeng_feedback_email);
		// The first time, the email field is empty; after a submit, the next feedback screen must
		// show the address again.
		assertEquals("", mail.getText().toString());
		mail.setText("owner@example.com");
		((EditText) feedback.findViewById(R.id.umeng_feedback_content)).setText("Works well");
		feedback.findViewById(R.id.umeng_feedback_submit).performClick();
		click("feedback");
		feedback = host.settle(100);
		assertEquals("owner@example.com", ((EditText) feedback.findViewById(R.id.umeng_feedback_email)).getText().toString());
	}

	private int rows(String file, String table) {
		// Counts rows in one of demo's SQLite files; a file that does not exist counts as 0, so a
		// store never created or already deleted passes the emptiness check.
		File f = new File(CEXContext.getGlobalConfig().getDeviceDataPath("demo"), file);
		if (!f.exists()) {
			return 0;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	private static String day(int offset, String pattern, TimeZone zone) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(zone);
		// Offset is in whole days of 86400000 ms, e.g. -2 is 172800000 ms before now, formatted in
		// the given zone; Locale.US keeps the digits ASCII.
		return f.format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	@Test
	public void clearCacheEmptiesEveryStoreAndTheMonthIsFetchedAgain() throws Exception {
		open();
		// Month and driving-behaviour data are requested for ten days, nine days back through
		// today, in the default zone.
		String today = day(0, "yyyy-MM-dd", TimeZone.getDefault());
		String from = day(-9, "yyyy-MM-dd", TimeZone.getDefault());
		CEXContext.getMileageAndFuelMonth("demo").requestServerMileageAndFuelMonth(from, today);
		CEXContext.getDrivingBehaviorOptimization("demo").updateBadDrivingHabitsTimes(from, today);
		CEXContext.getFaultCode("demo").updatePlatformFaultCodeData();
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		CEXContext.getMileageAndFuelDay("demo").getMileageAndFuelDay(day(-2, "yyyy-MM-dd HH:mm:ss", gmt),
				day(0, "yyyy-MM-dd HH:mm:ss", gmt), 0);
		File photos = new File(CEXContext.getGlobalConfig().getDeviceDataPath("demo"), "photo");
		photos.mkdirs();
		// An empty file gives the photo folder content, so clearing has something to delete.
		new File(photos, "serializable.ser").createNewFile();
		host.settle(2000);
		String[][] stores = { { "mileage_fuel.db", "mileage_fuel" }, { "driving_behavior_optimization.db", "driving_behavior" },
				{ "fault_code.db", "fault_history" }, { "mileage_fuel_forday.db", "mileage_fuel_forday" },
				{ "history_track.db", "history_track" } };
		// Only the first four stores are filled by the requests above; history_track.db is checked
		// only after clearing, where a missing file also counts as 0.
		for (int i = 0; i < 4; i++) {
			assertTrue(stores[i][1], rows(stores[i][0], stores[i][1]) > 0);
		}
		click("clear_cache");
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		for (String[] store : stores) {
			assertEquals(store[1], 0, rows(store[0], store[1]));
		}
		// Clearing removes the photo folder itself, not just its file.
		assertFalse(photos.exists());
		settings.findViewById(R.id.btnBack).performClick();
		// Back returns to the same main screen, and mileage_fuel is non-empty again because the
		// month data are fetched anew.
		assertSame(main, host.settle(2000));
		assertTrue(rows("mileage_fuel.db", "mileage_fuel") > 0);
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		open();
		click("app_help");
		Activity help = host.settle(100);
		assertTrue(help instanceof HelpActivity);
		assertEquals(text(R.string.cex_help), ((TextView) help.findViewById(R.id.TextTitle)).getText().toString());
	}

	@Test
	public void nicknameIsStoredAndShown() throws Exception {
		open();
		click("user_nickname");
		((EditTextPreference) settings.findPreference("user_nickname")).getEditText().setText("Lao Wang");
		confirm(ShadowDialog.getLatestDialog());
		assertEquals("Lao Wang", pref().getPreference("user_nickname").getValue());
		assertEquals(text(R.string.nickname) + "Lao Wang", summary("user_nickname"));
	}

	@Test
	public void autoCheckUpdateOffStopsTheCheckOnNextStart() throws Exception {
		web = new WebServer(new File("stubs/web"));
		// The web server runs so a check, if one were made, would find a newer version to offer.
		web.start(WebServer.DEFAULT_PORT);
		open();
		CheckBoxPreference auto = (CheckBoxPreference) settings.findPreference("auto_check_update");
		assertTrue(auto.isChecked());
		click("auto_check_update");
		assertFalse(auto.isChecked());
		host.shutdown();
		host.startPlatform(0);
		host.launch(SplashActivity.class);
		assertTrue(host.settle(2000) instanceof MainActivity);
		Dialog before = ShadowDialog.getLatestDialog();
		// Waits 3000 ms, past the 2500 ms after which the main screen checks for updates, then
		// finishes background tasks; the latest dialog must not have changed.
		host.settle(3000);
		host.finishTasks();
		assertSame(before, ShadowDialog.getLatestDialog());
	}
}
