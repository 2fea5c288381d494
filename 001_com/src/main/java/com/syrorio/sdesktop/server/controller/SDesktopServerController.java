/*
 * Connects this machine out to a support server and turns that link into a live session.
 * newBackwardsConnection opens a NodeLink and, when routed through a proxy server, runs a version
 * check, a key handshake and a connect request. It then answers the peer's live tests and hands
 * the link to SocketSetup, which negotiates encryption, optional patched and UDP links, user and
 * password checks, and finally registers an SDesktopServerInstance. The instances list, guarded by
 * instances_lock, is read by the GUI getters, pruned by checkConnections and used to relay chat. A
 * separate pool of listening SocketServer threads follows the configured port ranges through
 * serverON and serverOFF.
 */
package com.syrorio.sdesktop.server.controller;

import bcutil.BCUtil;
import bcutil.BCUtilInputStream;
import bcutil.BCUtilOutputStream;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.sdesktop.interfaces.ConnectionCountProvider;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerController;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.SimpleDesktopServer;
import com.syrorio.sdesktop.server.gui.ConnectionSettings;
import com.syrorio.sdesktop.util.TransportCommsLine;
import com.syrorio.sdesktop.util.UniqueIDUtil;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.ChainedLinkStatusListener;
import com.syrorio.shelp.util.PasswordStorage;
import com.syrorio.shelp.util.PopupNotificationWindow;
import com.syrorio.shelp.util.PropertiesToMessage;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.SHelpNodelinkPatcher;
import com.syrorio.shelp.util.SHelpUdpNlNatHpMk2;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.Pair;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.blowfish.BlowfishDecryptionStream;
import com.syrorio.utils.blowfish.BlowfishEncryptionStream;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import com.syrorio.utils.multiplex.MultiplexingInput;
import com.syrorio.utils.multiplex.MultiplexingOutput;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.rsa.RSAEncryptor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;

import jwrapper.jwutils.JWMacOS;
import jwrapper.jwutils.JWSystem;
import jwrapper.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

public class SDesktopServerController implements ServerController, MSG, ConnectionCountProvider {
	/**
	 * Reads from currentCustomer, which only newBackwardsConnection assigns from the connection
	 * settings. Before the first connection attempt it is null, so this needs a prior connection.
	 */
	public String getCustomerID() {
		return currentCustomer.getCustomerID();
	}
	public Customer currentCustomer;
	/**
	 * Set by disconnect and reported by userRequestedEndSession, so other code can tell a
	 * user-requested end from a dropped link.
	 */
	private boolean requestedEndSession = false;
	
	public SDesktopServerController(ResourceBundle lang) {
		this.lang = lang;
	}
	/**
	 * Counts connection attempts that are inside the live-test exchange. It rises before the
	 * exchange and falls in a finally block. checkConnections uses it to choose between the
	 * waiting and finished GUI states once no instance remains.
	 */
	private int waitingCount = 0;
	/**
	 * Guards instances. The registered-user list and host map below are plain collections and are
	 * not covered by this lock.
	 */
	Object instances_lock = new Object();
	ArrayList<SDesktopServerInstance> instances = new ArrayList<SDesktopServerInstance>();
	/**
	 * Chat users registered with registerUser, plus the host each registered from. The pseudo-user
	 * "serveruser" is added on read and never stored here.
	 */
	ArrayList<String> regusers = new ArrayList<String>();
	HashMap<String, String> userhosts = new HashMap<String, String>();
	
	@Override
	public int getFirstAccessiblePort() {
		// The last port on which serverON actually started a listener. It stays 2603 until one is
		// bound, and it is not updated when an existing listener is reused.
		return last_valid_port;
	}

	@Override
	public Image[] getWhiteboards() {
		// Builds the array under the lock in list order, the same order getUsers uses, so index i
		// in both arrays refers to the same connection.
		synchronized(instances_lock) {
			Image[] images = new Image[instances.size()];
			for(int i = 0; i < images.length; i++) {
				images[i] = ((ServerConnection) instances.get(i)).getWhiteboard();
			}
			return images;
		}
	}
	
	@Override
	public String[] getUsers() {
		synchronized(instances_lock) {
			String[] users = new String[instances.size()];
			for(int i = 0; i < users.length; i++) {
				users[i] = ((ServerConnection) instances.get(i)).getUser();
			}
			return users;
		}
	}
	
	@Override
	public BufferedImage getUserWhiteboard(String user) {
		synchronized(instances_lock) {
			for(int i = 0; i < instances.size(); i++) {
				// Returns the whiteboard of the first instance whose user equals the argument, or
				// null when none matches. The argument must be non-null because equals is called
				// on it.
				if(user.equals(((ServerConnection)instances.get(i)).getUser())) {
					return ((ServerConnection)instances.get(i)).getWhiteboard();
				}
			}
			return null;
		}
	}
	
	/**
	 * @return the number of server instances that are alive (i.e. connections to
	 * current technicians), not counting notIncluding.
	 */
	@Override
	public int getLiveConnectionCount(ServerConnection notIncluding) {
		// Counts under instances_lock. The exclusion compares by reference, so passing null counts
		// every live instance.
		int live = 0;
		synchronized(instances_lock) {
			for(int i = 0; i < instances.size(); i++) {
				ServerConnection gsc = (ServerConnection) instances.get(i);
				if(gsc.isAlive() && gsc != notIncluding) {
					live++;
				}
			}
			return live;
		}
	}
	
	/**
	 * Refreshes the GUI user list and then removes every instance that is no longer alive, logging
	 * each removal to the connection log.
	 */
	public void checkConnections() {
		synchronized(instances_lock) {
			try {
				// The names come from getRegisteredUsers, so "serveruser" is always last and is
				// labelled with host "server". Any failure here is swallowed so that pruning still
				// runs.
				Object[] users = this.getRegisteredUsers();
				String[] usernames = new String[users.length];
				for(int i = 0; i < users.length; i++) {
					String cuser = "" + users[i];
					usernames[i] = cuser + " (" + this.getUserHost(cuser) + ")";
				}
				gui.setUserList(usernames);
			} catch (Exception ex) {
			}
			// Size before pruning. Comparing it afterwards decides whether the GUI connection list
			// needs a refresh.
			int siz = instances.size();
			for(int i = 0; i < instances.size(); i++) {
				ServerConnection gsc = (ServerConnection) instances.get(i);
				if(!gsc.isAlive()) {
					gui.printToConnectionLog(gsc, System.currentTimeMillis(), "connection to technician terminated");
					removeAndCleanup(gsc);
					// Removing shifts the next instance into index i, so the index steps back;
					// without this a dead instance directly after another would be skipped.
					i--;
				}
			}
			// With no instances left, a nonzero waitingCount means an attempt is still
			// negotiating, so the GUI shows waiting instead of finished.
			if(instances.size() == 0) {
				if(waitingCount == 0) {
					gui.setFinished();
				} else {
					gui.setWaiting();
				}
			}
			if(instances.size() != siz) {
				// number of instances changed,
				// therefore refresh from instances array.
				gui.setCurrentConnections(instances);
			}
		}
	}
	
	/**
	 * The callers already hold instances_lock; Java monitors are reentrant, so taking it again
	 * here does not block. A null argument is ignored.
	 */
	private void removeAndCleanup(ServerConnection gsc) {
		synchronized(instances_lock) {
			if(gsc != null) {
				instances.remove(gsc);
				gsc.setWhiteboard(null);
				gsc.cleanUp();
				gui.setTechnicianConnectedStatus(false, gsc.getUser(), gsc.getHost(), gsc.getConnectionTime());
			}
		}
	}
	
	@Override
	public void broadcastMessage(String msg, String username, String hostname) {
		// Packs the chat text, sender name and sender host in that order.
		// broadcastMessage(Message) reads them back as fields 0, 1 and 2 for the GUI.
		Message m = new Message(327681);
		m.append(msg);
		m.append(username);
		m.append(hostname);
		
		broadcastMessage(m);
	}
	
