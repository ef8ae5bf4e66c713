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
import android.widget.GridView;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.logical.ConnectionDirector;
import cw.cex.stub.PlatformServer;
import cw.cex.ui.MainActivity;
import cw.cex.ui.SplashActivity;

/** Plays the Android system's part under Robolectric: runs started services and activities, lets time pass. */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Service> services = new ArrayList<Service>();
	public Activity current;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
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
		if (!stack.isEmpty() && !current.isFinishing()) {
			stack.get(stack.size() - 1).pause();
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		stack.add(c);
		current = c.get();
		return (T) current;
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
			back();
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return current;
	}

	/** Drops finished activities; when the current one finished, the one below comes to the front (resumed). */
	private void back() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				stack.remove(i);
			}
		}
		if (current.isFinishing() && !stack.isEmpty()) {
			current = stack.get(stack.size() - 1).resume().get();
		}
	}

	/** Starts the app (from the main screen: changes user) and logs user in with password 123456; returns the main screen. */
	public Activity loginAs(String user) throws Exception {
		if (current instanceof MainActivity) {
			current.findViewById(R.id.btnBack).performClick();
			shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnChangeUser).performClick();
		} else {
			launch(SplashActivity.class);
		}
		Activity login = settle(2000);
		((TextView) login.findViewById(R.id.LOGINID)).setText(user);
		((TextView) login.findViewById(R.id.LOGINPASSWORD)).setText("123456");
		login.findViewById(R.id.loginOK).performClick();
		return settle(2000);
	}

	/** Stops the stand-in and lets time pass until the current device's director has noticed (at most 2 s). */
	public void stopPlatform() throws Exception {
		server.stop();
		for (int i = 0; i < 40 && CEXContext.getConnectionDirector().getConnectionState() == IConnectionDirector.STATE_LOGIN_OK; i++) {
			settle(0);
		}
	}

	/** Taps the main screen's grid cell named like the module's title; returns the screen it opens. */
	public Activity openModule(Activity main, int nameId) throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.myContent1);
		for (int i = 0; i < grid.getCount(); i++) {
			if (main.getString(nameId).equals(grid.getItemAtPosition(i))) {
				grid.performItemClick(null, i, i);
			}
		}
		return settle(500);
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

	/** Stops every director and the stand-in, and empties CEXContext's per-device caches for the next test. */
	public void shutdown() throws Exception {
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
		stack.clear();
		if (server != null) {
			server.stop();
		}
	}
}
