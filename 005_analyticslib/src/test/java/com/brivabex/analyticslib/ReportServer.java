package com.brivabex.analyticslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brivabex.analyticslib.config.AnalyticsConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The loopback report server (stubs/analytics) as the tests use it: AnalyticsConfig's server URL points at
 * it, and each report taken is checked to be signed. The appkey and channel come from the test app's
 * manifest meta-data (src/test/AndroidManifest.xml).
 */
class ReportServer extends stub.analytics.ReportServer {

	ReportServer() throws IOException {
		AnalyticsConfig.setServerUrl(getUrl());
	}

	/** The next request, checked to be signed and sent to its own service and action. */
	JSONObject next(String action) throws Exception {
		JSONObject body = poll(10);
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
}
