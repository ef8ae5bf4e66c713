/*
 * Tests the history-track screen for the default MapABC engine and provides the static helpers
 * that the engine-parameterised tests reuse. open goes through the splash and login screens,
 * chooses an engine and opens the grid's first entry; query drives the time popup and its pickers.
 * overlays, names and items read the map's overlays by reflection, and draw and drawn render the
 * map onto Robolectric's recording canvas. The scenario helpers (queryTimesOut, replay, details,
 * pointsList, realTime) each assert a whole flow against the seed data served by AppHost. Most
 * waiting is done with host.settle, but the poll and playback threads sleep in real time, so some
 * steps take real seconds.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amap.mapapi.core.OverlayItem;
import com.pelberix.cex.module.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cw.cex.integrate.CEXContext;
import cw.cex.logical.CreateConnectiondirector;
import cw.cex.ui.HistoryTrackListActivity;
import cw.cex.ui.HistoryTrackMABCActivity;
import cw.cex.ui.SplashActivity;
import cw.cex.ui.multiuser.IMuiltUserListener;
import cw.cex.ui.util.CoordinateGoogle;
import cw.cex.ui.util.MD5Tool;
import cw.cex.ui.util.TimeTool;
import stub.map.ItemSet;

/** History track and real-time tracking on the MapABC screen (the default engine), and its data. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTrackTest {
	/**
	 * This pattern matches the time strings that the screen stores in the "start" and "end"
	 * preferences.
	 */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private AppHost host;
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		zone = TimeZone.getDefault();
		// UTC+8 without DST: local and GMT times differ, so a missing conversion shows.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		host = new AppHost();
		host.startPlatform(0);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
		TimeZone.setDefault(zone);
	}

	/** Logs demo in, chooses the map engine as Settings does and opens the grid's history-track entry. */
	static Activity open(AppHost host, String engine) throws Exception {
		host.launch(SplashActivity.class);
		// settle returns the activity in front once time has passed; 2 s covers the splash
		// screen's delay before login shows.
		Activity login = host.settle(2000);
		((EditText) login.findViewById(R.id.LOGINID)).setText("demo");
		((EditText) login.findViewById(R.id.LOGINPASSWORD)).setText("123456");
		login.findViewById(R.id.loginOK).performClick();
		Activity main = host.settle(2000);
		// The engine is chosen after login and before the grid is tapped, so grid position 0 opens
		// that engine's track screen.
		CEXContext.getMapEngineChooser().selectMapEngine(engine);
		((GridView) main.findViewById(R.id.myContent1)).performItemClick(null, 0, 0);
		return host.settle(2000);
	}

	/** Opens the time popup, sets the start through the date and time pickers (when given) and queries. */
	static void query(AppHost host, Activity a, Calendar start) throws Exception {
		a.findViewById(R.id.btnChoose).performClick();
		View pop = shadowOf(host.app).getLatestPopupWindow().getContentView();
		// A null start keeps the popup's default window, the last 4 hours.
		if (start != null) {
			pop.findViewById(R.id.i_date).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Calendar.MONTH is zero-based, as updateDate expects, so it is passed through
			// unchanged.
			date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
			date.getButton(Dialog.BUTTON_POSITIVE).performClick();
			// Running pending work before the time picker is opened lets the date change reach the
			// popup first.
			host.settle(0);
			pop.findViewById(R.id.i_time).performClick();
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
			time.getButton(Dialog.BUTTON_POSITIVE).performClick();
			host.settle(0);
		}
		pop.findViewById(R.id.btnQuery).performClick();
	}

	/** Logs the second seed device in (as adding a user does) for a device switch. */
	static void loginDemo2(AppHost host) throws Exception {
		CEXContext.getGlobalConfig().addDeviceUserName("demo2", 1, 1);
		// The password is sent as the MD5 hash of the plain text, as login does.
		new CreateConnectiondirector(host.app).StartNewDirector("demo2", MD5Tool.md5("123456"));
		host.settle(1500);
	}

	static List<?> overlays(View map) throws Exception {
		// The method is called by reflection because the map view classes differ by engine and
		// share no type here that declares getOverlays.
		return (List<?>) map.getClass().getMethod("getOverlays").invoke(map);
	}

	static String names(View map) throws Exception {
		StringBuilder b = new StringBuilder();
		// The simple class names are joined with single spaces, so tests can compare the whole
		// overlay stack as one string.
		for (Object o : overlays(map)) {
			b.append(b.length() > 0 ? " " : "").append(o.getClass().getSimpleName());
		}
		return b.toString();
	}

	/** The items an ItemizedOverlay of a map stand-in draws. */
	static List<?> items(Object overlay) throws Exception {
		// The loop starts at the runtime class and walks up the superclasses to the first one that
		// declares a field named set, then returns that ItemSet's items.
		for (Class<?> c = overlay.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField("set");
				f.setAccessible(true);
				return ((ItemSet<?, ?>) f.get(overlay)).items;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
	}

	/** The map drawn on a canvas that records what is drawn (Robolectric's legacy graphics). */
	static Canvas draw(View map) {
		// The bitmap is sized to the map view, so the map has to be laid out before it is drawn.
		Canvas c = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(c);
		return c;
	}

	/** What the map draws: background colour, lines, marker bitmaps with their positions. */
	static String drawn(View map) {
		// visualize lists the recorded draw calls as text, so two snapshots can be compared with
		// equals to see whether anything moved.
		return ShadowCanvas.visualize(draw(map));
	}

	/** Lets real time pass (the poll and playback threads sleep for real) until the map shows the overlay. */
	static void awaitOverlay(AppHost host, View map, String name, long ms) throws Exception {
		// The deadline is in wall-clock time because the threads sleep in real time. On timeout
		// the loop just returns, and callers assert the overlay themselves.
		long until = System.currentTimeMillis() + ms;
		while (!names(map).contains(name) && System.currentTimeMillis() < until) {
			host.settle(200);
		}
	}

	/** Queries the last 4 hours, then a wait that runs past 30 s: the timeout shows and the late answer is dropped. */
	static void queryTimesOut(AppHost host, Activity a) throws Exception {
		synchronized (host.server) {
			query(host, a, null);
			PopupWindow wait = shadowOf(host.app).getLatestPopupWindow();
			// At 29.5 s the wait is still up and by 30.5 s it has closed, so the timeout falls
			// between the two.
			host.settle(29500);
			assertTrue(wait.isShowing());
			host.settle(1000);
			assertFalse(wait.isShowing());
			assertEquals(host.app.getString(R.string.historytrack_request_overtime), ShadowToast.getTextOfLatestToast());
		}
		host.settle(2000);
		// The answer released after the timeout is dropped, so the map stays empty.
		assertEquals("", names(a.findViewById(R.id.MapView02)));
		// a wait cancelled before the answer: the stretch still shows, and no timeout follows
		int toasts = ShadowToast.shownToastCount();
		synchronized (host.server) {
			query(host, a, null);
			shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_share).performClick();
		}
		host.settle(2000);
		assertTrue(names(a.findViewById(R.id.MapView02)).startsWith("WholeLineOverLay PlayOverLay"));
		// Another 30 s, past the timeout, adds no toast.
		host.settle(30000);
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** Queries the last 4 hours and replays it: speed 3X, down to 1X, up to 5X; the car moves while playing, not while paused. */
	static void replay(AppHost host, Activity a) throws Exception {
		View map = a.findViewById(R.id.MapView02);
		query(host, a, null);
		host.settle(2000);
		TextView speed = (TextView) a.findViewById(R.id.tvShow);
		// Playback starts at 3X. Three rewinds give 2X, 1X and then 1X again, so 1X is the floor;
		// five fast-forwards from 1X reach 5X.
		assertEquals("3X", speed.getText().toString());
		for (int i = 0; i < 3; i++) {
			a.findViewById(R.id.btnRew).performClick();
		}
		assertEquals("1X", speed.getText().toString());
		for (int i = 0; i < 5; i++) {
			a.findViewById(R.id.btnFf).performClick();
		}
		assertEquals("5X", speed.getText().toString());
		// One snapshot is taken before 3 s of play and one after; they differ because the car
		// moved.
		String before = drawn(map);
		host.settle(3000);
		assertFalse(before.equals(drawn(map)));
		((ToggleButton) a.findViewById(R.id.togBtnPlay)).setChecked(true);
		host.settle(1000);
		before = drawn(map);
		host.settle(2000);
		assertEquals(before, drawn(map));
		// playing from the points list while paused ends the paused playback
		Field f = a.getClass().getDeclaredField("thread");
		f.setAccessible(true);
		Thread paused = (Thread) f.get(a);
		a.findViewById(R.id.btnData).performClick();
		// Home in the points list returns to the track screen.
		host.settle(500).findViewById(R.id.btnHome).performClick();
		assertEquals(a, host.settle(500));
		// The paused thread gets up to 2 s to end before the test checks that it is no longer
		// alive.
		paused.join(2000);
		assertFalse(paused.isAlive());
	}

	/** Queries the last 4 hours and stops the replay: the trip's details show; returns their popup. */
	static View details(AppHost host, Activity a) throws Exception {
		query(host, a, null);
		host.settle(2000);
		a.findViewById(R.id.btnStop).performClick();
		// today's trip: 57.9 km, 4.92 L, 12 moving intervals of 6 min, one event each of kinds 1, 2, 3 and 6
		assertTrue(host.popupTexts().containsAll(Arrays.asList(" 57.90", " 4.92", " 8.50", "1 h  12 min", "48")));
		View pop = shadowOf(host.app).getLatestPopupWindow().getContentView();
		// The event list holds one row for each of the four events.
		assertEquals(4, ((ListView) pop.findViewById(R.id.listViews)).getAdapter().getCount());
		return pop;
	}

	/** Closes the details and opens the points list twice: Back plays from the point (result play + 1), Home pauses there (play). */
	static void pointsList(AppHost host, Activity a, View details, int play) throws Exception {
		details.findViewById(R.id.btnOk).performClick();
		ToggleButton toggle = (ToggleButton) a.findViewById(R.id.togBtnPlay);
		a.findViewById(R.id.btnData).performClick();
		Activity list = host.settle(500);
		assertTrue(list instanceof HistoryTrackListActivity);
		// The seed stretch gives 20 points in the list.
		assertEquals(20, ((ListView) list.findViewById(R.id.historyListView)).getAdapter().getCount());
		list.findViewById(R.id.btnBack).performClick();
		assertEquals(a, host.settle(500));
		// Back's result code is play + 1; below, Home's result code is play.
		assertEquals(play + 1, shadowOf(list).getResultCode());
		assertTrue(toggle.isChecked());
		a.findViewById(R.id.btnData).performClick();
		list = host.settle(500);
		list.findViewById(R.id.btnHome).performClick();
		assertEquals(a, host.settle(500));
		assertEquals(play, shadowOf(list).getResultCode());
		assertFalse(toggle.isChecked());
		a.findViewById(R.id.btnStop).performClick();
	}

	/** Real-time tracking: the switch turns on, the progress runs, the next poll (20 s later) brings the red live line; off again. */
	static void realTime(AppHost host, Activity a) throws Exception {
		View map = a.findViewById(R.id.MapView02);
		View progress = a.findViewById(R.id.realTrackProg);
		a.findViewById(R.id.btnRealtime_track).performClick();
		// The indicator is checked by the resource its drawable was created from.
		assertEquals(R.drawable.switch_on, shadowOf(((ImageView) a.findViewById(R.id.ic_realTime_track)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, progress.getVisibility());
		host.settle(1000);
		assertTrue(((ProgressBar) progress).getProgress() > 0);
		assertEquals("MyItemizedOverlay PopItemizedOverlay", names(map));
		// Waits up to 30 s of real time for the poll, which comes 20 s after switching on, to
		// replace the overlays with the live line and car.
		awaitOverlay(host, map, "WholeLineCar", 30000);
		assertEquals("WholeLineCar RealTimePlay", names(map));
		// The live line is drawn in red, while a queried history stretch is drawn in green.
		assertEquals(Color.RED, shadowOf(draw(map)).getDrawnPathPaint(0).getColor());
		a.findViewById(R.id.btnRealtime_track).performClick();
		assertEquals(View.INVISIBLE, progress.getVisibility());
		// switched on again: a new route, without the earlier fixes
		a.findViewById(R.id.btnRealtime_track).performClick();
		host.settle(1000);
		// Switching on again starts from the position marker and its popup, without the earlier
		// live line.
		assertEquals("MyItemizedOverlay PopItemizedOverlay", names(map));
		a.findViewById(R.id.btnRealtime_track).performClick();
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	@Test
	public void whereIsMyCarShowsTheMarkerAtTheConvertedPosition() throws Exception {
		Activity a = open(host, "map_engine_mabc");
		assertTrue(a instanceof HistoryTrackMABCActivity);
		View map = a.findViewById(R.id.MapView02);
		// asked on opening: the seed's position (60 s old, 39.97119/116.44304, speed 0, direction 19)
		OverlayItem item = (OverlayItem) items(overlays(map).get(0)).get(0);
		// change returns longitude first, so index 1 is the latitude and index 0 the longitude.
		double[] street = CoordinateGoogle.change(116.44304, 39.97119, true);
		assertEquals((int) (street[1] * 1E6), item.getPoint().getLatitudeE6());
		assertEquals((int) (street[0] * 1E6), item.getPoint().getLongitudeE6());
		assertEquals(text(R.string.history_speed) + 0 + text(R.string.history_direction) + 19 + text(R.string.history_limit),
				item.getSnippet());
		long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item.getTitle()).getTime();
		// The title's time must lie within 10 s of one minute before now, matching the seed fix's
		// age.
		assertTrue(Math.abs(System.currentTimeMillis() - 60000 - shown) < 10000);
		// The map centre must be within 200 microdegrees of the marker's latitude, so the screen
		// has moved the map to the car.
		assertEquals(item.getPoint().getLatitudeE6(), ((com.amap.mapapi.map.MapView) map).getProjection()
				.fromPixels(map.getWidth() / 2, map.getHeight() / 2).getLatitudeE6(), 200);
		// The raw WGS-84 latitude is saved in microdegrees, 39.97119 × 1E6 = 39971190, not the
		// converted map value.
		assertEquals("39971190", CEXContext.getPreference("demo").getPreference("cl_last_saved_lat").getValue());

		a.findViewById(R.id.btnGetPosition).performClick();
		PopupWindow wait = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(host.popupTexts().contains(text(R.string.wait)));
		host.settle(2000);
		assertFalse(wait.isShowing());
		assertEquals("MyItemizedOverlay PopItemizedOverlay", names(map));
	}

	@Test
	public void positionTimesOutAfter29sAndFailsWithoutConnection() throws Exception {
		Activity a = open(host, "map_engine_mabc");
		synchronized (host.server) {
			a.findViewById(R.id.btnGetPosition).performClick();
			PopupWindow wait = shadowOf(host.app).getLatestPopupWindow();
			host.settle(29000);
			assertTrue(wait.isShowing());
			host.settle(1000);
			assertFalse(wait.isShowing());
			assertEquals(text(R.string.historytrack_request_overtime), ShadowToast.getTextOfLatestToast());
		}
		// After the server is stopped and the connection has had 1 s to drop, a position request
		// gets the query_error toast instead of a wait.
		host.server.stop();
		host.settle(1000);
		a.findViewById(R.id.btnGetPosition).performClick();
		host.settle(1000);
		assertEquals(text(R.string.historytrack_query_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void queryAsksInGmtAndDrawsTheStretchWithItsEvents() throws Exception {
		Activity a = open(host, "map_engine_mabc");
		View map = a.findViewById(R.id.MapView02);
		a.findViewById(R.id.btnChoose).performClick();
		View pop = shadowOf(host.app).getLatestPopupWindow().getContentView();
		assertTrue(host.popupTexts().contains("4 hours"));
		String local = ((EditText) pop.findViewById(R.id.e_date)).getText() + " "
				+ ((EditText) pop.findViewById(R.id.e_time)).getText();
		pop.findViewById(R.id.btnQuery).performClick();
		PopupWindow wait = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(host.popupTexts().contains(text(R.string.wait)));
		host.settle(2000);
		assertFalse(wait.isShowing());
		// The wait popup's progress bar reads 100 once the answer has arrived.
		assertEquals(100, ((ProgressBar) wait.getContentView().findViewById(R.id.progressBarHorizontal)).getProgress());
		// the window: 4 hours from the picked local start, stored and sent in GMT (UTC+8 here)
		LocalDateTime gmt = LocalDateTime.parse(local, TIME).minusHours(8);
		assertEquals(gmt.format(TIME), CEXContext.getPreference("demo").getPreference("start").getValue());
		assertEquals(gmt.plusHours(4).format(TIME), CEXContext.getPreference("demo").getPreference("end").getValue());
		// read back in local time: today's trip with its 4 events (flags 6, 1, 2, 3), line and replay
		assertEquals("WholeLineOverLay PlayOverLay MyItemOverLay MyItemOverLay MyItemOverLay MyItemOverLay", names(map));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tableRowControl).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnData).getVisibility());
		assertEquals(Color.GREEN, shadowOf(draw(map)).getDrawnPathPaint(0).getColor());
		a.findViewById(R.id.btnStop).performClick();
	}

	@Test
	public void queryTimesOutAfter30sAndDropsTheLateAnswer() throws Exception {
		queryTimesOut(host, open(host, "map_engine_mabc"));
	}

	@Test
	public void startAfterTheEndAndAnEmptyRange() throws Exception {
		Activity a = open(host, "map_engine_mabc");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		query(host, a, tomorrow);
		// the window ends now at the latest: a start after it is refused before anything is sent
		assertEquals(text(R.string.timemustbefore), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The "start" preference stays empty, which shows that the refused query stored and sent
		// nothing.
		assertEquals("", CEXContext.getPreference("demo").getPreference("start").getValue());
		query(host, a, TimeTool.xHourAgo(-10));
		host.settle(2000);
		assertEquals(text(R.string.no_historyData), ShadowToast.getTextOfLatestToast());
		// With no data, the replay controls stay gone.
		assertEquals(View.GONE, a.findViewById(R.id.tableRowControl).getVisibility());
	}

	@Test
	public void replayPausesChangesSpeedAndStops() throws Exception {
		Activity a = open(host, "map_engine_mabc");
		replay(host, a);
		a.findViewById(R.id.btnStop).performClick();
		assertTrue(host.popupTexts().contains(text(R.string.drive_detail)));
	}

	@Test
	public void detailsAndThePointsListPlayOrGoBack() throws Exception {
		Activity a = open(host, "map_engine_mabc");
		View pop = details(host, a);
		ListView events = (ListView) pop.findViewById(R.id.listViews);
		// Event flags are 1-based, so the first event, flag 6, shows entry 5 of ba_hav_driver.
		assertEquals(host.app.getResources().getStringArray(R.array.ba_hav_driver)[5], ((Map<?, ?>) events.getAdapter().getItem(0)).get("2"));
		assertEquals("1", ((TextView) pop.findViewById(R.id.historytrack_detail_content_jijiansu_id)).getText().toString());
		assertEquals("0", ((TextView) pop.findViewById(R.id.historytrack_detail_content_gaozhuansu_id)).getText().toString());
		assertEquals("1", ((TextView) pop.findViewById(R.id.historytrack_detail_content_chaosu_id)).getText().toString());
		// With MapABC, Back must return 13 and Home 12.
		pointsList(host, a, pop, 12);
	}

	@Test
	public void realTimeTrackingPollsEvery20sUntilSwitchedOff() throws Exception {
		realTime(host, open(host, "map_engine_mabc"));
	}

	@Test
	public void switchingBetweenPositionHistoryAndRealTimeAsksFirst() throws Exception {
		Activity a = open(host, "map_engine_mabc");
		View progress = a.findViewById(R.id.realTrackProg);
		// Once real time is on, choosing history asks for confirmation, and confirming it stops
		// the real-time progress.
		a.findViewById(R.id.btnRealtime_track).performClick();
		a.findViewById(R.id.btnChoose).performClick();
		confirm(R.string.changeToHistory);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertTrue(host.popupTexts().contains(text(R.string.query)));
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btnQuery).performClick();
		host.settle(2000);
		// Going back to real time after a query also asks first, turns the progress on and hides
		// the replay controls.
		a.findViewById(R.id.btnRealtime_track).performClick();
		confirm(R.string.changeToRealTime);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.tableRowControl).getVisibility());
		host.settle(1000);
		// Asking for the car's position from real time asks as well, then shows the wait and
		// finally the marker and popup overlays.
		a.findViewById(R.id.btnGetPosition).performClick();
		confirm(R.string.changetocarcoordinate);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertTrue(host.popupTexts().contains(text(R.string.wait)));
		host.settle(2000);
		assertEquals("MyItemizedOverlay PopItemizedOverlay", names(a.findViewById(R.id.MapView02)));
	}

	private void confirm(int message) throws Exception {
		// Checks the latest dialog's message, taps its positive button and runs the posted work so
		// the switch takes effect.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(message), shadowOf(dialog).getMessage());
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.settle(0);
	}

	@Test
	public void helpAndDeviceSwitch() throws Exception {
		Activity a = open(host, "map_engine_mabc");
		a.findViewById(R.id.btnHome).performClick();
		PopupWindow help = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(host.popupTexts().contains(text(R.string.historytrack_explain2)));
		help.getContentView().findViewById(R.id.historytrack_confirm_btn).performClick();
		assertFalse(help.isShowing());
		// as user management tells its listeners: demo2 becomes the default device
		loginDemo2(host);
		// The default device is set before the screen is told, as user management does, so the
		// next query is made for demo2.
		CEXContext.getGlobalConfig().setDefaultDevice("demo2");
		((IMuiltUserListener) a).requestDefaultUser("demo2");
		query(host, a, null);
		host.settle(2000);
		a.findViewById(R.id.btnStop).performClick();
		// " 20.00" appears only in demo2's trip details, which shows the query used the new
		// device.
		assertTrue(host.popupTexts().contains(" 20.00"));
	}
}
