/*
 * Runs the same history-track scenarios once for each map engine under
 * ParameterizedRobolectricTestRunner. Each parameter row gives the engine key handed to the map
 * engine chooser, the activity class that key must open, and the play value passed to the
 * points-list check. Most steps call the static helpers in HistoryTrackTest, so a change to a
 * shared flow has to fit both files. Expected positions come from onMap, which converts a WGS-84
 * point the way the given engine's map shows it. The default time zone is pinned to Asia/Shanghai
 * for each test and restored afterwards, so time conversions give the same results on any machine.
 */
package cw.cex;

import static cw.cex.HistoryTrackTest.draw;
import static cw.cex.HistoryTrackTest.drawn;
import static cw.cex.HistoryTrackTest.items;
import static cw.cex.HistoryTrackTest.names;
import static cw.cex.HistoryTrackTest.overlays;
import static cw.cex.HistoryTrackTest.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.CoordinateConvert;
import com.pelberix.cex.module.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cw.cex.integrate.CEXContext;
import cw.cex.logical.NetworkChangedReceiver;
import cw.cex.ui.HistoryTrackActivity;
import cw.cex.ui.HistoryTrackBMActivity;
import cw.cex.ui.ManageUserActivity;
import cw.cex.ui.multiuser.IMuiltUserListener;
import cw.cex.ui.util.CoordinateGoogle;
import cw.cex.ui.util.TimeTool;
import stub.map.GeoPointBase;
import stub.map.OverlayItemBase;

