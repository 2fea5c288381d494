package com.syrorio.sdesktop.server.controller;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.util.PortRedirector;
import com.syrorio.sdesktop.util.TransportCommsLine;
import com.syrorio.utils.multiplex.MultiplexingInput;
import com.syrorio.utils.multiplex.MultiplexingOutput;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * One technician's session on the shared side, once SocketSetup has accepted it: opens the 14
 * channels of the multiplexed link in the order the technician's Controller opens them (0 input,
 * 1 screen, 2 clipboard, 3 chat, 4 whiteboard, 5-9 file transfer, 10 async commands, 11 port
 * redirection, 12 sound, 13 terminal) and runs a server on each.
 */
public class SDesktopServerInstance implements ServerConnection {
	ServerUserInterface gui;
	SDesktopServerController controller;
	NodeLink socket;
	NodeLink directSocket;
	TransportCommsLine transport_line;
	Node assocNode;
	String user;
	String host;
	String proxyHost;
	int proxyPort;
	long connectionTime = System.currentTimeMillis();
	volatile boolean alive = true;
	BufferedImage whiteboard;

	ScreenServer screenserver;
	InputServer inputserver;
	ChatServer chatserver;
	AsyncCommandsServer asyncserver;
	PortRedirector redirector;
	ServerPart[] parts;

	public SDesktopServerInstance(ServerUserInterface gui, SDesktopServerController controller, NodeLink socket,
			NodeLink directSocket, boolean encryption_on, MultiplexingInput mxin, MultiplexingOutput mxout,
			String user, String host, boolean FTP, boolean RDP, boolean CHAT, String proxyHost, int proxyPort,
			boolean mmoveRequiredButFailed, ScreenServer preloadedScreenServer, TransportCommsLine transport_line,
			Node assocNode, long maxFileTransferSize) {
		this.gui = gui;
		this.controller = controller;
		this.socket = socket;
		this.directSocket = directSocket;
		this.user = user;
		this.host = host;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.transport_line = transport_line;
		this.assocNode = assocNode;

		MessageReader[] in = new MessageReader[14];
		MessageWriter[] out = new MessageWriter[14];
		for (int i = 0; i < 14; i++) {
			if (i != 1) {
				in[i] = new MessageReader(mxin.getInputStream((short) i, "Session channel " + i));
				out[i] = new MessageWriter(mxout.getOutputStream((short) i));
			}
		}

		screenserver = preloadedScreenServer;
		inputserver = new InputServer(this, in[0], out[0], screenserver, RDP);
		screenserver.setHumanInputTracker(inputserver);
		ClipboardServer clipboard = new ClipboardServer(this, in[2], out[2]);
		chatserver = new ChatServer(this, in[3], out[3], CHAT);
		WhiteboardServer wboard = new WhiteboardServer(this, in[4], out[4]);
		MessageReader[] ftpIn = new MessageReader[5];
		MessageWriter[] ftpOut = new MessageWriter[5];
		System.arraycopy(in, 5, ftpIn, 0, 5);
		System.arraycopy(out, 5, ftpOut, 0, 5);
		FTPServer ftp = new FTPServer(this, ftpIn, ftpOut, FTP, maxFileTransferSize);
		asyncserver = new AsyncCommandsServer(this, in[10], out[10]);
		redirector = new PortRedirector(in[11], out[11]);
		SoundServer sound = new SoundServer(this, in[12], out[12]);
		TerminalServer terminal = new TerminalServer(this, in[13], out[13]);
		ChannelServer[] servers = { inputserver, clipboard, chatserver, wboard, ftp, asyncserver, sound, terminal };
		parts = new ServerPart[servers.length + 1];
		parts[0] = screenserver;
		System.arraycopy(servers, 0, parts, 1, servers.length);

		screenserver.initMK2_SendScreens(this, controller, mxin.getInputStream((short) 1, "Session screen"),
				mxout.getOutputStream((short) 1));
		for (int i = 0; i < servers.length; i++) {
			servers[i].start();
		}
		if (mmoveRequiredButFailed) {
			try {
				out[10].write(new Message(65556));
			} catch (IOException x) {
			}
		}
	}

	/** Sends a chat line (327681 text, user, host) to this technician. */
	public void broadcastMessage(Message m) throws IOException {
		chatserver.send(m);
	}

	/** A channel has ended: the session is over, and the controller removes it. */
	public void died() {
		alive = false;
		controller.checkConnections();
	}

	public void setLowLatencyRequired(boolean b) {
		socket.setLowLatencyRequired(b);
		if (directSocket != null) directSocket.setLowLatencyRequired(b);
	}

	/** The screen link has been slow for a while: the technician is advised to use TCP. */
	public void warnPoorConnection() {
		try {
			asyncserver.recommendTcp();
		} catch (IOException x) {
		}
	}

	public Point getMouseLocation() {
		try {
			return MouseInfo.getPointerInfo().getLocation();
		} catch (Exception x) {
			return null;
		}
	}

	/** Tells the technician not to reconnect, as the customer is ending the session. */
	public class ReconnectStopper extends Thread {
		public ReconnectStopper() {
			super("ReconnectStopper");
			setDaemon(true);
		}

		public void run() {
			try {
				asyncserver.stopReconnects();
			} catch (IOException x) {
				System.out.println("[ReconnectStopper] " + x);
			}
		}
	}

	public BufferedImage getWhiteboard() {
		return whiteboard;
	}

	public void setWhiteboard(BufferedImage whiteboard) {
		this.whiteboard = whiteboard;
	}

	public String getUser() {
		return user;
	}

	public String getHost() {
		return host;
	}

	public long getConnectionTime() {
		return connectionTime;
	}

	public boolean isAlive() {
		return alive;
	}

	public void cleanUp() {
		alive = false;
		boolean othersAlive = controller.getLiveConnectionCount(this) > 0;
		for (int i = 0; i < parts.length; i++) {
			try {
				parts[i].die();
				parts[i].cleanUp(othersAlive);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		redirector.die();
		socket.stop();
		if (directSocket != null) directSocket.stop();
	}
}
