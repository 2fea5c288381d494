package com.syrorio.shelp.customer;

import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.syrorio.shelp.proxy.ProxyServer;
import com.syrorio.shelp.proxy.ProxyServerStartupTest;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;

public class PresentationTest {

	/**
	 * A technician registers a presentation on the relay server in this JVM; the customer program presents to it
	 * (launch property presentation=Demo1) from a JVM of its own under xvfb-run. The server's presentation session
	 * is refused at the licence check, as no licence is installed, so the attendee's page stays "not started".
	 */
	@Test(timeout = 240000)
	public void unlicensedServerRefusesThePresentation() throws Exception {
		int port = ProxyServerStartupTest.startServer();
		TechClient tech = new TechClient("en", null, "127.0.0.1", port, "ServerAdmin", "password", null, -1, false, new TechClientAdapter());
		assertTrue(tech.registerPresentation("Demo1", "", "", false, false, false));
		try (FileOutputStream out = new FileOutputStream("presenter.properties")) {
			out.write(("update_url=http://127.0.0.1:" + port + "\nshpkhash=" + ProxyServer.INSTANCE.getPublicKeyHash() + "\npresentation=Demo1\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		Process presenter = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djwrapper.root=presenter-jwrapper", "-Djwrapper.launchprops=presenter.properties", CustomerHelpUI.class.getName()).inheritIO().start();
		try {
			while (!log().contains("[SDemo] Failed to handle presentation (Demo1):")) Thread.sleep(500);
			assertTrue(log().contains("SessionLimitExceededException: No valid license installed"));
			String page = get("http://127.0.0.1:" + port + "/presentation?name=Demo1");
			assertTrue(page, page.contains("Presentation: Demo1</H3>Presentation not started"));
			// a browser's cookie header with an empty part between two semicolons
			URLConnection attendee = new URL("http://127.0.0.1:" + port + "/presentation?name=Demo1").openConnection();
			attendee.setRequestProperty("Cookie", "theme=dark;;size=2");
			try (InputStream in = attendee.getInputStream()) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			assertTrue(page, page.contains("Presentation: Demo1</H3>Presentation not started"));
		} finally {
			presenter.descendants().forEach(ProcessHandle::destroy);
			presenter.destroy();
			presenter.waitFor(20, TimeUnit.SECONDS);
		}
	}

	private static String log() throws Exception {
		return new String(Files.readAllBytes(Paths.get("server.log")), StandardCharsets.UTF_8);
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
