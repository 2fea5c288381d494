package com.syrorio.sdesktop.server.gui;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.controller.SDesktopServerController.ServerOptions;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.utils.Pair;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * The shared side's session window: the chat with the technicians, in the panel it is given, and
 * the log of the session. setConnected, setWaiting and setFinished are there for the program to
 * extend.
 */
public class ServerGUI implements ServerUserInterface
{
	private final ResourceBundle lang;
	private final RootPaneContainer rpc;
	private final JPanel panel;
	private final boolean isAccessSession;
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
	}

	/** Builds the chat (hidden after setNoChat) for the controller. */
	public void init(SDesktopServerController controller, String displayName) {
		this.controller = controller;
		chat = new ServerChatPanel(lang, this, rpc, controller, displayName, noChat, isAccessSession);
		panel.add(chat.getRootComponent(), BorderLayout.CENTER);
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
	}

	public void setFinished() {
		if (chat != null) chat.connectionTerminated();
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
	}

	public void setTechnicianConnectedStatus(boolean connected, String user, String host, long connectionTime) {
		printToLog("Technician " + user + "@" + host + (connected ? " connected" : " disconnected"));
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
	}

	public void receiveMessage(String message, String user, String host) {
		if (chat != null) chat.addMessage(user, host, message);
	}
}