	/**
	 * Shows the message in the local chat panel and forwards it to every instance. An instance
	 * whose forward throws is treated as gone and is removed.
	 */
	public void broadcastMessage(Message m) {
		if(CentralDebugging.CHAT_VERBOSE) {
			System.out.println("[Chat] Incoming chat message received (" + m.toString() + ")");
		}
		synchronized(instances_lock) {
			int siz = instances.size();
			try {
				if(CentralDebugging.CHAT_VERBOSE) {System.out.println("[Chat] Adding to GUI");}
				// A GUI failure is only logged, so the message still reaches the technicians.
				gui.receiveMessage((String) m.get(0), (String) m.get(1), (String) m.get(2));
			} catch (Exception ex) {
				Debugger.error("could not send message to server chat panel", ex);
			}
			for(int i = 0; i < instances.size(); i++) {
				SDesktopServerInstance instance = instances.get(i);
				try {
					if(CentralDebugging.CHAT_VERBOSE) {System.out.println("[Chat] Notifying instance " + i);}
					instance.broadcastMessage(m);
				} catch(Throwable t) {
					if(CentralDebugging.CHAT_VERBOSE) {System.out.println("[Chat] Something bad happened: " + t.getMessage());}
					gui.printToConnectionLog(instance, System.currentTimeMillis(), "connection terminated");
					removeAndCleanup(instance);
					// Same index step-back as in checkConnections, because removeAndCleanup
					// shrinks the list under the loop.
					i--;
				}
			}
			if(instances.size() != siz) {
				// number of instances changed,
				// therefore refresh from instances array.
				if(CentralDebugging.CHAT_VERBOSE) {System.out.println("[Chat] Updating current connections");}
				gui.setCurrentConnections(instances);
			}
			if(CentralDebugging.CHAT_VERBOSE) {System.out.println("[Chat] Done broadcast");}
		}
	}
	
	/**
	 * Adding the same user twice puts two list entries but only one host entry. unregisterUser
	 * then removes just the first list entry and the host mapping.
	 */
	public void registerUser(String user, String host) {
		regusers.add(user);
		userhosts.put(user, host);
	}
	
	public void unregisterUser(String user) {
		regusers.remove(user);
		userhosts.remove(user);
	}
	
	public String getUserHost(String user) {
		// Concatenation with "" turns a missing host into the text "null" rather than returning
		// null.
		if(user.equals("serveruser")) return "server";
		return "" + userhosts.get(user);
	}
	
	public Object[] getRegisteredUsers() {
		// The array is one slot longer than the list. toArray fills the leading slots and the last
		// slot gets "serveruser"; for example [a, b] becomes [a, b, serveruser].
		Object[] tmp = new Object[regusers.size() + 1];
		regusers.toArray(tmp);
		tmp[tmp.length - 1] = "serveruser";
		return tmp;
	}
	
	public void setGUI(ServerUserInterface gui) {
		this.gui = gui;
	}
	
	public void setMouseMoverFailed(boolean b) {
		mmoveRequiredButFailed = b;
	}
	
	public void setSimpleDemoConnection(boolean b) {
		sdemoConnection = b;
	}
	
	/**
	 * Sorts the ranges by start and then end, and merges each range into the previous one when
	 * they overlap or touch. For example [10,20], [20,25], [40,50] becomes [10,25], [40,50], while
	 * [10,20], [21,25] stay separate.
	 */
	private void collapsePortRanges() {
		synchronized(DATA_LOCK) {
			if(port_ranges.size() == 0) {
				return;
			}
			Collections.sort(port_ranges, new RangeComparator());
			Pair prev = (Pair) port_ranges.get(0);
			Pair curr;
			for(int i = 1; i < port_ranges.size(); i++) {
				curr = (Pair) port_ranges.get(i);
				if(((Integer) prev.last).intValue() >= ((Integer) curr.first).intValue()) {
					int maxport = Math.max(
							((Integer) prev.last).intValue(),
							((Integer) curr.last).intValue()
							);
					// The earlier Pair is widened in place to the larger end. The merged entry is
					// removed and the index steps back so the next range is compared against the
					// widened one.
					prev.last= new Integer(maxport);
					port_ranges.remove(i--);
				} else {
					prev = curr;
				}
			}
		}
	}
	
	/**
	 * Only acts while the server is on. Stopping first closes every listener, and serverON then
	 * rebinds all configured ports.
	 */
	public void serverRestart() {
		if(gui != null) {
			gui.printToLog("Restarting server");
		}
		if(ON) {
			serverOFF();
			serverON();
		}
	}
	
	/**
	 * Calling serverON while already on reconciles the pool: listeners on ports still in range are
	 * kept, missing ports are started, and listeners outside every range are told to stop.
	 */
	public void serverUpdate() {
		if(ON) {
			serverON();
		}
	}
	
	public boolean isServerON() {
		return ON;
	}
	
	/**
	 * Takes POOL_LOCK and then DATA_LOCK, the same order serverON uses; keeping that order
	 * everywhere avoids a lock-order deadlock.
	 */
	public ArrayList getServedSockets() {
		ArrayList list = new ArrayList();
		synchronized(POOL_LOCK) {
			synchronized(DATA_LOCK) {
				SocketServer server;
				for(int i = 0; i < server_pool.size(); i++) {
					server = (SocketServer) server_pool.get(i);
					list.add(new Integer(server.sport));
				}
			}
		}
		return list;
	}
	
	/**
	 * Links that SocketSetup keeps after patching. stopBackwardsConnection stops them all.
	 */
	Object backSock_LOCK = new Object();
	ArrayList<NodeLink> backSocks = new ArrayList<NodeLink>();
	/**
	 * Copied from the connection settings in newBackwardsConnection and passed to each new
	 * SDesktopServerInstance.
	 */
	boolean FTP;
	boolean RDP;
	boolean CHAT;
	/**
	 * The last settings and status listener passed in, so duplicateBackwardsConnection can repeat
	 * the attempt. previousStatus is also the upstream listener that multistatus notifies.
	 */
	ConnectionSettings previousConnectionSettings;
	NodeLinkStatusListener previousStatus;
	/**
	 * Set only while the access-request popup is on screen, so that a link dropping closes the
	 * popup through multistatus.
	 */
	NodeLinkStatusListener popupStatus;
	
	/**
	 * Stops every tracked link and then replaces the list with a new empty one under
	 * backSock_LOCK.
	 */
	public void stopBackwardsConnection() {
		synchronized(backSock_LOCK) {
			for(int i = 0; i < backSocks.size(); i++) {
				NodeLink bs = backSocks.get(i);
				bs.stop();
			}
			backSocks = new ArrayList<NodeLink>();
		}
	}

	/**
	 * A single listener shared by every link of every connection, so it can judge whether all
	 * links are up, some are down, or all are dead.
	 */
	MultipleSocketLinkListener multistatus = new MultipleSocketLinkListener();
	
	public ConnectionSettings getPreviousConnectionSettings() {
		return previousConnectionSettings;
	}
	
	public NodeLinkStatusListener getPreviousStatusListener() {
		return previousStatus;
	}
	
	/**
	 * Tears down existing back links before dialling again. duplicateBackwardsConnection keeps
	 * them and adds another connection, and it needs an earlier call here so the stored settings
	 * are not null.
	 */
	public void backwardsConnection(ConnectionSettings settings, NodeLinkStatusListener status) throws Exception {
		stopBackwardsConnection();
		newBackwardsConnection(settings, status);
	}
	
	public void duplicateBackwardsConnection() throws Exception {
		newBackwardsConnection(previousConnectionSettings, previousStatus);
	}
	
	// a class to represent various extra options relevant to a particular
	// connection
	public class ServerOptions {
		/**
		 * Show a notification dialog when the technician has connected.
		 */
		public boolean showTechPresenceDialog;
		/**
		 * The selected end-of-session option; "URL" means a browser URL
		 * follows.
		 */
		public String endOfSessionOption;
		/**
		 * Some end-of-session menu options involve opening a browser URL when
		 * the session ends. If an option was selected containing such a
		 * URL, it will be present here.
		 */
		public String endOfSessionURL;
		/**
		 * Whether the end-of-session URL applies to support sessions and to remote access sessions
		 * respectively. Both are read from the server only when the option is "URL".
		 */
		public boolean endOfSessionURLSupport;
		public boolean endOfSessionURLAccess;
		
