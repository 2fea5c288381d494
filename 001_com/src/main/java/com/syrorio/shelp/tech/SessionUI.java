package com.syrorio.shelp.tech;

import bcutil.BCUtil;

import build.BuildConstants;

import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.client.gui.SessionWindow;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.techclient.TechClientAdapter;

import jwrapper.jwutils.JWSystem;

/**
 * The technician's session (virtual apps "SessionUI" and, with no window, "HeadlessSessionUI"),
 * forked by TechClient.startClient: reads the launch properties that TechHelpUIArguments wrote,
 * opens the IPC channel back to the TechClient that forked it, logs in to the server again in
 * that technician's session, asks for the customer or machine, and runs a Controller over the
 * relayed link in a SessionWindow, which then gets the client (the technician's permissions for
 * the machine, the recording's upload). A refusal (such as the server's licence check) is shown in
 * the window.
 */
public class SessionUI {

	public static void main(String[] args) throws Exception {
		Language.loadTranslations();
		new TechHelpUIIPCHandler();
		ProxyConnectSettings settings = ProxyConnectSettings.getProxyConnectSettingsForTechHelpUI();
		TechHelpUIArguments arguments = new TechHelpUIArguments();
		boolean headless = BuildConstants.BUNDLE_TECHNICIAN_VAPP_HEADLESSSESSIONUI.equals(JWSystem.getMyAppName());
		Controller controller = new Controller(false);
		SessionWindow window = new SessionWindow(controller, settings.techname, arguments.isViewOnly(), headless);
		controller.setGUI(window);
		window.setCentreGreyOverlay(Language.get("CONNECTING"));
		try {
			TechClient client = new TechClient(arguments.getLanguage(), Language.DEFLANG, settings.host, settings.port, settings.username,
					settings.password, settings.group, settings.twoTierSessionID, true, new TechClientAdapter(), window);
			System.out.println(settings);
			BCUtil sessionKeys = client.connect(settings.preconnectedID, System.currentTimeMillis(), settings);
			controller.connectToProxy(null, null, settings.host, settings.port, client.getConnectedSocketAndInvalidateTC(),
					client.getConnectedInputStream(), client.getConnectedOutputStream(), settings.techname, settings.pspec, null,
					sessionKeys, settings.initialMode, client.getTechUser());
			window.setTechClient(client);
		} catch (Exception x) {
			x.printStackTrace();
			window.setCentreGreyOverlay(Language.get("CONNECTION_FAILED") + ": " + x.getMessage());
			if (headless) System.exit(1);
		}
	}
}
