package com.syrorio.shelp.customer;

import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.ProxyServerStartupTest;

public class CustomerHelpUITest {

	/**
	 * The relay server runs in this JVM; the customer program in a JVM of its own under Debian's xvfb-run, with the
	 * server as its update URL and its key hash pinned. The customer shows in the web console's queue; the
	 * technician who takes the session there is refused at the server's concurrency check, as no licence is installed.
	 */
	@Test(timeout = 240000)
	public void customerQueuesAndTheUnlicensedServerRefusesTheSession() throws Exception {
		int port = ProxyServerStartupTest.startServer();
		try (FileOutputStream out = new FileOutputStream("customer.properties")) {
			out.write(("update_url=http://127.0.0.1:" + port + "\nshpkhash=" + ProxyServer.INSTANCE.getPublicKeyHash() + "\nconnectnow=on,Name=Alice\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		Process customer = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djwrapper.root=customer-jwrapper", "-Djwrapper.launchprops=customer.properties", CustomerHelpUI.class.getName()).inheritIO().start();
		try {
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
			String console = "https://127.0.0.1:" + port + "/mobile";
			get(console + "?techuser=ServerAdmin&techpass=password");
			Matcher take = Pattern.compile("href='/mobile(\\?name=([^&]+)&cust=\\d+)'>\\s*<img[^>]*>\\s*<span[^>]*> \\(Name:Alice\\)").matcher("");
			while (!take.reset(get(console)).find()) Thread.sleep(500);
			get(console + take.group(1));
			while (!get(console + "?name=" + take.group(2) + "&stillConnecting=q").contains("false")) Thread.sleep(500);
			assertTrue(get(console + "?name=" + take.group(2)).contains("Session limit exceeded"));
		} finally {
			customer.descendants().forEach(ProcessHandle::destroy);
			customer.destroy();
			customer.waitFor(20, TimeUnit.SECONDS);
		}
	}

	/** A console page over HTTPS (the console refuses plain HTTP) from the server's own self-signed certificate. */
	private static String get(String url) throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] {new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}}, null);
		HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
		c.setSSLSocketFactory(ssl.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
		c.setReadTimeout(20000);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
