package cw.cex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelberix.cex.module.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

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
	public PlatformServer server;
	/** The back stack, top last; request codes of the activities started for a result. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
	/** The caller of the activity being started for a result (what getCallingActivity() answers). */
	private ComponentName calling;

	/**
	 * Starts the platform stand-in from the seed and points the app's config at it. Port 0 takes a free
	 * one below the ephemeral range, so that a reconnecting client can never connect to itself there.
	 */
	public int startPlatform(int port) throws Exception {
		server = new PlatformServer(new File("stubs/platform-seed.txt"));
		for (int i = 0; port != 0; i++) {
			try {
				server.start(port);
				break;
			} catch (BindException e) {
				if (i == 40) {
					throw e;
				}
				Thread.sleep(50); // the stopped one's port is being released
			}
		}
		for (int p = 20000 + new Random().nextInt(10000); port == 0; p++) {
			try {
				port = server.start(p);
			} catch (BindException e) {
				// taken: try the next one
			}
		}
		CEXContext.getGlobalConfig().Initialize(app);
		CEXContext.getGlobalConfig().setServerPort(port);
		return port;
	}

	public <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app, cls));
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		if (calling != null) {
			shadowOf(c.get()).setCallingActivity(calling);
			calling = null;
		}
		c.setup();
		stack.add(c);
		current = c.get();
		return (T) current;
	}

	/** Destroys finished activities; the one below a finished top gets its result and comes back. */
	private void closeFinished() {
		Activity top = current;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				stack.remove(i);
				(c.get() == top ? c.pause().stop() : c).destroy();
				Integer code = requestCodes.remove(c.get());
				if (code != null && i > 0) {
					shadowOf(stack.get(i - 1).get()).callOnActivityResult(code, shadowOf(c.get()).getResultCode(),
							shadowOf(c.get()).getResultIntent());
				}
			}
		}
		if (!stack.isEmpty() && stack.get(stack.size() - 1).get() != top) {
			current = stack.get(stack.size() - 1).restart().resume().get();
		}
	}

	/** A started service of that class still running, as Android keeps one instance per service. */
	private Service find(Class<?> cls) {
		for (Service running : services) {
			if (running.getClass() == cls) {
				return running;
			}
		}
		return null;
	}

	/** Lets the main looper and the network run for about ms of app time, opening what gets started. */
	@SuppressWarnings("unchecked")
	public Activity settle(long ms) throws Exception {
		for (long t = 0; t <= ms; t += 50) {
			Intent s;
			while ((s = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
				Service running = find(cls);
				if (running != null) {
					running.onStartCommand(s, 0, 2);
				} else {
					services.add(Robolectric.buildService(cls, s).create().startCommand(0, 1).get());
				}
			}
			while ((s = shadowOf(app).getNextStoppedService()) != null) {
				Service running = find(Class.forName(s.getComponent().getClassName()));
				if (running != null) {
					services.remove(running);
					running.onDestroy();
				}
			}
			Intent a = shadowOf(app).getNextStartedActivity();
			if (a != null && a.getComponent() != null) {
				IntentForResult r = null;
				while (current != null && (r = shadowOf(current).getNextStartedActivityForResult()) != null && r.intent != a) {
				}
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(a.getComponent().getClassName());
				calling = r != null && r.requestCode >= 0 ? current.getComponentName() : null;
				launch(cls, a);
				if (r != null && r.requestCode >= 0) {
					requestCodes.put(current, r.requestCode);
				}
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			closeFinished();
		}
		return current;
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

	/** Waits for the AsyncTasks started so far (they run one after another) and delivers their results. */
	public void finishTasks() throws Exception {
		FutureTask<Void> last = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		last.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the entry with key on a preference screen. */
	public static void clickPreference(PreferenceActivity a, String key) {
		ListAdapter items = a.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == a.findPreference(key)) {
				a.getListView().performItemClick(null, i, i);
			}
		}
	}

	/** Delivers a system broadcast to a new instance of each receiver the manifest declares for it, as Android does. */
	public void broadcast(Intent intent) throws Exception {
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(app, intent);
		}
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

	/** Stops every director and the stand-in, forgets the services and empties CEXContext's per-device caches (as a new process). */
	public void shutdown() throws Exception {
		for (int i = stack.size() - 1; i >= 0; i--) {
			(i == stack.size() - 1 ? stack.get(i).pause().stop() : stack.get(i)).destroy();
		}
		stack.clear();
		requestCodes.clear();
		services.clear();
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
		services.clear();
	}
}
