package com.syrorio.shelp.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.logging.SimpleHelpEventRepository;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.ServerEvent;

/**
 * The relay server started in this JVM, as its main does, from a server home in the working folder (surefire's
 * target/server-home): the shipped server home plus a serverconfig.xml that binds it to 127.0.0.1 on a free port.
 */
public class ProxyServerStartupTest {

	@Test
	public void serverServesPagesAndTechnicianLogins() throws Exception {
		int port = startServer();

		assertEquals(ProxyServer.INSTANCE.getPublicKeyHash(), get(port, "/pubkeyhash"));
		assertTrue(get(port, "/welcome.html").contains("<h1>Welcome</h1>"));
		assertEquals(String.valueOf(port), get(port, "/availableports").trim());
		assertTrue(new File("configuration/serverkeys.dat").length() > 0);

		TechClient tech = new TechClient("en", null, "127.0.0.1", port, OemBranding.OEM_ADMIN_USERNAME, "password", null, -1, false, new TechClientAdapter());
		// No licence is installed: the login works, and the server tells the technician it has none.
		assertEquals(0, tech.getServerLicenseMode());
		try {
			new TechClient("en", null, "127.0.0.1", port, OemBranding.OEM_ADMIN_USERNAME, "wrong", null, -1, false, new TechClientAdapter());
			fail("a wrong password logged in");
		} catch (TechClient.WrongPasswordException expected) {
		}
	}

	@Test
	public void savedSettingsReadBack() throws Exception {
		ServerConfig config = new ServerConfig();
		config.loadConfig("<SimpleSuite>\n<Password>password</Password>\n<CustomerAuthentication><CustomerPassword>a&amp;b</CustomerPassword></CustomerAuthentication>\n"
				+ "<UPnPPortForwarding>On</UPnPPortForwarding>\n</SimpleSuite>\n");
		ServerConfig read = new ServerConfig();
		read.loadConfig(config.printConfig());
		assertEquals("a&b", read.queuePassword);
		assertTrue(read.uPnPPortForwardingEnabled);
	}

	/** A legacy customer activity log becomes an alert on the customer events its switches name. */
	@Test
	public void legacyCustomerActivityLogMigratesToCustomerEvents() throws Exception {
		new SimpleHelpEventRepository();
		ServerConfig config = new ServerConfig();
		config.loadConfig("<SimpleSuite>\n<CustomerActivityLog><LogToFile>on</LogToFile><WhatToLog><JoinQueue>on</JoinQueue><LeaveQueue>on</LeaveQueue>"
				+ "<JoinTechnician>on</JoinTechnician><LeaveTechnician>on</LeaveTechnician></WhatToLog></CustomerActivityLog>\n</SimpleSuite>\n");
		new File("configuration").mkdirs();
		AlertRegistry alerts = new AlertRegistry();
		config.migrateSettings(alerts);
		assertEquals(1, alerts.size());
		assertEquals(Arrays.asList("CustJoinQueue", "CustLeaveQueue", "CustJoinSessionEvent", "CustLeaveSessionEvent"),
				Arrays.asList(((ServerEvent) alerts.getAll().get(0)).getLogEventIDs()));
	}

	/** Starts the relay server in this JVM, as its main does, in the working folder on a free 127.0.0.1 port; answers the port. */
	public static int startServer() throws Exception {
		copyServerHome();
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		new File("configuration").mkdirs();
		try (FileOutputStream out = new FileOutputStream("configuration/serverconfig.xml")) {
			out.write(("<SimpleSuite>\n<Password>password</Password>\n<IpPort>127.0.0.1:" + port + "</IpPort>\n</SimpleSuite>\n").getBytes(StandardCharsets.UTF_8));
		}

		ProxyServerStartup.main(new String[0]);
		return port;
	}

	/** Copies the shipped server home (001_com/server: lib/, images/) into the working folder. */
	public static void copyServerHome() throws Exception {
		Path home = new File("../../server").toPath();
		try (Stream<Path> files = Files.walk(home)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = new File(".").toPath().resolve(home.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	private static String get(int port, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setReadTimeout(20000);
		assertEquals(path, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
