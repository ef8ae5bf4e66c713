/*
 * Exercises the driving-secretary screen, the handling of service-centre SMS and the navigation
 * info screen by feeding the app the system events it listens for. Messages arrive as hand-built
 * PDUs broadcast to the manifest's receivers, and a call's end arrives as a phone-state broadcast.
 * Time passes by idling the main looper. Results are read from the info manager, the naviSp
 * preferences, posted notifications, started intents, toasts and SynthesizerPlayer's last text.
 * Whether the map app is installed decides between navigating and offering its download.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.speech.SynthesizerPlayer;
import com.pelberix.cex.module.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.InfoManagerData;
import cw.cex.ui.DrivingSecretaryActivity;
import cw.cex.ui.ManageUserActivity;
import cw.cex.ui.NaviInfoDetialActivity;

/** Driving secretary, service-centre SMS (TelPhoneReceiver) and navigation information. */
@RunWith(RobolectricTestRunner.class)
public class DrivingSecretaryTest {
	/**
	 * A navigation message; after the prefix come the name, latitude and longitude that the tests
	 * expect to be stored.
	 */
	private static final String NAVI_SMS = "CEX#B0#Tiananmen#39.908692#116.397477";
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startPlatform(0);
		// A static field that tests compare with the spoken text; cleared so each test sees only
		// what its own steps leave there.
		SynthesizerPlayer.lastText = null;
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	private String text(int id) {
		return host.app.getString(id);
	}

	/**
	 * Registering the map app's package makes the app treat navigation as available. Without it,
	 * the tests see download offers and no_map toasts.
	 */
	private void installMap() {
		PackageInfo map = new PackageInfo();
		map.packageName = "com.autonavi.minimap";
		shadowOf(host.app.getPackageManager()).installPackage(map);
	}

