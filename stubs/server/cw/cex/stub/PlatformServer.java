// Stand-in for the CEX platform server (the real one cannot be had): the protocol of cw.cex.logical.ConnectionDirector on 127.0.0.1, data from stubs/platform-seed.txt.
package cw.cex.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the CEX platform server: answers the app's text-line protocol (one line per request,
 * fields split by '|') on 127.0.0.1 from the data of a seed file (stubs/platform-seed.txt).
 */
public class PlatformServer implements Runnable {
	private final Map<String, Map<String, List<String>>> mUsers = new LinkedHashMap<>();
	private final Map<String, Conn> mOnline = new HashMap<>();
	private final List<Conn> mConns = new ArrayList<>();
	private ServerSocket mServer;
	/** Fault codes occurred at fixed times (relative to the start), so every scan reports the same occurrences. */
	private final long mStart = System.currentTimeMillis();

	public PlatformServer(File seed) throws IOException {
		Map<String, List<String>> user = null;
		for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.startsWith("[")) {
				user = addUser(line.substring(1, line.length() - 1));
			} else if (user != null && line.indexOf('=') > 0 && !line.startsWith("#")) {
				int i = line.indexOf('=');
				list(user, line.substring(0, i)).add(line.substring(i + 1));
			}
		}
	}

	/** A new user with an empty device; its session id stays the same while the seed order does. */
	private Map<String, List<String>> addUser(String name) {
		Map<String, List<String>> u = new HashMap<>();
		set(u, "sid", String.valueOf(1000 + mUsers.size()));
		mUsers.put(name, u);
		return u;
	}

	/** Listens on 127.0.0.1:port (0 = a free port) and returns the bound port. */
	public int start(int port) throws IOException {
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this, "PlatformServer");
		t.setDaemon(true);
		t.start();
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			for (Conn c : mConns)
				c.close();
		}
	}

	public void run() {
		try {
			while (true) {
				Conn c = new Conn(mServer.accept());
				synchronized (this) {
					mConns.add(c);
				}
				c.start();
			}
		} catch (IOException e) {
			// server socket closed
		}
	}

	public static void main(String[] args) throws Exception {
		int port = new PlatformServer(new File(args[0])).start(Integer.parseInt(args[1]));
		System.out.println("CEX platform stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	private static List<String> list(Map<String, List<String>> u, String key) {
		List<String> l = u.get(key);
		if (l == null) {
			l = new ArrayList<>();
			u.put(key, l);
		}
		return l;
	}

	private static String get(Map<String, List<String>> u, String key, String def) {
		List<String> l = u.get(key);
		return l == null || l.isEmpty() ? def : l.get(0);
	}

	private static void set(Map<String, List<String>> u, String key, String value) {
		list(u, key).clear();
		list(u, key).add(value);
	}

	private static String day(String offset) {
		return LocalDate.now().plusDays(Long.parseLong(offset)).toString();
	}

	private static String date(Map<String, List<String>> u, String key) {
		String off = get(u, key, "");
		return off.isEmpty() ? "" : day(off);
	}

	private static long time(String seconds) {
		return System.currentTimeMillis() + Long.parseLong(seconds) * 1000;
	}

	private static String join(List<String> items, boolean sort) {
		if (sort)
			Collections.sort(items);
		return String.join(";", items);
	}

	/** Items of a day list whose day lies in [from, to], the day offset replaced by its date. */
	private static String days(Map<String, List<String>> u, String key, String from, String to) {
		List<String> items = new ArrayList<>();
		for (String item : list(u, key)) {
			int i = item.indexOf(',');
			String date = day(item.substring(0, i));
			if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0)
				items.add(date + item.substring(i));
		}
		return join(items, true);
	}

	private static String facts(Map<String, List<String>> u) {
		double mileage = 0, fuel = 0;
		for (String item : list(u, "day")) {
			String[] f = item.split(",");
			mileage += Double.parseDouble(f[1]);
			fuel += Double.parseDouble(f[2]);
		}
		return String.join("|", get(u, "serviceCentre", ""), get(u, "subCentre", ""), get(u, "mileageFactor", "1.0"),
				get(u, "fuelFactor", "1.0"), date(u, "maintenance"), get(u, "maintenanceMileage", "0"),
				date(u, "insurance"), date(u, "annualExam"), get(u, "plate", ""), get(u, "rescueUrl", ""),
				get(u, "insuranceReport", ""), get(u, "insuranceSelling", ""), String.format(Locale.US, "%.1f", mileage),
				String.format(Locale.US, "%.2f", fuel));
	}

	/** The answer line to one request line f of connection c, or null for no answer. */
	private synchronized String handle(Conn c, String[] f) {
		if (f.length < 2)
			return null;
		String cmd = f[1], head = f[0] + "|" + cmd + "|";
		try {
			if (cmd.equals("LOGIN") || cmd.equals("RELOGIN")) {
				Map<String, List<String>> u = mUsers.get(f[2]);
				if (u == null || !f[3].equals(get(u, cmd.equals("LOGIN") ? "password" : "sid", "")))
					return head + "1";
				String sid = get(u, "sid", "");
				Conn old = mOnline.put(f[2], c);
				if (old != null && old != c) {
					old.user = null;
					old.send("0|KICK");
				}
				c.user = f[2];
				System.out.println("PlatformServer: " + cmd + " " + f[2] + " sid " + sid);
				return head + "0|" + sid + "|" + facts(u);
			}
			if (cmd.equals("HEARTBEAT"))
				return head + "0";
			if (cmd.equals("REGISTER")) {
				if (mUsers.containsKey(f[2]))
					return head + "2";
				set(addUser(f[2]), "password", f[3]);
				return head + "0";
			}
			if (c.user == null)
				return head + "3";
			Map<String, List<String>> u = mUsers.get(c.user);
			switch (cmd) {
			case "LOGOUT":
				mOnline.remove(c.user);
				c.user = null;
				return head + "0";
			case "CHPWD":
				if (!f[2].equals(get(u, "password", "")))
					return head + "1";
				set(u, "password", f[3]);
				return head + "0";
			case "RESCUE":
			case "BUSINESS":
				System.out.println("PlatformServer: " + cmd + " " + c.user + " " + f[2]);
				return head + "0";
			case "DAYS":
				return head + "0|" + days(u, "day", f[2], f[3]);
			case "HABITS":
				return head + "0|" + days(u, "habit", f[2], f[3]);
			case "FORTIFY_GET":
				return head + "0|" + get(u, "fortify", "0");
			case "FORTIFY_SET":
				set(u, "fortify", f[2]);
				return head + "0|" + f[2];
			case "FAULT": {
				List<String> items = new ArrayList<>();
				for (String item : list(u, "fault")) {
					String[] p = item.split(",");
					items.add(p[0] + "," + (mStart + Long.parseLong(p[1]) * 1000));
				}
				return head + "0|" + get(u, "battery", "0") + "|" + join(items, false);
			}
			case "POSITION": {
				String[] p = get(u, "position", "0,0,0,0,0").split(",");
				return head + "0|" + time(p[0]) + "|" + p[1] + "|" + p[2] + "|" + p[3] + "|" + p[4];
			}
			case "TRACK": {
				long from = Long.parseLong(f[2]), to = Long.parseLong(f[3]);
				List<String> items = new ArrayList<>();
				for (String item : list(u, "track")) {
					int i = item.indexOf(',');
					long t = time(item.substring(0, i));
					if (t >= from && t <= to)
						items.add(t + item.substring(i));
				}
				return head + "0|" + join(items, true);
			}
			default:
				return head + "4";
			}
		} catch (RuntimeException e) {
			return head + "4";
		}
	}

	private synchronized void closed(Conn c) {
		if (c.user != null && mOnline.get(c.user) == c)
			mOnline.remove(c.user);
		mConns.remove(c);
	}

	private class Conn extends Thread {
		private final Socket mSocket;
		private Writer mOut;
		String user;

		Conn(Socket socket) throws IOException {
			mSocket = socket;
			mOut = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(),
						StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					String answer = handle(this, line.split("\\|", -1));
					if (answer != null)
						send(answer);
				}
			} catch (IOException e) {
				// connection closed
			}
			closed(this);
			close();
		}

		synchronized void send(String line) {
			try {
				mOut.write(line + "\n");
				mOut.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}
}
