package com.syrorio.shelp.tech;

import static org.junit.Assert.assertEquals;

import com.syrorio.sgateway.SimpleGatewayServiceStop;
import com.syrorio.sgateway.SimpleGatewayServiceTest;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.ProxyServerStartupTest;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;
import com.syrorio.shelp.proxy.types.Machine;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import jwrapper.jwutils.JWSystem;

import org.junit.Test;

public class SessionUITest {

	/**
	 * The relay server (no licence) runs in this JVM; under Debian's xvfb-run a technician connects to a machine of
	 * the remote-access service as the Access panel does (TechClient.startClient): the session UI is forked, the
	 * machine's session queues, and the session UI gets the server's licence refusal and shows it; then Record is
	 * pressed in the session window and the window is closed, which ends the session UI's process.
	 */
	@Test(timeout = 240000)
	public void connectToAMachineEndsAtTheLicenceRefusal() throws Exception {
		int port = ProxyServerStartupTest.startServer();
		Process p = new ProcessBuilder("xvfb-run", "-a", System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djwrapper.root=" + Files.createTempDirectory("session").toFile(), Connect.class.getName(), "" + port).inheritIO().start();
		assertEquals(0, p.waitFor(200, TimeUnit.SECONDS) ? p.exitValue() : -1);
	}

	public static class Connect {
		public static void main(String[] args) throws Exception {
			int port = Integer.parseInt(args[0]);
			SimpleGatewayServiceTest.startService(port, "Office/pc1");

			TechClient tech = new TechClient("en", null, "127.0.0.1", port, OemBranding.OEM_ADMIN_USERNAME, "password", null, -1, false, new TechClientAdapter());
			Machine machine = null;
			for (int i = 0; i < 60 && machine == null; i++, Thread.sleep(1000)) {
				for (Machine m : tech.getEntireMachineList_Expensive())
					if (m.isAvailable()) machine = m;
			}
			System.setProperty("jwrapper.vapp.SessionUI", Session.class.getName());
			tech.startClient(machine.getMachineID(), true, true, 0, false, false, null, null);
			File log = new File(JWSystem.getAllAppLoggingFolder(), "SessionUI.log");
			boolean refused = false;
			for (int i = 0; i < 60 && !refused; i++, Thread.sleep(1000)) {
				refused = log.exists() && new String(Files.readAllBytes(log.toPath())).contains("SessionLimitExceededException: No valid license installed");
			}
			Predicate<ProcessHandle> session = h -> h.info().arguments().map(a -> String.join(" ", a).contains(Session.class.getName())).orElse(false);
			boolean ended = false;
			for (int i = 0; i < 30 && !ended; i++, Thread.sleep(1000)) {
				ended = ProcessHandle.current().children().noneMatch(session);
			}
			ProcessHandle.current().children().filter(session).forEach(ProcessHandle::destroy);
			boolean thrown = new String(Files.readAllBytes(log.toPath())).contains("NullPointerException");
			SimpleGatewayServiceStop.stopService(true, false);
			System.out.println("[SessionUITest] refused: " + refused + ", session ended by its window's close: " + ended + ", thrown: " + thrown);
			System.exit(refused && ended && !thrown ? 0 : 1);
		}
	}

	/** The session UI as forked, then, once it shows the refusal, Record is pressed and the window closed (its close box). */
	public static class Session {
		public static void main(String[] args) throws Exception {
			SessionUI.main(args);
			JToggleButton record = TechHelpUITest.Check.find(JToggleButton.class, b -> Language.get("TOOLS_RECORD").equals(b.getToolTipText()));
			JFrame window = TechHelpUITest.Check.find(JFrame.class, f -> true);
			SwingUtilities.invokeLater(record::doClick);
			SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		}
	}
}
