package com.brivabex.analyticslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Bundle;

import com.brivabex.analyticslib.config.AnalyticsConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test stand-in for the analytics report server: an HTTP server on 127.0.0.1 that keeps every
 * request body it receives and answers with a settable status. It also gives the test app the
 * host manifest's meta-data and points AnalyticsConfig's server URL at itself.
 */
class ReportServer {

	final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
	volatile int status = 200;
	private final HttpServer server;

	ReportServer(String appkey) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/http/app/", exchange -> {
			JSONObject body = new JSONObject();
			try {
				body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				body.put("path", exchange.getRequestURI().getPath());
			} catch (Exception e) {
				// kept empty: the test fails on it
			}
			byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
			received.add(body);
		});
		server.start();
		AnalyticsConfig.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
		setMetaData(appkey);
	}

	/** The host app's manifest meta-data: ANALYTICS_APPKEY (left out when null) and ANALYTICS_CHANNEL. */
	static void setMetaData(String appkey) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle meta = new Bundle();
		if (appkey != null) {
			meta.putString("ANALYTICS_APPKEY", appkey);
		}
		meta.putString("ANALYTICS_CHANNEL", "store");
		Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		AnalyticsConfig.setAppkey(null);
		AnalyticsConfig.setChannelid(null);
	}

	/** The next request, checked to be signed and sent to its own service and action. */
	JSONObject next(String action) throws Exception {
		JSONObject body = received.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request for " + action, body);
		assertEquals("/http/app/" + action, body.getString("path"));
		assertEquals(body.getString("service") + "/" + body.getString("action"), body.getString("path"));
		List<String> values = new ArrayList<>();
		for (String key : new String[] {"noncestr", "timestamp", "appkey", "service", "action"}) {
			values.add(body.getString(key));
		}
		Collections.sort(values);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", values).getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		assertEquals(hex.toString(), body.getString("sign"));
		return body;
	}

	void stop() {
		server.stop(0);
	}
}