/** History track and real-time tracking on the Google and Baidu screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HistoryTrackEnginesTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> engines() {
		// The third column is passed on to pointsList as play: Back must return play + 1 and Home
		// must return play (10 here, 14 for Baidu).
		return Arrays.asList(new Object[][] { { "map_engine_google", HistoryTrackActivity.class, 10 },
				{ "map_engine_baidu", HistoryTrackBMActivity.class, 14 } });
	}

	private final String engine;
	private final Class<?> screen;
	private final int play;
	private AppHost host;
	private TimeZone zone;

	public HistoryTrackEnginesTest(String engine, Class<?> screen, int play) {
		this.engine = engine;
		this.screen = screen;
		this.play = play;
	}

	@Before
	public void setUp() throws Exception {
		// The default zone is static JVM state, so it is saved here and restored in tearDown to
		// keep it from leaking into later test classes.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		host = new AppHost();
		host.startPlatform(0);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
		TimeZone.setDefault(zone);
	}

	private boolean google() {
		return screen == HistoryTrackActivity.class;
	}

	/** A WGS-84 point as this engine's street map shows it (microdegrees: latitude, longitude). */
	private int[] onMap(double lat, double lon) {
		if (google()) {
			// change takes longitude first and returns longitude at index 0 and latitude at index
			// 1, hence the swapped indices when building the latitude-first pair.
			double[] d = CoordinateGoogle.change(lon, lat, true);
			return new int[] { (int) (d[1] * 1E6), (int) (d[0] * 1E6) };
		}
		// Baidu points go from WGS-84 to Baidu's encoded form and are decoded back into
		// microdegrees.
		GeoPointBase p = CoordinateConvert.bundleDecode(CoordinateConvert.fromWgs84ToBaidu(new com.baidu.mapapi.GeoPoint(
				(int) (lat * 1E6), (int) (lon * 1E6))));
		return new int[] { p.getLatitudeE6(), p.getLongitudeE6() };
	}

	private void assertAt(double lat, double lon, OverlayItemBase<?> item) {
		// The comparison is exact with no tolerance, so the screen must convert and truncate in
		// exactly the same way.
		assertEquals(onMap(lat, lon)[0], item.getPoint().getLatitudeE6());
		assertEquals(onMap(lat, lon)[1], item.getPoint().getLongitudeE6());
	}

	private Activity open() throws Exception {
		Activity a = HistoryTrackTest.open(host, engine);
		assertEquals(screen, a.getClass());
		return a;
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	@Test
	public void whereIsMyCarWithWaitAndTimeout() throws Exception {
		Activity a = open();
		View map = a.findViewById(R.id.MapView02);
		OverlayItemBase<?> item = (OverlayItemBase<?>) items(overlays(map).get(0)).get(0);
		assertAt(39.97119, 116.44304, item);
		assertEquals(text(R.string.history_speed) + 0 + text(R.string.history_direction) + 19 + text(R.string.history_limit),
				item.getSnippet());
		// While the test holds host.server's monitor, the position reply is held back. The wait is
		// still up at 29 s and has closed with the overtime toast by 30 s.
		synchronized (host.server) {
			a.findViewById(R.id.btnGetPosition).performClick();
			PopupWindow wait = shadowOf(host.app).getLatestPopupWindow();
			assertTrue(host.popupTexts().contains(text(R.string.wait)));
			host.settle(29000);
			assertTrue(wait.isShowing());
			host.settle(1000);
			assertFalse(wait.isShowing());
			assertEquals(text(R.string.historytrack_request_overtime), ShadowToast.getTextOfLatestToast());
		}
		// Once the monitor is released, the late reply gets 2 s; afterwards the map holds exactly
		// the marker and popup overlays.
		host.settle(2000);
		assertEquals("MyItemizedOverlay PopItemizedOverlay", names(map));
	}

	@Test
	public void queryChecksTheRangeAndDrawsTheStretchWithItsEventMarkers() throws Exception {
		Activity a = open();
		View map = a.findViewById(R.id.MapView02);
		// refused while the platform is down; asked again once reconnected
		int port = CEXContext.getGlobalConfig().getServerPort();
		host.stopPlatform();
		query(host, a, null);
		assertEquals(text(R.string.historytrack_query_error), ShadowToast.getTextOfLatestToast());
		host.startPlatform(port);
		// A connectivity broadcast makes the app reconnect before the next query.
		new NetworkChangedReceiver().onReceive(host.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle(1000);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		query(host, a, tomorrow);
		assertEquals(text(R.string.timemustbefore), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A start the seed has no track for gets the no_historyData toast instead of a drawing.
		query(host, a, TimeTool.xHourAgo(-10));
		host.settle(2000);
		assertEquals(text(R.string.no_historyData), ShadowToast.getTextOfLatestToast());
		query(host, a, TimeTool.xHourAgo(-4));
		assertTrue(host.popupTexts().contains(text(R.string.wait)));
		host.settle(2000);
		// Overlay order: the whole line, then the playback overlay, then one marker overlay for
		// each of the stretch's four events.
		assertEquals("WholeLineOverLay PlayOverLay MyItemOverLay MyItemOverLay MyItemOverLay MyItemOverLay", names(map));
		// the first event of the stretch: speeding at 39.91514/116.40961
		OverlayItemBase<?> event = (OverlayItemBase<?>) items(overlays(map).get(2)).get(0);
		assertEquals(text(R.string.overSpeed), event.getTitle());
		assertAt(39.91514, 116.40961, event);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tableRowControl).getVisibility());
		assertEquals(Color.GREEN, shadowOf(draw(map)).getDrawnPathPaint(0).getColor());
		a.findViewById(R.id.btnStop).performClick();
	}

	@Test
	public void queryTimesOutAfter30s() throws Exception {
		HistoryTrackTest.queryTimesOut(host, open());
	}

	@Test
	public void replayPausesChangesSpeedSwitchesSatelliteAndStops() throws Exception {
		Activity a = open();
		View map = a.findViewById(R.id.MapView02);
		HistoryTrackTest.replay(host, a);
		// satellite: the dark background under the line
		a.findViewById(R.id.togBtn).performClick();
		// The satellite toggle changes the background colour drawn just before the path; a second
		// click switches it back.
		assertTrue(drawn(map).contains("draw color " + 0xFF3C4A38 + "\nPath"));
		a.findViewById(R.id.togBtn).performClick();
		assertTrue(drawn(map).contains("draw color " + 0xFFEFEBE3 + "\nPath"));
		a.findViewById(R.id.btnStop).performClick();
		assertTrue(host.popupTexts().contains(text(R.string.drive_detail)));
	}

	@Test
	public void detailsAndThePointsListPlayOrGoBack() throws Exception {
		Activity a = open();
		View pop = HistoryTrackTest.details(host, a);
		assertEquals("1", ((TextView) pop.findViewById(R.id.historytrack_detail_content_jijiasu_id)).getText().toString());
		HistoryTrackTest.pointsList(host, a, pop, play);
	}

	@Test
	public void realTimeTrackingOnAndOff() throws Exception {
		HistoryTrackTest.realTime(host, open());
	}

	@Test
	public void helpAndDeviceSwitch() throws Exception {
		Activity a = open();
		a.findViewById(R.id.btnHome).performClick();
		PopupWindow help = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(host.popupTexts().contains(text(R.string.historytrack_explain2)));
		help.getContentView().findViewById(R.id.historytrack_confirm_btn).performClick();
		assertFalse(help.isShowing());
		HistoryTrackTest.loginDemo2(host);
		if (google()) {
			// the title's user button opens user management; choosing demo2 there tells the screen
			a.findViewById(R.id.btn_manage_muiltuser).performClick();
			// Robolectric's settle returns the activity now in front, which must be user
			// management.
			ManageUserActivity users = (ManageUserActivity) host.settle(500);
			int demo2 = 0;
			// This search assumes demo2 is in the list; if it were missing, get would throw
			// IndexOutOfBoundsException.
			while (!users.mInfoList.get(demo2).getmUserName().equals("demo2")) {
				demo2++;
			}
			((ListView) users.findViewById(R.id.multiuser_listview)).performItemClick(null, demo2, 0);
			users.findViewById(R.id.btnBack).performClick();
			// Back from user management returns to the same track screen, which has already been
			// told that demo2 was chosen.
			assertEquals(a, host.settle(500));
		} else {
			CEXContext.getGlobalConfig().setDefaultDevice("demo2");
			((IMuiltUserListener) a).requestDefaultUser("demo2");
		}
		query(host, a, null);
		host.settle(2000);
		a.findViewById(R.id.btnStop).performClick();
		// The trip details show demo2's " 20.00", which is not in demo's details (" 57.90"), so
		// the query used the new device.
		assertTrue(host.popupTexts().contains(" 20.00"));
	}
}
