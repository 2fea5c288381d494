package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.NodelinkOutOfBandListener;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.logging.server.TechLoginEvent;
import com.syrorio.shelp.proxy.logging.server.TechLogoutEvent;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import utils.ddebug.DDLog;
import utils.files.rafcache.PooledRAFile;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.message.TransactionListener;
import utils.progtools.OnDemandThreadPool;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, UDPListener,
		UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener,
		SecureMessengerTransportProvider, AlertAllocationListener, NotificationRegistry.NotificationImplementor, ClockChangeListener {

	public static ProxyServer INSTANCE;


	private MachineRegistry machineRegistry = new MachineRegistry();

	private MiniSessionRegistry minis = new MiniSessionRegistry();

	private ArrayList<OutputStream> techs = new ArrayList<OutputStream>();

	private HashMap<OutputStream, TechTransactionListener> techTransListeners = new HashMap<OutputStream, TechTransactionListener>();

	private SessionHistoryRepository historyRepository;

	private Timer delayedSessionRemover = new Timer("DelayedSessionRemover");

	class TechnicianLogoutLog implements NodeLinkStatusListener {

		long since;

		public boolean joined = false;

		private TechUser techUser;
		private String remoteAddress;

		public TechnicianLogoutLog(TechUser techUser, String remoteAddress) {

			this.techUser = techUser;
			this.remoteAddress = remoteAddress;

			// Wall-clock start time, used only to compute the session length at logout.
			since = System.currentTimeMillis();
		}

		@Override
		public void linkDead(NodeLink link, String reason) {
			long elapsed = System.currentTimeMillis() - since;
			ElapsedTimeFormatter formatter = new ElapsedTimeFormatter();
			String formatted = formatter.getCompleteFormattedTime(elapsed);
			TechLogoutEvent event = TechLogoutEvent.createEvent(this.techUser, formatted, this.remoteAddress);
			LoggingFramework.INSTANCE.logEvent(event);
			ServerStats.INSTANCE.technicianLogout(techUser);
		}

		@Override
		public void linkDown(NodeLink link, Throwable reason) {

		}

		@Override
		public void linkOK(NodeLink link) {

		}
	}

	class DelayedSessionTask extends TimerTask {
		private TechTransactionListener techListener;

		public DelayedSessionTask(TechTransactionListener techTransactionListener) {
			techListener = techTransactionListener;
		}

		public void run() {
			// Synchronizes on the task itself, so two runs of the same task cannot overlap.
			synchronized (this) {
				if (techListener != null) {
					techListener.cleanupSessionID();
				}
			}

			System.out.println("[DelayedSessionRemover] Cleaned up " + techListener);
		}
	}

	@Override
	public void serviceConnected(NodeLink sock) throws IOException {
		// The handshake must finish before the activity name is read, because every later read and
		// write goes through the returned BCUtil.
		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getServiceMagicBuildDate());
		Debugger.info("Valid sg service connection attempt");

		InputStream in = sock.getInputStream();
		OutputStream out = sock.getOutputStream();

		// The activity name is capped at 50000 units so an oversized length field cannot force a
		// huge allocation.
		String activity = StreamUtils.readNStringUTF8(in, 50000);

		MiniSessionProxy proxy = new MiniSessionProxy(sock, in, out, bcu, activity, minis);

		// A non-null result means a technician was already waiting for this activity; null means
		// nobody is told now.
		MiniSessionWait techwait = minis.addMiniSession(activity, proxy);

		// If a technician was waiting for this activity, notify them
		if (techwait != null) {
			Message m = new Message(10015000);
			m.append(activity);
			String version = machineRegistry.getVersionOf(techwait.machineID);
			// Falls back to "3.6" when the registry has no version for the waiting machine, so the
			// notification always carries a version.
			if (version == null) {
				version = "3.6";
			}
			m.append(version);
			notifySpecific(m, techwait.tech);
		}
	}

	@Override
	public void notifyMachineDataChanged(String id) {
		try {
			Machine machine = machineRegistry.getMachineByID(id);

			Object all[];
			int i;

			// Takes a snapshot under the lock so the per-tech calls below run without holding
			// tech_LOCK.
			synchronized (tech_LOCK) {
				all = techTransListeners.values().toArray();
			}

			for (i = 0; i < all.length; i++) {
				TechTransactionListener tech = (TechTransactionListener) all[i];
				tech.machineDataChanged(id, machine, tech.isSubscribedToExpensiveThumbs(id));
			}
		} catch (Exception x) {
			// Failures are only printed so a change notification never propagates an exception to
			// the registry.
			x.printStackTrace();
		}
	}

	public void notifyBasicFilterableInfoChanged(String id) {
		try {
			if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
				DDLog.log(id, "Notifying machine filterable info changed " + id);
			}

			Message m = new Message(10011000);

			Machine machine = machineRegistry.getMachineByID(id);
			if (machine != null) {
				m.append(machine.toMessage());
				notifyGeneric(m, machine);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	@Override
	public void notifySessionAdded(String id, AccessSession session) {

		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine online " + id);
		}

		Message m = new Message(10013000);

		m.append(session.toMessage());
		notifyGeneric(m, session.getMachine());

	}
	@Override
	public void notifySessionRemoved(String id, AccessSession session) {

		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine online " + id);
		}

		Message m = new Message(10014000);

		m.append(session.toMessage());
		notifyGeneric(m, session.getMachine());
	}

	public void notifyOnline(String id, Machine machine) {

		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine online " + id);
		}

		Message m = new Message(10008000);

		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyOffline(String id, Machine machine) {

		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine offline " + id);
		}

		Message m = new Message(10009000);

		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyAdded(String id, Machine machine) {


		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine added " + id);
		}

		Message m = new Message(10007000);

		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyRemoved(String id, Machine machine) {

		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine removed " + id);
		}

		Message m = new Message(10010000);

		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyCustomerListChanged() {


		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log("", "Notifying customer list changed");
		}

		Message m = new Message(10001000);
		notifyGeneric(m, null);
	}

	public void notifyBigScreenArrived(Machine mach) {

		{
			Message m = new Message(10006000);
			m.append(mach.getMachineID());
			notifyGeneric(m, mach);
		}
	}

	public void notifyCustomerLiveChanged() {
		Message m = new Message(10003000);
		notifyGeneric(m, null);		
	}
	
	public void notifySessionAdded(AccessSession session) {

		if (MachineChange.exists()) {
			MachineChange.sessionAdded(session.getMachine().getMachineID(), session);
		}
	}

	public void notifySessionRemoved(AccessSession session) {

		if (MachineChange.exists()) {
			MachineChange.sessionRemoved(session.getMachine().getMachineID(), session);
		}
	}

	public void notifyWarning(String warnMessage) {
		Message m = new Message(10002000);
		m.append(warnMessage);
		notifyGeneric(m, null);		
	}

	public void notifyHistory(TechTransactionListener tech, boolean initialSetup, ArrayList<AbstractSession> sessions) throws IOException {
		Message m = new Message(10005000);
		m.append(initialSetup);
		m.append(sessions.size());
		for (int i = 0; i < sessions.size(); i++) {
			AbstractSession session = (AbstractSession) sessions.get(i);
			if (session != null) {
				m.append(session.toMessage());
			}
		}
		try {
			BCUtilMessenger.writeMsg(tech.bcu, tech.notifyOut, m);
		} catch (IOException x) {
			x.printStackTrace();
			// A failed write drops this tech from all notification lists before the error is
			// passed back to the caller.
			cleanupTechListener(tech.notifyOut);
			throw x;
		}
	}

	private Object tech_LOCK = new Object();

	private void clearDeadTechListeners() {
		synchronized (tech_LOCK) {
			int size = techTransListeners.size();
			// Iterates over a copy of the keys because cleanupTechListener removes entries from
			// the same map during the loop.
			for (Object o : techTransListeners.keySet().toArray()) {
				OutputStream notifyOut = (OutputStream) o;
				TechTransactionListener listener = techTransListeners.get(notifyOut);
				if (!listener.isAlive()) {
					// size-- is post-decrement, so the printed total is the count before this
					// removal.
					System.out.println("[ProxyServer] Cleaned dead tech listener " + listener.getTechUser() + " Total:" + size--);
					cleanupTechListener(notifyOut);
				}
			}
		}
	}

	private void cleanupTechListener(OutputStream notifyOut) {


		synchronized (tech_LOCK) {
			try {
				techs.remove(notifyOut);
			} catch (Throwable ignore) {

			}
			try {
				techTransListeners.remove(notifyOut);
			} catch (Throwable ignore) {

			}
		}

		// Runs outside tech_LOCK, so history cleanup never holds up notification snapshots.
		historyRepository.cleanup(notifyOut);

	}

	private void notifySpecific(Message m, TechTransactionListener tech) {

		// Only queues the write on this tech's own pool; false means the pool did not accept the
		// task.
		boolean success = tech.tp.runAsync(new TechNotification(tech.bcu, tech.notifyOut, m));
		if (!success) {
			try {
				System.out.println("[ProxyServer] Failed to notify tech " + tech.getTechUser().getDefaultName() + " of " + m.getType() + " (shut down or unable to sustain notification data rate?)");
			} catch (Exception x) {
				System.out.println("[ProxyServer] Failed to notify tech of " + m.getType() + " (shut down or unable to sustain notification data rate?)");
				checkClearDeadTechListeners();
			}
		}
	}

	class TechNotification implements Runnable {
		BCUtil bcu;
		OutputStream notifyOut;
		Message m;

		public TechNotification(BCUtil bcu, OutputStream notifyOut, Message m) {
			this.bcu = bcu;
			this.notifyOut = notifyOut;
			this.m = m;
		}

		public void run() {
			try {
				// Write errors are swallowed here; dead connections are found later by the isAlive
				// sweep.
				BCUtilMessenger.writeMsg(bcu, notifyOut, m);
			} catch (Exception x) {
			}
		}
	}

	private void notifyGeneric(Message m, Machine machine) {
		notifyGeneric(m, machine, null);
	}

	Object techClear_LOCK = new Object();
	long nextTechsClear = SafeClock.currentTimeMillis() + 10 * 1000;

	/**
	 * The first sweep can run 10 s after construction; after that, at most once every 60 s.
	 */
	private void checkClearDeadTechListeners() {
		synchronized (tech_LOCK) {
			if (SafeClock.currentTimeMillis() > nextTechsClear) {
				nextTechsClear = SafeClock.currentTimeMillis() + 60 * 1000;
				clearDeadTechListeners();
			}
		}
	}

	private void notifyGeneric(Message m, Machine machine, TechTransactionListener ignoreTechnician) {
		ArrayList<OutputStream> mytechs = new ArrayList<OutputStream>();
		synchronized (tech_LOCK) {
			// clear out dead techs before taking a snapshot of the list
			checkClearDeadTechListeners();
			mytechs.addAll(techs);
		}

		for (int i = 0; i < mytechs.size(); i++) {
			OutputStream out = (OutputStream) mytechs.get(i);
			try {
				boolean send = false;

				// Read outside the lock; if the tech was removed after the snapshot this is null,
				// and the resulting exception takes the cleanup path, which does nothing for
				// entries already removed.
				TechTransactionListener ttl = techTransListeners.get(out);

				// A non-null machine limits delivery to techs whose logged-in group is allowed to
				// see it.
				if (machine != null) {
					TechGroup loggedInGroup = ttl.loggedInContext;
					TechUser techUser = ttl.techUser;
					if (techUser.canLoggedInTechUserSeeMachine(machine, loggedInGroup)) {
						send = true;
					}
				} else {
					//no machine specified, send regardless
					send = true;
				}


				// Compared by identity, so only this exact listener is skipped.
				if (ignoreTechnician != null) {
					if (ignoreTechnician == ttl) {
						send = false;
					}
				}

				if (send) {
					notifySpecific(m, ttl);
				}
			} catch (Exception x) {
				System.out.println("[ProxyServer] Removing disconnected tech: " + x);
				x.printStackTrace();
				// Any failure while deciding or queuing removes this tech's stream from both maps.
				cleanupTechListener(out);
			}
		}
	}
	
	
	/**
	 * One listener per connected technician; the notify stream is the key in techs and
	 * techTransListeners, and subscriptions are guarded by subscription_LOCK.
	 */
	class TechTransactionListener implements TransactionListener, NodelinkOutOfBandListener {
		NodeLink sock;
		MultiplexerInputStream mxin;
		MultiplexerOutputStream mxout;
		BCUtil bcu;
		TechUser techUser;
		TechGroup loggedInContext;
		OnDemandThreadPool tp;
		long sessionID;
		boolean alreadyRemovedSessionID = false;

		public OutputStream notifyOut;

		/**
		 * Comes from a secure random source, so the ID cannot be predicted from earlier IDs.
		 */
		long techListenerID = BCUtil.getSecureRandom().nextLong();

		public long getTechListenerID() {
			return techListenerID;
		}

		Object subscription_LOCK = new Object();
		HashMap<String, String> subscription = new HashMap<String, String>();
		HashMap<String, String> subscriptionEx = new HashMap<String, String>();

		public TechTransactionListener(NodeLink socket, MultiplexerInputStream mxin, MultiplexerOutputStream mxout, OutputStream notifyOut, TechUser techUser, TechGroup loggedInContext, BCUtil bcu, long sessionID) {
			this.notifyOut = notifyOut;

			this.sock = socket;
			this.mxin = mxin;
			this.mxout = mxout;
			this.bcu = bcu;
			this.techUser = techUser;
			this.loggedInContext = loggedInContext;
			this.sessionID = sessionID;
			this.tp = new OnDemandThreadPool("Notify-" + techUser.getDefaultName(), 1, 100, 5);
			// Registered as an out-of-band listener, but out-of-band data is ignored.
			socket.addOutOfBandListener(this);
		}

		public void clearExpensiveMachineSubscriptions() {
			synchronized (subscription_LOCK) {
				subscriptionEx.clear();
			}
		}

		public void clearMachineSubscription() {
			synchronized (subscription_LOCK) {
				subscription.clear();
				subscriptionEx.clear();
			}
		}

		public void subscribeToExpensive(String mid) {
			synchronized (subscription_LOCK) {
				Machine m = machineRegistry.getMachineByID(mid);
				// Unknown machine IDs are ignored and no subscription is stored.
				if (m == null) {
					return;
				}
				subscriptionEx.put(mid, mid);
				if (CentralDebugging.MUPLOAD_ALL || Switches.SH_1501_debuggingTechSizes) {
					System.out.println(techUser.getDefaultName() + " Subscribed to expensive updates on " + subscriptionEx.size() + " machines");
				}

				requestThumbInfoIfMonitoring("SubscribeEx", mid);
				// Sends the full data at once instead of waiting for the next change. This only
				// reaches the tech if it also has a basic subscription, because machineDataChanged
				// checks only the basic map.
				machineDataChanged(mid, m, true);
			}
		}

		public void subscribeTo(String mid) {
			synchronized (subscription_LOCK) {
				subscription.put(mid, mid);
				if (CentralDebugging.MUPLOAD_ALL || Switches.SH_1501_debuggingTechSizes) {
					System.out.println(techUser.getDefaultName() + " Subscribed to basic updates on " + subscription.size() + " machines");
				}
				// Thumb info is requested only if an expensive subscription was made earlier.
				if (isSubscribedToExpensiveThumbs(mid)) {
					requestThumbInfoIfMonitoring("Subscribe", mid);
				}
			}

		}

		public String[] getAllSubscribed() {
			synchronized (subscription_LOCK) {
				// Returns a copy, so callers can iterate without holding subscription_LOCK.
				String[] all = new String[subscription.keySet().size()];
				subscription.keySet().toArray(all);
				return all;
			}
		}

		public String[] getAllSubscribedExpensive() {
			synchronized (subscription_LOCK) {
				String[] all = new String[subscriptionEx.keySet().size()];
				subscriptionEx.keySet().toArray(all);
				return all;
			}
		}

		public boolean isSubscribedToExpensiveThumbs(String mid) {
			synchronized (subscription_LOCK) {
				return subscriptionEx.containsKey(mid);
			}
		}

		public void sessionAdded(AccessSession session) {

		}

		public void machineDataChanged(String mid, Machine m, boolean includeAll) {
			synchronized (subscription_LOCK) {
				// Only basic subscriptions decide delivery; includeAll only chooses how much
				// machine data is sent.
				if (subscription.containsKey(mid)) {
					{
						Message send = new Message(10012000);
						if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
							DDLog.log(mid, "Notifying change of machine data (" + (includeAll ? "expensive" : "simple") + ") " + m.toComparisonString());
						}
						if (CentralDebugging.MUPLOAD_ALL) {
							System.out.println("[Monitoring] Sending machine data " + m.getMachineName() + " (" + (includeAll ? "expensive" : "simple") + ")");
						}
						send.append(m.toMessage(includeAll));
						// Called while holding subscription_LOCK; this is safe because
						// notifySpecific only queues the write.
						notifySpecific(send, this);
					}
				} else {
					if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
						DDLog.log(mid, "Ignoring change of machine data (" + (includeAll ? "expensive" : "simple") + ") " + m.getMachineName() + " (not subscribed)");
					}
				}
			}

		}

		@Override
		public void outOfBandData(String target, byte[] dat) {
		}

		public void removeSessionID() {
			if (alreadyRemovedSessionID) {
				return;	
			}
			alreadyRemovedSessionID = true;
			// Runs only once per listener: the session ID is deregistered 180000 ms (3 minutes)
			// later, not at once.
			delayedSessionRemover.schedule(new DelayedSessionTask(this), 180000L);
		}

		HashMap<Integer, Integer> largeSends = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> largeResponses = new HashMap<Integer, Integer>();

		int maxSend = 0, maxResponse = 0;

		public Message doTransaction(Message m) {
			try {
				// The request is one wrapped byte array; it is unwrapped, dispatched, and the
				// response is wrapped the same way.
				byte dat[] = m.getNextByteArray();
				int sendSize = dat.length;

				Message tmp = MessageUtils.bytesToMessage(bcu.unwrap(dat));

				// Sizes above 1000000 bytes are logged once per message type, so repeated large
				// transfers do not flood the log.
				if (dat.length > 1000000) {
					Integer mType = new Integer(tmp.getType());
					if (!largeSends.containsKey(mType)) {
						largeSends.put(mType, mType);
						System.out.println("\n\n\n\n[ProxyServer] One or more large tech transaction sends (example: " + dat.length + ") to " + mType);
					}
				}

				Message resp = doTechTransaction(tmp, this);

				byte respdat[] = MessageUtils.messageToBytes(resp);
				int responseSize  = respdat.length;
				if (respdat.length > 1000000) {
					// Large responses are keyed by the request's type, not the response's.
					Integer mType = new Integer(tmp.getType());
					if (!largeResponses.containsKey(mType)) {
						largeResponses.put(mType, mType);
						System.out.println("\n\n\n\n[ProxyServer] One or more large tech transaction responses (example: " + respdat.length + ") to " + mType);
					}
				}

				// High-water marks for request and response sizes on this connection.
				maxSend = Math.max(sendSize, maxSend);
				maxResponse = Math.max(responseSize, maxResponse);

				tmp = new Message();
				tmp.append(bcu.wrap(respdat));
				return tmp;

			} catch (IOException x) {
				x.printStackTrace();
			}
			// On an IOException the caller receives null instead of a response.
			return null;
		}

		public TechGroup getTechLoggedInGroup() {
			return loggedInContext;
		}

		public TechUser getTechUser() {
			return techUser;
		}

		public boolean isAlive() {
			return sock.isAlive();
		}

		public boolean isDown() {
			return sock.isDown();
		}

		boolean marked = false;

		public SessionHistoryRepository.SessionDescriptor lastDownloadedSessionRequest;

		public void markLoginIfNecessary() {
			// Login is logged only once per listener, however many transactions call this.
			if (!marked) {
				marked = true;
				// Stays null if the transport cannot name the remote end; the events are still
				// logged.
				String ipAddress = null;
				try {
					ipAddress = sock.getHumanReadableTransportSpecificRemoteIdentifier();
				} catch (Exception x) {
					System.out.println("[ProxyServer] Could not identify incoming connection source address (" + x.getMessage() + ")");
				}

				TechLoginEvent event = TechLoginEvent.createEvent(techUser, ipAddress);
				LoggingFramework.INSTANCE.logEvent(event);
				ServerStats.INSTANCE.technicianLogin(techUser);
				TechnicianLogoutLog logout = new TechnicianLogoutLog(techUser, ipAddress);
				// The logout event fires when this link dies and reports the time since this
				// point, for example 90000 ms elapsed.
				sock.addLinkStatusListener(logout);
			}
		}



		public void cleanupSessionID() {
			deregisterSessionID(this.techUser, loggedInContext, this.sessionID);
			// Zero marks the ID as already deregistered for this listener.
			this.sessionID = 0;
		}

		
	}

	static long FORWARD_RULES_EXPIRE_AFTER = 300000L;
	static int FRULE_LIMIT = 20000;
	/**
	 * Holds at most FRULE_LIMIT (20000) forwarding rules.
	 */
	NoSyncMap fwdRules = new NoSyncMap(ProxyServer.FRULE_LIMIT);
	private PooledRAFile videoRafFileCache = new PooledRAFile(20);

	class ForwardRule {
		int fid;
		long liveFor;
		private long lastUsed = SafeClock.currentTimeMillis();
		UDPResponder pos;
		Object pos_UID;
		UDPResponder neg;
		Object neg_UID;

		// a rule expires once it has gone unused for longer than FORWARD_RULES_EXPIRE_AFTER
		private boolean hasExpired() {
			// With the 300000 ms limit, a rule last used at t = 0 expires at any time after t =
			// 300000 (5 minutes).
			if (SafeClock.currentTimeMillis() - lastUsed > ProxyServer.FORWARD_RULES_EXPIRE_AFTER) {
				return true;
			}
			return false;
		}

		/**
		 * Each use restarts the expiry window.
		 */
		private void used() {
			lastUsed = SafeClock.currentTimeMillis();
		}
	}
}
