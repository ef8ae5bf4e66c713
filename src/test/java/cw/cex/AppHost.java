package cw.cex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.logical.ConnectionDirector;
import cw.cex.stub.PlatformServer;

/** Plays the Android system's part under Robolectric: runs started services and activities, lets time pass. */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Service> services = new ArrayList<Service>();
	public Activity current;
	private final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	public PlatformServer server;

	/** Starts the platform stand-in from the seed (port 0 = a free one) and points the app's config at it. */
	public int startPlatform(int port) throws Exception {
		server = new PlatformServer(new File("stubs/platform-seed.txt"));
		port = server.start(port);
		CEXContext.getGlobalConfig().Initialize(app);
		CEXContext.getGlobalConfig().setServerPort(port);
		return port;
	}

	public <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app, cls));
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		IntentForResult r = current == null ? null : shadowOf(current).peekNextStartedActivityForResult();
		if (r != null && r.intent.filterEquals(intent)) {
			shadowOf(current).getNextStartedActivityForResult();
			shadowOf(c.get()).setCallingActivity(current.getComponentName());
			callers.put(c.get(), new Object[] { current, r.intent });
		}
		current = c.setup().get();
		opened.add(c);
		return (T) current;
	}

	/** When an activity started for result finishes, its caller gets the result and is current again. */
	private void returnResult() {
		Object[] caller = current != null && current.isFinishing() ? callers.remove(current) : null;
		if (caller != null) {
			Activity done = current;
			current = (Activity) caller[0];
			shadowOf(current).receiveResult((Intent) caller[1], shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		}
	}

	/** Lets the main looper and the network run for about ms of app time, opening what gets started. */
	@SuppressWarnings("unchecked")
	public Activity settle(long ms) throws Exception {
		for (long t = 0; t <= ms; t += 50) {
			Intent s;
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
				services.add(Robolectric.buildService(cls, s).create().startCommand(0, 1).get());
			}
			Intent a = shadowOf(app).getNextStartedActivity();
			if (a != null && a.getComponent() != null) {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(a.getComponent().getClassName());
				launch(cls, a);
			}
			returnResult();
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return current;
	}

	/** The texts shown by the popup window opened last. */
	public List<String> popupTexts() {
		return texts(shadowOf(app).getLatestPopupWindow().getContentView(), new ArrayList<String>());
	}

	/** The visible texts of a view tree, in order. */
	public static List<String> texts(View v, List<String> out) {
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	public static void savePng(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Destroys the opened activities, stops every director and the stand-in, and empties CEXContext's per-device caches. */
	public void shutdown() throws Exception {
		for (ActivityController<?> c : opened) {
			try {
				c.destroy();
			} catch (RuntimeException e) {
				// already destroyed
			}
		}
		opened.clear();
		for (IConnectionDirector d : CEXContext.getAllIConnectionDiretor()) {
			d.stop();
			((ConnectionDirector) d).stopBackgroundThread();
		}
		for (Field f : CEXContext.class.getDeclaredFields()) {
			f.setAccessible(true);
			Object v = f.get(null);
			if (v instanceof Map) {
				((Map<?, ?>) v).clear();
			} else if (!f.getType().isPrimitive()) {
				f.set(null, null);
			}
		}
		if (server != null) {
			server.stop();
		}
	}
}
