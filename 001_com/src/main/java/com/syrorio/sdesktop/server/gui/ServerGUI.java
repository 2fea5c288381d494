package com.syrorio.sdesktop.server.gui;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.controller.SDesktopServerController.ServerOptions;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.utils.Pair;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The shared side's session window: the chat with the technicians, in the panel it is given, above
 * it what the session reports (the technician who came or left, the technicians connected, the
 * users), and the log of the session. A presentation shows its state, with the same lines, in the
 * window itself. setConnected, setWaiting and setFinished are there for the program to extend.
 */
public class ServerGUI implements ServerUserInterface
{
	private final ResourceBundle lang;
	private final RootPaneContainer rpc;
	private final JPanel panel;
	private final boolean isAccessSession;
	private final boolean sdemo;
	private final JLabel sessionState = new JLabel(" ", SwingConstants.CENTER);
	private String presentationState = "", technicianStatus = "", technicians = "", users = "";
	private SDesktopServerController controller;
	private ServerChatPanel chat;
	private boolean noChat = false;
	protected Customer customer;
	protected ServerOptions serverOptions;

	public ServerGUI(ResourceBundle lang, RootPaneContainer rpc, JPanel panel, boolean sdemo, boolean isAccessSession) {
		this.lang = lang;
		this.rpc = rpc;
		this.panel = panel;
		this.isAccessSession = isAccessSession;
		this.sdemo = sdemo;
	}

	/** Builds the chat (hidden after setNoChat) for the controller. */
	public void init(SDesktopServerController controller, String displayName) {
		this.controller = controller;
		chat = new ServerChatPanel(lang, this, rpc, controller, displayName, noChat, isAccessSession);
		panel.add(chat.getRootComponent(), BorderLayout.CENTER);
		if (sdemo) {
			rpc.getContentPane().add(sessionState, BorderLayout.CENTER);
		} else {
			panel.add(sessionState, BorderLayout.NORTH);
		}
	}

	/** Shows the session's state lines (the presentation's first). */
	private void showState(String presentation, String technician, String connected, String userList) {
		presentationState = presentation;
		technicianStatus = technician;
		technicians = connected;
		users = userList;
		final StringBuilder text = new StringBuilder("<html><center>");
		for (String line : new String[] { presentationState, technicianStatus, technicians, users }) {
			if (line.length() > 0) text.append(line.replace("&", "&amp;").replace("<", "&lt;")).append("<br>");
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sessionState.setText(text + "</center></html>");
			}
		});
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setNoChat() {
		noChat = true;
	}

	public void setEnabled(boolean enabled) {
		if (chat != null) chat.setEnabled(enabled);
	}

	/** Calls out to the technicians; returns whether the session was set up. */
	public boolean requestCallbackConnection(ConnectionSettings settings, NodeLinkStatusListener status) {
		try {
			controller.backwardsConnection(settings, status);
			return true;
		} catch (Exception x) {
			x.printStackTrace();
			printToLog("Connection failed: " + x.getMessage());
			return false;
		}
	}

	public void setConnected() {
		setEnabled(true);
	}

	public void setWaiting() {
		if (sdemo) showState(Language.get("PRESENTATION_WAITING"), technicianStatus, technicians, users);
	}

	public void setFinished() {
		if (chat != null) chat.connectionTerminated();
		if (sdemo) showState(Language.get("PRESENTATION_ENDED"), technicianStatus, technicians, users);
	}

	public int getChatPanelHeight() {
		return chat == null ? 0 : chat.getRootComponent().getHeight();
	}

	public void setAvatar(byte[] avatar, String username, String displayName) {
		if (chat != null) chat.setAvatar(avatar, username, displayName);
	}

	public void printToLog(String s) {
		System.out.println("[ServerGUI] " + s);
	}

	public void printToConnectionLog(ServerConnection connection, long time, String s) {
		printToLog((connection == null ? "" : connection.getUser() + "@" + connection.getHost() + ": ") + s);
	}

	public void setCurrentConnections(ArrayList connections) {
		printToLog(connections.size() + " technician(s) connected");
		StringBuilder names = new StringBuilder();
		for (Object connection : connections) {
			names.append(names.length() == 0 ? "" : ", ").append(((ServerConnection) connection).getUser())
					.append(" (").append(((ServerConnection) connection).getHost()).append(")");
		}
		showState(presentationState, technicianStatus, connections.isEmpty() ? "" : Language.get("CONNECTED_TECHNICIANS", names), users);
	}

	public void setTechnicianConnectedStatus(boolean connected, String user, String host, long connectionTime) {
		printToLog("Technician " + user + "@" + host + (connected ? " connected" : " disconnected"));
		String presentation = sdemo && connected ? Language.get("PRESENTATION_RUNNING") : presentationState;
		showState(presentation, Language.get(connected ? "TECHNICIAN_CONNECTED" : "TECHNICIAN_DISCONNECTED", user, host), technicians, users);
	}

	public void setServerOptions(ServerOptions options) {
		this.serverOptions = options;
	}

	public void setLivePortRange(boolean live, Pair range) {
		printToLog("Ports " + range + (live ? " live" : " closed"));
	}

	public void clearLivePorts() {
		printToLog("No live ports");
	}

	public void setUserList(String[] users) {
		String list = Arrays.toString(users);
		showState(presentationState, technicianStatus, technicians, users.length == 0 ? "" : Language.get("CONNECTED_USERS", list.substring(1, list.length() - 1)));
	}

	public void receiveMessage(String message, String user, String host) {
		if (chat != null) chat.addMessage(user, host, message);
	}
}
