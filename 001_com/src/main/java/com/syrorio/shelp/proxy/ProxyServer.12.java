package com.syrorio.shelp.proxy;
import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimerTask;

import jwrapper.jwutils.JWWindowsOS;

import utils.ddebug.DDLog;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.progtools.arrays.ArrayPrinter;
import utils.string.SafeCmp;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;

public class ProxyServer
implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager,
			UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener, SecureMessengerTransportProvider,
			AlertAllocationListener, NotificationRegistry.NotificationImplementor, ClockChangeListener
{		
	public static ProxyServer INSTANCE;
	private MachineRegistry machineRegistry = new MachineRegistry();
	private MachineDB machineDB = new MachineDB();
	private AlertRegistry alertRegistry = new AlertRegistry();
	private ToolBoxRegistry toolBoxRegistry = new ToolBoxRegistry();
	
	/**
	 * Guards both techs and techTransListeners; hold it for any walk over techs that also reads
	 * the map, so the two stay in step.
	 */
	private Object tech_LOCK = new Object();
	private ArrayList <OutputStream> techs = new ArrayList <OutputStream> ();
	private HashMap <OutputStream, TechTransactionListener> techTransListeners = new HashMap<> ();

	private SessionHistoryRepository historyRepository;
	MonitoringAPI monitoring = new MonitoringAPI();
		
	/**
	 * Applies one uploaded monitoring message from a machine to its MachineInfo. Each branch reads
	 * its fields in wire order, so optional trailing fields must stay last.
	 */
	private void processMachineUploadMessage(String machineID, MachineInfo info, Message message)
	{
		int type = message.getType();
		if(CentralDebugging.MUPLOAD_ALL) System.out.println("Verified message from "+info.getMachineName()+" "+message);
		
		// Snapshot taken before any change so the end of the method can tell whether anything
		// visible moved. Per-field notifyInfoChanged calls go to the DB, while this comparison
		// drives the separate machine-data-changed notification.
		String origComp = info.toComparisonString();
		
		// Each inner message is handled by a full recursive call with its own before/after
		// snapshot. One bundle can therefore raise several change notifications, one per inner
		// message that altered the info, though the outer call will not raise another.
		if(type == 1589727254)											// multiple messages in one
		{
			if(Switches.SH_1446_debugging) System.out.println("[SH-1446] Multiple-message received in ProxyServer");
			while(message.hasNext()) {
				Message next = message.getNextMessage();
				if(Switches.SH_1446_debugging) System.out.println("[SH-1446] Multiple-message next entry is "+next);
				processMachineUploadMessage(machineID, info, next);						// Just recursively process this too
			}
		}
		else if(type == 1589706783)										// machine is temporarily updating
		{
			info.setTemporarilyUpdating_Transient();
		}
		else if(type == 1589706757)										// basic info
		{				
			String uploadedName = message.getNextString();
			MachineName machineName = MachineName.extractFromNameWithGroup(uploadedName);
			String shBuild = message.getNextString();
			String jwBuild = message.getNextString();
			
			// The alert clock is optional and trailing, so uploads without it leave the stored
			// alert modtime untouched.
			if(message.hasNext())
			{
				long alertClock = message.getNextLong();
				info.setAlertModtime(alertClock);
			}
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Service Data - Basic Info");
			if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Basic Info ("+uploadedName+","+shBuild+","+jwBuild+")");
			
			boolean doNotify = false;
			// The DB is notified only when the name or either build string actually differs;
			// SafeCmp lets a null build on either side compare without throwing.
			if(!info.getMachineName().equals(machineName)) doNotify = true;
			else if(SafeCmp.nequal(shBuild, info.getSHBuildVersion())) doNotify = true;
			else if(SafeCmp.nequal(jwBuild, info.getJWBuildVersion())) doNotify = true;
			if(doNotify)
			{
				info.setServiceConfigAndOverrideName(machineName);
				info.setSHBuildVersion(shBuild);
				info.setJWBuildVersion(jwBuild);
				machineDB.notifyInfoChanged(info);
			}
		}
		else if(type == 1589727233)										// console username
		{
			String username = message.getNextString();
			if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Username for machine "+info.getMachineName()+" is "+username);
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Username for machine "+info.getMachineName()+" is "+username);
			
			boolean doNotify = false;
			// A machine with no console user yet always counts as changed, even if the upload is
			// also null.
			if(info.getConsoleUser() == null) doNotify = true;
			else if(!info.getConsoleUser().equals(username)) doNotify = true;
			if(doNotify)
			{
				info.setConsoleUser(username);
				machineDB.notifyInfoChanged(info);
			}
		}
		else if(type == 1589727251)										// remote service shutting down
		{
			System.out.println("[ProxyServer] Received notification that remote service is being shutdown.");
			Machine m = machineRegistry.getMachineByID (machineID);
			if(m != null) m.setAvailable(false);
		}
		else if(type == 1589706778)										// alert clock update
		{
			Machine machine = machineRegistry.getMachineByID(machineID);
			if(machine != null)
			{
				long clock = message.getNextLong();
				if(CentralDebugging.SG_ALERTS) System.out.println("[Alerts] "+machine.getName()+" alert clock update: "+clock);
				machine.getMachineInfo().setAlertModtime(clock);
			}
		}
		else if(type == 1589727252)										// RDP sessions
		{				
			int count = message.getNextInt();
			// The count cannot exceed the message length, since each session takes one entry. A
			// negative or oversized count drops the whole message, and this return also skips the
			// final comparison below.
			if(count < 0 || count > message.length()) return;			// each session is one entry of this message
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - RDP "+count);
			
			JWWindowsOS.RDPSessionInfo[] oldInfo = info.getRDPSessions();
			JWWindowsOS.RDPSessionInfo[] infos = new JWWindowsOS.RDPSessionInfo[count];
			for(int i=0; i<count; i++) infos[i] = MachineInfo.rdpSessionInfoFromMessage(message.getNextMessage());
		
			// The comparison is element by element using RDPSessionInfo equality, so only a real
			// change in the session list reaches the DB.
			if(oldInfo == null || !Arrays.equals(oldInfo, infos))
			{
				info.setRDPSessions(infos);
				machineDB.notifyInfoChanged(info);
			}
		}
		else if(type == 1589727255)										// uptime
		{
			long uptimeMs = message.getNextLong();
			info.setUptimeMs(uptimeMs);
			if(Switches.SH_1446_debugging) System.out.println("[SH-1446] Uptime for "+info.getMachineName()+" is "+new Date(info.getLastRestartedLocal()));
			if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Uptime for "+info.getMachineName()+" is "+new Date(info.getLastRestartedLocal()));
		}
		else if(type == 1589727250)										// hostname, IPs and MACs
		{
			String hostname = message.getNextString();
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Hostname "+hostname);

			String oldHostname = info.getHostname();
			boolean doNotify = false;
			// A null old hostname always counts as a change.
			if(oldHostname == null || !hostname.equals(oldHostname)) {
				info.setHostname(hostname);
				doNotify = true;
			}

			// The IP/MAC list is optional; without it only the hostname can change here.
			if(message.hasNext())
			{
				Message ips = message.getNextMessage();
				
				if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - IPs and Macs "+ips);
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - IPs and Macs "+ips);
				
				String tmp[] = new String [ips.length()];
				for(int i=0; i<ips.length(); i++) tmp[i] = ips.getAsString(i);
				String old[] = info.getLocalIpMacs();
				
				String wanIP = machineRegistry.getMachineWanIP(info.getMachineID());
				// The empty string stands for "unknown" from here on, so the WAN IP must be
				// non-null for the length test below.
				if(wanIP == null) wanIP = "";									// no WAN IP known
				String oldwan = info.getWanIP();
				
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Wan IPs "+oldwan+" -> "+wanIP);
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Lan IPs "+ArrayPrinter.print(old)+" -> "+ArrayPrinter.print(tmp));
				
				// An unknown WAN IP on its own never triggers an update, so a known WAN is not
				// wiped. However, if the LAN list changed, the empty WAN is stored together with
				// it.
				if(SafeCmp.nequal(tmp, old) || (wanIP.length() > 0 && SafeCmp.nequal(oldwan, wanIP)))
				{
					info.setIpsMacWanIP(tmp, wanIP);
					doNotify = true;
				}
			}

			if(doNotify) machineDB.notifyInfoChanged(info);
		}
		else if(type == 1589727236)										// operating system
		{
			int osBase = message.getNextInt();
			int osVariant = message.getNextInt();
			boolean bit64 = message.getNextBoolean();
			String osnameWB = message.getNextString();

			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - OS "+osBase+"."+osVariant+" (64-bit - "+bit64+")");
			if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - OS "+osBase+"."+osVariant+" (64-bit - "+bit64+")");
			// The OS name string is not compared, so a name-only change is not stored.
			if(osBase != info.getOS() || osVariant != info.getOsVariant() || bit64 != info.is64bit())
			{
				info.setOS(osBase, osVariant, bit64, osnameWB);
				machineDB.notifyInfoChanged(info);
			}
		}
		else if(type == 1589727241)										// CPU, memory and wifi load
		{
			double cpuPc = message.getNextDouble();
			double memoryPc = message.getNextDouble();
			
			// A value of -1 means no wifi figures were uploaded; older senders send only CPU and
			// memory.
			double wifimbit = -1, wifipc = -1;
			if(message.hasNext()) {
				wifimbit = message.getNextDouble();
				wifipc = message.getNextDouble();
			}
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Load for machine "+info.getMachineName()+" is CPU:"+cpuPc+"% MEM:"+memoryPc+"%");
			if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Load for machine "+info.getMachineName()+" is CPU:"+cpuPc+"% MEM:"+memoryPc+"%");
			
			info.addOsBasicStats(cpuPc, memoryPc);
			info.setWifiStats(wifimbit, wifipc);
		}
		else if(type == 1589727248)										// disks and processes
		{
			Message disks = message.getNextMessage(), procs = message.getNextMessage();
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Disks (x"+disks.length()+") and Processes (x"+procs.length()+")");
			if(CentralDebugging.PX_MONITORING_INCOMING) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("[ProxyServer] Incoming Monitoring Data - Detailed Stats ");
				// Disks and processes are flat name/value pairs, so the loop steps by two. For
				// example, [C:, 40, D:, 75] prints as C:=40,D:=75.
				for(int i=0; i<disks.length(); i+=2) {
					if(i > 0) buffer.append(",");
					buffer.append(disks.get(i)+"="+disks.get(i+1));
				}
				for(int i=0; i<procs.length(); i+=2) {
					if(i > 0) buffer.append(",");
					buffer.append(procs.get(i)+"="+procs.get(i+1));
				}
				System.out.println(buffer);
			}
			
			info.setOsDetailedStats(disks, procs);
		}
		else if(type == 1589727239)										// screen thumbnail
		{
			byte jpeg[] = message.getNextByteArray();

			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Thumbnail uploaded for "+info.getMachineName()+" "+jpeg.length);
			if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Thumbnail uploaded for "+info.getMachineName()+" "+jpeg.length);
			
			info.setSmallScreenJpeg(jpeg);
		}
		else if(type == 1589727240)										// big screenshot
		{
			byte jpeg[] = message.getNextByteArray();
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Big Screenshot uploaded for "+info.getMachineName()+" "+jpeg.length);
			if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Big Screenshot uploaded for "+info.getMachineName()+" "+jpeg.length);
			
			info.setBigScreenJpeg(jpeg);
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Notifying arrival of Big Screenshot for "+info.getMachineID());
			Machine m = machineRegistry.getMachineByID(info.getMachineID());
			// The machine lookup may return null if the ID is not registered, and it is passed on
			// as is.
			this.notifyBigScreenArrived (m);
		}
		else if(type == 1589706781)										// run response relayed to a technician
		{
			// The outer message wraps the response. The technician listener ID is popped off the
			// front, and the machine ID is appended so the technician can tell which machine
			// answered.
			message = (Message) message.pop();				// Unwraps the inner response message
					long techID = (Long) message.pop ();
					message.append (machineID);
			
			if(CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) System.out.println("[RunResponse] Received response from "+machineID+", "+message.toPretty(PC.REFS));
					
			TechTransactionListener ttl = null;
			// The search runs under the lock, but the send happens after it is released, so a slow
			// technician stream cannot block others from registering or leaving. If no listener
			// matches, the response is dropped.
			synchronized (tech_LOCK) {
				for(OutputStream os: techs) {
					TechTransactionListener match = techTransListeners.get(os);
					if(match.getTechListenerID() == techID) {
						if(CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) System.out.println("[RunResponse] Found tech target");
						ttl = match;
						break;
					}
				}
			}
			if(ttl != null) {
				if(CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) System.out.println("[RunResponse] Notifying tech now");
				notifySpecific(message, ttl);
			}
		}
		else if(type == 1589731350)										// alert triggered
		{
			String alertID = message.getNextString();
			
			if(CentralDebugging.PX_ALERT_EVENTS) System.out.println("[AlertState] Alert "+alertID+" triggered from "+info.getMachineName());
			
			ResourceContainer rc = this.alertRegistry.get(alertID);
			if(rc != null && rc instanceof LocatedAlert)
			{
				LocatedAlert la = (LocatedAlert) rc;
				
				// This is read before machineTriggered, so only the change from untriggered to
				// triggered notifies technicians and logs. Repeat triggers from other machines
				// update state silently.
				boolean notify = !la.isTriggered();
				// Triggers for an inactive alert are ignored entirely, including the machine's own
				// alert record.
				if(la.isActive())
				{
					la.machineTriggered (info.getMachineID());
					alertRegistry.update(la, true);
					info.alertTriggered(alertID);
					
					if(notify) {
						Message not = new Message (10020000);
						not.append(la.toMessage());
						notifyGeneric(not, null);
					}
					
					if(notify && la.isActive())
					{
						Machine machine = machineRegistry.getMachineByID(machineID);
						if(machine != null) LoggingFramework.INSTANCE.logEvent(new LocatedAlertLogEvent(la, machine, true));
					}
				}
			}
		}
		else if(type == 1589731351)										// alert reset
		{
			String alertID = message.getNextString();
			
			if(CentralDebugging.PX_ALERT_EVENTS) System.out.println("[AlertState] Alert "+alertID+" reset from "+info.getMachineName());
			ResourceContainer rc = this.alertRegistry.get(alertID);
			if(rc instanceof LocatedAlert)
			{
				LocatedAlert la = (LocatedAlert) rc;
				
				// Unlike a trigger, a reset is applied even when the alert is inactive, so state
				// can always clear. It is logged only when active, but the notifications depend
				// only on the alert having been triggered before this reset.
				boolean notify = la.isTriggered();
				la.machineReset(info.getMachineID());
				
				alertRegistry.update(la, true);
				info.alertReset(alertID);
				
				if(notify)
				{
					Message not = new Message (10020000);
					not.append(la.toMessage());
					notifyGeneric(not, null);
				}
				
				Machine machine = machineRegistry.getMachineByID(machineID);
				if(machine != null)
				{
					if(notify && la.isActive()) LoggingFramework.INSTANCE.logEvent(new LocatedAlertLogEvent(la, machine, false));
					
					if(notify)
					{
						// The machine is re-sent as well, because its own alert state just
						// changed.
						Message mnot = new Message (10012000);
						mnot.append(machine.toMessage(false));
						notifyGeneric(mnot, null);
					}
				}
			}
		}
			
		String newComp = info.toComparisonString();
		if(!origComp.equals(newComp)) {
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Notifying machine data has changed for "+info.getMachineID());
			if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Notifying machine data has changed for "+info.getMachineID());
			ProxyServer.INSTANCE.notifyMachineDataChanged(info.getMachineID());
		}
	}
	
	public void noBasicInfoFor(MachineInfo machineInfo) {
		// The request is marked as made before sending, so repeated lack-of-info reports do not
		// flood the machine. If no secure messenger exists yet, the mark still stands and nothing
		// is sent.
		if(!machineInfo.hasBasicInfo() && machineInfo.shouldRequestBasics()) {
			machineInfo.willRequestBasics();
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineInfo.getMachineID(), "Requesting basic info for "+machineInfo.getMachineID()+" after notification from somewhere ex-ProxyServer of a lack of Basic Info");
			if(CentralDebugging.MUPLOAD_ALL) System.out.println("[Access DB] (Poll) Requesting basic info from "+machineInfo.getMachineID());
	    	SecureMessenger secmsg = SecureMessengerDB.fetchSecureMessenger(machineInfo.getMachineID());
	    	if(secmsg != null) this.monitoring.requestBasicInfo(secmsg);
		}
	}

	
	public void registerSessionInHistory(AbstractSession session) {
		this.historyRepository.registerSession(session);
	}

	
	/**
	 * Runs on a timer thread to clear a technician's session ID some time after it was scheduled.
	 */
	class DelayedSessionTask extends TimerTask {
		
		private TechTransactionListener techListener;
		
		public DelayedSessionTask(TechTransactionListener techTransactionListener) {
			this.techListener = techTransactionListener;
		}

		@Override
		public void run() {
			synchronized(this) {
				if(techListener != null) {
					techListener.cleanupSessionID();
				}				
			}
			System.out.println("[DelayedSessionRemover] Cleaned up "+this.techListener);
		}
	}
	
	
	class TwoFactorCode {
		
		String code;
		long timeoutTime;

		public TwoFactorCode(String code) {
			super();
			this.code = code;
			// 180000 ms is 3 × 60 × 1000.
			this.timeoutTime = System.currentTimeMillis()+180000L;		// valid for three minutes
		}

		/**
		 * This does not check expiry; callers must test hasExpired separately.
		 */
		public boolean matches(String responseCode) {
			return this.code.equals(responseCode);
		}
		
		public boolean hasExpired() {
			// The check is strict, so a code is still valid at exactly the timeout instant.
			if(System.currentTimeMillis() > timeoutTime) return true;
			return false;
		}
		
	}


	// Removes toolbox groups that a technician dropped from the toolboxes that imported them
	class ToolBoxSharingUpdater extends Thread {
		
		private TechUser techUser;
		private ToolBox oldToolBox;
		
		public ToolBoxSharingUpdater(TechUser techUser, ToolBox oldToolBox) {
			super("ToolBoxSharingUpdater - "+techUser.login);
			this.techUser = techUser;
			this.oldToolBox = oldToolBox;
			// The thread starts itself from the constructor. It reads the technician's current
			// toolbox from the registry, so it must only be created after the new toolbox has been
			// stored.
			start();
		}
		
		@Override
		public void run() {
			ToolBox newToolBox = ProxyServer.this.toolBoxRegistry.getToolBoxFor(techUser);
			Iterator<ToolBoxGroup> oldGroups = oldToolBox.getGroupIterator();
			while(oldGroups.hasNext()) {
				ToolBoxGroup oldGroup = oldGroups.next();
				if(!newToolBox.containsGroup(oldGroup)) {
					System.out.println("[ToolBoxSharingUpdater] ToolBox group "+oldGroup.getName()+" was removed by "+techUser.getLogin());
					// Every technician is checked, not just those sharing with this user. A
					// failure to store one toolbox is printed and the rest continue.
					for(TechUser user : ServerConfig.get().technicians) {
						ToolBox toolBox = ProxyServer.this.toolBoxRegistry.getToolBoxFor(user);
						if(toolBox.removeImportedGroupIfExists(oldGroup)) {
							try {
								ProxyServer.this.toolBoxRegistry.setToolBoxFor(user, toolBox);
							} catch(Throwable t) {
								t.printStackTrace();
							}
						}
					}
				}
			}
		}
	}


	/**
	 * If the technician has no active listener, the notification is dropped rather than queued.
	 */
	public void sendNotificationToTech(TechUser user, Notification notification) {
		
		TechTransactionListener tech = getTechTransactionListenerFor(user);
		if (tech != null)
		{
			Message message = notification.toMessage();
			notifySpecific(message, tech);
		}
	}

}
