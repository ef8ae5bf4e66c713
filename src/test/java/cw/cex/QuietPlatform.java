package cw.cex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A platform for timeout tests: logs any user in, then answers nothing until the test calls answer(). */
public class QuietPlatform implements Runnable {
	public final ServerSocket server;
	private final Map<String, Object[]> mWaiting = new ConcurrentHashMap<String, Object[]>();

	public QuietPlatform() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "QuietPlatform");
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		try {
			while (true) {
				final Socket s = server.accept();
				Thread t = new Thread() {
					public void run() {
						serve(s);
					}
				};
				t.setDaemon(true);
				t.start();
			}
		} catch (Exception e) {
			// closed
		}
	}

	private void serve(Socket s) {
		try {
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) {
				String[] f = line.split("\\|");
				if (f[1].equals("LOGIN") || f[1].equals("RELOGIN"))
					out.println(f[0] + "|" + f[1] + "|0|1000|4006001234|0101|1.00|1.00|2030-01-01|15000|2030-01-01|2030-01-01|"
							+ "京A12345|http://127.0.0.1/rescue|95518|4008000000|0|0");
				else
					mWaiting.put(f[1], new Object[] { f[0], out });
			}
		} catch (Exception e) {
			// closed
		}
	}

	/** Answers the last request of cmd (code 0 and the payload fields); false when none came within 2 s. */
	public boolean answer(String cmd, String payload) throws Exception {
		for (int i = 0; i < 100 && !mWaiting.containsKey(cmd); i++)
			Thread.sleep(20);
		Object[] w = mWaiting.remove(cmd);
		if (w != null)
			((PrintWriter) w[1]).println(w[0] + "|" + cmd + "|0|" + payload);
		return w != null;
	}

	public void close() throws Exception {
		server.close();
	}
}
