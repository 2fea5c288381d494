package in.gov.selteza.gst.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

/** JSON replies and CORS headers of the daemon's HTTP API. */
public class HttpUtil {

	private static final Logger logger = LogManager.getLogger(HttpUtil.class);

	public static JSONObject createSuccessResponse() {
		return status("success");
	}

	public static JSONObject createErrorResponse(String message) {
		JSONObject res = status("error");
		try {
			res.put("message", message);
		} catch (JSONException e) {
			logger.error(e);
		}
		return res;
	}

	public static JSONObject createCheckResponse() {
		JSONObject res = createSuccessResponse();
		try {
			res.put("running", true);
		} catch (JSONException e) {
			logger.error(e);
		}
		return res;
	}

	private static JSONObject status(String status) {
		JSONObject res = new JSONObject();
		try {
			res.put("status", status);
		} catch (JSONException e) {
			logger.error(e);
		}
		return res;
	}

	/**
	 * Answers the exchange with the JSON body, or with an empty CORS pre-flight reply when body is
	 * null. Foreign origins never get here: originFilter refuses them before the handler runs.
	 */
	public static void sendResponse(HttpExchange he, JSONObject body, Pattern[] origins) {
		String origin = he.getRequestHeaders().getFirst("Origin");
		if (origin != null) {
			Headers headers = he.getResponseHeaders();
			headers.add("Access-Control-Allow-Origin", origin);
			headers.add("Access-Control-Allow-Methods", "POST, OPTIONS");
			headers.add("Access-Control-Allow-Headers", "Content-Type");
			headers.add("Vary", "Origin");
		}
		send(he, body == null ? 204 : 200, body);
	}

	/**
	 * Refuses with 403, before the handler runs, a request whose Origin matches none of the allowed
	 * origins; requests without Origin pass, and no origins given allows all.
	 */
	public static Filter originFilter(Pattern[] origins) {
		return new Filter() {
			@Override
			public void doFilter(HttpExchange he, Chain chain) throws IOException {
				String origin = he.getRequestHeaders().getFirst("Origin");
				if (origin == null || allowed(origin, origins)) {
					chain.doFilter(he);
				} else {
					send(he, 403, createErrorResponse("Origin not allowed: " + origin));
				}
			}

			@Override
			public String description() {
				return "Allowed origins (sample.daemon.origin-regexp)";
			}
		};
	}

	private static void send(HttpExchange he, int status, JSONObject body) {
		try {
			if (body == null) {
				he.sendResponseHeaders(status, -1);
			} else {
				byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				he.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
				he.sendResponseHeaders(status, bytes.length);
				try (OutputStream os = he.getResponseBody()) {
					os.write(bytes);
				}
			}
		} catch (IOException e) {
			logger.error("Error occurred while sending response", e);
		} finally {
			he.close();
		}
	}

	private static boolean allowed(String origin, Pattern[] origins) {
		if (origins == null) {
			return true;
		}
		for (Pattern p : origins) {
			if (p.matcher(origin).matches()) {
				return true;
			}
		}
		return false;
	}

	public static String getBodyContent(HttpExchange he) throws IOException {
		try (InputStream in = he.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

}
