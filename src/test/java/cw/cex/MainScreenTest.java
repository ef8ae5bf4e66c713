/*
 * Drives the main screen after login against a local platform, checking what it shows and which
 * requests it sends. setUp starts a fresh platform for each test and keeps its port, so later
 * steps can restart the platform on that port or open raw sockets to it. host.server.requests
 * records each request line, and filter reduces it to chosen commands. seedThisMonth recomputes
 * the expected figures from stubs/platform-seed.txt, so the assertions hold on whichever day the
 * tests run. tearDown shuts everything down so no test inherits another's connections or state.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cw.cex.data.FractionDay;
import cw.cex.data.util.DateTools;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IDataStorageLocation;
import cw.cex.integrate.IPreference;
import cw.cex.integrate.KeyValuePair;
import cw.cex.logical.CEXService;
import cw.cex.ui.DrivingSecretaryActivity;
import cw.cex.ui.HistoryTrackActivity;
import cw.cex.ui.HistoryTrackBMActivity;
import cw.cex.ui.HistoryTrackMABCActivity;
import cw.cex.ui.LoginAvtivity;
import cw.cex.ui.MainActivity;
import cw.cex.ui.MainPopGradeActivity;
import cw.cex.ui.ManageUserActivity;
import cw.cex.ui.ManualFortifyActivity;
import cw.cex.ui.SettingsActivity;
import cw.cex.ui.SplashActivity;
import cw.cex.ui.ModuleManager.Analysis;
import cw.cex.ui.ModuleManager.ModuleFactory;
import cw.cex.ui.ModuleManager.ModuleInfo;
import cw.cex.ui.util.MD5Tool;

/** The main screen after login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private AppHost host;
	private int port;
	/**
	 * ISO yyyy-MM-dd strings; first is the current month's day 01, and because the form is zero
	 * padded, comparing these strings orders them by date.
	 */
	private final String today = LocalDate.now().toString();
	private final String first = LocalDate.now().withDayOfMonth(1).toString();

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// The returned port is kept because one test restarts the platform on it and another opens
		// a socket to it directly.
		port = host.startPlatform(0);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	private MainActivity login(String user) throws Exception {
		// The cast throws ClassCastException if the login lands on any screen other than the main
		// one; the following settle lets its first requests finish.
		MainActivity main = (MainActivity) host.loginAs(user);
		host.settle(1000);
		return main;
	}

	/** The user opens Settings from the grid and goes back to the main screen. */
	private void comeBack(Activity main) throws Exception {
		// Finishing Settings brings the main screen back to the front, which is what triggers its
		// resume-time sync; the settle waits for those replies.
		host.openModule(main, R.string.more).finish();
		host.settle(2000);
	}

	/** The user comes back to the main screen 150 s after the last sync. */
	private void comeBackLater(Activity main) throws Exception {
		// LastRemoteData is set 150000 ms (150 s) in the past, in the same pattern the app stores,
		// so the resume sees a last sync older than 120 s.
		String past = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 150000));
		CEXContext.getPreference("demo").setPreference(new KeyValuePair("LastRemoteData", past));
		// Clearing first leaves only the requests caused by this return in the list.
		host.server.requests.clear();
		comeBack(main);
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The month's rows of mainlistView, as "key value". */
	private List<String> rows(Activity main) {
		List<String> rows = new ArrayList<String>();
		ListView lv = (ListView) main.findViewById(R.id.mainlistView);
		// Each adapter item is a Map; MainKey is trimmed because the label may carry padding, then
		// joined with one space, e.g. "Total mileage" and "12.30 km".
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Map<?, ?> m = (Map<?, ?>) lv.getAdapter().getItem(i);
			rows.add(m.get("MainKey").toString().trim() + " " + m.get("MainValue"));
		}
		return rows;
	}

	/** The seed's items of user demo for key whose day lies in this month, split. */
	private List<String[]> seedThisMonth(String key) throws Exception {
		List<String[]> items = new ArrayList<String[]>();
		// Items of user demo come before the "[demo2]" header, so the loop stops there; a line
		// reads key=offset,fields with offset in days from today.
		for (String line : Files.readAllLines(new File("stubs/platform-seed.txt").toPath())) {
			if (line.equals("[demo2]")) {
				break;
			}
			if (line.startsWith(key + "=")) {
				String[] f = line.substring(key.length() + 1).split(",");
				// For example, with today on the 10th, offset -3 gives the 7th and is kept, while
				// -15 falls in the previous month and is dropped.
				if (LocalDate.now().plusDays(Long.parseLong(f[0])).toString().compareTo(first) >= 0) {
					items.add(f);
				}
			}
		}
		return items;
	}

	private int starRes(View bar, int star) {
		// The shadow reports which resource the drawable was inflated from, so it can be compared
		// with an R.drawable id.
		return shadowOf(((ImageView) bar.findViewById(star)).getDrawable()).getCreatedFromResId();
	}

	private int backgroundRes(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void monthlyFiguresAndGradeComeFromThePlatform() throws Exception {
		// For day items, field 1 is km, field 2 is fuel and field 3 is driving seconds; for habit
		// items, field 1 is that day's grade.
		double km = 0, fuel = 0, grade = 0;
		int seconds = 0;
		for (String[] d : seedThisMonth("day")) {
			km += Double.parseDouble(d[1]);
			fuel += Double.parseDouble(d[2]);
			seconds += Integer.parseInt(d[3]);
		}
		List<String[]> habits = seedThisMonth("habit");
		for (String[] h : habits) {
			grade += Integer.parseInt(h[1]);
		}
		// Rounding to float before formatting follows the float arithmetic on the screen, so %.2f
		// gives the same digits.
		float m = (float) km, f = (float) fuel;
		// The grade is the rounded mean, e.g. day grades 80 and 91 average 85.5 and show as 86.
		int minutes = seconds / 60, g = (int) Math.round(grade / habits.size());
		MainActivity main = login("demo");
		// Worked example: 150 km, 12 L and 7500 s give 8.00 L/100km, 125 min shown as "2 h  5 min"
		// with two spaces, and 150 km over 2.0833 h, i.e. 72 km/h.
		assertEquals(Arrays.asList(String.format("Total mileage %.2f km", m), String.format("Total fuel %.2f L", f),
				String.format("Average fuel %.2f L/100km", f * 100.0 / m),
				String.format("Driving time %d h  %d min", minutes / 60, minutes % 60),
				String.format("Average speed %d km/h", Math.round(m / (float) (minutes / 60.0)))), rows(main));
		assertEquals(g + "pts", text(main, R.id.driverGrade));
		// The fourth star of the rating bar is expected full for the seeded month's grade.
		assertEquals(R.drawable.star_full, starRes(main.findViewById(R.id.indicator_ratingbars), R.id.CustomRatingBar_Star4));
	}

	@Test
	public void zeroDrivingShowsZerosAndNoGrade() throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		// A raw request line "seq|REGISTER|name|md5(password)" registers a user with no data;
		// reading one reply line makes sure registration is done before login.
		new PrintWriter(s.getOutputStream(), true).println("1|REGISTER|nodata|" + MD5Tool.md5("123456"));
		new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		s.close();
		MainActivity main = login("nodata");
		// Even for an empty account, the main screen asks DAYS for the whole range from first to
		// today.
		assertTrue(host.server.requests.contains("DAYS|" + first + "|" + today));
		assertEquals(Arrays.asList("Total mileage 0.00 km", "Total fuel 0.00 L", "Average fuel 0.00 L/100km",
				"Driving time 0 h  0 min", "Average speed 0 km/h"), rows(main));
		assertEquals(main.getString(R.string.no_points), text(main, R.id.driverGrade));
		assertEquals(R.drawable.star_null, starRes(main.findViewById(R.id.indicator_ratingbars), R.id.CustomRatingBar_Star1));
	}

	@Test
	public void partialMonthAsksFromTheLastStoredDay() throws Exception {
		MainActivity main = login("demo");
		// last sits halfway into the stored days, e.g. a count of 11 puts it 5 days after first;
		// clearing both caches and fetching first..last leaves the month partly stored.
		String last = DateTools.getAfterDate(first, (DateTools.getDays(first, today) - 1) / 2);
		((IDataStorageLocation) CEXContext.getMileageAndFuelMonth("demo")).ClearCache();
		((IDataStorageLocation) CEXContext.getDrivingBehaviorOptimization("demo")).ClearCache();
		CEXContext.getMileageAndFuelMonth("demo").requestServerMileageAndFuelMonth(first, last);
		CEXContext.getDrivingBehaviorOptimization("demo").updateBadDrivingHabitsTimes(first, last);
		host.settle(2000);
		comeBackLater(main);
		// The resume re-asks from the last stored day (inclusive) up to today, HABITS before DAYS,
		// rather than the whole month.
		assertEquals(Arrays.asList("HABITS|" + last + "|" + today, "DAYS|" + last + "|" + today),
				filter(host.server.requests, "DAYS", "HABITS"));
		// After that fill, the store holds one entry for every day from first to today.
		assertEquals(DateTools.getDays(first, today),
				CEXContext.getMileageAndFuelMonth("demo").getMileageAndFuelMonth(first, today).size());
	}

	@Test
	public void completeMonthAsksOnlyTodayOnceOlderThan120s() throws Exception {
		MainActivity main = login("demo");
		// With the month already stored, a sync older than 120 s asks only for today's HABITS and
		// DAYS.
		comeBackLater(main);
		assertEquals(Arrays.asList("HABITS|" + today + "|" + today, "DAYS|" + today + "|" + today),
				filter(host.server.requests, "DAYS", "HABITS"));
		host.server.requests.clear();
		// Coming back again right away, without aging LastRemoteData, must send neither command.
		comeBack(main);
		assertEquals(0, filter(host.server.requests, "DAYS", "HABITS").size());
	}

	private static List<String> filter(List<String> requests, String... cmds) {
		List<String> out = new ArrayList<String>();
		// The loop runs over a copy of the list, and keeps the entries whose command (the text
		// before the first '|') is among cmds, in their recorded order; "DAYS|a|b" yields DAYS,
		// and a bare "LOGOUT" yields itself.
		for (String r : new ArrayList<String>(requests)) {
			if (Arrays.asList(cmds).contains(r.split("\\|")[0])) {
				out.add(r);
			}
		}
		return out;
	}

	@Test
	public void gradeDetailListsTheMonthsDaysOncePerSecond() throws Exception {
		MainActivity main = login("demo");
		// Two clicks within a second must start the grade detail only once: one
		// MainPopGradeActivity start is recorded, and then none.
		main.findViewById(R.id.driverFormula).performClick();
		main.findViewById(R.id.indicator_ratingbars).performClick();
		assertEquals(MainPopGradeActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(host.app).getNextStartedActivity());
		// Waiting 1100 ms, just over a second, lets the next click open the detail again.
		Thread.sleep(1100);
		main.findViewById(R.id.indicator_ratingbars).performClick();
		Activity detail = host.settle(500);
		assertTrue(detail instanceof MainPopGradeActivity);
		ListView list = (ListView) detail.findViewById(R.id.main_fraction_listview);
		List<String[]> habits = seedThisMonth("habit");
		// The last habit item of this month in the seed is expected as the list's first row, with
		// its date shown as MM-dd (the ISO string from index 5).
		String[] oldest = habits.get(habits.size() - 1);
		FractionDay day = (FractionDay) list.getAdapter().getItem(0);
		assertEquals(LocalDate.now().plusDays(Long.parseLong(oldest[0])).toString().substring(5), day.getDate());
		assertEquals(Integer.parseInt(oldest[1]), day.getGrade());
		// The list has at least seven rows, or one per seeded day when there are more.
		assertEquals(Math.max(7, habits.size()), list.getAdapter().getCount());
	}

	@Test
	public void infoButtonShowsDriverFormulaUntilConfirmed() throws Exception {
		MainActivity main = login("demo");
		// The info button opens the formula popup, which stays up until its confirm button is
		// pressed.
		main.findViewById(R.id.btnHome).performClick();
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertTrue(host.popupTexts().contains(main.getString(R.string.driverformual_explain)));
		popup.getContentView().findViewById(R.id.driverformula_confirm_btn).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void gridShowsModulesAndOpensTheirScreens() throws Exception {
		MainActivity main = login("demo");
		GridView grid = (GridView) main.findViewById(R.id.myscrollContent);
		ModuleFactory factory = ModuleFactory.getModuleFactoryInstance();
		List<String> listed = new ArrayList<String>(), names = new ArrayList<String>();
		// The expected names come from the module XML, in its order, through the factory's display
		// names; the grid must list exactly these.
		for (ModuleInfo m : new Analysis().getModuleXml(main)) {
			listed.add(factory.getModuleName(main, m.getName()));
		}
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			names.add((String) grid.getAdapter().getItem(i));
		}
		assertEquals(listed, names);
		assertTrue(names.containsAll(Arrays.asList(main.getString(R.string.historypath), main.getString(R.string.Manualfortify),
				main.getString(R.string.drivingSecreatary), main.getString(R.string.more))));
		int track = names.indexOf(main.getString(R.string.historypath));
		View cell = grid.getAdapter().getView(track, null, grid);
		assertEquals(R.drawable.ic_car_position, shadowOf(((ImageView) cell.findViewById(R.id.itemImage)).getDrawable()).getCreatedFromResId());
		// Both grids share a single adapter object, so clicking either one uses the same
		// positions.
		assertEquals(grid.getAdapter(), ((GridView) main.findViewById(R.id.myContent1)).getAdapter());
		String[] engines = { "map_engine_baidu", "map_engine_google", "map_engine_mabc" };
		Class<?>[] tracks = { HistoryTrackBMActivity.class, HistoryTrackActivity.class, HistoryTrackMABCActivity.class };
		// The same track cell starts a different history activity for each engine key; the keys
		// and activity classes are paired by index.
		for (int i = 0; i < engines.length; i++) {
			CEXContext.getMapEngineChooser().selectMapEngine(engines[i]);
			grid.performItemClick(null, track, track);
			assertEquals(tracks[i].getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		}
		int more = names.indexOf(main.getString(R.string.more));
		((GridView) main.findViewById(R.id.myContent1)).performItemClick(null, more, more);
		assertTrue(host.settle(500) instanceof SettingsActivity);
	}

	@Test
	public void drawerSwapsArrowAndHidesStrip() throws Exception {
		MainActivity main = login("demo");
		SlidingDrawer drawer = (SlidingDrawer) main.findViewById(R.id.drawer1);
		drawer.getHandle().performClick();
		host.settle(1000);
		assertTrue(drawer.isOpened());
		assertEquals(View.GONE, main.findViewById(R.id.hsView).getVisibility());
		assertEquals(R.drawable.ic_btns_drawer_indicator_close,
				shadowOf(((ImageView) main.findViewById(R.id.myImage1)).getDrawable()).getCreatedFromResId());
		drawer.getHandle().performClick();
		host.settle(1000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.hsView).getVisibility());
		assertEquals(R.drawable.ic_btns_drawer_indicator_open,
				shadowOf(((ImageView) main.findViewById(R.id.myImage1)).getDrawable()).getCreatedFromResId());
	}

	/** MainActivity.combinelist: custom id 1 appends a missing module, another id hides it; the list ends at id 0 or at a module without icon. */
	@Test
	@SuppressWarnings("unchecked")
	public void gridOrderingRule() throws Exception {
		MainActivity main = login("demo");
		// combinelist is private, so it is reached by reflection; a change to its name or
		// parameter types makes this throw NoSuchMethodException.
		Method combine = MainActivity.class.getDeclaredMethod("combinelist", List.class, List.class, ModuleFactory.class);
		combine.setAccessible(true);
		String bm = HistoryTrackBMActivity.class.getName(), fortify = ManualFortifyActivity.class.getName(),
				secretary = DrivingSecretaryActivity.class.getName(), settings = SettingsActivity.class.getName(),
				google = HistoryTrackActivity.class.getName();
		// Worked example: fortify is hidden by id 2, bm is already present, google is appended
		// because it is missing from the full list, and the Help entry does not appear in the
		// result.
		List<ModuleInfo> custom = new ArrayList<ModuleInfo>(Arrays.asList(new ModuleInfo(fortify, 2),
				new ModuleInfo(bm, 1), new ModuleInfo(google, 1), new ModuleInfo("cw.cex.ui.HelpActivity", 1)));
		List<ModuleInfo> all = new ArrayList<ModuleInfo>(Arrays.asList(new ModuleInfo(bm, 1),
				new ModuleInfo(fortify, 1), new ModuleInfo(secretary, 1), new ModuleInfo(settings, 1)));
		List<ModuleInfo> out = (List<ModuleInfo>) combine.invoke(main, custom, all, ModuleFactory.getModuleFactoryInstance());
		assertEquals(Arrays.asList(new ModuleInfo(bm, 1), new ModuleInfo(secretary, 1), new ModuleInfo(settings, 1),
				new ModuleInfo(google, 1)), out);
		// secretary carries id 0, so the list ends there and settings after it is dropped, leaving
		// only bm.
		all = new ArrayList<ModuleInfo>(Arrays.asList(new ModuleInfo(bm, 1), new ModuleInfo(secretary, 0),
				new ModuleInfo(settings, 1)));
		out = (List<ModuleInfo>) combine.invoke(main, new ArrayList<ModuleInfo>(), all, ModuleFactory.getModuleFactoryInstance());
		assertEquals(Arrays.asList(new ModuleInfo(bm, 1)), out);
	}

	@Test
	public void connectionIconFollowsStateAndReconnects() throws Exception {
		MainActivity main = login("demo");
		// With the platform stopped, the status text becomes the user in brackets plus
		// connect_false, and the icon background becomes the error drawable.
		host.stopPlatform();
		host.settle(300);
		assertEquals("(demo)" + main.getString(R.string.connect_false), text(main, R.id.ic_connect_text));
		assertEquals(R.drawable.ic_connect_error, backgroundRes(main, R.id.ic_connect_image));
		host.startPlatform(port);
		// After a restart on the same port, tapping the icon reconnects; a second tap while
		// connected is also expected to produce no LOGIN, and exactly one RELOGIN line appears.
		main.findViewById(R.id.ic_connect_image).performClick();
		host.settle(2000);
		assertEquals("(demo)" + main.getString(R.string.connect_ok), text(main, R.id.ic_connect_text));
		assertEquals(R.drawable.ic_connect_ok, backgroundRes(main, R.id.ic_connect_image));
		main.findViewById(R.id.ic_connect_image).performClick();
		host.settle(1000);
		assertEquals(Arrays.asList("RELOGIN|demo|1000"), filter(host.server.requests, "RELOGIN", "LOGIN"));

		// A one-shot server accepts one connection, echoes the sequence number of the first line
		// it reads, and answers RELOGIN with code 26; an exception (for example, when the socket
		// is closed unused) ends the thread quietly.
		final ServerSocket refusing = new ServerSocket(0);
		new Thread(() -> {
			try {
				Socket s = refusing.accept();
				String seq = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().split("\\|")[0];
				new PrintWriter(s.getOutputStream(), true).println(seq + "|RELOGIN|26");
			} catch (Exception e) {
				// closed
			}
		}).start();
		CEXContext.getConnectionDirector("demo").setServerAddress("127.0.0.1", refusing.getLocalPort());
		host.stopPlatform();
		main.findViewById(R.id.ic_connect_image).performClick();
		host.settle(2000);
		// The failure text is start_longin_failed followed by the code in hex: 26 shows as 0x1A.
		assertEquals("(demo)" + main.getString(R.string.start_longin_failed) + "0x1A", text(main, R.id.ic_connect_text));
		refusing.close();
	}

	@Test
	public void carButtonShowsPlateFortifyStateAndOpensUserManagement() throws Exception {
		MainActivity main = login("demo");
		// The car button shows the plate from the preference and updates as soon as
		// KEY_LICENCE_PLATE_NUM changes.
		assertEquals(main.getString(R.string.car_licence) + " 京A12345", text(main, R.id.carchoose));
		CEXContext.getPreference("demo").setPreference(new KeyValuePair(IPreference.KEY_LICENCE_PLATE_NUM, "京B54321"));
		assertEquals(main.getString(R.string.car_licence) + " 京B54321", text(main, R.id.carchoose));
		assertEquals(R.drawable.ic_car_locked, backgroundRes(main, R.id.state_1));
		main.findViewById(R.id.carchoose).performClick();
		assertTrue(host.settle(500) instanceof ManageUserActivity);
	}

	@Test
	public void changeUserReturnsToLoginWithoutAutoLogin() throws Exception {
		MainActivity main = login("demo");
		main.findViewById(R.id.btnBack).performClick();
		// The back button's popup lists change user and log out, in that order.
		assertEquals(Arrays.asList(main.getString(R.string.main_change_user), main.getString(R.string.logout)), host.popupTexts());
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btnChangeUser).performClick();
		assertTrue(host.settle(1500) instanceof LoginAvtivity);
		assertTrue(main.isFinishing());
		// After changing user, auto-login for demo is 0 and the connection reports state 7.
		assertEquals(0, CEXContext.getGlobalConfig().getAuto_loginFlag("demo"));
		assertEquals(7, CEXContext.getConnectionDirector("demo").getConnectionState());
	}

	@Test
	public void exitAsksThenStopsConnectionServiceAndActivities() throws Exception {
		MainActivity main = login("demo");
		// While logged in, the host's first running service is the CEXService.
		assertTrue(host.services.get(0) instanceof CEXService);
		main.findViewById(R.id.btnBack).performClick();
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btnLogout).performClick();
		assertEquals(main.getString(R.string.quit_comfirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(2000);
		// Confirming the exit dialog sends LOGOUT, stops every service the host tracks and
		// finishes the main screen.
		assertTrue(host.server.requests.contains("LOGOUT"));
		assertTrue(host.services.isEmpty());
		assertTrue(main.isFinishing());
	}
}