	/** An SMS-DELIVER PDU from a ten-digit sender, text in UCS2. */
	private static byte[] pdu(String from, String text) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] { 0, 0x04, (byte) from.length(), (byte) 0x81 });
		// Writes each pair of sender digits swapped as one byte: digits 4 and 0 become 0x04. The
		// sender needs an even digit count, or charAt(i + 1) throws.
		for (int i = 0; i < from.length(); i += 2) {
			b.write(Integer.parseInt("" + from.charAt(i + 1) + from.charAt(i), 16));
		}
		b.write(new byte[] { 0, 0x08, 0x52, 0x10, 0x71, 0x21, 0x43, 0x65, 0 });
		byte[] ud = text.getBytes("UTF-16BE");
		// The length byte is twice the character count in UTF-16BE. write(int) keeps only the low
		// eight bits, so a part must stay under 128 characters.
		b.write(ud.length);
		b.write(ud);
		return b.toByteArray();
	}

	/** A message from demo's service centre, one PDU a part, as a long SMS arrives. */
	private void sms(String... parts) throws Exception {
		smsFrom("4006001234", parts);
	}

	private void smsFrom(String from, String... parts) throws Exception {
		// All parts go into one broadcast's pdus array, so the receiver gets a multi-part message
		// in a single intent.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu(from, parts[i]);
		}
		host.broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
		// idle(0) runs the work the receiver posted to the main looper without moving the clock.
		idle(0);
	}

	private void callEnds() throws Exception {
		// Setting the state to idle before broadcasting makes the change report a call that has
		// ended.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(
				TelephonyManager.CALL_STATE_IDLE);
		host.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle(0);
	}

	private void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task due by then, so delays such
		// as the call-end navigation can be stepped through.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private SharedPreferences naviSp() {
		return host.app.getSharedPreferences("naviSp", Context.MODE_PRIVATE);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Takes the oldest activity intent started on the application and not yet taken; null when
	 * none is left, which tests use to show nothing was started.
	 */
	private Intent nextStarted() {
		return shadowOf(host.app).getNextStartedActivity();
	}

	private void assertCall(String number) {
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + number, call.getDataString());
	}

	/** The latest notification's row tapped: the screen it opens. */
	private Activity openNotification() throws Exception {
		List<Notification> all = notifications();
		// Sends the latest notification's content PendingIntent; settle then opens the activity it
		// started.
		all.get(all.size() - 1).contentIntent.send();
		return host.settle(300);
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading the one on screen; clicks go
	 * through the listeners getView sets on it.
	 */
	private View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void secretaryFromGridCallsServiceCentre() throws Exception {
		installMap();
		Activity s = host.openModule(host.loginAs("demo"), R.string.drivingSecreatary);
		assertTrue(s instanceof DrivingSecretaryActivity);
		// With the map app installed, the navigation download row stays invisible.
		assertEquals(View.INVISIBLE, s.findViewById(R.id.notify_navi_layout).getVisibility());
		s.findViewById(R.id.service_resevation_layout).performClick();
		assertCall("4006001234");
		s.findViewById(R.id.more_service_layout).performClick();
		assertCall("4006001234");
		// A stored target, to show that one-button navigation calls the centre and clears the
		// target.
		naviSp().edit().putString("name", "Old").putString("latitude", "1").putString("longtitude", "2").commit();
		s.findViewById(R.id.one_btn_navi_layout).performClick();
		assertCall("4006001234");
		// The latitude is reset to an empty string, not removed.
		assertEquals("", naviSp().getString("latitude", null));
		s.findViewById(R.id.btnHome).performClick();
		assertTrue(host.popupTexts().contains(text(R.string.secreatary_explain_title)));

		// With the server stopped and time given for the app to notice, nearby search shows the
		// status notice and starts nothing.
		host.server.stop();
		host.settle(500);
		s.findViewById(R.id.surrounding_search_layout).performClick();
		assertEquals(text(R.string.statu_notice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(nextStarted());
		s.findViewById(R.id.btn_manage_muiltuser).performClick();
		assertTrue(host.settle(300) instanceof ManageUserActivity);
	}

	@Test
	public void navigationSmsIsStoredAndNotified() throws Exception {
		host.loginAs("demo");
		sms(NAVI_SMS);
		// Type 10 holds navigation entries.
		List<InfoManagerData> navi = CEXContext.getInfoManager("demo").getInfoManagerByType(10);
		assertEquals(1, navi.size());
		assertEquals("Tiananmen", navi.get(0).getInfoData());
		assertEquals("39.908692", navi.get(0).getLatitude());
		assertEquals("116.397477", navi.get(0).getLongitude());
		assertEquals("Tiananmen", naviSp().getString("name", ""));
		assertEquals("39.908692", naviSp().getString("latitude", ""));
		assertEquals("116.397477", naviSp().getString("longtitude", ""));
		assertEquals(text(R.string.receiv_naviInfo), shadowOf(notifications().get(0)).getContentTitle());
		Activity info = openNotification();
		assertTrue(info instanceof NaviInfoDetialActivity);
		List<String> shown = AppHost.texts(info.getWindow().getDecorView(), new ArrayList<String>());
		assertTrue(shown.contains(text(R.string.navi_info)));
		assertTrue(shown.contains("Tiananmen"));
	}

	@Test
	public void callEndNavigatesToTheStoredTargetAfterTwoSeconds() throws Exception {
		installMap();
		host.loginAs("demo");
		sms(NAVI_SMS);
		callEnds();
		// Nothing is started at 1900 ms, but after 150 ms more (2050 ms in total) the navigation
		// intent appears, so the delay lies between those two times.
		idle(1900);
		assertNull(nextStarted());
		idle(150);
		Intent navi = nextStarted();
		// style=1 comes from the call-end path; the info screen's button below gives style=2.
		assertEquals("androidamap://navi?sourceApplication=成e行&lat=39.908692&lon=116.397477&dev=0&style=1",
				navi.getDataString());
		assertEquals("com.autonavi.minimap", navi.getPackage());
		assertEquals(text(R.string.Secretary_TTS) + "Tiananmen", SynthesizerPlayer.lastText);
		// The target is used up: its latitude is reset to an empty string.
		assertEquals("", naviSp().getString("latitude", null));
	}

	@Test
	public void callEndWithoutTargetDoesNothing() throws Exception {
		installMap();
		host.loginAs("demo");
		callEnds();
		// Three seconds after a call ends with no stored target, no intent is started and nothing
		// is spoken.
		idle(3000);
		assertNull(nextStarted());
		assertNull(SynthesizerPlayer.lastText);
	}

	@Test
	public void insuranceSmsIsKeptWholeAlarmsAndOtherSendersAreNot() throws Exception {
		host.loginAs("demo");
		// The two parts of one message are joined into a single type 11 entry.
		sms("CEX#C0#Your policy ", "ends on 30 June");
		// An alarm-type message, a text without the prefix and messages from another sender add no
		// navigation entry and store no target.
		sms("CEX#A1#vibration");
		sms("See you at 8#B0");
		smsFrom("4006009999", NAVI_SMS);
		smsFrom("4006009999", "CEX#C0#Pay now");
		List<InfoManagerData> insurance = CEXContext.getInfoManager("demo").getInfoManagerByType(11);
		assertEquals(1, insurance.size());
		assertEquals("Your policy ends on 30 June", insurance.get(0).getInfoData());
		assertTrue(CEXContext.getInfoManager("demo").getInfoManagerByType(10).isEmpty());
		assertEquals("", naviSp().getString("latitude", ""));
		// Not even the stored insurance message posts a notification.
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void naviInfoScreenNavigatesAndDeletes() throws Exception {
		installMap();
		host.loginAs("demo");
		sms(NAVI_SMS);
		// A second target; the list shows both in arrival order, the newer at position 1.
		sms("CEX#B0#Airport#40.08#116.58");
		ListView list = (ListView) openNotification().findViewById(R.id.infoDetial_List);
		assertEquals(2, list.getCount());
		// get(1) is the second message received, matching row 1.
		InfoManagerData airport = CEXContext.getInfoManager("demo").getInfoManagerByType(10).get(1);
		assertEquals("Airport", ((TextView) row(list, 1).findViewById(R.id.navi_info_content)).getText().toString());
		assertEquals(airport.getInfoTime(), ((TextView) row(list, 1).findViewById(R.id.navi_info_time)).getText().toString());
		LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS on, the row's navigate button starts the map app at that row's coordinates.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		row(list, 1).findViewById(R.id.btn_info_navi).performClick();
		Intent navi = nextStarted();
		assertEquals("androidamap://navi?sourceApplication=成e行&lat=40.08&lon=116.58&dev=0&style=2", navi.getDataString());
		assertEquals("com.autonavi.minimap", navi.getPackage());

		// With GPS off, the same button asks to turn GPS on, and the dialog's positive button
		// opens the location settings.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		row(list, 1).findViewById(R.id.btn_info_navi).performClick();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.GPSOPen), shadowOf(gps).getMessage());
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

		// A long press on row 0 asks to delete it. Confirming removes Tiananmen from both the
		// adapter and the info manager, leaving Airport.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.delete_notice), shadowOf(delete).getMessage());
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Airport", CEXContext.getInfoManager("demo").getInfoManagerByType(10).get(0).getInfoData());
	}

	@Test
	public void withoutMapAppNavigationIsOfferedAsDownload() throws Exception {
		Activity s = host.openModule(host.loginAs("demo"), R.string.drivingSecreatary);
		// Without the map app, one-button navigation and nearby search are disabled, and the
		// navigation row opens the download page instead.
		assertFalse(s.findViewById(R.id.one_btn_navi_layout).isEnabled());
		assertFalse(s.findViewById(R.id.surrounding_search_layout).isEnabled());
		s.findViewById(R.id.notify_navi_layout).performClick();
		Intent download = nextStarted();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(text(R.string.gaode_url), download.getDataString());

		sms(NAVI_SMS);
		callEnds();
		// 2100 ms is past the call-end delay: with no map app, the app toasts no_map and speaks
		// nothing.
		idle(2100);
		assertEquals(text(R.string.no_map), ShadowToast.getTextOfLatestToast());
		assertNull(SynthesizerPlayer.lastText);
		ListView list = (ListView) openNotification().findViewById(R.id.infoDetial_List);
		// Resetting toasts makes the next check show that the row's button raised no_map itself,
		// not the earlier call-end step.
		ShadowToast.reset();
		row(list, 0).findViewById(R.id.btn_info_navi).performClick();
		assertEquals(text(R.string.no_map), ShadowToast.getTextOfLatestToast());
		// No map intent is started either.
		assertNull(nextStarted());
	}
}
