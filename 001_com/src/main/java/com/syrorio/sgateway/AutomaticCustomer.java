package com.syrorio.sgateway;

import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.server.gui.ServerGUI;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;

import java.awt.BorderLayout;
import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import jwrapper.jwutils.JWSystem;
import jwrapper.updater.JWLaunchProperties;

import utils.files.FileLockUtil;

/**
 * The customer side of a remote access session, as the service sees it: a running session holds
 * a lock on the session tracker file in the shared folder, and the service's SessionsTracker
 * checks that lock to know whether any session is still running.
 * <p>
 * Its main is the virtual app "Remote Access Session" that the service forks for a technician's
 * connect request: it queues this machine at the server under the connection ID it was given
 * (launch properties AutomaticCustomerHost, AutomaticCustomerPort, AutomaticCustomerID,
 * AutomaticCustomerRequest) and shares the desktop with the technician the server joins to it,
 * unattended (its chat window is not shown).
 */
public class AutomaticCustomer {

	public static File getSessionTrackerLockFile() {
		return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgsessiontracker.lock");
	}

	public static void main(String[] args) throws Exception {
		try {
			Language.loadTranslations();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		FileLockUtil.tryLockFile(getSessionTrackerLockFile());
		ConnectionSettings settings = new ConnectionSettings(new Customer(Customer.TYPE_SG, JWLaunchProperties.getProperty("AutomaticCustomerID")));
		settings.host = JWLaunchProperties.getProperty("AutomaticCustomerHost");
		settings.port = Integer.parseInt(JWLaunchProperties.getProperty("AutomaticCustomerPort"));
		settings.remoteAccessMustRequestConnection = JWLaunchProperties.getBooleanProperty("AutomaticCustomerRequest", false);
		SimpleDesktopServer.callback_only = true;
		SimpleDesktopServer.callback_via_proxy_server = true;
		SDesktopServerController controller = new SDesktopServerController(Language.DEFLANG);
		final CountDownLatch finished = new CountDownLatch(1);
		ServerGUI gui = new ServerGUI(Language.DEFLANG, new JInternalFrame(), new JPanel(new BorderLayout()), false, true) {
			public void setFinished() {
				super.setFinished();
				finished.countDown();
			}
		};
		gui.init(controller, settings.getCustomer().getUsefulHumanReadableName());
		controller.setGUI(gui);
		// a session the server refused (as without a licence) leaves no technician connected
		if (!gui.requestCallbackConnection(settings, null) || controller.getLiveConnectionCount(null) == 0) System.exit(1);
		finished.await();
		System.exit(0);
	}
}
