/*
 * Robolectric tests for the fault-scan screen opened from the main grid, and for the fault history
 * it leads to. Each test gets a fresh AppHost with a running platform, logs a user in and opens
 * the module. It then advances time with settle to watch the seven rows reveal, the result text
 * change and the popups open. The helpers read the screen back: rows() collects the list's item
 * maps, revealed() and marked() count shown labels and warning icons, and popupRow() reads one
 * column of the latest popup. Some tests point the global config at a QuietPlatform so they decide
 * when the server answers and what it says.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cw.cex.integrate.CEXContext;
import cw.cex.ui.FaultScanningActivity;
import cw.cex.ui.HistoryFaultCodeActivity;
import cw.cex.ui.ManageUserActivity;

/** Fault scan and fault history, reached from the main screen's grid. */
@RunWith(RobolectricTestRunner.class)
public class FaultScanTest {
	/**
	 * Created in setUp and shut down in tearDown, so no platform, activity or history state
	 * carries over between tests.
	 */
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

	private Activity openScan(String user) throws Exception {
		// The grid entry is picked by its title string, and the cast check fails the test early if
		// that entry opens another screen.
		Activity screen = host.openModule(host.loginAs(user), R.string.title_FC);
		assertTrue(screen instanceof FaultScanningActivity);
		return screen;
	}

	/** Lets the scan finish (at most 10 s): the result shows and the reveal's last tick has run. */
	private void scanned(Activity a) throws Exception {
		// Each pass runs pending work with settle(0) while the result still reads the scanning
		// text. The 200-pass bound keeps a scan that never ends from looping forever.
		for (int i = 0; i < 200 && result(a).equals(text(R.string.fault_scan_ing)); i++)
			host.settle(0);
		host.settle(500);
	}

	private String result(Activity a) {
		// This text reads fault_scan_ing while scanning, fault_scan_yes after a successful scan
		// and fault_scan_false after a failure or timeout, as the tests below assert.
		return ((TextView) a.findViewById(R.id.detesting)).getText().toString();
	}

