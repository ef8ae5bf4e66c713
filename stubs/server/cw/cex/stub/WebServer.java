// Stand-in for the CEX version/custom-info web service (string resources updateChecker_DOWN_URL,
// customChecker_HTTP_URL): plain HTTP on 127.0.0.1, answers from the seed files in stubs/web.
package cw.cex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Properties;

/**
 * GET /version       -> version.txt (code=, name=, url=)
 * GET /version/desc  -> version_desc.txt ([zh_CN], [en_US] ... sections)
 * GET /custom?id=ID  -> name=, number= of ID from custom.txt (ID.name=, ID.number=); 404 when unknown
 */
public class WebServer {
	public static final int DEFAULT_PORT = 8765;
	private final File dir;
	private HttpServer server;

	public WebServer(File seedDir) {
		dir = seedDir;
	}

	/** Starts on 127.0.0.1:port (0 = a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/version", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String name = ex.getRequestURI().getPath().endsWith("/desc") ? "version_desc.txt" : "version.txt";
				File f = new File(dir, name);
				send(ex, f.exists() ? Files.readAllBytes(f.toPath()) : null);
			}
		});
		server.createContext("/custom", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String q = ex.getRequestURI().getRawQuery();
				String id = q != null && q.startsWith("id=") ? URLDecoder.decode(q.substring(3), "UTF-8") : "";
				Properties p = new Properties();
				InputStreamReader r = new InputStreamReader(new FileInputStream(new File(dir, "custom.txt")), "UTF-8");
				p.load(r);
				r.close();
				String name = p.getProperty(id + ".name");
				send(ex, name == null ? null : ("name=" + name + "\nnumber=" + p.getProperty(id + ".number", "") + "\n")
						.getBytes("UTF-8"));
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}

	/** args: [port (default 8765)] [seed folder (default stubs/web)] */
	public static void main(String[] args) throws IOException {
		int port = new WebServer(new File(args.length > 1 ? args[1] : "stubs/web")).start(
				args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("WebServer on 127.0.0.1:" + port);
	}
}
