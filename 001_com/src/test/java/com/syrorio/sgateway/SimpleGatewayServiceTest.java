package com.syrorio.sgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import jwrapper.jwutils.JWSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.ProxyServerStartupTest;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * The remote-access service forked as its virtual app against the relay server started in this JVM on 127.0.0.1:
 * it claims its ID, the technician sees the machine (no licence is needed for that, only for sessions), and the
 * stop program shuts it down through its control port.
 */
public class SimpleGatewayServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servicePollsRegistersAndStops() throws Exception {
		int port = ProxyServerStartupTest.startServer();
		System.setProperty("jwrapper.root", tmp.getRoot().getPath());
		String name = "pc" + System.currentTimeMillis();
		Process service = startService(port, "Office/" + name);

		TechClient tech = new TechClient("en", null, "127.0.0.1", port, OemBranding.OEM_ADMIN_USERNAME, "password", null, -1, false, new TechClientAdapter());
		Machine seen = null;
		for (int i = 0; i < 60 && seen == null; i++) {
			Thread.sleep(1000);
			for (Machine m : tech.getEntireMachineList_Expensive())
				if (m.getMachineName().toString().contains(name)) seen = m;
		}
		assertTrue("the service's machine was not listed", seen != null && seen.isAvailable());
		assertEquals(0, tech.getServerLicenseMode());

		SimpleGatewayServiceStop.stopService(true, false);
		assertTrue("the service did not stop", service.waitFor(30, TimeUnit.SECONDS));
	}

	/** Saves the service's config (its name, the server on the port) in the jwrapper root and forks the service without a UI. */
	public static Process startService(int port, String name) throws Exception {
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		config.setName(name);
		config.setURLs(new String[] { "http://127.0.0.1:" + port });
		config.save(SimpleGatewayConfig.getConfigLocation(), true);
		Properties props = new Properties();
		props.setProperty("show_no_ui", "true");
		return JWSystem.forkVirtualApp("Remote Access Service", props, null);
	}
}
