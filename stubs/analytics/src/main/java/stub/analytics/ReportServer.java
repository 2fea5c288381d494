/*
 * Stand-in for the analytics report server of 005_analyticslib (not served anywhere): an HTTP server on
 * 127.0.0.1 that takes the library's JSON reports under /http/app/<service>/<action>, keeps each one with
 * the path it came to, and answers {} with a settable status. Compiled as test sources of 005_analyticslib.
 */
package stub.analytics;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ReportServer {

	/** The reports received, oldest first, each with its request path under "path". */
	public final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	/** The HTTP status of the answers. */
	public volatile int status = 200;
	private final HttpServer server;

	public ReportServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/http/app/", exchange -> {
			JSONObject body = new JSONObject();
			try {
				body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				body.put("path", exchange.getRequestURI().getPath());
			} catch (Exception e) {
				// not JSON: kept as an empty report
			}
			byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
			received.add(body);
		});
		server.start();
	}

	/** The base URL the library's server setting takes. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The next report, or null when none comes within the timeout. */
	public JSONObject poll(long seconds) throws InterruptedException {
		return received.poll(seconds, TimeUnit.SECONDS);
	}

	public void stop() {
		server.stop(0);
	}
}