		/**
		 * Call this method to determine whether, at the end of the
		 * session, the computer should open a browser window at
		 * the selected URL.
		 * @param supportSession true for a support session, false for a
		 * remote access session.
		 * @return true if the browser should be opened for this kind of session.
		 */
		public boolean openBrowserAtEndOfSession(boolean supportSession) {
			// A URL must be present, and then the flag for the session kind decides. For example,
			// a support session with endOfSessionURLSupport false returns false even when a URL is
			// set.
			if(endOfSessionURL != null) {
				if(supportSession && endOfSessionURLSupport) {
					return true;
				}
				if(!supportSession && endOfSessionURLAccess) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Merges status from several links into one upstream view. started holds every tracked link
	 * and down the subset currently reported down. linkDown is forwarded for any tracked link,
	 * linkOK only when no tracked link is down, and linkDead only when no tracked link remains.
	 */
	class MultipleSocketLinkListener implements NodeLinkStatusListener {
		Object LOCK = new Object();
		HashMap<NodeLink, NodeLink> started = new HashMap<NodeLink, NodeLink>();
		HashMap<NodeLink, NodeLink> down = new HashMap<NodeLink, NodeLink>();
		/**
		 * Cleans out "started" for dead sockets
		 */
		public void updateStatus() {
			synchronized(LOCK) {
				// Iterates over a copied array of keys, so removing entries during the pass cannot
				// throw ConcurrentModificationException.
				for(NodeLink nl : started.keySet().toArray(new NodeLink[0])) {
					if(!nl.isAlive()) {
						started.remove(nl);
						down.remove(nl);
						System.out.println("[MultiStatus] " + started.size() + " connections remaining alive");
					}
				}
			}
		}
		public void addNodeLink(NodeLink link) {
			if(link == null) return;
			synchronized(LOCK) {
				System.out.println("[MultiStatus] Connection started: " + link);
				started.put(link, link);
			}
		}
		@Override
		public void linkDown(NodeLink link, Throwable reason) {
			if(link == null) return;
			updateStatus();
			synchronized(LOCK) {
				// A link that is no longer tracked, for example one already pruned as dead, is
				// logged and not reported upstream.
				if(!started.containsKey(link)) {
					// probably an old link
					System.out.println("[MultiStatus] Ignoring downed connection " + link);
					System.out.println("[MultiStatus] " + down.size() + " out of " + started.size() + " connections are DOWN: " + link);
					return;
				}
				down.put(link, link);
				System.out.println("[MultiStatus] " + down.size() + " out of " + started.size() + " connections are DOWN: " + link);
			}
			System.out.println("[MultiStatus] Notifying upstream that connection is DOWN: " + link);
			// Upstream listeners are called after LOCK is released, so their callbacks do not run
			// while holding it.
			if(previousStatus != null) {
				previousStatus.linkDown(link, reason);
			}
			if(popupStatus != null) {
				popupStatus.linkDown(link, reason);
			}
		}
		@Override
		public void linkOK(NodeLink link) {
			if(link == null) return;
			updateStatus();
			boolean allOK;
			synchronized(LOCK) {
				// addNodeLink takes LOCK again, which is reentrant. A link that reports OK becomes
				// tracked even if it was never added before.
				addNodeLink(link);
				down.remove(link);
				// For example, with two tracked links and one down, an OK from the other link
				// leaves down non-empty, so no OK goes upstream.
				allOK = down.isEmpty();
				System.out.println("[MultiStatus] " + down.size() + " out of " + started.size() + " connections are DOWN: " + link);
			}
			if(allOK) {
				System.out.println("[MultiStatus] Notifying upstream that all connections are OK: " + link);
				if(previousStatus != null) {
					previousStatus.linkOK(link);
				}
				if(popupStatus != null) {
					popupStatus.linkOK(link);
				}
			}
		}
		@Override
		public void linkDead(NodeLink link, String reason) {
			if(link == null) return;
			updateStatus();
			boolean allDead;
			synchronized(LOCK) {
				started.remove(link);
				down.remove(link);
				System.out.println("[MultiStatus] " + started.size() + " connections remaining alive: " + link);
				// Decided under the lock. For example, with three links only the third linkDead
				// call reaches the upstream listeners.
				allDead = started.size() == 0;
			}
			if(allDead) {
				System.out.println("[MultiStatus] Notifying upstream that all connections are DEAD: " + link);
				if(previousStatus != null) {
					previousStatus.linkDead(link, reason);
				}
				if(popupStatus != null) {
					popupStatus.linkDead(link, reason);
				}
			}
		}
	}
	
	/**
	 * Records the settings, dials the host, optionally runs the proxy handshake, answers the live
	 * tests and then runs SocketSetup. run is called directly, not start, so session setup happens
	 * on the calling thread and this method returns only after it ends.
	 */
	private void newBackwardsConnection(ConnectionSettings settings, NodeLinkStatusListener status) throws Exception, ConnectionTerminatedException {
			
		previousConnectionSettings = settings;
		previousStatus = status;
			
		currentCustomer = settings.getCustomer();
		
		RDP = settings.rdp;
		FTP = settings.ftp;
		CHAT = settings.chat;
		
		System.out.println("[SDesktopServerController] Trying to connect to host " + settings.host + ", port " + settings.port);
		// multistatus is handed to the connector and is also registered on the link below, so both
		// paths feed the same aggregated status.
		NodeLink sock = SHelpNodelinkConnector.getConnection(settings.host, settings.port, multistatus);
		
		multistatus.addNodeLink(sock);
		// Named for the initial link; SocketSetup stops and replaces it when patched links are
		// negotiated.
		sock.setFriendlyName("InitialUnpatchedNonUdp-ClosedEarly");
		sock.addLinkStatusListener(multistatus);
		sock.addOutOfBandListener(new ChainedLinkStatusListener(multistatus, Language.DEFLANG.getString("TECHNICIAN_LINK_DOWN")));
		
		// server options that may be sent in the first handshake message
		ServerOptions serverOptions = new ServerOptions();
		
		System.out.println("[SDesktopServerController] Connected OK (" + SimpleDesktopServer.callback_via_proxy_server + ")");

		BCUtil bcu = null;
		
		if(SimpleDesktopServer.callback_via_proxy_server) {
			gui.printToLog("Connected OK");

			// check cust magic
			{
				OutputStream out = sock.getOutputStream();
				StreamUtils.writeLong(out, BuildDateUtil.getCustMagicBuildDate());
				
				InputStream in = sock.getInputStream();

				try {
					if(BuildDateUtil.getCustMagicBuildDate() != StreamUtils.readLong(in)) {
						throw new Exception();
					}
				} catch(Exception ex) {
					throw new IOException("Server does not appear to be a SimpleHelp " +
							"server or is an incompatible version");
				}
				
				System.out.println("[SDesktopServerController] Setting up encryption (BCU)");
				// derive server pkhash we have to match, and set up BCUtil to check for it
				String pkhash = JWLaunchProperties.getProperty("shpkhash");
				if(!JWLaunchProperties.isJWrapperSetup()) pkhash = null;
				if(pkhash != null && pkhash.length() == 0) pkhash = null;
				System.out.println("[SDesktopServerController] Expected server pkhash: " + pkhash);
				bcu = new BCUtil();
				bcu.setClientRsaKeyPairHashNoRecovery(pkhash);
				// After this handshake, bcu encrypts every message sent through BCUtilMessenger
				// and, in BCU mode, the session streams in SocketSetup.
				bcu.handshake(sock.getInputStream(), sock.getOutputStream(), true, null);
				System.out.println("[SDesktopServerController] Encryption set up OK");
	
				Message m = new Message();
				// A non-empty invitation ID selects the invitation type and goes first. The
				// customer and the remaining settings follow in a fixed order that the server
				// reads back.
				if(settings.invitationID != null && settings.invitationID.length() != 0) {
					m.setType(PC.CUSTOMER_CONNECT_INVITATION);
					m.append(settings.invitationID);
				} else {
					m.setType(PC.CUSTOMER_CONNECT_STANDARD);
				}
				m.append(settings.getCustomer().toMessage());
				m.append(settings.host);
				m.append(settings.port);
				m.append(settings.url);
				m.append(settings.queuePassword);
				m.append(settings.technicianFilter);
				m.append(settings.technicianGroupFilter);
				m.append(settings.remoteAccessMustRequestConnection);
	
				System.out.println("[SDesktopServerController] Sending connect request message");
				BCUtilMessenger.writeMsg(bcu, out, m);
				out.flush();
	
				Message serv_info = BCUtilMessenger.readMsg(bcu, in);
				
				System.out.println("[SDesktopServerController] Got response to connect request");
				
				// Each rejection stops the link and throws its own exception type, so the caller
				// can tell the user which check failed.
				if(serv_info.getType() == PC.BAD_INVITATION_MESSAGE) {
					// bad invitation!
					sock.stop();
					throw new BadInvitationException();
				} else if(serv_info.getType() == PC.EXPIRED_INVITATION_MESSAGE) {
					// expired invitation
					sock.stop();
					throw new ExpiredInvitationException();
				} else if(serv_info.getType() == PC.BAD_PASSWORD_MESSAGE) {
					// incorrect password
					sock.stop();
					throw new IncorrectPasswordException();
				} else if(serv_info.getType() == PC.REQUEST_ACCESS) {
					// user requires manual authorisation
					System.out.println("[SDesktopServerController] Connection request received");		
					String technicianUsername = serv_info.getAsString(0);
					System.out.println("[SDesktopServerController] Technician name is " + technicianUsername);
					ClosablePopupNotificationWindow popup = new ClosablePopupNotificationWindow();
					boolean ok = false;
					popupStatus = popup;
					try {
						ok = popup.showMessage(technicianUsername + " " +	Language.DEFLANG.getString("REQUESTING_ACCESS"));
					} finally {
						popupStatus = null;
					}
					// On refusal a message of type -1 is written, then after a one-second sleep
					// the link is stopped and AccessDeniedException is thrown.
					if(!ok) {
						Message responseError = new Message(-1);
						BCUtilMessenger.writeMsg(bcu, out, responseError);
						Thread.sleep(1000);
						sock.stop();
						throw new AccessDeniedException();
					}
					// Approval echoes the request type. The server then sends the real info
					// message, which replaces serv_info for the parsing below.
					Message responseOK = new Message(PC.REQUEST_ACCESS);
					BCUtilMessenger.writeMsg(bcu, out, responseOK);
					serv_info = BCUtilMessenger.readMsg(bcu, in);
				}
	
				// check for tech presence dialog
				serverOptions.showTechPresenceDialog = serv_info.getNextBoolean();
				
				if(serv_info.getType() == PC.CUSTOMER_CONNECT_INVITATION) {
					// invitation sent back; apply its settings
					Invitation invitation = Invitation.fromMessage(serv_info.getNextMessage());
					// After copying the invitation's settings, its technician and group filters
					// override the local ones only when the invitation has them.
					settings.copySettingsFrom(invitation);
					if(invitation.hasTechnicianFilter()) settings.technicianFilter = invitation.getTechnicianFilter();
					if(invitation.hasTechnicianGroupFilter()) settings.technicianGroupFilter = invitation.getTechnicianGroupFilter();
				}
				
				{
					// end-of-session browser URL; if the "URL" option is selected,
					// store this for later
					serverOptions.endOfSessionOption = serv_info.getNextString();
					if(serverOptions.endOfSessionOption != null && serverOptions.endOfSessionOption.equals("URL")) {
						serverOptions.endOfSessionURL = serv_info.getNextString();
						serverOptions.endOfSessionURLSupport = serv_info.getNextBoolean();
						serverOptions.endOfSessionURLAccess = serv_info.getNextBoolean();
						System.out.println("[SDesktopServerController] End of session option is to open a browser to " +
								serverOptions.endOfSessionURL + 
								" (" + serverOptions.endOfSessionURLSupport + "," + serverOptions.endOfSessionURLAccess + ")");
					}
				}
				
				System.out.println("[SDesktopServerController] Done checking tech presence dialog");
				
				gui.printToLog("Sent ID to Proxy Server");
			}
		}
		
		try {
			int insts = 0;
			synchronized(instances_lock) {
				// count instances so the gui only shows waiting when nothing is connected
				insts = instances.size();
			}
			// The waiting state is shown only when nothing is connected, so an existing session's
			// display is not overwritten.
			if(insts < 1) {
				gui.setWaiting();
			}
			waitingCount++;
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			// Replies to each incoming long with a fixed value until the closing value arrives,
			// then echoes that closing value. Any IOException in this block becomes
			// ConnectionTerminatedException, and waitingCount is lowered in finally either way.
			for(long test = StreamUtils.readLong(in); test != 825885312420231L; test = StreamUtils.readLong(in)) {
				// response
				StreamUtils.writeLong(out, 158865753896782215L);
				out.flush();
			}
			System.out.println("Read live tests done, writing live tests done response");
			StreamUtils.writeLong(out, 825885312420231L);
			out.flush();
			// last thing is to read the centralised switches (sent unencrypted)
			System.out.println("Reading centralised switches");
			// Read with MessageUtils on the raw stream rather than through bcu, matching the
			// unencrypted note above.
			Message cdbgProps = MessageUtils.readMessage(in);
			Properties unencryptedDebugProps = PropertiesToMessage.toProperties(cdbgProps);
			CentralDebugging.loadCentralisedSwitchesFromProperties(unencryptedDebugProps);
			System.out.println("Ready");
		} catch (IOException ex) {
			throw new ConnectionTerminatedException();
		} finally {
			waitingCount--;
		}

		// Two patchers are opened to the same host and port before setup. SocketSetup uses one for
		// the direct data link and the other for the replacement transport link, and receives
		// settings.port as its local port.
		SHelpNodelinkPatcher patcherDirect = SHelpNodelinkPatcher.establishConnection(settings.host, settings.port);
		SHelpNodelinkPatcher patcherReplace = SHelpNodelinkPatcher.establishConnection(settings.host, settings.port);
		
		SocketSetup setup = new SocketSetup(patcherDirect, patcherReplace, sock, settings.port, settings.host, settings.port, serverOptions, bcu, multistatus);
		setup.run();
	}
	
	public static class ConnectionTerminatedException extends Exception {
		
	}
	
	/**
	 * Reconciles the listener pool with port_ranges. Each port in each range is either matched to
	 * an existing listener or gets a new one, and listeners left unmatched are stopped. For
	 * example, with listeners on 5000 and 5001 and a range [5001,5002], 5001 is kept, 5002 is
	 * started and 5000 is stopped.
	 */
	public void serverON() {
		if(gui != null) {
			gui.printToLog("Starting server");
		}
		Debugger.info("Server ON");
		synchronized(POOL_LOCK) {
			synchronized(DATA_LOCK) {
				ArrayList old_pool = new ArrayList();
				old_pool.addAll(server_pool);
				
				int lower, higher;
				Pair range;
				SocketServer ss;
				
				for(int i = 0; i < port_ranges.size(); i++) {
					range = (Pair) port_ranges.get(i);
					lower = ((Integer) range.first).intValue();
					higher = ((Integer) range.last).intValue();
					
					for(int k = lower; k <= higher; k++) {
						boolean found = false;
						for(int z = 0; z < old_pool.size(); z++) {
							SocketServer ssock = (SocketServer) old_pool.get(z);
							// A matched listener is removed from old_pool, so each existing
							// listener satisfies at most one port, and whatever remains afterwards
							// is what gets stopped.
							if(ssock.serv.getLocalPort() == k) {
								found = true;
								old_pool.remove(z);
								break;
							}
						}
						
						if(!found) {
							try {
								ss = new SocketServer(k, sstg, "Socket Server (PORT:" + k + ")");
								ss.start();
								server_pool.add(ss);
								last_valid_port = k;
								if(gui != null) {
									gui.printToLog("Server on port " + k + " started");
								}
							} catch (Exception ex) {
								if(gui != null) {
									gui.printToLog("Server on port " + k + " failed!");
								}
								Debugger.warning("SocketServer failed " + ex);
							}
						}
					}
					
					// Unlike the logging calls, this has no null check, so a GUI must be set
					// before serverON runs with any range configured.
					gui.setLivePortRange(true, range);
				}
				
				// All leftover listeners are flagged first and joined afterwards, so they wind
				// down together instead of one after another.
				for(int i = 0; i < old_pool.size(); i++) {
					ss = (SocketServer) old_pool.get(i);
					ss.die = true;
				}
				for(int i = 0; i < old_pool.size(); i++) {
					ss = (SocketServer) old_pool.get(i);
					
					try {
						ss.join();
						Debugger.info("Shutdown SocketServer " + ss.getName());
						if(gui != null) {
							gui.printToLog("Server on port " + ss.serv.getLocalPort() + " shut down");
						}
					} catch (Exception ex) {
						System.out.println("Error joining to " + ss.getName());
						if(gui != null) {
							gui.printToLog("Server on port " + ss.sport + " failed to shut down!");
						}
						ex.printStackTrace();
					}
				}
			}
		}
		if(gui != null) {
			gui.printToLog("Server is ON");
		}
		ON = true;
	}
	
	/**
	 * Flags every listener, joins each one, then empties the pool and the GUI's live ports. ON
	 * ends false whether or not the server was on.
	 */
	public void serverOFF() {
		if(gui != null) {
			gui.printToLog("Stopping server");
		}
		Debugger.info("Server OFF");
		if(ON) {
			synchronized(POOL_LOCK) {
				SocketServer ss;
				for(int i = 0; i < server_pool.size(); i++) {
					ss = (SocketServer) server_pool.get(i);
					ss.die = true;
				}
				for(int i = 0; i < server_pool.size(); i++) {
					ss = (SocketServer) server_pool.get(i);
					
					try {
						ss.join();
						Debugger.info("Shutdown SocketServer " + ss.getName());
						if(gui != null) {
							gui.printToLog("Server on port " + ss.serv.getLocalPort() + " shut down");
						}
					} catch (Exception ex) {
						System.out.println("Error joining to " + ss.getName());
						if(gui != null) {
							gui.printToLog("Server on port " + i + " failed to shut down!");
						}
						ex.printStackTrace();
					}
				}
				server_pool.clear();
	
				if(gui != null)
					gui.clearLivePorts();
			}
		}
			
		if(gui != null) {
			gui.printToLog("Server is OFF");
		}
		ON = false;
	}
	
	public boolean isRemoteControlON() {
		return REMOTE_CONTROL;
	}
	
	public boolean isRemoteServerControlON() {
		return REMOTE_SERVER_CONTROL;
	}
	
	public void remoteControlON() {
		if(gui != null) {
			gui.printToLog("Remote control is ON");
		}
		Debugger.info("Server remote control ON");
		REMOTE_CONTROL = true;
	}
	
	public void remoteControlOFF() {
		if(gui != null) {
			gui.printToLog("Remote control is OFF");
		}
		Debugger.info("Server remote control OFF");
		REMOTE_CONTROL = false;
	}
	
	public void remoteServerControlON() {
		if(gui != null) {
			gui.printToLog("Remote server control is ON");
		}
		Debugger.info("Server remote server control ON");
		REMOTE_SERVER_CONTROL = true;
	}
	
	public void remoteServerControlOFF() {
		if(gui != null) {
			gui.printToLog("Remote server control is OFF");
		}
		Debugger.info("Server remote server control OFF");
		REMOTE_SERVER_CONTROL = false;
	}
	
	public boolean verifyHost(String hostname, String hostip, boolean ban_mentioned, Iterator rules) {
		String host;
		boolean result = false;
		
		if(ban_mentioned) {
			result = true;
		} else {
			result = false;
		}
		
		// the first matching rule inverts the default result
		
		while(rules.hasNext()) {
			host = (String) rules.next();
			if(host.endsWith("*")) {
				host = host.substring(0, host.length() - 1);
				host = host.toLowerCase();
				// Only the rule is lowercased here. The inner verifyHost lowercases the hostname
				// and IP before calling, which keeps this prefix test case-insensitive.
				if(hostname.startsWith(host) || hostip.startsWith(host)) {
					result = !result;
					break;
				}
			} else {
				if(hostname.equalsIgnoreCase(host) || hostip.equalsIgnoreCase(host)) {
					result = !result;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Plain holders of settings with no behaviour of their own.
	 */
	static class SecurityConfig {
		boolean encrypted_sockets;
		int pubpriv_keysize;
		int sym_keysize;
		GenericRandom cprng;
		EntropyGatherer ent;
		boolean gather_at_start;
	}
	
	static class User {
		String name;
		boolean connect;
		boolean control;
		boolean scontrol;
		boolean execute;
		boolean vwboard;
		boolean swboard;
		boolean vchat;
		boolean schat;
		boolean clipb;
		boolean vscreen;
	}
	
	/**
	 * Thread group for the listener threads. Its uncaughtException only prints the stack trace,
	 * and SocketServer.run also calls it directly for the failures it catches.
	 */
	static class SocketServerThreadGroup extends ThreadGroup {
		public SocketServerThreadGroup() {
			super("Socket Server Thread Group");
		}
		
		public void uncaughtException(Thread t, Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replays each desired tool state through toolServer in order, printing and skipping any
	 * message that throws, and then starts the screen grabber. SocketSetup either starts this
	 * thread at once or gives it to the screen server, depending on the session mode.
	 */
	class PreSessionLoaderThread extends Thread {
		private ScreenServer preloadedScreenServer;
		private Message toolsDesiredInitialState;
		private ToolServer toolServer;

		public PreSessionLoaderThread(ToolServer toolServer, ScreenServer preloadedScreenServer,
				Message toolsDesiredInitialState) {
			this.toolServer = toolServer;
			this.preloadedScreenServer = preloadedScreenServer;
			this.toolsDesiredInitialState = toolsDesiredInitialState;
		}
		public void run() {
			if(toolsDesiredInitialState != null) {
				System.out.println("[PreSessionLoader] Preloading tool desired states");
				for(int i = 0; i < toolsDesiredInitialState.length(); i++) {
					try {
						Message toolMessage = (Message) toolsDesiredInitialState.get(i);
						toolServer.processToolMessage(toolMessage);
					} catch(Throwable t) {
						t.printStackTrace();
					}
				}
			}
			System.out.println("[PreSessionLoader] Done preloading tools.");
			
			System.out.println("[PreSessionLoader] Cranking ScreenGrabber");
			preloadedScreenServer.initMK1_ScreenGrabber();
			System.out.println("[PreSessionLoader] ScreenGrabber running");
		}
	}
	
	Object banned_lock = new Object();
	HashMap banned_hosts = new HashMap();
	
	/**
	 * Binds its ServerSocket in the constructor with a backlog of 10, so a port that cannot be
	 * bound fails in serverON's catch rather than in the thread.
	 */
	class SocketServer extends Thread {
		int sport = 0;
		ThreadGroup tg;
		boolean die;
		ServerSocket serv;
		
		public SocketServer(int port, ThreadGroup tg, String my_id) throws Exception {
			super(tg, my_id);
			
			this.tg = tg;
			sport = port;
			
			try {	
				
				serv = new ServerSocket(port, 10);
				
			} catch (Exception ex) {
				System.out.println("Error listening on port " + port);
				throw ex;
			}
		}
		
		public void cleanup() {
			try {
				serv.close();
			} catch (Exception ex) {
			}
		}
		
		/**
		 * The loop runs until die is set by serverON or serverOFF, which then join this thread.
		 * The 2-second socket timeout and the one-second sleep bound each pass, and the socket is
		 * closed on every exit path.
		 */
		public void run() {
			die = false;
			try {
				serv.setSoTimeout(2000);
				Debugger.info("listening on " + serv.getLocalPort());
				while(!die) {
					try {
						throw new IOException("NOT IMPLEMENTED");
					} catch (SocketTimeoutException ex) {
					} catch (IOException ex) {
						Thread.sleep(1000);
					}
				}
				System.out.println("Server on socket " + serv.getLocalPort() + " told to shut down gracefully");
			} catch (SecurityException ex) {
				System.out.println("Server on socket " + serv.getLocalPort() + " failed with following security exception");
				ex.printStackTrace();
				gui.printToLog("Server on socket " + serv.getLocalPort() + " failed due to security exception");
				tg.uncaughtException(this, ex);
				cleanup();
			} catch (Throwable ex) {
				System.out.println("Server on socket " + serv.getLocalPort() + " failed with following exception");
				ex.printStackTrace();
				gui.printToLog("Server on socket " + serv.getLocalPort() + " failed due to unknown exception");
				tg.uncaughtException(this, ex);
				cleanup();
			}
			cleanup();
		}
	}
	
	/**
	 * Carries the session from the handshaken link to a registered SDesktopServerInstance. sock
	 * may be swapped for a replacement link, user is filled by verifyUser, and blowfish is set
	 * only on the non-BCU path.
	 */
	class SocketSetup extends Thread {
		/**
		 * MAX_SOCKET_COUNT bounds the channel count sent by the peer, and MIN_RESPONSE_SLEEP is
		 * the pause in milliseconds after each rejection or failed password.
		 */
		int MAX_SOCKET_COUNT = 100;
		int MIN_RESPONSE_SLEEP = 1500;

		Node assocNode;
		NodeLink sock;
		NodeLink directSocket;
		String user;
		byte[] blowfish_key;
		Blowfish blowfish;
		int locport;
		String connected_host;
		int connected_port;
		ServerOptions serverOptions;
		BCUtil bcu;
		SHelpNodelinkPatcher patcherDirect;
		SHelpNodelinkPatcher patcherReplace;
		MultipleSocketLinkListener status;
		
		public SocketSetup(SHelpNodelinkPatcher patcherDirect, SHelpNodelinkPatcher patcherReplace, NodeLink s, int locport, String connected_host, int connected_port, ServerOptions serverOptions, BCUtil bcu, MultipleSocketLinkListener status) {
			this.patcherDirect = patcherDirect;
			this.patcherReplace = patcherReplace;
			this.connected_host = connected_host;
			this.connected_port = connected_port;
			sock = s;
			this.locport = locport;
			this.serverOptions = serverOptions;
			this.bcu = bcu;
			this.status = status;
		}
		
		public void run() {
			try {
				OutputStream fout = sock.getOutputStream();
				InputStream fin = sock.getInputStream();

				System.out.println("[SDServer] Establishing session encryption");
				
				byte[][] secKeys = null;
				Object[] streams = null;
				
				// In BCU mode the streams are wrapped with bcu. Otherwise an RSA-sent Blowfish key
				// protects four more keys, of which keys 1 and 0 secure this link, and keys 3 and
				// 2 secure later patched or UDP links.
				if(CentralDebugging.USE_BCU_FOR_SESSION) {
					fin = new BCUtilInputStream(fin, bcu);
					fout = new BCUtilOutputStream(fout, bcu);
					System.out.println("[SDServer] Streams created");
					
					// One byte out and one byte back confirms the wrapped streams work before
					// anything else is sent.
					fout.write(8);
					fout.flush();
					System.out.println("[SDServer] Read Check: " + fin.read());
				} else {
					setupStaticEncryption(fin, fout);
					secKeys = createMoreSecureKeys(fin, fout, 4);
					streams = secureStreams(fin, fout, secKeys[1], secKeys[0]);
	
					fin = (InputStream) streams[0];
					fout = (OutputStream) streams[1];
				}
					
				ScreenServer preloadedScreenServer = new ScreenServer();
				ToolServer toolServer = new ToolServer(sdemoConnection);

				// send unique ID to CUSTOMER
				Message uniqueIDMessage = new Message();
				// Sends the stored or new unique ID, then the OS base type and variant, as one
				// message.
				String id = UniqueIDUtil.generateOrLoadUniqueID();
				uniqueIDMessage.append(id);
				// result unused; called for its side effect before reading the OS fields
				OS.isWindows();
				uniqueIDMessage.append(OS.base_type);
				uniqueIDMessage.append(OS.variant);
				MessageUtils.writeMessage(fout, uniqueIDMessage);
				
				System.out.println("[SDesktopServerController] Sent unique ID (" + id + ")");
				
				// Each optional stage is announced by a code and ends by reading the next code.
				// The order is preload data, then patched links, then the UDP decision. A stage is
				// skipped when its code does not arrive; for example, a first code of 1195447392
				// skips preloading.
				int ret = StreamUtils.readInt(fin);
				long maxFileTransferSize = -1;
				if(ret == 1195447384) {
					// Field order is session mode int, max file transfer size long, tool-state
					// message, and two packet-loss booleans. maxFileTransferSize stays -1 when
					// this stage is skipped.
					Message bits = MessageUtils.readMessage(fin);
					
					// 0 = start preloading immediately, otherwise hand the loader to the screen server
					int sessionMode = bits.getNextInt();
					maxFileTransferSize = bits.getNextLong();
					
					// preload tool desired static states
					Message toolsDesiredInitialState = bits.getNextMessage();
					CentralDebugging.DEBUG_NL_PACKET_LOSS_LONG = bits.getNextBoolean();
					CentralDebugging.DEBUG_NL_PACKET_LOSS_VERY_LONG = bits.getNextBoolean();
					// The very-long setting wins over the long one: 300 instead of 60.
					if(CentralDebugging.DEBUG_NL_PACKET_LOSS_VERY_LONG) {
						NodeLink.setDebugPacketLoss(300);	
					} else if(CentralDebugging.DEBUG_NL_PACKET_LOSS_LONG) {
						NodeLink.setDebugPacketLoss(60);
					}
										
					PreSessionLoaderThread pt = new PreSessionLoaderThread(toolServer, preloadedScreenServer, toolsDesiredInitialState);
					if(sessionMode == 0) {
						pt.start();
					} else {
						preloadedScreenServer.setInitialisationThread(pt);
					}
			
					ret = StreamUtils.readInt(fin);
				}
				TransportCommsLine transport_line = new TransportCommsLine();
				// transport_line first carries the current streams. Each fwdID is echoed back
				// before finishPatch. After the direct patch, the streams are re-secured with bcu
				// or keys 3 and 2, and the second fwdID is exchanged over them.
				if(ret == 1195447392) {
					assocNode = sock.getMyNode();
					transport_line.in = fin;
					transport_line.out = fout;
					int fwdID = StreamUtils.readInt(fin);
					StreamUtils.writeInt(fout, fwdID);
					fout.flush();
					System.out.println("[Controller] Trying to establish basic patched connection under fwdID " + fwdID);
					directSocket = patcherDirect.finishPatch(true, fwdID, null, fin, fout, assocNode, false);
					directSocket.setFriendlyName("PatchedDirectDataLine");
					fin = directSocket.getInputStream();
					fout = directSocket.getOutputStream();
					
					if(CentralDebugging.USE_BCU_FOR_SESSION) {
						fin = new BCUtilInputStream(fin, bcu);
						fout = new BCUtilOutputStream(fout, bcu);
					} else {
						streams = secureStreams(fin, fout, secKeys[3], secKeys[2]);
						fin = (InputStream) streams[0];
						fout = (OutputStream) streams[1];
					}
					
					fwdID = StreamUtils.readInt(fin);
					StreamUtils.writeInt(fout, fwdID);
					fout.flush();
					System.out.println("[Controller] Trying to establish replacement patched connection under fwdID " + fwdID);
					NodeLink sockReplace = patcherReplace.finishPatch(true, fwdID, null, fin, fout, assocNode, true);
					transport_line.in = new BCUtilInputStream(sockReplace.getInputStream(), bcu);
					transport_line.out = new BCUtilOutputStream(sockReplace.getOutputStream(), bcu);
					sockReplace.setFriendlyName("PatchedNonUdpTransportLine");
					sockReplace.addLinkStatusListener(status);
					
					// test on transport line
					StreamUtils.writeStringUTF8(transport_line.out, "Hello Controller");
					transport_line.out.flush();
					System.out.println(StreamUtils.readStringUTF8(transport_line.in));
					
					// Listeners come off the original link first so its stop is not reported as a
					// drop to multistatus. The replacement becomes sock, and the direct link is
					// tied to it through terminateInTandem.
					sock.removeAllLinkStatusListeners();
					sock.stopImmediate();
					sock = sockReplace;
					directSocket.terminateInTandem(sock);
					directSocket.addLinkStatusListener(status);
					// Both new links are tracked so stopBackwardsConnection can stop them later.
					synchronized(backSock_LOCK) {
						backSocks.add(sockReplace);
						backSocks.add(directSocket);
					}
					System.out.println("[Controller] Got basic connections");
					ret = StreamUtils.readInt(fin);
				}
				
				// The UDP link is tried only when the switch is on. On success the streams move to
				// it, re-secured as above. A null result keeps the current streams.
				if(ret == 1195447382) {
					// tries a "Proxied UDP" connection
					// if this works, fin/fout will be
					// switched to the pair from the direct link
					if(CentralDebugging.ATTEMPT_UDP_DIRECT) {
						NodeLink direct = SHelpUdpNlNatHpMk2.establishProxiedUDP(null, connected_host, connected_port, fin, fout);
						if(direct != null) {
							System.out.println("Switching to Proxied UDP NL");
							fin = direct.getInputStream();
							fout = direct.getOutputStream();
							if(CentralDebugging.USE_BCU_FOR_SESSION) {
								fin = new BCUtilInputStream(fin, bcu);
								fout = new BCUtilOutputStream(fout, bcu);
							} else {
								streams = secureStreams(fin, fout, secKeys[3], secKeys[2]);
								fin = (InputStream) streams[0];
								fout = (OutputStream) streams[1];
							}
							direct.terminateInTandem(sock);
						} else {
							System.out.println("[SDServerController] Unable to switch to Direct NL");
						}
					}
				} else if(ret == 1195447383) {
					System.out.println("[SDServerController] Told to not attempt Direct NL");
				}
				
				// Demultiplexes the single stream into numbered channels. Channel 0 carries the
				// rest of this handshake, and mxin and mxout go to the instance for its other
				// channels.
				MultiplexingInput mxin =
					new MultiplexerInputStream(fin, "SDServerController-SessionDemultiplexer");
				MultiplexingOutput mxout = new MultiplexerOutputStream(fout);
				fin = mxin.getInputStream((short) 0, "Socket Setup");
				fout = mxout.getOutputStream((short) 0);
				
				System.out.println("[SDServerController] Sending acceptance on mxout:0 (" + fout + ")");
	
				// The first status code tells the peer whether a machine password is stored.
				if(PasswordStorage.PASSWORD != null) {
					System.out.println("[SDServerController] Requiring machine password");
					StreamUtils.writeInt(fout, -572662307);
				} else {
					System.out.println("[SDServerController] OK to proceed");
					StreamUtils.writeInt(fout, -4517462);
				}
				fout.flush();
				
				boolean encryption_on = true;

				// Accepted only from 0 to MAX_SOCKET_COUNT. Otherwise a rejection code is sent,
				// the link is stopped after the pause, and the thrown exception ends setup in the
				// catch at the bottom.
				int REAL_SOCKET_COUNT = StreamUtils.readInt(fin);
				System.out.println("[SDServerController] Building channels (" + REAL_SOCKET_COUNT + ")");
				if(REAL_SOCKET_COUNT < 0 || REAL_SOCKET_COUNT > MAX_SOCKET_COUNT) {
					StreamUtils.writeInt(fout, 287502062);
					fout.flush();
					gui.printToLog("Connection attempt denied! Bad socket count!");
					try{ Thread.sleep(MIN_RESPONSE_SLEEP); } catch(Exception ex) {}
					sock.stop();
					throw new SocketTimeoutException("bad socket count");
				}

				StreamUtils.writeInt(fout, -286348613);
				fout.flush();

				// encryption_on is a local constant true, so the first code is the one sent.
				if(encryption_on) {
					System.out.println("[SDServerController] Setting up encryption");
					StreamUtils.writeInt(fout, -17895697);
					fout.flush();
				} else {
					StreamUtils.writeInt(fout, 178956960);
					fout.flush();
				}
	
				gui.printToLog("Connection attempt, checking user");

				// Called with doAuth false, so it reads and stores the user name and accepts it.
				if(!verifyUser(fout, fin, false)) {
					StreamUtils.writeInt(fout, -1146478063);
					fout.flush();
					gui.printToLog("Connection attempt denied! Invalid user!");
					try{ Thread.sleep(MIN_RESPONSE_SLEEP); } catch(Exception ex) {}
					sock.stop();
					throw new SocketTimeoutException("user not allowed");
				} else {
					StreamUtils.writeInt(fout, 287484603);
					fout.flush();
				}
	
				gui.printToLog("Connection attempt, verifying password");
	
				// Each failed password sends a retry code and pauses, then another attempt is
				// read. The loop ends only when a password passes or a read throws.
				while(!verifyPassword(fout, fin)) {
					StreamUtils.writeInt(fout, 1126292666);
					fout.flush();
					gui.printToLog("Connection attempt denied! Invalid password!");
					try{ Thread.sleep(MIN_RESPONSE_SLEEP); } catch(Exception ex) {}
				}
	
				StreamUtils.writeInt(fout, -1412623820);
				fout.flush();
				
				System.out.println("[SDServerController] Encryption OK");
	
				gui.printToLog("Connection attempt complete (accepted)");
				
				// licensed is a local constant true. The peer receives the code followed by
				// eval_uses and eval_wait as two ints.
				boolean licensed = true;
				int eval_uses = 100;
				int eval_wait = 1;
	
				if(licensed) {
					StreamUtils.writeInt(fout, 516824782);
					StreamUtils.writeInt(fout, eval_uses);
					StreamUtils.writeInt(fout, eval_wait);
					fout.flush();
				} else {
					StreamUtils.writeInt(fout, 513875617);
					StreamUtils.writeInt(fout, eval_uses);
					StreamUtils.writeInt(fout, eval_wait);
					fout.flush();
	
					try {
						Thread.sleep(eval_uses * eval_wait);
					} catch (Exception ex) {
					}
				}
				
				// The same code is sent once more as the final go-ahead before the instance is
				// built.
				StreamUtils.writeInt(fout, 516824782);
				fout.flush();
				
				System.out.println("[SDServerController] Building channels");
	    
		        System.out.println("[SDesktopServerController] Starting all servers");
		        
	        	// Receives the final sock, which is the replacement link if patching ran, together
	        	// with the demultiplexers, the user from verifyUser and the transport line.
	        	SDesktopServerInstance instance = new SDesktopServerInstance(gui, SDesktopServerController.this, sock,
	        			directSocket, encryption_on,
	        			mxin, mxout,
	        			user, connected_host,
	        			FTP, RDP, CHAT, connected_host, connected_port, mmoveRequiredButFailed,
	        			preloadedScreenServer, transport_line, assocNode, maxFileTransferSize
						);

	        	// Links the tool server to the instance so processed tool messages reach it.
	        	toolServer.setServerInstance(instance);
	        	
	        	synchronized(instances_lock) {
	        		instances.add(instance);
	        	}

				// The GUI gets the shared list itself, outside the lock, after the instance is
				// added.
				gui.setCurrentConnections(instances);
				gui.setTechnicianConnectedStatus(true, instance.getUser(), instance.getHost(), instance.getConnectionTime());
				gui.setServerOptions(serverOptions);
	        	
				// A failure while removing the launcher is printed and does not undo the
				// registered connection.
				try {
					technicianConnected();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			} catch (Throwable t) {
				System.out.println("Attempted connection failed:");
				t.printStackTrace();
			}
		}
		
		/**
		 * Acts only when the "delete" launch property parses as true, or equals "yes" or "on" in
		 * any case. On macOS it deletes the .app bundle, or unmounts its parent volume when the
		 * launcher path is under /Volumes. Elsewhere it deletes the launcher file itself.
		 */
		private void technicianConnected() {
			// delete launcher if desired
			String deleteLauncher = JWSystem.getAppLaunchProperty("delete");
			boolean doDelete = deleteLauncher != null &&
				(Boolean.parseBoolean(deleteLauncher) || deleteLauncher.equalsIgnoreCase("yes") || deleteLauncher.equalsIgnoreCase("on"));
			if(doDelete) {
				String launcherPath = JWSystem.getAppLaunchProperty("launched_from_dynprops");
				if(launcherPath != null && launcherPath.length() > 0) {
					File launcher = new File(launcherPath);
					if(launcher.exists()) {
						System.out.println("[SDesktopServerController] Asked to delete launcher '" + launcher + "'");
						if(OS.isMacOS()) {
							File dotApp = JWMacOS.getDotAppLauncher();
							if(dotApp == null) {
								System.out.println("[SDesktopServerController] Unable to identify .app.");
							} else {
								if(dotApp.exists()) {
									// launcher on a mounted volume: unmount it instead of deleting
									if(launcherPath.startsWith("/Volumes")) {
										File volume = dotApp.getParentFile();
										RunCommandGetOutput.runCommandGetOutput(new String[]{"hdiutil", "unmount", volume.getAbsolutePath()});
										System.out.println("[SDesktopServerController] Unmounted parent DMG");
									} else {
										FileUtil.deleteDir(dotApp);
										System.out.println("[SDesktopServerController] Launcher deleted succesfully.");	
									}
								}
							}
						} else {
							try {
								if(launcher.delete()) {
									System.out.println("[SDesktopServerController] Launcher deleted succesfully.");	
								} else {
									System.out.println("[SDesktopServerController] [WARNING] Launcher delete failed");
								}
							} catch(Throwable t) {
								t.printStackTrace();
							}
						}
					}
				}
			}
		}
		
		/**
		 * The password bytes are always read first, even when no password is required, so the
		 * stream stays aligned for the next message. A null stored password fails.
		 * MessageDigest.isEqual compares the UTF-8 bytes.
		 */
		public boolean verifyPassword(OutputStream fout, InputStream fin) throws IOException {
			byte[] enc_passhash = StreamUtils.readNBytes(fin, 100000);
			
			// if passwords are not required, accept
			if(!PasswordStorage.REQUIRED) return true;
			
			byte[] dec_passhash;
			if(CentralDebugging.USE_BCU_FOR_SESSION) {
				dec_passhash = enc_passhash;
			} else {
				dec_passhash = blowfish.decryptSecure(enc_passhash, 0, true);
			}
			
			String dec_hash = new String(dec_passhash, "UTF8");
			
			String expected = PasswordStorage.PASSWORD;
			if(expected == null) return false;
			
			return MessageDigest.isEqual(dec_hash.getBytes("UTF8"), expected.getBytes("UTF8"));
		}
		
		/**
		 * Reads the user name under DATA_LOCK, decrypting it with Blowfish unless in BCU mode, and
		 * stores it in user. doAuth false accepts; doAuth true returns false.
		 */
		public boolean verifyUser(OutputStream fout, InputStream fin, boolean doAuth) throws IOException {
			synchronized(DATA_LOCK) {
				byte[] enc_user = StreamUtils.readNBytes(fin, 100000);

				if(CentralDebugging.USE_BCU_FOR_SESSION) {
					user = new String(enc_user, "UTF8");
				} else {
					user = new String(blowfish.decryptSecure(enc_user, 0, true), "UTF8");
				}
			}
			
			if(!doAuth) return true;
			
			return false;
		}
		
		/**
		 * Lowercases the peer's name and IP, then applies the outer rule check using ban_hosts and
		 * hosts under DATA_LOCK.
		 */
		public boolean verifyHost(InetAddress addr, boolean doAuth) {
			if(!doAuth) return true;
			
			String hostname = addr.getHostName().toLowerCase();
			String hostip = addr.getHostAddress().toLowerCase();
	
			boolean allowed;
			
			synchronized(DATA_LOCK) {
				allowed = SDesktopServerController.this.verifyHost(hostname, hostip, ban_hosts, hosts.iterator());
			}
			
			return allowed;
		}
		
		/**
		 * Reads the peer's RSA public key as two strings and generates a symmetric key. The plain
		 * key initialises blowfish, and the RSA-encrypted key is sent. This must run before
		 * createMoreSecureKeys, which encrypts with blowfish.
		 */
		public boolean setupStaticEncryption(InputStream fin, OutputStream fout) throws IOException {
			System.out.println("[SDServerController] Setting up static encryption");
		
			byte[] keyb = SecurityUtil.generateSymmetricKey();
			String[] theirpub = new String[2];
			
			theirpub[0] = StreamUtils.readNStringUTF8(fin, 100000);
			theirpub[1] = StreamUtils.readNStringUTF8(fin, 100000);
			
			RSAEncryptor rsa_enc = SecurityUtil.getRSAEncryptor(theirpub);
				
			blowfish_key = new byte[keyb.length];
			System.arraycopy(keyb, 0, blowfish_key, 0, keyb.length);
			blowfish = new Blowfish();
			blowfish.init(blowfish_key);
			
			keyb = rsa_enc.encrypt(keyb);
			StreamUtils.writeBytes(fout, keyb);
			
			fout.flush();
			
			return true;
		}
	
		/**
		 * Generates count keys and sends each one encrypted with the session Blowfish key. The
		 * caller gets the plain keys, indexed as SocketSetup uses them.
		 */
		public byte[][] createMoreSecureKeys(InputStream in, OutputStream out, int count) throws IOException {
			byte[][] keys = new byte[count][];
			
			for(int i = 0; i < count; i++) {
				byte[] key = SecurityUtil.generateSymmetricKey();
				StreamUtils.writeBytes(out, blowfish.encryptSecure(key, true));
				keys[i] = key;
			}		
			out.flush();
			return keys;
		}
	
		/**
		 * Returns the decrypting input at index 0 and the encrypting output at index 1. The output
		 * is buffered, so callers must flush for data to leave.
		 */
		public Object[] secureStreams(InputStream in, OutputStream out, byte[] inkey, byte[] outkey)
			throws IOException {
			Object[] tmp = new Object[2];
			tmp[0] = new BufferedInputStream(new BlowfishDecryptionStream(new BufferedInputStream(in), inkey));
			tmp[1] = new BufferedOutputStream(new BlowfishEncryptionStream(new BufferedOutputStream(out), outkey));
			
			System.out.println("[Controller] Streams secured");
			
			return tmp;
		}
	}

	ServerUserInterface gui;
	
	/**
	 * Lock order is POOL_LOCK before DATA_LOCK wherever both are held.
	 */
	Object POOL_LOCK = new Object();
	ArrayList server_pool = new ArrayList();
	Object DATA_LOCK = new Object();
	
	int last_valid_port = 2603;
	boolean ON = false;
	boolean REMOTE_CONTROL = true;
	boolean REMOTE_SERVER_CONTROL = false;

	/**
	 * ban_hosts and hosts feed the host rule check, and port_ranges lists the Integer port pairs
	 * that serverON binds.
	 */
	boolean ban_hosts;
	ArrayList port_ranges = new ArrayList();
	ArrayList hosts = new ArrayList();
	
	SocketServerThreadGroup sstg = new SocketServerThreadGroup();
	
	boolean mmoveRequiredButFailed = false;
	boolean sdemoConnection = false;
		
	ResourceBundle lang;
	
	/**
	 * Orders ranges by start port and then by end port, which puts overlapping ranges next to each
	 * other for collapsePortRanges.
	 */
	class RangeComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			Pair p1 = (Pair) o1;
			Pair p2 = (Pair) o2;
			
			int i = ((Integer) p1.first).compareTo((Integer) p2.first);
			
			if (i == 0)
				i = ((Integer) p1.last).compareTo((Integer) p2.last);
			
			return i;
		}

		@Override
		public boolean equals(Object obj) {
			return false;
		}
	}
	
	/**
	 * Thrown by newBackwardsConnection for the matching server replies and for a refused access
	 * request.
	 */
	public class ExpiredInvitationException extends Exception {
		
	}
	
	public class BadInvitationException extends Exception {
		
	}
	
	public class IncorrectPasswordException extends Exception {
		
	}
	
	public class AccessDeniedException extends Exception {
		
	}
	
	/**
	 * Starts one ReconnectStopper thread per instance under instances_lock. Null entries are
	 * skipped.
	 */
	public void disableTechnicianReconnects() {
		synchronized(instances_lock) {
			System.out.println("[SDesktopServerController] Disabling technician reconnects.");
			for(int i = 0; i < instances.size(); i++) {
				SDesktopServerInstance instance = instances.get(i);
				if(instance != null) {
					instance.new ReconnectStopper().start();
				}
			}
		}
	}
	/**
	 * Tells each instance's technician that the customer is disconnecting. An IOException from one
	 * instance is printed and the rest are still notified, followed by a 50 ms sleep.
	 */
	public void notifyTechnicianCustomerDisconnect() {
		for(int i = 0; i < instances.size(); i++) {
			SDesktopServerInstance instance = instances.get(i);
			if(instance != null) {
				try {
					instance.asyncserver.notifyTechnicianCustomerDisconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
	}
	
	public boolean userRequestedEndSession() {
		return requestedEndSession;
	}
	
	/**
	 * Order matters: the flag is set, reconnects are disabled, technicians are notified, a 500 ms
	 * pause follows, then back links stop. The finally block still waits two seconds and exits the
	 * JVM when andDie is set, even if an earlier step threw.
	 */
	public void disconnect(boolean andDie) {
		System.out.println("[SDesktopServerController] Disconnecting now.");
		System.out.flush();
		try {
			requestedEndSession = true;

			System.out.println("[SDesktopServerController] Disabling technician reconnects");
			disableTechnicianReconnects();
			System.out.println("[SDesktopServerController] Notifying technician customer of disconnect");
			notifyTechnicianCustomerDisconnect();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			System.out.println("[SDesktopServerController] Stopping backwards connection");
			stopBackwardsConnection();

		} finally {
			System.out.println("[SDesktopServerController] Finishing shutdown (" + andDie + ")");
			if(andDie) {
				try {
					Thread.sleep(2000);
				} catch(Throwable t) {
				}
				System.exit(0);
			}
		}
	}
	
	/**
	 * Forwards the typing notice to each instance and ignores any failure, so one broken instance
	 * does not block the others.
	 */
	public void notifyThatUserIsTyping(String displayName) {
		for(int i = 0; i < instances.size(); i++) {
			SDesktopServerInstance instance = instances.get(i);
			if(instance != null) {
				try {
					instance.asyncserver.notifyThatUserIsTyping(displayName);
				} catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Shown during an access request and registered as popupStatus, so it closes when the link
	 * goes down or dead. An OK status leaves it open.
	 */
	class ClosablePopupNotificationWindow extends PopupNotificationWindow implements NodeLinkStatusListener {
		
		@Override
		public void linkDown(NodeLink link, Throwable reason) {
			System.out.println("[ClosablePopupNotificationWindow] Link down");
			closeDialog();
		}
		@Override public void linkOK(NodeLink link) { }
		@Override
		public void linkDead(NodeLink link, String reason) {
			System.out.println("[ClosablePopupNotificationWindow] Link dead");
			closeDialog();
		}
		
	}
}
