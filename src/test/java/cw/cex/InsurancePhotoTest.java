/*
 * Robolectric tests that drive the insurance photo module through its photo list and its camera
 * screen. JpegCamera stands in for the camera, and its shutter hands back a generated 640x480
 * JPEG. A claim test logs in as "demo" and opens the list through the host built in setUp. It taps
 * a claim button, fires the preview surface callbacks by hand, clicks capture and lets the host
 * settle, then checks hints, outlines, files in the user's photo folder and the serialized record
 * file. Saving in the background is forced to run inline. JpegCamera.bindingFails is static and
 * shared by every test, so setUp resets it.
 */
package cw.cex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import cw.cex.integrate.CEXContext;
import cw.cex.ui.InsurancePhotoInfo;
import cw.cex.ui.InsurancePhotoInfoList;
import cw.cex.ui.InsurancePhotoListActivity;
import cw.cex.ui.InsurancePhotographActivity;
import cw.cex.ui.util.CameraTools;
import cw.cex.ui.util.CompressPicture;
import cw.cex.ui.util.SerializableTools;
import cw.cex.ui.util.TimeTool;

/** Insurance accident photos. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InsurancePhotoTest.JpegCamera.class)
public class InsurancePhotoTest {
	/** Robolectric's camera shadow, its shutter delivering a real JPEG (640x480) as a camera does. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/** Binding the preview to the surface fails (IOException), as when the surface is gone. */
		static boolean bindingFails;
		/**
		 * Robolectric injects the shadowed Camera here, and takePicture passes it to the JPEG
		 * callback the way a real camera passes itself.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		@Override
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// When the flag is set, the checked IOException is thrown through a method that
			// declares none, matching what Camera.setPreviewDisplay can throw. The super call is
			// then skipped, so no preview display is recorded.
			if (bindingFails) {
				JpegCamera.<RuntimeException>sneaky(new IOException("no surface"));
			}
			super.setPreviewDisplay(holder);
		}

		/**
		 * Encodes an all-black 640x480 RGB image with ImageIO, giving bytes that decode like a
		 * real camera JPEG; the list tests expect it to read back at 80x60.
		 */
		static byte[] photo() throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		}

		/**
		 * The cast to E is erased at run time, so a caller that picks E = RuntimeException can
		 * throw a checked exception without declaring it.
		 */
		@SuppressWarnings("unchecked")
		private static <E extends Exception> void sneaky(Exception e) throws E {
			throw (E) e;
		}

		/**
		 * Calls only the jpeg callback and does it synchronously, skipping the shutter and raw
		 * callbacks. Any exception from encoding or from the callback is wrapped in a
		 * RuntimeException, so it fails the click in the test.
		 */
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			try {
				jpeg.onPictureTaken(photo(), camera);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		host.startPlatform(0);
		// The flag is static, and the failure test sets it to true, so it must be cleared before
		// each test.
		JpegCamera.bindingFails = false;
		// With this executor, an AsyncTask's background work runs on the calling thread as soon as
		// it is executed, so photos are on disk before shoot settles the looper for the
		// post-execute step.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable saving) {
				saving.run();
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
	}

	/**
	 * The per-user folder where the claim screen writes its photos and serializable.ser; it is
	 * looked up on each call from the global config of the platform started in setUp.
	 */
	private String photoFolder() {
		return CEXContext.getGlobalConfig().getDeviceDataPath("demo") + "/photo";
	}

	private Activity openList() throws Exception {
		return host.openModule(host.loginAs("demo"), R.string.insurance_history_photo);
	}

	/** Taps single/multi car on the list; the system then creates the preview surface. */
	private Activity startClaim(Activity list, int button) throws Exception {
		list.findViewById(button).performClick();
		// The activity returned here is the claim screen started by the click.
		Activity claim = host.settle(100);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) claim.findViewById(R.id.camera_preview))
				.getFakeSurfaceHolder();
		// Robolectric never calls a SurfaceView's callbacks by itself, so each registered callback
		// is played surfaceCreated and then surfaceChanged (RGBA_8888, 800x480), in the order the
		// system uses.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
		}
		return claim;
	}

	private Activity shoot(Activity claim) throws Exception {
		claim.findViewById(R.id.button_capture).performClick();
		return host.settle(100);
	}

	/**
	 * Returns the resource id the car ImageView's drawable was created from, so tests can compare
	 * it with R.drawable constants.
	 */
	private int outline(Activity claim) {
		return shadowOf(((ImageView) claim.findViewById(R.id.car)).getDrawable()).getCreatedFromResId();
	}

	private String hint(Activity claim) {
		return ((TextView) claim.findViewById(R.id.car_txt)).getText().toString();
	}

	/** A list row's thumbnail size: the 640x480 photo read at 1/8. */
	private String thumbnail(View row, int id) {
		// 640/8 = 80 and 480/8 = 60, so a correctly scaled thumbnail reads "80x60".
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap();
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	/**
	 * The hint strings are HTML resources, so both sides of a hint comparison are reduced to their
	 * plain text.
	 */
	private String html(int id) {
		return Html.fromHtml(host.app.getString(id)).toString();
	}

	private View noPhoto(Activity list) {
		return list.findViewById(R.id.insurance_history_on_items);
	}

	@Test
	public void listFromGridStartsSingleOrMultiCarClaim() throws Exception {
		Activity list = openList();
		assertTrue(list instanceof InsurancePhotoListActivity);
		assertEquals(View.VISIBLE, noPhoto(list).getVisibility());
		assertEquals(0, ((ListView) list.findViewById(R.id.insurance_history_listview)).getCount());
		list.findViewById(R.id.relative_insurance_single).performClick();
		// getNextStartedActivity removes the intent it returns from the queue, so the later call
		// reads the intent from the multi-car button.
		Intent single = shadowOf(host.app).getNextStartedActivity();
		assertEquals(InsurancePhotographActivity.class.getName(), single.getComponent().getClassName());
		assertTrue(single.getBooleanExtra("isSingleCar", false));
		list.findViewById(R.id.relative_insurance_double).performClick();
		// The default is true, so a missing extra fails the check just as a true value would.
		assertFalse(shadowOf(host.app).getNextStartedActivity().getBooleanExtra("isSingleCar", true));
	}

	@Test
	public void singleCarClaimSavesBothPhotosAndListsTheRecord() throws Exception {
		Activity claim = startClaim(openList(), R.id.relative_insurance_single);
		assertEquals(html(R.string.insurance_single_front_black), hint(claim));
		assertEquals(R.drawable.one_car_accident_front, outline(claim));
		TextView hint = (TextView) claim.findViewById(R.id.car_txt);
		// Idling 1300 ms leaves the hint hidden, and 250 ms more (1550 in all) shows it again,
		// which checks that the hint blinks and is not just hidden once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertEquals(View.GONE, hint.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(View.VISIBLE, hint.getVisibility());

		shoot(claim);
		assertEquals(html(R.string.insurance_single_back_black), hint(claim));
		assertEquals(R.drawable.one_car_accident_back, outline(claim));
		// The second shot finishes the claim screen and returns to the list.
		Activity list = shoot(claim);
		assertTrue(claim.isFinishing());
		assertTrue(list instanceof InsurancePhotoListActivity);

		InsurancePhotoInfo info = ((InsurancePhotoInfoList) SerializableTools.inputData(photoFolder() + "/serializable.ser"))
				.getList().get(0);
		String name = new File(info.getFristPhotoPath()).getName();
		// Ten digits, e.g. "0102030405.jpg".
		assertTrue(name.matches("\\d{10}\\.jpg"));
		assertTrue(new File(photoFolder(), name).length() > 0);
		assertTrue(new File(info.getSecondPhotoPath()).length() > 0);
		// The record time is derived from the second photo's name. Its first ten characters, e.g.
		// "0102030405", are parsed as MMddhhmmss (month 01, day 02, 03:04:05) and reformatted with
		// the DATE_NAME_DEMOL pattern.
		String time = TimeTool.transformDateModel("MMddhhmmss", host.app.getString(R.string.DATE_NAME_DEMOL),
				new File(info.getSecondPhotoPath()).getName().substring(0, 10));
		assertEquals(time, info.getTime());

		// With one record present, the no-photo view hides.
		assertEquals(View.GONE, noPhoto(list).getVisibility());
		ListView rows = (ListView) list.findViewById(R.id.insurance_history_listview);
		assertEquals(1, rows.getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(time, ((TextView) row.findViewById(R.id.insurance_listview_item_date)).getText().toString());
		assertEquals(host.app.getString(R.string.single_car_photo),
				((TextView) row.findViewById(R.id.insurance_listview_item_type)).getText().toString());
		assertEquals("80x60", thumbnail(row, R.id.insurance_listview_item_img1));
		assertEquals("80x60", thumbnail(row, R.id.insurance_listview_item_img2));
	}

	/** Photos taken just before, named for this second and the next few: a new shot overwrites none. */
	@Test
	public void shotInTheSameSecondAsAnEarlierPhotoKeepsBoth() throws Exception {
		Activity claim = startClaim(openList(), R.id.relative_insurance_single);
		List<File> earlier = new ArrayList<File>();
		// Five files named for the current second and the next four (1000 ms apart), each holding
		// the 7 bytes of "earlier", so any name the new shot picks within that window is already
		// taken.
		for (int s = 0; s < 5; s++) {
			File photo = new File(photoFolder(), DateFormat.format(CameraTools.DATE_DEMOL,
					System.currentTimeMillis() + 1000 * s) + ".jpg");
			photo.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(photo);
			out.write("earlier".getBytes());
			out.close();
			earlier.add(photo);
		}
		shoot(claim);
		for (File photo : earlier) {
			// An unchanged length of 7 shows that no earlier file was overwritten.
			assertEquals(7, photo.length());
		}
		// 5 earlier files plus 1 new photo is 6 entries, which also shows that no record file
		// exists after only the front shot.
		assertEquals(6, new File(photoFolder()).list().length);
	}

	@Test
	public void failedPreviewOrPhotoWritingSavesNothingAndDoesNotCrash() throws Exception {
		JpegCamera.bindingFails = true;
		Activity claim = startClaim(openList(), R.id.relative_insurance_single);
		shoot(claim);
		// The hint still asks for the front photo, so the failed preview did not advance the
		// claim.
		assertEquals(html(R.string.insurance_single_front_black), hint(claim));
		for (SurfaceHolder.Callback c : shadowOf((SurfaceView) claim.findViewById(R.id.camera_preview))
				.getFakeSurfaceHolder().getCallbacks()) {
			// Each callback gets a null holder and must still handle teardown after the failed
			// binding.
			c.surfaceDestroyed(null);
		}
		// A directory at the target path makes opening the file for writing fail.
		new File(photoFolder(), "taken.jpg").mkdirs(); // a folder where the photo file should go
		try {
			// The call must throw IOException here rather than return as if the photo had been
			// saved.
			CompressPicture.Bytes2jpg(JpegCamera.photo(), photoFolder() + "/taken.jpg", 720, 1028, 90, claim);
			fail("a photo that could not be written counts as saved");
		} catch (IOException expected) {
		}
	}

	@Test
	public void multiCarClaimClosedHalfWayIsNotSaved() throws Exception {
		Activity claim = startClaim(openList(), R.id.relative_insurance_double);
		assertEquals(R.drawable.multi_car_accident_front, outline(claim));
		shoot(claim);
		assertEquals(R.drawable.multi_car_accident_back, outline(claim));
		// The multi-car claim reuses the single-car back hint string.
		assertEquals(html(R.string.insurance_single_back_black), hint(claim));
		claim.findViewById(R.id.btn_insurance_capture_close).performClick();
		assertTrue(claim.isFinishing());
		// Closing before the second shot must write no record file.
		assertFalse(new File(photoFolder(), "serializable.ser").exists());
	}

	@Test
	public void clearCacheInSettingsDeletesThePhotos() throws Exception {
		Activity main = host.loginAs("demo");
		File photo = new File(photoFolder(), "0102030405.jpg");
		photo.getParentFile().mkdirs();
		// A zero-length photo file that the record below points to for both of its photos.
		new FileOutputStream(photo).close();
		InsurancePhotoInfo info = new InsurancePhotoInfo();
		info.setFristPhotoPath(photo.getPath());
		info.setSecondPhotoPath(photo.getPath());
		InsurancePhotoInfoList saved = new InsurancePhotoInfoList();
		saved.getList().add(info);
		SerializableTools.outputData(photoFolder() + "/serializable.ser", saved);

		PreferenceActivity settings = (PreferenceActivity) host.openModule(main, R.string.more);
		// Clicking the clear_cache preference opens a confirmation dialog, and nothing is deleted
		// until its positive button is clicked.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("clear_cache"));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(100);
		// The whole photo folder is removed, including the record file.
		assertFalse(new File(photoFolder()).exists());
		// The settings screen is closed before the list is opened again from the main screen.
		settings.finish();
		host.settle(100);
		Activity list = host.openModule(main, R.string.insurance_history_photo);
		assertEquals(View.VISIBLE, noPhoto(list).getVisibility());
	}

	@Test
	public void unreadableRecordFileShowsNoPhoto() throws Exception {
		host.loginAs("demo");
		new File(photoFolder()).mkdirs();
		// Bytes that do not deserialize as a record list, so the list screen must fall back to
		// showing no records.
		FileOutputStream garbage = new FileOutputStream(new File(photoFolder(), "serializable.ser"));
		garbage.write("not a record list".getBytes());
		garbage.close();
		Activity list = host.openModule(host.current, R.string.insurance_history_photo);
		assertEquals(View.VISIBLE, noPhoto(list).getVisibility());
		assertEquals(0, ((ListView) list.findViewById(R.id.insurance_history_listview)).getCount());
	}
}
