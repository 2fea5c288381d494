package com.syrorio.sgateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleGatewayConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The service's config with two servers and a proxy is written to serviceconfig.xml and read back. */
	@Test
	public void savesAndReadsBackServersAndProxy() throws Exception {
		String oldRoot = System.getProperty("jwrapper.root");
		System.setProperty("jwrapper.root", tmp.getRoot().getPath());
		try {
			SimpleGatewayConfig config = new SimpleGatewayConfig();
			config.setName("Office/Floor 2/PC <1>");
			config.setPassword("s3cret");
			config.setURLs(new String[] { "udp://127.0.0.1:5401", "http://127.0.0.1:8080" });
			config.setUrlPublicKeyHash("udp://127.0.0.1:5401", "ab12");
			config.setUrlRecoveryKey("http://127.0.0.1:8080", "rec-9");
			config.setProxyHost("127.0.0.1");
			config.setProxyPort(3128);
			config.setProxyUser("bob");
			config.setProxyPass("pw&x");
			config.setAllowScripting(false);
			config.setRequireSessionConfirmation(true);
			File file = SimpleGatewayConfig.getConfigLocation();
			config.save(file, true);
			assertEquals(new File(new File(tmp.getRoot(), "shared"), "serviceconfig.xml"), file);
			assertEquals(file.lastModified(), config.getLastModified());

			SimpleGatewayConfig read = new SimpleGatewayConfig(file);
			assertEquals("Office/Floor 2/PC <1>", read.getName());
			assertEquals("s3cret", read.getPassword());
			assertArrayEquals(new String[] { "udp://127.0.0.1:5401", "http://127.0.0.1:8080" }, read.getRawURLs());
			assertEquals("ab12", read.getUrlPublicKeyHash("udp://127.0.0.1:5401"));
			assertNull(read.getUrlPublicKeyHash("http://127.0.0.1:8080"));
			assertEquals("rec-9", read.getUrlRecoveryKey("http://127.0.0.1:8080"));
			assertEquals("127.0.0.1", read.getProxyHost());
			assertEquals(3128, read.getProxyPort());
			assertEquals("bob", read.getProxyUser());
			assertEquals("pw&x", read.getProxyPass());
			assertTrue(read.getAllowMonitoring());
			assertFalse(read.getAllowScripting());
			assertTrue(read.getRequireSessionConfirmation());
			assertEquals(file.lastModified(), read.getLastModified());
		} finally {
			if (oldRoot == null)
				System.clearProperty("jwrapper.root");
			else
				System.setProperty("jwrapper.root", oldRoot);
		}
	}

	/** The configure panel saves "" for settings that are off; they come back as unset. */
	@Test
	public void emptySettingsReadBackAsUnset() throws Exception {
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		config.setPassword("");
		config.setProxyHost("");
		config.setProxyUser("");
		SimpleGatewayConfig read = new SimpleGatewayConfig(config.save(false));
		assertNull(read.getPassword());
		assertNull(read.getProxyHost());
		assertNull(read.getProxyUser());
	}

	/** A URL given without a scheme is polled over HTTP and keeps the keys set under its bare form. */
	@Test
	public void bareHostURLsArePolledOverHttp() {
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		config.setURLs(new String[] { " 127.0.0.1:5401 ", "", "udp://127.0.0.1:9" });
		config.setUrlPublicKeyHash("127.0.0.1:5401", "ff");
		assertArrayEquals(new String[] { "http://127.0.0.1:5401", "udp://127.0.0.1:9" }, config.getSafeURLs());
		assertEquals("ff", config.getUrlPublicKeyHash("http://127.0.0.1:5401"));
		config.removeUrlHashes("http://127.0.0.1:5401");
		assertNull(config.getUrlPublicKeyHash("127.0.0.1:5401"));
	}

	/** A new config is named after the machine once the service resolves its macros, and only then resaves. */
	@Test
	public void newConfigTakesTheHostName() {
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		assertTrue(config.subsituteMacros());
		assertEquals(jwrapper.jwutils.JWGenericOS.getInstance().getHostname(), config.getName());
		assertFalse(config.subsituteMacros());
	}

	@Test
	public void javaProxyFollowsTheConfig() {
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		config.setProxyHost("127.0.0.1");
		config.setProxyPort(3128);
		SimpleGatewayConfig.setJavaUrlProxyFromConfig(config);
		assertEquals("127.0.0.1", System.getProperty("https.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		SimpleGatewayConfig.setJavaUrlProxyFromConfig(new SimpleGatewayConfig());
		assertNull(System.getProperty("http.proxyHost"));
	}
}