	private List<Map<?, ?>> rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.testList);
		List<Map<?, ?>> rows = new ArrayList<Map<?, ?>>();
		// Each item is the adapter's row map; the unchecked cast fails with ClassCastException if
		// the adapter ever holds another type.
		for (int i = 0; i < list.getCount(); i++)
			rows.add((Map<?, ?>) list.getItemAtPosition(i));
		return rows;
	}

	/** How many of the seven rows show their label. */
	private int revealed(Activity a) {
		int n = 0;
		for (Map<?, ?> row : rows(a))
			n += "".equals(row.get("item1")) ? 0 : 1;
		return n;
	}

	/** Numbers of the rows marked as faulty. */
	private List<Integer> marked(Activity a) {
		List<Integer> marked = new ArrayList<Integer>();
		for (int i = 0; i < rows(a).size(); i++)
			if (rows(a).get(i).get("pic1").equals(R.drawable.fault_code_warning))
				marked.add(i);
		return marked;
	}

	/** Seconds between a shown time and now (seed times are relative to now). */
	private long ago(Object time) throws Exception {
		// The text is parsed in the default time zone, so for a code stamped two hours before now
		// the result is about 7200.
		return (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.toString()).getTime()) / 1000;
	}

	private List<String> popupRow(int field) {
		ListView lv = (ListView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.fault_code_popID);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			out.add(String.valueOf(((Map<?, ?>) lv.getItemAtPosition(i)).get(field == 0 ? "fCode" : field == 1 ? "fTime" : "fDetails")));
		return out;
	}

	@Test
	public void scanRevealsRowsOneByOneThenTheResult() throws Exception {
		Activity screen = openScan("demo");
		// Steps of 450 ms, at most 4.5 s, stop as soon as the first row shows, so the next check
		// catches the reveal part way through.
		for (int i = 0; i < 10 && revealed(screen) == 0; i++)
			host.settle(450);
		assertTrue(revealed(screen) > 0 && revealed(screen) < 7);
		assertEquals(text(R.string.fault_scan_ing), result(screen));
		// The extra 3.5 s lets the remaining rows and the result appear; with the demo seed, rows
		// 1 and 2 end up marked.
		host.settle(3500);
		assertEquals(7, revealed(screen));
		assertEquals(Arrays.asList(1, 2), marked(screen));
		assertEquals(text(R.string.fault_scan_yes), result(screen));
		// The labels are compared with the scanItems array as list strings, which checks both
		// their text and their order.
		assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.scanItems)).toString(),
				AppHost.texts(screen.findViewById(R.id.testList), new ArrayList<String>()).toString());
	}

	@Test
	public void tappingAMarkedRowShowsItsCodes() throws Exception {
		Activity screen = openScan("demo");
		scanned(screen);
		ListView list = (ListView) screen.findViewById(R.id.testList);
		// Position 1 is the first marked row; its popup lists demo's code from two hours ago,
		// checked within 60 s.
		list.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("P0301"), popupRow(0));
		assertTrue(Math.abs(ago(popupRow(1).get(0)) - 7200) < 60);
		assertEquals(Arrays.asList("Cylinder 1 misfire detected"), popupRow(2));
		list.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList("P0420"), popupRow(0));
	}

	@Test
	public void groupingDropsUnknownGroupsAndBatteryMarksRow6() throws Exception {
		QuietPlatform quiet = new QuietPlatform();
		// The port has to change before the screen opens, because the scan's request is sent when
		// the screen opens.
		CEXContext.getGlobalConfig().setServerPort(quiet.server.getLocalPort());
		Activity screen = openScan("demo");
		long t = System.currentTimeMillis();
		// Per the test's name, codes of unknown groups are dropped. The result is that P0699 marks
		// row 4 and row 6 is marked as well.
		assertTrue(quiet.answer("FAULT", "1|U0100," + t + ";P0699," + t + ";C1234," + t));
		scanned(screen);
		assertEquals(Arrays.asList(4, 6), marked(screen));
		ListView list = (ListView) screen.findViewById(R.id.testList);
		list.performItemClick(null, 4, 4);
		assertEquals(Arrays.asList("P0699"), popupRow(0));
		// P0699 has no description, so the popup shows fault_nofind_information in the details
		// column.
		assertEquals(Arrays.asList(text(R.string.fault_nofind_information)), popupRow(2));
		list.performItemClick(null, 6, 6);
		// Row 6 opens an alert dialog with battery_lower instead of a code popup.
		assertEquals(text(R.string.battery_lower), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		quiet.close();
	}

	@Test
	public void refreshScansAgainAndNotConnectedFailsAfterHalfASecond() throws Exception {
		Activity screen = openScan("demo");
		scanned(screen);
		// Refresh clears every row back to hidden and shows the scanning text again before the new
		// scan runs.
		screen.findViewById(R.id.faultcodeREF).performClick();
		assertEquals(text(R.string.fault_scan_ing), result(screen));
		assertEquals(0, revealed(screen));
		scanned(screen);
		assertEquals(Arrays.asList(1, 2), marked(screen));
		// With the platform down, refresh still reads scanning at 400 ms and has failed by 500 ms,
		// with the net_congestion popup.
		host.stopPlatform();
		screen.findViewById(R.id.faultcodeREF).performClick();
		host.settle(400);
		assertEquals(text(R.string.fault_scan_ing), result(screen));
		host.settle(100);
		assertEquals(text(R.string.fault_scan_false), result(screen));
		assertTrue(host.popupTexts().contains(text(R.string.net_congestion)));
	}

	@Test
	public void noAnswerIn15sShowsOvertimeAndALateAnswerIsIgnored() throws Exception {
		QuietPlatform quiet = new QuietPlatform();
		CEXContext.getGlobalConfig().setServerPort(quiet.server.getLocalPort());
		Activity screen = openScan("demo");
		// The wait runs to 15 s: at 14 s the screen is still scanning, and one second later it
		// shows overtime.
		host.settle(14000);
		assertEquals(text(R.string.fault_scan_ing), result(screen));
		host.settle(1000);
		assertEquals(text(R.string.fault_scan_false), result(screen));
		assertTrue(host.popupTexts().contains(text(R.string.net_overtime)));
		// A reply that arrives after the timeout changes nothing: 4.5 s later no row is revealed
		// and the result still reads failed.
		assertTrue(quiet.answer("FAULT", "1|P0301," + System.currentTimeMillis()));
		host.settle(4500);
		assertEquals(text(R.string.fault_scan_false), result(screen));
		assertEquals(0, revealed(screen));
		quiet.close();
	}

	@Test
	public void historyKeepsCodesOfEarlierScansUntilCacheIsCleared() throws Exception {
		Activity screen = openScan("demo");
		scanned(screen);
		screen.findViewById(R.id.faultcodeREF).performClick();
		scanned(screen);
		screen.findViewById(R.id.faultcodeHIS).performClick();
		Activity history = host.settle(300);
		assertTrue(history instanceof HistoryFaultCodeActivity);
		ListView list = (ListView) history.findViewById(R.id.historyFaultCodeList);
		// Two scans of demo, each finding P0301 and P0420, leave two history entries, so the
		// repeat scan adds no duplicates.
		assertEquals(2, list.getCount());
		Map<?, ?> first = (Map<?, ?>) list.getItemAtPosition(0), second = (Map<?, ?>) list.getItemAtPosition(1);
		assertEquals("P0301/P0420", first.get("code") + "/" + second.get("code"));
		// The seed times lie 7200 s (2 h) and 93600 s (26 h) before now, each checked within 60 s.
		assertTrue(Math.abs(ago(first.get("time")) - 7200) < 60 && Math.abs(ago(second.get("time")) - 93600) < 60);
		history.findViewById(R.id.btnBack).performClick();
		host.settle(100);
		screen.findViewById(R.id.ButtonExit).performClick();
		// Exit returns to the main screen. The More entry opens the settings screen, where
		// clear_cache plus the confirm button wipes the stored history.
		Activity settings = host.openModule(host.settle(100), R.string.more);
		((PreferenceActivity) settings).onPreferenceTreeClick(((PreferenceActivity) settings).getPreferenceScreen(),
				((PreferenceActivity) settings).findPreference("clear_cache"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settings.finish();
		// The platform is stopped before the screen is reopened, so a new scan cannot refill the
		// history that was just cleared.
		host.stopPlatform();
		screen = host.openModule(host.settle(100), R.string.title_FC);
		host.settle(500);
		screen.findViewById(R.id.faultcodeHIS).performClick();
		history = host.settle(300);
		assertEquals(View.VISIBLE, history.findViewById(R.id.noHistoryFaultCode).getVisibility());
		assertEquals(0, ((ListView) history.findViewById(R.id.historyFaultCodeList)).getCount());
	}

	@Test
	public void backAndExitCloseAndSwitchingDeviceRescans() throws Exception {
		// demo2 is logged in first, so a second device exists to switch to later.
		host.loginAs("demo2");
		Activity screen = openScan("demo");
		CEXContext.getConnectionDirector("demo2").start();
		screen.findViewById(R.id.btnBack).performClick();
		assertTrue(screen.isFinishing());
		screen = host.openModule(host.settle(500), R.string.title_FC);
		screen.findViewById(R.id.ButtonExit).performClick();
		assertTrue(screen.isFinishing());
		screen = host.openModule(host.settle(100), R.string.title_FC);
		scanned(screen);
		assertEquals(Arrays.asList(1, 2), marked(screen));
		// The screen is told about the new default user and restarts the scan at once; demo2's
		// seed then marks only row 6.
		new ManageUserActivity().requestDefaultUser("demo2");
		assertEquals(text(R.string.fault_scan_ing), result(screen));
		scanned(screen);
		assertEquals(Arrays.asList(6), marked(screen));
	}

	@Test
	public void aFailedSendsNoticeDiesWithTheScreen() throws Exception {
		Activity screen = openScan("demo");
		scanned(screen);
		// demo's director gets 2 s to close. Refresh then fails while the screen is being closed
		// by Back, and one second later the finished screen still reads scanning because the
		// failure notice never reached it.
		CEXContext.getConnectionDirector("demo").stop();
		host.settle(2000);
		screen.findViewById(R.id.faultcodeREF).performClick();
		screen.findViewById(R.id.btnBack).performClick();
		host.settle(1000);
		assertEquals(text(R.string.fault_scan_ing), result(screen));
	}
}
