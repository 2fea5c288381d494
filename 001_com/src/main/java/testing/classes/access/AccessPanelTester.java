package testing.classes.access;

import com.syrorio.shelp.proxy.techclient.TechClient;

/**
 * Harness of the technician panels' demo mains: a technician logged in to the server of the launch
 * properties' update URL, as the user and password given by the system properties tech.user and
 * tech.pass (by default the server's first administrator, ServerAdmin / password).
 */
public class AccessPanelTester {

	public static TechClient getTechClient() throws Exception {
		return TechClient.createQuickClient(System.getProperty("tech.user", "ServerAdmin"), System.getProperty("tech.pass", "password"));
	}
}
