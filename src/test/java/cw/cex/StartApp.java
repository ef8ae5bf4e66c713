package cw.cex;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cw.cex.integrate.CEXContext;
import cw.cex.stub.WebServer;
import cw.cex.ui.SplashActivity;

/**
 * The start command's launcher (not a test; the normal test run leaves it out): starts the platform
 * stand-in on the configured port and the web stand-in on 8765, launches SplashActivity, lets the app
 * run, saves a PNG of the screen it lands on (target/screen.png) and prints that screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		CEXContext.getGlobalConfig().Initialize(host.app);
		host.startPlatform(CEXContext.getGlobalConfig().getServerPort());
		WebServer web = new WebServer(new File("stubs/web"));
		web.start(WebServer.DEFAULT_PORT);
		host.launch(SplashActivity.class);
		Activity screen = host.settle(5000);
		File png = new File("target/screen.png");
		AppHost.savePng(screen, png);
		System.out.println("Screen: " + screen.getClass().getName() + " -> " + png.getAbsolutePath());
		for (String t : AppHost.texts(screen.getWindow().getDecorView(), new ArrayList<String>())) {
			System.out.println("  " + t);
		}
		host.shutdown();
		web.stop();
	}
}
