package com.syrorio.shelp.proxy;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.logging.access.TechLeaveAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.server.TechLogoutEvent;
import com.syrorio.shelp.proxy.logging.support.CustLeaveSessionEvent;
import com.syrorio.shelp.proxy.logging.support.TechLeaveSupportSessionEvent;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.utils.Debugger;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import utils.files.AtomicFileOutputStream;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.stream.IpQuery;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;
import utils.upnp.SimpleUPnP;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager, 
									UDPListener, UnrecognisedPacketHandler, LossyMessageHandler,
									SecureMessengerListener, SecureMessengerTransportProvider,
									AlertAllocationListener, NotificationRegistry.NotificationImplementor, ClockChangeListener {


	private AlertRegistry alertRegistry = new AlertRegistry();

	
	/**
	 * The thread starts from the constructor, after both fields are set, and only for machines
	 * later than 4.1. Older machines are never notified. Failures are printed and not rethrown.
	 */
	class ServiceNameUpdateThread extends Thread {

		private Machine machine;
		private MachineName name;
		
		public ServiceNameUpdateThread(Machine machine, MachineName name) {
			super("ServiceNameUpdateThread");
			this.machine = machine;
			this.name = name;
			
			if (machine.isLaterThan(4, 1) ) {
				start();
			}
		}

		public void run () {
			
			System.out.println("[ProxyServer] Notifying " + machine.getMachineID() + " of name change.");
			
			try {
				Message message = new Message(1589706770);
				name.toMessage(message);
				monitoring.sendMessage(machine.getMachineID(), message);
			} catch (Throwable t) {
				System.out.println("[ProxyServer] WARNING: unable to update machine name");
				t.printStackTrace();
			}
		}
	}

	
	private ToolBoxRegistry toolBoxRegistry = new ToolBoxRegistry();
	private static final String prefs = "configuration" + File.separator + "techprefs" + File.separator;

	/**
	 * Element 0 names the preference file and element 1 is its content. The write is atomic, and
	 * failures are only printed.
	 */
	private void saveProperties(TechUser tech, Message m) {
		String t = (String)m.get(0);
		byte[] data = (byte[])m.get(1);
		try {
			File prefs = getPrefsFile(tech.getLogin(), t);
			AtomicFileOutputStream fout = new AtomicFileOutputStream(prefs);
			fout.write(data);
			fout.close();
		}
		catch (Throwable x) {
			System.out.println("Failed to store technician properties: " + x);
		}
	}

	MonitoringAPI monitoring = new MonitoringAPI();
	int LICENSE_MODE = 0;
	boolean monitorOnly = false;
	boolean allowsManagement = false;

	private String licenseErrorMessage;

	/**
	 * Keys are read as host:port. A port that is not numeric skips the entry. Host "all" is
	 * replaced by one LAN address, so "all:80" maps port 80 to that address, and the entry is
	 * skipped if the lookup fails.
	 */
	private void openPortMapping() {
		Set<String> keys = servers.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String serverPort =  it.next();
			
			if (serverPort != null) {
				String server = serverPort.substring(0, serverPort.indexOf(':'));
				String port = serverPort.substring(serverPort.indexOf(':') + 1);
				
				int intPort = 0;
				try{
					intPort = Integer.parseInt(port);
				} catch (NumberFormatException ex) {
					continue;
				}
				if (server.equalsIgnoreCase("all")) {
					try {
						server = IpQuery.getOneLanIP().getHostAddress();
					} catch (IOException e1) {
						continue;
					}
				}
				
				SimpleUPnP.openPortToHost("SimpleHelpServer", intPort, server);
			}
		}
	}
	
	class TechnicianLogoutLog  implements NodeLinkStatusListener {


		long since;
		public boolean joined = false;
		private TechUser techUser;
		private String remoteAddress;

		public TechnicianLogoutLog (TechUser techUser, String remoteAddress) {
			this.techUser = techUser;
			this.remoteAddress = remoteAddress;
			since = System.currentTimeMillis();
		}

		public void linkOK(NodeLink information) {
		}

		/**
		 * Logs only when the link dies. The duration counts from construction, not from the first
		 * linkOK.
		 */
		public void linkDead(NodeLink info, String message) {
			long elapsed = System.currentTimeMillis() - since;
			String formatted = new ElapsedTimeFormatter().getCompleteFormattedTime(elapsed);
			TechLogoutEvent event = TechLogoutEvent.createEvent(techUser, formatted, remoteAddress);
			LoggingFramework.INSTANCE.logEvent(event);
			ServerStats.INSTANCE.technicianLogout(techUser);
		}

		public void linkDown(NodeLink information, Throwable cause) {
		}

	}
	
	class TechnicianLeaveRemote  implements SessionConcurrencyListener {

		private long since;
		public boolean joined = false;
		private TechUser techUser;
		private String name;

		public TechnicianLeaveRemote(TechUser techUser, String module) {
			this.techUser = techUser;
			this.name = module;
			since = System.currentTimeMillis();
		}
		
		public void sessionEnded() {
			long elapsed = System.currentTimeMillis() - since;
			String formatted = new ElapsedTimeFormatter().getCompleteFormattedTime(elapsed);
			TechLeaveAccessSessionEvent event = TechLeaveAccessSessionEvent.createEvent(techUser, name, elapsed, formatted);
			LoggingFramework.INSTANCE.logEvent(event);
			ServerStats.INSTANCE.technicianLeftRemoteSession(techUser);
		}
		

		public void linkOK(NodeLink information) {
		}

		public void linkDown(NodeLink information, Throwable cause) {
		}

	}

	/**
	 * Logs only for SH customers. Each event has its own try, so a failure in one still lets the
	 * other and the stats update run.
	 */
	class CustomerLeaveLog implements SessionConcurrencyListener {

		private long since;
		public boolean joined = false;
		private Customer customer;
		private TechUser techUser;

		public CustomerLeaveLog (Customer customer, TechUser techUser) {
			this.techUser = techUser;
			this.customer = customer;
			since = System.currentTimeMillis();
		}

		public void sessionEnded() {
			if (customer.isSH()) {
				long sessionDuration = System.currentTimeMillis() - since;
				String sessionDurationFormatted = new ElapsedTimeFormatter().getCompleteFormattedTime(sessionDuration);
				// Log the session
				try {
					CustLeaveSessionEvent custEvent = CustLeaveSessionEvent.createEvent(customer, techUser, sessionDuration, sessionDurationFormatted);
					LoggingFramework.INSTANCE.logEvent(custEvent);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// Log the session
				try {
					TechLeaveSupportSessionEvent techEvent = TechLeaveSupportSessionEvent.createEvent(customer, techUser, sessionDuration, sessionDurationFormatted);
					LoggingFramework.INSTANCE.logEvent(techEvent);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				
				ServerStats.INSTANCE.customerLeftSession(customer, sessionDuration);
				ServerStats.INSTANCE.technicianLeftSession(techUser);
			}
		}

		public void linkOK(NodeLink information) {
		}

		public void linkDown(NodeLink information, Throwable cause) {
		}

	}

	private HashMap<String, IpPortServers> servers = new HashMap<String, IpPortServers>();
	
	
		
	/**
	 * Every group is stamped with the owner before the permission test, including groups the user
	 * cannot use. With no toolbox, result is left unchanged.
	 */
	private void appendSharedToolBoxesTo(TechUser owner, TechUser user, ArrayList<ToolBoxGroup> result) {
		
		if (CentralDebugging.PX_TOOLBOX) System.out.println("[ProxyServer] Appending toolboxes shared by " + owner);
		
		ToolBox toolBox = toolBoxRegistry.getToolBoxFor(owner);
		if (toolBox==null) {
			if (CentralDebugging.PX_TOOLBOX) System.out.println("[ProxyServer] No toolbox found - skipping");
			return;
		} else {
			if (CentralDebugging.PX_TOOLBOX) System.out.println("[ProxyServer] Toolbox contains " + toolBox.getAllItems().size() + " items");
		}
		
		Iterator<ToolBoxGroup> groups = toolBox.getGroupIterator();
		while (groups.hasNext()) {
			ToolBoxGroup tbg = groups.next();
			tbg.setSharedToolboxOwnerID(owner.displayName, owner.uniqueID);
			if (CentralDebugging.PX_TOOLBOX) System.out.println("[ProxyServer] Found a toolbox group called '" + tbg + "'");
			if (user.canUseSharedToolbox(tbg)) {
				if (CentralDebugging.PX_TOOLBOX) System.out.println("[ProxyServer] User can use shared toolbox.");
				result.add(tbg);
			} else {
				if (CentralDebugging.PX_TOOLBOX) System.out.println("[ProxyServer] User CANNOT use shared toolbox.");
			}
		}
	
	}
	
	
	/**
	 * Registered in runRegistry under conc_LOCK while running and removed in finally, so a failure
	 * still unregisters it. Sends go one machine at a time with a pause after each one, including
	 * the last. One failed send does not stop the rest. The machines message is read through its
	 * cursor, so it is consumed by one run.
	 */
	class RunPusher extends Thread {
		
		Message machines; long sleep;
		Message toRun;
		int sessions;
		public int getSessionsUsed () {
			return sessions;
		}
		
		public RunPusher (Message machines, long sleep, Message toRun, int sessions) {
			super("RunPusher");
			this.machines = machines;
			this.sleep = sleep;
			this.toRun = toRun;
			this.sessions = sessions;
		}
		
		public void run () {
			synchronized (conc_LOCK) {
				runRegistry.add(this);
			}
			try {			
				
				if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) {
					System.out.println("[MURunResponse] Asked to send request " + toRun.toPretty(REFS));				
				}
				
				while (machines.hasNext()) {							
					String machineID = machines.getNextString();					
					if (CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) {					
						System.out.println("[MURunResponse] Sending request to " + machineID);
					}
					try { monitoring.sendMessage(machineID,toRun); } catch (Exception x) { x.printStackTrace(); }
					try { Thread.sleep(sleep); } catch (Exception x) { } // not important
				}
			} finally {
				synchronized (conc_LOCK) {
					runRegistry.remove(this);
				}
			}
		}
	}
	
	private ArrayList<RunPusher> runRegistry = new ArrayList<RunPusher>();

	private Message getKeystoreDetails () {
		Message m = new Message(1);
		return m;
	}

	
	Object live_LOCK = new Object();
	HashMap<String, ShConcurrencyPiper> sh_live_map = new HashMap<String, ShConcurrencyPiper>();
	LinkedList<ShConcurrencyPiper> sh_live_list = new LinkedList<ShConcurrencyPiper>();
	HashMap<String, SgConcurrencyPiper> sg_live_map = new HashMap<String, SgConcurrencyPiper>();
	LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<SgConcurrencyPiper>();
		
	Object conc_LOCK = new Object();	
	int sessionConcurrency = 0;
	
	/**
	 * Read under conc_LOCK so the count matches the concurrency figures sent with it.
	 */
	private int getAlertedMachines() {
		synchronized (conc_LOCK) {
			return alertRegistry.getAlertedMachineCount();
		}
	}
	
	/**
	 * Alerts scale with licensed SH sessions: the maximum sessions multiplied by
	 * License.ALERTS_LICENSE_FACTOR.
	 */
	private int getAlertsLimit() {
		int allowed = LicenseConfig.get().getMaxSHSessions() * License.ALERTS_LICENSE_FACTOR;
		return allowed;
	}
	
	public int getBasicConcurrency () {
		int tmp;
		synchronized (conc_LOCK) {
			tmp = sessionConcurrency;
		}
		return tmp;
	}
	
	public int getTotalConcurrency () {
		int tmp;
		synchronized (conc_LOCK) {
			tmp = sessionConcurrency;
		}
		return tmp;
	}
		
	/**
	 * Lets other classes synchronise on the same lock that guards the concurrency counts.
	 */
	public Object INTERNAL_getConcLock () {
		return conc_LOCK;
	}
	
	/**
	 * Reassesses first so the broadcast mode and flags reflect the current licence and expiry.
	 */
	private void notifyLicenseState() {
				
		assessLicense();	
		
		Message m = new Message(10017000);
		m.append(LICENSE_MODE);
		m.append(monitorOnly);
		m.append(allowsManagement);
		m.append(getTrialMarkersMessage());
		notifyGeneric(m,null);
		
	}
	
	/**
	 * Appends an ID and count pair for each entry, in HashMap iteration order, which is
	 * unspecified. A null count throws.
	 */
	private void notifyAlertTargets(HashMap<String, Integer> targets) {
		
		Message m = new Message(10021000);
		Iterator<String> it = targets.keySet().iterator();
		
		while (it.hasNext()) {
			String ID = it.next();
			m.append(ID);
			m.append(targets.get(ID).intValue());
		}
		
		notifyGeneric(m,null);
	}
	
	private void notifyClock() {
		Message m = new Message(10023000);
		m.append(SafeClock.currentTimeMillis());
		notifyGeneric(m,null);
	}
	
	/**
	 * The field order here is the message layout read by receivers. Joined counts are always
	 * reported as true, and SG maximum as 0. Evaluation means an invalid licence with no licence
	 * error message recorded. The alert limit is sent as 0 when management is not licensed.
	 */
	private void notifyConcurrency() {

		boolean isJoinedSessionCounts = false;
		boolean isEvaluation = false;		
		int allSessions = 0;
		int maxSHSessions = 0;
		int maxSGSessions = 0;

		isJoinedSessionCounts = true;
		allSessions = getTotalConcurrency();
		maxSHSessions = LicenseConfig.get().getMaxSHSessions();
		
		if (maxSHSessions > 9999) {
			if (!LicenseConfig.get().isShLicenseValid() && (licenseErrorMessage == null)) {
				isEvaluation = true;
			}
		} else if (!LicenseConfig.get().isShLicenseValid() && (licenseErrorMessage == null)) {
				isEvaluation = true;
		}
        
		
		Message concurrencyMessage = new Message(10004000);
		concurrencyMessage.append(isJoinedSessionCounts);
		concurrencyMessage.append(isEvaluation);
		concurrencyMessage.append(allSessions);		
		concurrencyMessage.append(maxSHSessions);
		concurrencyMessage.append(maxSGSessions);
		concurrencyMessage.append(getAlertedMachines());
		if (LicenseConfig.get().allowsManagement()) {
			concurrencyMessage.append(getAlertsLimit());
		} else concurrencyMessage.append(0);
		

		notifyGeneric(concurrencyMessage,null);
	
	}
	
	
	class UserConcurrency {
		int sh_conc = 0;
		int sg_conc = 0;
	}
	
	class GroupConcurrency {
		int sh_conc = 0;
		int sg_conc = 0;
		HashMap<String,UserConcurrency> conc_techs = new HashMap<String,UserConcurrency>();
		/**
		 * Created on first lookup and keyed by login, so even the read-only getters add an entry.
		 * Nothing here removes entries.
		 */
		UserConcurrency getUserConcurrency (TechUser user) {
			String key = user.login;
			UserConcurrency conc = conc_techs.get(key);
			if (conc==null) {
				conc = new UserConcurrency();
				conc_techs.put(key,conc);
			}
			return conc;
		}
		void incrementShConcurrency (TechUser user) {
			sh_conc++;
			getUserConcurrency(user).sh_conc++;
		}
		void decrementShConcurrency (TechUser user) {
			sh_conc--;
			getUserConcurrency(user).sh_conc--;
		}
		void incrementSgConcurrency (TechUser user) {
			sg_conc++;
			getUserConcurrency(user).sg_conc++;
		}
		void decrementSgConcurrency (TechUser user) {
			sg_conc--;
			getUserConcurrency(user).sg_conc--;
		}
		
		public int getGroupShConcurrency () {
			return sh_conc;
		}
		public int getGroupSgConcurrency () {
			return sg_conc;
		}
		public int getUserShConcurrency (TechUser user) {
			return getUserConcurrency(user).sh_conc;
		}
		public int getUserSgConcurrency (TechUser user) {
			return getUserConcurrency(user).sg_conc;
		}
	}
	
	HashMap<String,GroupConcurrency> conc_groups = new HashMap<String,GroupConcurrency>();
	/**
	 * Keyed by group name and created on first use. Callers hold conc_LOCK because the map is a
	 * plain HashMap.
	 */
	private GroupConcurrency getGroupConcurrency (TechGroup loggedInContext) {
		GroupConcurrency g = conc_groups.get(loggedInContext.name);
		if (g==null) {
			g = new GroupConcurrency();
			conc_groups.put(loggedInContext.name,g);
		}
		return g;
	}
	
	/**
	 * sessionConcurrency counts SH and SG sessions together, so it is the only figure the licence
	 * check sees. The total still changes when group accounting throws or there is no group
	 * context. The broadcast happens after the lock is released, so listeners never run while
	 * conc_LOCK is held.
	 */
	private void incrementShConcurrency (TechUser loggedInUser, TechGroup loggedInContext) {
		synchronized (conc_LOCK) {
			sessionConcurrency++;
			if (loggedInContext!=null) {
				try {
					getGroupConcurrency(loggedInContext).incrementShConcurrency(loggedInUser);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
		notifyConcurrency();
	}
	
	/**
	 * Must pair with the matching increment for the same user and group. Otherwise the total and
	 * the per-group counts drift apart.
	 */
	private void decrementShConcurrency (TechUser loggedInUser,TechGroup loggedInContext) {
		synchronized (conc_LOCK) {
			sessionConcurrency--;
			if (loggedInContext!=null) {
				try {
					getGroupConcurrency(loggedInContext).decrementShConcurrency(loggedInUser);
				} catch (Exception x) {
					x.printStackTrace();
				}				
			}
		}
		notifyConcurrency();
	}
	
	private void incrementSgConcurrency (TechUser loggedInUser,TechGroup loggedInContext) {
		synchronized (conc_LOCK) {
			sessionConcurrency++;
			if (loggedInContext!=null) {
				try {
					getGroupConcurrency(loggedInContext).incrementSgConcurrency(loggedInUser);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
		notifyConcurrency();
	}
	
	private void decrementSgConcurrency (TechUser loggedInUser,TechGroup loggedInContext) {
		synchronized (conc_LOCK) {
			sessionConcurrency--;
			if (loggedInContext!=null) {
				try {
					getGroupConcurrency(loggedInContext).decrementSgConcurrency(loggedInUser);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
		notifyConcurrency();
	}
	

	////////////////////////////////////////////////////////////	////////////////////////////////////////////////////////////	
	////////////////////////////////////////////////////////////	////////////////////////////////////////////////////////////	
	//LICENSE HANDLING
	///////////////////////////////////////////////////////////	////////////////////////////////////////////////////////////	
	////////////////////////////////////////////////////////////	////////////////////////////////////////////////////////////	
	
    /**
     * Assess the current license mode and log it.
     */
	public void assessLicense() {
		
		System.out.println("[Licensing] Assessing license...");

		LICENSE_MODE = 0;
		if (LicenseConfig.get().isExpiredTrial()){
			LICENSE_MODE = 1;
		} 
		if (LicenseConfig.get().isOutOfDate()) {
			LICENSE_MODE = 2;
		}
		if (System.currentTimeMillis() > LicenseConfig.get().getShExpiryDate()) {
			LicenseConfig.get().setShLicenseValid(false);
		} 
		if (LicenseConfig.get().isShLicenseValid()){
			LICENSE_MODE = 3;
			monitorOnly = LicenseConfig.get().isMonitoringOnly();
			allowsManagement = LicenseConfig.get().allowsManagement();
		} 
		
		if (LICENSE_MODE == 0) {
			System.out.println("[Licensing] *** No valid license found, this is a new installation");
		} else if (LICENSE_MODE == 2) {
			System.out.println("[Licensing] *** License present but too old for this version");
		} else if (LICENSE_MODE == 1) {
			System.out.println("[Licensing] *** License present but beyond specified expiry limit");
		} else if (LICENSE_MODE == 3) {
			System.out.println("[Licensing] *** License present and valid");
		}
	}
	
	/**
	 * Only checks whether one more SH session may start and changes no counter; the caller
	 * increments separately. The whole decision runs under conc_LOCK, and the nested lock in
	 * getTotalConcurrency is re-entrant. The result is copied into failNote only after the lock is
	 * released.
	 */
	public boolean testIncrementShConcurrency (TechUser techUser, TechGroup loggedInContext, String[] failNote) {
		boolean connectAllowed;
		String note;
		synchronized (conc_LOCK) {
			// Counts the requested session, so the licence limit is checked on the total it would
			// reach. With a limit of 5 and 5 sessions open, conc is 6 and the request is refused.
			final int conc = getTotalConcurrency() + 1;
			
			// A licence past its expiry date is marked invalid for good in LicenseConfig, so the
			// validity test below already sees the change.
			if (System.currentTimeMillis() > LicenseConfig.get().getShExpiryDate()) {
				LicenseConfig.get().setShLicenseValid(false);
				StringBuffer sb = new StringBuffer();
				sb.append("\n\n");
				sb.append("###########################################\n");
				sb.append("  THIS SIMPLEHELP LICENSE HAS EXPIRED\n");
				sb.append("  \n");
				sb.append("###########################################\n");
				sb.append("\n\n");
				Debugger.warning(sb.toString());
			} 
			if (!LicenseConfig.get().isShLicenseValid()){
				StringBuffer sb = new StringBuffer();
				sb.append("###########################################\n");
				sb.append("  NO VALID LICENSE INSTALLED\n");
				sb.append("  \n");
				sb.append("###########################################\n");
				Debugger.warning(sb.toString());				
				connectAllowed = false;
				note = "No valid license installed";
			} else if (conc>LicenseConfig.get().getMaxSHSessions()) {
				StringBuffer sb = new StringBuffer();
				sb.append("\n\n");
				sb.append("###########################################\n");
				sb.append("  WARNING! YOU HAVE EXCEEDED YOUR LICENSE  \n");
				sb.append("  - YOUR LICENSE: " + LicenseConfig.get().getMaxSHSessions()+" SESSIONS  \n");
				sb.append("  - CONNECTED SESSIONS: "+conc+" SESSIONS  \n");
				sb.append("  PLEASE UPGRADE YOUR LICENSE\n");
				sb.append("###########################################\n");
				sb.append("\n\n");
				Debugger.warning(sb.toString());
				note = "Your license allows only " + LicenseConfig.get().getMaxSHSessions() + " connected sessions, please upgrade your license";
				connectAllowed = false;
			} else {
				note = "";
				connectAllowed = true;
			}
			// Group and user limits apply only once the licence allows the connection. A negative
			// limit means no limit. These compare the current count with >=, so a limit of 3
			// admits the third session and refuses the fourth. If both limits are hit, the user
			// note replaces the group note.
			if (connectAllowed && loggedInContext!=null) {
				GroupConcurrency gconc = getGroupConcurrency(loggedInContext);
				final int group_max = gconc.getGroupShConcurrency();
				final int user_max = gconc.getUserShConcurrency(techUser);
				
				if (loggedInContext.getMaxShGroupConcurrency()>=0 && group_max>=loggedInContext.getMaxShGroupConcurrency()) {
					note = "Your group connection limit has prevented this connection";
					connectAllowed = false;
				}
				if (loggedInContext.getMaxShUserConcurrency()>=0 && user_max>=loggedInContext.getMaxShUserConcurrency()) {
					note = "Your user connection limit has prevented this connection";
					connectAllowed = false;
				}
			}
		}
		// failNote may be null. Only index 0 is written, and it holds "" when the connection is
		// allowed.
		if (failNote!=null) {
			failNote[0] = note;
		}
		return connectAllowed;		
	}
}
