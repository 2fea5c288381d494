/*
 * Runs the central server that technicians, customers and monitored machines all connect to. Each
 * incoming node link opens with a long value, and nodeLinkConnected uses it to choose a handler:
 * ping, diagnosis, old or unknown build, technician, customer, service, patch or big pipe.
 * Technicians log in through techConnected and are then served over encrypted, multiplexed
 * channels: doTechTransaction answers requests, and notifyGeneric and notifySpecific push events
 * to them. A customer or machine link waits in customerRegistry until a CONNECT_TO or
 * CONNECT_TO_MACHINE request takes it. The two links are then piped by a ShConcurrencyPiper or
 * SgConcurrencyPiper thread, and sessionConcurrency, guarded by conc_LOCK, counts the session
 * against the licence. UDP polls, forwarded datagrams and secure machine messages come in through
 * handleMessage, unrecognisedUdpPacket, handleAsyncMessage and incomingSecureMessage, while
 * background threads reload the config, push alerts and check certificates.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.VersionUtil;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodelinkOutOfBandListener;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.profiles.AppProfileRepository;
import com.syrorio.sdemo.DemoQueryHandler;
import com.syrorio.sdemo.MobileQueryHandler;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessenger;
import com.syrorio.shelp.mdupload.SecureMessengerDB;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogMapping;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;
import com.syrorio.shelp.tech.video.VideoConverterThread;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import utils.ddebug.DDLog;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.Cache;
import utils.progtools.Counter;
import utils.progtools.date.DateUtil;
import utils.progtools.statemonitor.CollectionsIntrospector;
import utils.progtools.statemonitor.CollectionsMonitor;
import utils.switches.Switches;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPReader;
import utils.udp.bidirectional.UnrecognisedPacketHandler;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLinkConversation;
import com.syrorio.nodelink.utils.ForwardCheck;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.ISAAC;
import java.net.BindException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedList;
import utils.udp.bidirectional.PooledUDPServer;
import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusAdapter;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.ConnectionDiagnosis;
import com.syrorio.shelp.util.TrialLogger;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import java.io.InputStream;
import utils.message.BasicMTTransactionServer;
import utils.message.MTTransactionServer;
import utils.message.TransactionListener;
import utils.message.TransactionServerListener;
import utils.site.transact.TrialUtil;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.proxy.logging.server.FailedTechLoginEvent;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.NoSyncMap;
import com.syrorio.shelp.proxy.logging.server.TechLoginEvent;
import com.syrorio.shelp.proxy.logging.server.TechLogoutEvent;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import utils.files.rafcache.PooledRAFile;
import utils.progtools.OnDemandThreadPool;
import utils.udp.bidirectional.UDPResponder;
import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.sdesktop.SessionPerformance;
import com.syrorio.shelp.proxy.logging.access.AccessSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.support.SupportSessionSummaryEvent;
import com.syrorio.shelp.util.WebTransactionToken;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import utils.files.AtomicFileOutputStream;
import com.syrorio.ServerManagement;
import com.syrorio.sdemo.AttendeeInfo;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.proxy.logging.EmailTemplateLoader;
import com.syrorio.shelp.proxy.logging.access.TechJoinAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.access.TechLeaveAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.support.CustJoinSessionEvent;
import com.syrorio.shelp.proxy.logging.support.TechJoinSupportSessionEvent;
import com.syrorio.shelp.proxy.types.LocatedResource;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.tech.admin.BrandingSettings;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.shelp.util.PriorityRunner;
import com.syrorio.shelp.util.PropertiesToMessage;
import com.syrorio.shelp.util.WindowsFirewallUtil;
import com.syrorio.utils.FileUtils;
import com.syrorio.utils.KeyStoreUtility;
import com.syrorio.utils.authentication.LDAPAuthenticator;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.authentication.SHRadiusAuthenticator;
import com.syrorio.utils.zip.GZIPer;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.KeyStore;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;
import utils.email.CommonEmailer;
import utils.email.HtmlEmailer;
import utils.files.FileUtil;
import utils.files.ZipUtils;
import utils.ostools.OS;
import utils.string.HexData;
import utils.swing.cui.types.CUIField;
import utils.upnp.SimpleUPnP;
import com.syrorio.shelp.proxy.logging.support.CustLeaveSessionEvent;
import com.syrorio.shelp.proxy.logging.support.TechLeaveSupportSessionEvent;
import java.util.Set;
import utils.stream.IpQuery;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.shelp.mdupload.transports.UdpResponderLossyTransport;
import utils.progtools.collections.FixedSizeMap;
import utils.progtools.resume.ThreadCreateCallback;
import com.syrorio.sgateway.SimpleGatewayID;
import com.syrorio.shelp.mdupload.LossyTestThread;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.LossyUtils;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.transports.MachineRegistryLossyTransport;
import com.syrorio.shelp.proxy.logging.alerts.LocatedAlertLogEvent;
import java.util.Arrays;
import jwrapper.jwutils.JWWindowsOS;
import utils.progtools.arrays.ArrayPrinter;
import utils.string.SafeCmp;

public class ProxyServer implements MachineChangeListener,NodeLinkFactoryHandler,PC,AccessManager,UDPListener,UnrecognisedPacketHandler,LossyMessageHandler,
                                    SecureMessengerListener,SecureMessengerTransportProvider,AlertAllocationListener,NotificationRegistry.NotificationImplementor,ClockChangeListener{

	/**
	 * When true, GET_MACHINE_LIST_ADV and GET_MACHINE_GROUP_LIST replies with more than 20 entries
	 * are replaced by one PC.OK_BEEN_GZIPPED message that carries the GZIP-compressed bytes of the
	 * original reply.
	 */
	private static boolean ZIP_LARGE_MACHINE_LISTS = true;
	/**
	 * Same as ZIP_LARGE_MACHINE_LISTS but for GET_ALERT_LIST_ADV, with a threshold of more than 40
	 * entries.
	 */
	private static boolean ZIP_LARGE_ALERT_LISTS = true;
	
	/**
	 * Set by the constructor; processMachineUploadMessage reaches notifyMachineDataChanged through
	 * this static rather than through this.
	 */
	public static ProxyServer INSTANCE;
	/**
	 * Random value drawn once per process in the constructor and sent in every accepted
	 * renegotiation reply built by handleAsyncMessage.
	 */
	public static long SERVER_INSTANCE_ID;
    /**
     * Filled with the server's collections only when Switches.SH_internalProxyServerStateTracking
     * is on; nodeLinkConnected, techConnected and customerConnected add further objects to it
     * under the same switch.
     */
    public static CollectionsIntrospector STATEMONITOR = new CollectionsIntrospector();
	private static CollectionsMonitor stateThread;

	/**
	 * Started first in the constructor, so it runs alongside the rest of startup. It takes 256
	 * bytes from ent into seed and uses them to seed the rnd_sun generator.
	 */
	class EntropyThread extends Thread{
		public EntropyThread(){
			super("EntropyThread");
		}
		public void run(){
			Debugger.info("Gathering entropy (this may take a minute - all connections will be blocked until enough entropy has been gathered for secure connections)...");
			seed = ent.getBytes(256);
			rnd_sun.init(seed);
			Debugger.info("Gathered entropy...");
		}
	}
	
	/**
	 * Attached as the out-of-band listener of each machine link paired in CONNECT_TO_MACHINE. The
	 * key string is parsed as an integer, so a non-numeric key throws NumberFormatException.
	 */
	class SGSessionOOBDataProcessor implements NodelinkOutOfBandListener{
		public void outOfBandData(String ks,byte[] data){
			int type = Integer.parseInt(ks);
			MessageUtils.bytesToMessage(data);
			switch(type){
			
			
			}
		}
	}
	
	/**
	 * Attached as the out-of-band listener of each customer link paired in CONNECT_TO. Like the
	 * access-session processor, it parses the key string as an integer.
	 */
	class CustomerOOBDataProcessor implements NodelinkOutOfBandListener{
		public void outOfBandData(String ks,byte[] data){
			int type = Integer.parseInt(ks);
			switch(type){
				
				
			}
		}
	}
	
	private long installDate;

	/**
	 * Guards machineConnectionId so that two connection requests arriving in the same millisecond
	 * still get different IDs.
	 */
	private Object machineConnectionId_LOCK = new Object();
	/**
	 * Appended to the current time to form connection IDs in CONNECT_TO_MACHINE_PRECACHE and
	 * CONNECT_TO_MACHINE. For example, time 1700000000000 with counter 5 gives "17000000000005",
	 * and the counter then becomes 6.
	 */
	private int machineConnectionId = 0;

	// Local file areas that can be served to remote file system requests
	private LocalFS localFS = new LocalFS(new File[]{new File("configuration/recordings"),
			new File("configuration/toolbox-resources"),new File("configuration/lastbackup.dat")});
	/**
	 * Answers FSYNC_SEND and FSYNC_TRANSACT requests addressed to the id "SG_Server". Only the
	 * three local areas listed in localFS are offered to it.
	 */
	private RemoteFSHandler localFSHandler = new RemoteFSHandler(localFS);
	
	// Registries (holding collections of various objects used within the server)
	private CustomerRegistry customerRegistry = new CustomerRegistry();
	private MachineRegistry machineRegistry = new MachineRegistry();
	/**
	 * Holds the persisted MachineInfo of each machine. Monitoring uploads, renames, notes,
	 * blocking and thumbnails all read and write through it, and notifyInfoChanged is called after
	 * each change.
	 */
	private MachineDB machineDB = new MachineDB();
	private MiniSessionRegistry minis = new MiniSessionRegistry();
	/**
	 * Maps machine IDs to the node links of their live access sessions. justPolledWithID uses it
	 * to tell those links' nodes that the machine polled, and CONNECT_TO_MACHINE adds links to it.
	 */
	private NodelinkRegistry sgnlregistry = new NodelinkRegistry(machineRegistry);
	private AlertRegistry alertRegistry = new AlertRegistry();
	/**
	 * Built with this server as its implementor, which is why this class provides
	 * sendNotificationToTech and the notifyAllTechs family.
	 */
	private NotificationRegistry notificationRegistry = new NotificationRegistry(this);
	private ToolBoxRegistry toolBoxRegistry = new ToolBoxRegistry();
	/**
	 * Holds the RunPusher threads that are still sending. Entries are added and removed under
	 * conc_LOCK.
	 */
	private ArrayList<RunPusher> runRegistry = new ArrayList<RunPusher>();

	/**
	 * Guards techs and techTransListeners together, so a snapshot of one always matches the other.
	 */
	private Object tech_LOCK = new Object();
	/**
	 * Notification output streams of connected technicians (multiplexer channel 1). notifyGeneric
	 * iterates a copy of this list.
	 */
	private ArrayList<OutputStream> techs = new ArrayList<OutputStream>();
	/**
	 * Maps each technician's notification stream to its TechTransactionListener. techConnected
	 * adds the entry, and cleanupTechListener removes it together with the techs entry.
	 */
	private HashMap<OutputStream,TechTransactionListener> techTransListeners = new HashMap<OutputStream,TechTransactionListener>();

	/**
	 * notifyConcurrency reports the server as in evaluation only when the licence is invalid and
	 * this is still null.
	 */
	private String licenseErrorMessage;

	private Thread entropyThread = new EntropyThread();

	/**
	 * Daemon loop that waits 7 seconds and then calls runAlertAllocations. Any exception is
	 * printed and the loop carries on, so one failed allocation pass does not stop the next one.
	 */
	class AlertPushThread extends Thread{
		public AlertPushThread(){
			this.setDaemon(true);
		}
		public void run(){
			while(true){
                try{
                    Thread.sleep(7000);
                }catch(Exception e){};
				try{
					runAlertAllocations();
				}catch(Exception x){
					x.printStackTrace();
				}
			}
		}
	}
	/**
	 * This instance is replaced by a new AlertPushThread in the constructor before any thread is
	 * started.
	 */
	private AlertPushThread alertPushThread = new AlertPushThread();

	/**
	 * Started in the constructor. checkReloadNow interrupts it to make it re-check the config file
	 * at once.
	 */
	private ReloadThread reloadThread = new ReloadThread();

	/**
	 * Daemon thread started in the constructor that checks the keystore certificate once a day.
	 */
	private LetsEncryptRequestThread letsEncryptRequestThread = new LetsEncryptRequestThread();

	/**
	 * Relative directory for technicians' preference files, with a trailing separator so that file
	 * names can be appended directly.
	 */
	private static final String prefs = "configuration"+File.separator+"techprefs"+File.separator;

	private static final String trialStorage = "configuration";

	private MobileQueryHandler mhandler = new MobileQueryHandler();
	private DemoQueryHandler dhandler = new DemoQueryHandler();
	
	// A record of when the proxy was started
	private long startTime;

	/**
	 * Daemon timer that runs the daily update and licence check and the hourly cache statistics
	 * dump set up in the constructor.
	 */
	private Timer scheduleTimer = new Timer(true);

	// Application Profiles
	private AppProfileRepository appProfiles = new AppProfileRepository(new File(new File("configuration"),"profiles"));

	/**
	 * Records the session IDs issued to technicians under keys of the form "userID-groupID".
	 * techConnected looks a session ID up here to skip two-tier code entry.
	 */
	private SessionIDRepository credentialsToSessionIDs = new SessionIDRepository();

	private CustomerOOBDataProcessor customerOOBDataProcessor = new CustomerOOBDataProcessor();
	private SGSessionOOBDataProcessor sgOOBDataProcessor = new SGSessionOOBDataProcessor();

    // Session history repository
	private SessionHistoryRepository historyRepository;

	/**
	 * Receives recordings queued by HISTORY_UPLOAD_VIDEO.
	 */
	private VideoConverterThread videoConverter = new VideoConverterThread();

	/**
	 * Non-daemon timer. removeSessionID schedules a DelayedSessionTask on it, so a session ID
	 * stays registered, and still skips two-tier checks, for 180 seconds after the transaction
	 * server ends.
	 */
	private Timer delayedSessionRemover = new Timer("DelayedSessionRemover");

	/**
	 * Lossy UDP message client, set up in the constructor. handleAsyncMessage sends its replies
	 * through it, and SecureMessenger setup uses it as the transport.
	 */
	LossyClient lossyclient;

    /**
     * Guards bigpipe and lastBpcAttempt in getBigPipe.
     */
    private Object bigpipe_LOCK = new Object();
    private BigPipeClient bigpipe;

    /**
     * Loads the server RSA key file if it exists, or saves a newly generated one, during
     * construction.
     */
    BCUtil bcutil_2;
	/**
	 * Server RSA key pair. Every BCUtil built for handshakes, renegotiation or recovery keys is
	 * given this pair.
	 */
	AsymmetricCipherKeyPair rsakeys;
    /**
     * Recovery hash taken from the licence in the constructor; getGlobalRecoveryKey hides it when
     * service recovery is disabled.
     */
    byte[] globalRecoveryKey;
	/**
	 * Hash of the RSA public key, computed once in the constructor.
	 */
	String rsakeysHash;
	/**
	 * Last 16 characters of rsakeysHash, or null when the hash is 16 characters or shorter.
	 */
	String rsakeysHashPortion;

	// Monitoring API
	MonitoringAPI monitoring = new MonitoringAPI();

	/**
	 * Set by assessLicense: 0 for no licence, 1 for an expired trial, 2 for a licence too old for
	 * this version, 3 for a valid licence. Technicians receive it at login, in notifyLicenseState
	 * and through request type 46001.
	 */
	int LICENSE_MODE = 0;
	boolean monitorOnly = false;
	boolean allowsManagement = false;
	
	/**
	 * The result goes into every new server-side BCUtil (handshakes, renegotiation, recovery
	 * keys), so turning off enabledServiceRecovery withholds the key from all of them from then
	 * on.
	 */
	public byte[] getGlobalRecoveryKey(){
		if(ServerConfig.get().enabledServiceRecovery){
			return globalRecoveryKey;
		}else{
			return null;
		}
	}
	
	public String getPublicKeyHash(){
		return rsakeysHash;
	}
	public String getPublicKeyHashPortion(){
		return rsakeysHashPortion;
	}

    /**
     * A missing URL becomes "", so callers can test the length without checking for null.
     */
    private String getCondenserPrimaryServerURL(){
        String primaryURL = ServerConfig.get().condenserForURL;
        if(null==primaryURL) primaryURL = "";
        primaryURL = primaryURL.trim();
        return primaryURL;
    }
    /**
     * True when a primary server URL is configured. A node in that role refuses every node link in
     * nodeLinkConnected and does not process UDP polls in handleMessage.
     */
    public boolean isCondenserNode(){
        if(0!=getCondenserPrimaryServerURL().length()) return true;
        else return false;
    }
    /**
     * Minimum gap in milliseconds between attempts to open a big pipe, so a primary server that is
     * down is not retried on every call.
     */
    long BPC_RECONNECT_FREQ = 10000;
    long lastBpcAttempt = 0;
    /**
     * Returns the live connection to the primary server, or null. A link that has gone offline is
     * dropped, and a new one is opened at most once every BPC_RECONNECT_FREQ. No link is opened
     * when the licence has fewer than 20 sessions. When opening fails with IOException, bigpipe is
     * still null and null is returned.
     */
    public BigPipeClient getBigPipe(){
        try{
            synchronized(bigpipe_LOCK){
                if(null!=bigpipe && !bigpipe.isOnline()){
                    System.out.println("[BigPipe] Connection to Primary server lost, will try to re-establish...");
                    bigpipe = null;
                }
                if(null==bigpipe){
                    long T = SafeClock.currentTimeMillis();
                    // For example, a last attempt at T=100000 and a call at T=105000 give a gap of
                    // 5000 ms, which is under 10000, so the call returns null without trying.
                    if((T-lastBpcAttempt)<BPC_RECONNECT_FREQ) return null;
                    lastBpcAttempt = T;
                    System.out.println("[BigPipe] Establishing new connection to Primary server");
                    URL url = new URL(getCondenserPrimaryServerURL());
                    System.out.println("[BigPipe] Primary server URL is ["+url+"]");
                    String host = url.getHost();
                    // getPort() returns -1 when the URL has no explicit port, so the scheme's
                    // default port is used instead, for example 443 for an https URL.
                    int port = (url.getPort()==-1)?url.getDefaultPort():url.getPort();
                    System.out.println("[BigPipe] Opening big pipe to Primary server "+host+" "+port);
                    // Check for sufficient licensing on this cluster node
                    if(LicenseConfig.get().getMaxSHSessions()<20){
                        System.out.println("[BigPipeHandler] ERROR: BigPipe connection refused (insufficient sessions, 20 sessions required on this cluster node)");
                        return null;
                    }
                    bigpipe = new BigPipeClient(host,port);
                    System.out.println("[BigPipe] Big pipe opened OK to Primary server "+host+" "+port);
                }
            }
        }catch(IOException x){
            System.out.println("[BigPipe] Unable to open big pipe to Primary server: "+x);
            x.printStackTrace();
        }
        return bigpipe;
    }

	public MobileQueryHandler getMobileQueryHandler(){
		return mhandler;
	}

	public DemoQueryHandler getDemoQueryHandler(){
		return dhandler;
	}

	public MachineDB getMachineDB(){
		return machineDB;
	}

	long nextClockNotify = 0;
	boolean overLimitNotified = false;
	/**
	 * Called about every 7 seconds by AlertPushThread. It runs alert allocations, then optionally
	 * broadcasts the central clock, then broadcasts concurrency, alert targets and any over-limit
	 * warning. Each broadcast sits in its own try, so a failure in one still lets the later ones
	 * run.
	 */
	private void runAlertAllocations(){
		HashMap<String,Integer> targetCounts = alertRegistry.runAllocations(this);

		if(Switches.SH_1559_centralClock){
			try{
				long T = SafeClock.currentTimeMillis();
				// The next broadcast is scheduled OneClock.DELAY after this one, so the clock goes
				// out at that rate no matter how often allocations run.
				if(T>nextClockNotify){
					OneClock.print(T);
					notifyClock();
					// Schedule the next clock update
					nextClockNotify = T+OneClock.DELAY;
				}
			}catch(Throwable t){
			}
		}

		try{
			notifyConcurrency();
		}catch(Throwable t){
		}

		try{
			notifyAlertTargets(targetCounts);
		}catch(Throwable t){
		}
		
		try{
			// Edge-triggered warning. With a limit of 200, a count of 201 sends one notification,
			// 202 sends nothing more, dropping to 199 clears the flag, and a later 205 warns
			// again.
			if(LicenseConfig.get().allowsManagement()){
				if(getAlertedMachines()>getAlertsLimit()){
					if(!overLimitNotified){
						overLimitNotified = true;
						notifyAlertLimitExceeded(getAlertedMachines(),getAlertsLimit());
					}
				}else{
					overLimitNotified = false;
				}
			}
		}catch(Throwable t){
		}
		
	}
	
	/**
	 * ServerNotificationUtil may return null, in which case nothing is stored. Otherwise
	 * notifyAllTechs stores the notification for the admin and for every technician.
	 */
	private void notifyAlertLimitExceeded(int machines,int limit){
		Notification n = ServerNotificationUtil.getAlertExceededLimitNotification(machines,limit);
		if(n!=null){
			notifyAllTechs(n);
		}
	}
	
	/**
	 * Setting the alert modtime to 0 on the machine's MachineInfo. The machine must be in
	 * machineRegistry for this call.
	 */
	public void resetAlertModtimeForMachine(String uid){
		machineRegistry.getMachineByID(uid).getMachineInfo().setAlertModtime(0);
	}
	public long getAlertModtimeForMachine(String uid){
		return machineRegistry.getMachineByID(uid).getMachineInfo().getAlertModtime();
	}
	public void pushUpdatedMachineAlertState(String uid){
		notifyMachineDataChanged(uid);
	}
	/**
	 * Broadcast with no machine, so every connected technician receives it regardless of
	 * visibility rules. Any failure is printed rather than thrown to the alert registry.
	 */
	public void pushUpdatedAlertState(LocatedAlert la){
		try{
			Message not = new Message(PC.NOTIFY_ALERT_UPDATED);
			not.append(la.toMessage());
			notifyGeneric(not,null);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	/**
	 * Builds the alert set for one machine: the full-list flag, the modtime, the total hash, an
	 * empty Message, and then one serialised entry per alert. It is sent through
	 * monitoring.sendMessage, and a send failure is only printed.
	 */
	public void pushAlertsToMachine(String uid,boolean alertFullListIdetifier,long alertModtimeIdentifier,long alertTotalhash,ArrayList<Alert> alerts){
		Machine machine = machineRegistry.getMachineByID(uid);
		if(CentralDebugging.PX_ALERT_ALLOCATIONS){
			System.out.println("[ProxyServer] Asked to push "+alerts.size()+" alerts to "+machine.getName());
		}

		Message m = new Message(1589706777);
		m.append(alertFullListIdetifier);
    	m.append(alertModtimeIdentifier);
    	m.append(alertTotalhash);
    	m.append(new Message());
    	for(Alert a : alerts){
			if(CentralDebugging.PX_ALERT_ALLOCATIONS){
				System.out.println("[ProxyServer] -- Pushing alert "+a.getName()+" to "+machine.getName());
			}
			m.append(ResourceSerialiser.alertToMessage(a));
		}

		if(CentralDebugging.PX_ALERT_SENDING){
			System.out.println("[Alerts] Sending alert set to "+machine.getName()+":\n"+m.toPretty(REFS));
		}
		try{
			monitoring.sendMessage(uid,m);
		}catch(Exception x){
			x.printStackTrace();
		}
	}
	
	public MachineRegistryInterface getMachineRegistry(){
		return machineRegistry;
	}

	/**
	 * For example, login "tech1" with prefix "techui" gives
	 * configuration/techprefs/prefs_techui_tech1.txt.gz. The directory is created on first use.
	 */
	private static File getPrefsFile(String login,String prefix){
		File f = new File(prefs);
		if(!f.exists()){
			f.mkdirs();
		}
		f = new File(prefs+"prefs_"+prefix+"_"+login+".txt.gz");
		return f;
	}		

	/**
	 * Same naming as getPrefsFile but keyed by the user's uniqueID rather than the login, so
	 * uniqueID 42 with prefix "session" gives prefs_session_42.txt.gz. Renaming a login therefore
	 * does not move these files.
	 */
	public static File getPrefsFileV2(TechUser user,String prefix){
		File f = new File(prefs);
		if(!f.exists()){
			f.mkdirs();
		}
		f = new File(prefs+"prefs_"+prefix+"_"+user.uniqueID+".txt.gz");
		return f;
	}

	/**
	 * Startup order matters here. Statics and the clock listener are set first, then worker
	 * threads and timers start, then keys are loaded or generated, then registries are loaded from
	 * disk, and the licence is assessed last. Any failure to read or write the key file aborts
	 * construction with IllegalStateException.
	 */
	public ProxyServer(long installDate){
		UDPReader.AGGREGATE_PRINTOUT = true;
		this.installDate = installDate;
		startTime = System.currentTimeMillis();
		// Clock jumps reported by SafeClock reach systemClockChangeDetected, which dumps session
		// statistics for jumps over 15 seconds.
		SafeClock.setClockChangeListener(this);
		SERVER_INSTANCE_ID = BCUtil.getSecureRandom().nextLong();
		// Published before any worker thread starts, so code that reaches the server through
		// INSTANCE or MachineChange.INSTANCE finds this object.
		INSTANCE = this;
		MachineChange.INSTANCE = this;
		Debugger.SHOW_DEBUG_STUFF = false;
		if(CentralDebugging.DDEBUG_ON){
			DDLog.setProcess("ProxyServer");
		}
		entropyThread.start();
		SecurityUtil.getMyPublicKeySync();
		LossyClient.createThreadPoolForNonBlocking(200,1000);
		SecureMessenger.createThreadPoolForNonBlocking(50,1000);
		// The maximum number of sessions is read from the licence once here. Later licence uploads
		// update LicenseConfig but do not repeat this call.
		ServerStats.INSTANCE.setMaxSessions(LicenseConfig.get().getMaxSHSessions());
		reloadThread.start();
		letsEncryptRequestThread.start();
		// Created after the threads above because SessionHistoryRepository is handed this server.
		historyRepository = new SessionHistoryRepository(this);

		// Daily: reload licences, announce new versions and approaching support expiry
		TimerTask checkForUpdates = new TimerTask(){
			// Runs on scheduleTimer's single thread. Every Throwable is caught and printed,
			// because an exception escaping a java.util.Timer task would end the timer and cancel
			// the hourly cache dump too.
			public void run(){
				try{
					LicenseConfig.readAllLicenses();
					if(!CentralDebugging.PX_PREVENT_UPLOAD_ON_UPDATES){
						String latestVersion = WebsiteServiceUtil.getLatestVersionFromWebsite();
						String ourVersion = Version.getSsuiteFullBuildVersion();
						// Two separate checks: one for a later version and one for a later full
						// build of the same version. Either one is enough to raise a notification,
						// and the first one chooses which kind.
						boolean newVersionAvaialble = VersionUtil.isLaterThan(ourVersion,latestVersion);
						boolean newBuildAvailable = VersionUtil.isFullVersionLaterThan(ourVersion,latestVersion);
						if(OemBranding.OEM_IS_SH && (newVersionAvaialble || newBuildAvailable)){
							Notification n = ServerNotificationUtil.getNewVersionNotification(newVersionAvaialble,
									VersionUtil.getVersionInfo(ourVersion).getMajorMinorString(),latestVersion,
									!LicenseConfig.get().isOutOfDate());
							if(n!=null){
								notifyAllTechs(n);
							}
						}
					}
					if(CentralDebugging.PX_NOTIFY_SUPPORT){
						String expiryDate = DateFormat.getInstance().format(new Date(LicenseConfig.get().getShExpiryDate()));
						Notification n = null;
						if(LicenseConfig.get().isOutOfDate()){
							n = ServerNotificationUtil.getSupportFinishingNotification(0,expiryDate);
						}else{
							long expiry = LicenseConfig.get().getShExpiryDate();
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(expiry);
							int daysTillExpiry = DateUtil.getDaysBetween(System.currentTimeMillis(),expiry);
							// Only exact day counts of 30, 7 and 1 produce a notice. If the expiry
							// is 8 days away, nothing is sent; once it is 7 days away, the notice
							// carries 7.
							if(daysTillExpiry==30 || daysTillExpiry==7 || daysTillExpiry==1){
								n = ServerNotificationUtil.getSupportFinishingNotification(daysTillExpiry,expiryDate);
							}
						}
						if(n!=null){
							notifyAllTechs(n);
						}
					}
				}catch(Throwable t){
					t.printStackTrace();
				}
			}
		};
		TimerTask dumpCacheStats = new TimerTask(){
			public void run(){
				System.out.println("[Cache] **************************");
				System.out.println("[Cache] Complete Cache Statistics:");
				Cache.dumpCacheStats();
				com.syrorio.nodelink.utils.Cache.dumpCacheStats();
				System.out.println("[Cache] **************************");
			}
		};
		long currentTime = System.currentTimeMillis();
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(currentTime);
		// First update check runs at the next midnight, then once a day
		int hoursToGo = 24-c.get(Calendar.HOUR_OF_DAY);
		// The minutes within the hour are not subtracted, so a start at 15:40 gives hoursToGo 9
		// and the first check runs at about 00:40.
		scheduleTimer.scheduleAtFixedRate(checkForUpdates,hoursToGo*60*60*1000,86400000L);
		// Cache statistics are first printed one hour after startup and then every hour.
		scheduleTimer.scheduleAtFixedRate(dumpCacheStats,3600000L,3600000L);

		bcutil_2 = new BCUtil();
		lossyclient = new LossyClient();
		lossyclient.init(this,BCUtil.getSecureRandom());

		// Server RSA keys are generated once and kept in configuration/serverkeys.dat
		File rsaFile = new File("configuration"+File.separator+"serverkeys.dat");
		byte[] rsaRandom = new byte[64]; // placeholder: fill with the 64-byte server key file secret
		// The key file is created only when it is absent. An existing file is always loaded, so
		// deleting it is what makes the server generate a new key pair and therefore a new public
		// key hash.
		if(!rsaFile.exists()){
			System.out.println("Generating keys (this will happen only once and may take a minute)...");
			rsakeys = BCUtil.generateRsaKeyPair();
			System.out.println("Done generating keys");
			try{
				bcutil_2.saveServerRsaKeys(rsakeys,rsaFile,rsaRandom);
			}catch(IOException x){
				x.printStackTrace();
				throw new IllegalStateException("Unable to save server keys to "+rsaFile,x);
			}
		}else{
			System.out.println("Loading keys");
			try{
				rsakeys = bcutil_2.loadServerRsaKeys(rsaFile,rsaRandom);
			}catch(IOException x){
				x.printStackTrace();
				throw new IllegalStateException("Unable to load server keys from "+rsaFile,x);
			}
			System.out.println("Loaded keys OK");
		}

		globalRecoveryKey = LicenseConfig.get().getRecoveryHash();
		if(globalRecoveryKey!=null){
			System.out.println("Global Recovery Key Prepared");
		}else{
			System.out.println("No Global Recovery Key");
		}

		// Machines are loaded before alerts and notifications, and alertRegistry is loaded before
		// migrateSettings runs, because the migration writes into it.
		machineRegistry.loadMachinesFrom(machineDB);
		if(CentralDebugging.CREATE_SYNTHETIC_MACHINES){
			machineRegistry.createSyntheticMachines();
		}
		alertRegistry.loadAllFromDisk();
		notificationRegistry.loadAllFromDisk();
		toolBoxRegistry.loadAllFromDisk();
		ProxyTwoTierKeyManager.getInstance().loadAllFromDisk();
		try{
			ServerConfig.get().migrateSettings(alertRegistry);
		}catch(IOException e){
			System.out.println("[ProxyServer] An error occurred while attempting to migrate logging framework events to the alert registry.");
			e.printStackTrace();
		}

		// Replaces the instance created by the field initialiser; this replacement is the one that
		// runs.
		alertPushThread = new AlertPushThread();
		alertPushThread.start();

		rsakeysHash = BCUtil.getHashOfRsaPublicKey(rsakeys);
		rsakeysHashPortion = null;
		// For example, a 40-character hash keeps characters 24 to 39. A hash of 16 characters or
		// fewer leaves the portion null.
		if(rsakeysHash!=null && rsakeysHash.length()>16){
			rsakeysHashPortion = rsakeysHash.substring(rsakeysHash.length()-16,rsakeysHash.length());
		}
		System.out.println("Public Key Hash: "+rsakeysHash+" (Portion: "+rsakeysHashPortion+")");

		// Secure messenger state is kept under configuration/secmsg, with this server as transport
		// provider and a route map size taken from the config.
		SecureMessengerDB.setDatabaseFolder(new File("configuration","secmsg"),this,
				ServerConfig.get().secureMessengerRouteMapSize);
		// Sets LICENSE_MODE, monitorOnly and allowsManagement before any technician can log in and
		// read them.
		assessLicense();
		LoggingFramework.INSTANCE.getLogMappingRepository().addMapping(LocatedAlertLogMapping.INSTANCE);

		if(Switches.SH_internalProxyServerStateTracking){
			STATEMONITOR.buildCollectionsList(this,"ProxyServer");
			STATEMONITOR.buildCollectionsList(Thread.currentThread(),"ProxyServerMain");
			stateThread = new CollectionsMonitor(STATEMONITOR);
		}
	}

	/**
	 * Totals filled by processSessionAttributes. Nothing in this class resets them, so each
	 * clock-change dump adds to the totals of earlier dumps.
	 */
	Counter counter = new Counter();
		
		EntropyGatherer ent = new TimedEntropyWrap();
		GenericRandom rnd_sun = new ISAAC();
		
		/**
		 * Guards sh_live_list, sg_live_list, sh_live_map and sg_live_map. Pipers add and remove
		 * themselves under it, and the live-list requests read under it.
		 */
		Object live_LOCK = new Object();
		LinkedList<ShConcurrencyPiper> sh_live_list = new LinkedList<ShConcurrencyPiper>();
		LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<SgConcurrencyPiper>();
		
		/**
		 * Implemented by both ShConcurrencyPiper and SgConcurrencyPiper, so forward association
		 * and extra-session claims can treat support and access sessions the same way.
		 */
		abstract interface ConcurrencyPiper
		{
				abstract void killConnections();

				abstract boolean claimOneSession();
				abstract void releaseOneSession();

				abstract boolean setClaimedSessionCount(int claimedSessions);
				abstract boolean associateFwdID(String fwdID,ForwardCheck checkForwardPassword);
				abstract boolean linkFwdID(String fwdID,ForwardCheck checkForwardPassword);
				abstract boolean linkUdpFwdID(String udpFwdID,int forwardedPort);
		}
		
		/**
		 * Adds 1 to a counter for each attribute of one live session. For example, technician
		 * "tech1" with a smoothed RTT of 347 ms adds to "TechUser:tech1" and "RTT:300". Each
		 * optional attribute has its own try, so one that cannot be read skips only that key.
		 */
		private void processSessionAttributes(ConcurrencyPiper piper)
		{
				counter.add("TotalEvents", 1.0);
				
					if(piper instanceof ShConcurrencyPiper)
					{
							ShConcurrencyPiper pipe = (ShConcurrencyPiper)piper;

							counter.add("TechUser:" + pipe.techUser.login, 1.0);
							
							try
							{ counter.add("RemoteIdent:" + pipe.outSock.getHumanReadableTransportSpecificRemoteIdentifier(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("TechGroup:" + pipe.loggedInContext.getName(), 1.0); } catch(Exception ofc) {} 
							
							try
							{ counter.add("IsRemoteSupport", 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("ExtraSessions:" + pipe.extraSessions, 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("Transport:" + pipe.outSock.getTransportInfo(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("LinkedFwds:" + pipe.linkedFwds.size(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("LinkedUdpFwds:" + pipe.linkedUdpFwds.size(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("HasUdpFwds:" + (pipe.linkedUdpFwds.size() > 0), 1.0); } catch(Exception ofc) {}

							long rtt = pipe.outSock.getSmoothedRTT();
							// Rounds down to a multiple of 100, so 347 becomes 300 and 99 becomes
							// 0, which keeps the number of RTT keys small.
							rtt -= (rtt % 100);
							
							try
							{ counter.add("RTT:" + rtt, 1.0); } catch(Exception ofc) {}
					}
					else if(piper instanceof SgConcurrencyPiper)
					{
							SgConcurrencyPiper pipe = (SgConcurrencyPiper)piper;
						
							counter.add("TechUser:" + pipe.techUser.login, 1.0);
							
							try
							{ counter.add("RemoteIdent:" + pipe.outSock.getHumanReadableTransportSpecificRemoteIdentifier(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("TechGroup:" + pipe.loggedInContext.getName(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("IsRemoteAccess", 1.0); } catch(Exception ofc) {}

							try
							{ counter.add("ExtraSessions:" + pipe.extraSessions, 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("AccessMachine:" + pipe.session.getMachine().getMachineName().toString(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("Transport:" + pipe.outSock.getTransportInfo(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("LinkedFwds:" + pipe.linkedFwds.size(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("LinkedUdpFwds:" + pipe.linkedUdpFwds.size(), 1.0); } catch(Exception ofc) {}
							
							try
							{ counter.add("HasUdpFwds:" + (pipe.linkedUdpFwds.size() > 0), 1.0); } catch(Exception ofc) {}

							long rtt = pipe.outSock.getSmoothedRTT();
							rtt -= (rtt % 100);
							
							try
							{ counter.add("RTT:" + rtt, 1.0); } catch(Exception ofc) {}
					}
		}
		
		/**
		 * Holds live_LOCK for the whole count and print, so no session can be added or removed in
		 * the middle of the dump.
		 */
		private void gatherAndDumpSessionAttributes()
		{
				synchronized(live_LOCK)
				{
						Iterator<ShConcurrencyPiper> it = sh_live_list.iterator();
						while(it.hasNext())
						{
								ConcurrencyPiper cpipe = it.next();
								processSessionAttributes(cpipe);
						}

						Iterator<SgConcurrencyPiper> it2 = sg_live_list.iterator();
						while(it2.hasNext())
						{
								ConcurrencyPiper cpipe = it2.next();
								processSessionAttributes(cpipe);
						}
			
						counter.sortByValue(false);
						
						System.out.println("Session Analysis around Clock Change:");
						System.out.println(counter.toString());
				}
		}
		
		/**
		 * Only jumps of more than 15 seconds either way trigger a dump. A change of -20000 ms
		 * dumps the statistics, a change of 10000 ms does nothing.
		 */
		public void systemClockChangeDetected(long ms)
		{
				if(Math.abs(ms)>15*1000)
				{
						gatherAndDumpSessionAttributes();
				}
		}

		
		
		/**
		 * Asks the monitoring API to upload thumbnails for the given machine
		 * @param from identifier for debugging, allows us to quicly determine who triggered the request
		 * @param machineID
		 */
		public void requestThumbInfoIfMonitoring(String from,String machineID)
		{
				// monitoring.uploadThumbnails runs no matter which flags are set; the two switches
				// only add logging.
				if(Switches.SH_1501_debugging)
				{
						System.out.println("[SH-1501] (" + from + ") Requesting info from " + machineID);
				}
				
				if(CentralDebugging.MUPLOAD_ALL)
				{
						System.out.println("[Monitoring] (" + from + ") Requesting info from " + machineID);
				}
				
				
						monitoring.uploadThumbnails(machineID);
		}
		
		/**
		 * Cycles through the machines that technicians have expensive subscriptions to and asks
		 * for thumbnails one machine at a time, spreading each full pass over about 45 seconds.
		 */
		class ThumbnailThread extends Thread
		{
				Object LOCK = new Object();
				
				public ThumbnailThread()
				{
						super("ThumbnailThread");
				}
				
				public void run()
				{
						HashMap<String,Boolean> required = new HashMap<>(100); // K,V = machineCode,<dont care>
						
						while(true)
						{
								TechTransactionListener[] array;
								
								// The listeners are copied under tech_LOCK, and their
								// subscriptions are then read without holding it, so slow
								// subscription reads do not block logins or notifications.
								synchronized(tech_LOCK)
								{
										array = new TechTransactionListener[techTransListeners.values().size()];
										techTransListeners.values().toArray(array);
								}
								
								required.clear();
								
								ArrayList<String> all = new ArrayList<>();
								
								for(int i=0;i<array.length;i++)
								{
										try
										{
												TechTransactionListener tech = array[i];
												
												String tmp[] = tech.getAllSubscribedExpensive();
												
												for(int k=0;k<tmp.length;k++)
												{
														// With the switch on, the map removes duplicates, so
														// a machine watched by three technicians is
														// requested once per pass. Without it, every
														// technician's copy is requested.
														if(Switches.SH_1501_thumbnailThreadUnique)
														{
																required.put(tmp[k], Boolean.TRUE);
														}
														else
														{
																all.add(tmp[k]);
														}
												}
										}
										catch(Exception x){x.printStackTrace();}
								}
								
								Iterator<String> keys = required.keySet().iterator();
								
								int count = Switches.SH_1501_thumbnailThreadUnique ? required.size() : all.size();
								long sleepEach = (45000/Math.max(count,1)); // full cycle every 45 seconds
								// For example, 90 machines give 500 ms per request. 10000 machines
								// give 4 ms, which is raised to the 10 ms floor, so that pass
								// takes about 100 seconds instead of 45.
								sleepEach = Math.max(sleepEach,10);
								
								if(Switches.SH_1501_thumbnailThreadUnique)
								{
										System.out.println("[ProxyServer] Expensive subscription to " + required.keySet().size() + " machines");
										
										while(keys.hasNext())
										{
												String key = keys.next();
											
												{
														requestThumbInfoIfMonitoring("TThread",key);
														try{Thread.sleep(sleepEach);}catch(Exception ofc){}
												}
										}
								}
								else
								{
										for(int i=0;i<all.size();i++)
										{
												{
														requestThumbInfoIfMonitoring("TThread",all.get(i));
														try{Thread.sleep(sleepEach);}catch(Exception ofc){}
												}
										}
								}
								
								// Keeps the loop from spinning when there are no expensive
								// subscriptions at all.
								try{Thread.sleep(50);}catch(Exception ofc){}
						}
				}
		}
				
		/**
		 * Polls the config file's modification time every 10 seconds and reloads when it changes.
		 * Every five minutes it also clears old UDP forward rules and, under SH_1468, timed-out
		 * TCP buffers.
		 */
		class ReloadThread extends Thread
		{
				public ReloadThread()
				{
						super("ReloadThread");
				}
			
				public void run()
				{
						// check the config file at regular intervals and reload it when it changes
						File file = new File(ServerConfig.DEFAULT_FILENAME);
						// Read before the loop starts, so the file as it is at startup is not
						// reloaded a second time.
						long lastModified = file.lastModified();
						
						long lastClearedUdpRules = SafeClock.currentTimeMillis();
						
						while(true)
						{
								try
								{
										// Any difference triggers a reload, including a file
										// restored with an older timestamp.
										if(lastModified != file.lastModified())
										{
												lastModified = file.lastModified(); 
												reloadConfigFromFile();
										}
								}
								catch(Throwable t)
								{
										t.printStackTrace();
								}
								
								// An interrupt from checkReloadNow ends this sleep early; the
								// exception is swallowed and the loop goes straight on to the next
								// check.
								try{Thread.sleep(10*1000L);}catch(Exception ofc){}
								
								try
								{
										// regularly clear the UDP forward rules and the server buffers we have left open for NAT unpunching:
										if(SafeClock.currentTimeMillis() - lastClearedUdpRules > 5*60*1000L)
										{
												clearUdpForwardRules();
												
												if(Switches.SH_1468_fullDuplexPacketWaitTimeout)
												{
														clearPortServerBuffers();
												}
												
												lastClearedUdpRules = SafeClock.currentTimeMillis();
										}
								}
								catch(Throwable t)
								{
										t.printStackTrace();
								}
						}
				}
		}
		
		/**
		 * Interrupts the reload thread's sleep so that a config just written by SET_SERVER_CONFIG
		 * is picked up at once instead of within 10 seconds.
		 */
		private void checkReloadNow()
		{
				try
				{
						reloadThread.interrupt();
				}
				catch(Throwable t)
				{
						t.printStackTrace();
				}
		}
		
		/**
		 * Shuts down every port server and then sleeps without end while still holding
		 * reload_LOCK, so reloadConfigFromFile and clearPortServerBuffers block from then on. The
		 * servers map itself is left as it was.
		 */
		public void makeServerDeadInWater()
		{
				synchronized(reload_LOCK)
				{
						HashMap<String,IpPortServers> oldServers = servers;
						
						Object[] obsolete = oldServers.values().toArray();
						for(int i=0;i<obsolete.length;i++)
						{
								// stop that server:
								IpPortServers ps = (IpPortServers)obsolete[i];
								
								String ip = ps.getIP();
								int port = ps.getPort(); 
								
								if(ip == null)
								{
										System.out.println("[Server Reload] Shutting down on ALL:" + port);
								}
								else
								{
										System.out.println("[Server Reload] Shutting down on " + ip + ":" + port);
								}
								
								ps.shutdown();
						}
						
						while(true)
						{
								try
								{
										Thread.sleep(2000000000000L);
								}
								catch(Exception e){}
						}
				}
		}
		
		/**
		 * Serialises config reloads, shutdown and buffer clearing, all of which read or replace
		 * servers.
		 */
		Object reload_LOCK = new Object();
		
		/**
		 * Reloads the config file, stops servers if required and also checks the server has
		 * bound to all the correct ports
		 */
		public void reloadConfigFromFile()
		{
				System.out.println("[Server Reload] Reloading config file...");
			
				try
				{
						// The new config is installed with ServerConfig.set before anything else
						// in the reload reads it. The bound servers are then compared with the
						// wanted list: matching servers are kept, the rest are shut down, and
						// missing ones are started.
						synchronized(reload_LOCK)
						{
								ServerConfig config = new ServerConfig();
								config.loadConfig(new File(ServerConfig.DEFAULT_FILENAME));
						
								ServerConfig.set(config);
								
								ServerConfig.get().migrateSettings(alertRegistry);
								
								try
								{
										SslToTcp.setKeystorePasswords(config.keystoreStorePassword,config.keystoreKeyPassword);
								}
								catch(Throwable t)
								{
										Debugger.error("[Server Config] Unable to set SSL Keystore: " + t.getMessage(),t);
								}
								
								// Called with (false, false) on every reload, after the keystore
								// passwords have been set.
								SslToTcp.setSslEnforcement(false,false);
								
								try
								{
										MasterLog.resetMasterLog();
								}
								catch(Throwable t)
								{
										Debugger.error("[Server Reload] Unable to update Master Log: " + t.getMessage(),t);
								}
						
								int[] portList = ServerConfig.get().portList;
				
								String[] comboList = ServerConfig.get().ipPortPairsList;
								
								// now compare the ports/combos with the ports/combos we're actually bound to
								HashMap<String,IpPortServers> oldServers = servers;
								// Kept servers are moved from oldServers into this new map, so
								// whatever is left in oldServers afterwards is exactly the set to
								// shut down.
								servers = new HashMap<>();
						
								// for each port that is meant to be started:
								
								if(comboList == null)
								{
										// Used when no IP:port pairs are configured; keys are then
										// "ALL:" plus the port. For example, ports {80, 443} with
										// old servers ALL:80 and ALL:8080 keep ALL:80, shut down
										// ALL:8080 and start ALL:443.
										for(int i=0;i<portList.length;i++)
										{
												int port = portList[i];
										
												String key = "ALL:" + port;
										
												IpPortServers existing = oldServers.remove(key); // remove from oldServers, so each server is only referenced once from oldServers
										
												if(existing != null)
												{
														System.out.println("[Server Reload] Already bound to ALL:" + port + " OK");
														// move to new list
														servers.put(key,existing);
												}
										}
								}
								else
								{
										for(int k=0;k<comboList.length;k++)
										{			
												String key = comboList[k];
										
												IpPortServers existing = oldServers.remove(key); // remove from oldServers, so each server is only referenced once from oldServers
										
												if(existing != null)
												{
														System.out.println("[Server Reload] Already bound to " + comboList[k] + " OK");
														// move to new list
														servers.put(key,existing);
												}
										}
								}
								
								// any that remain in oldServers must no longer be used, we need to destroy them:
								
								Object[] obsolete = oldServers.values().toArray();
								for(int i=0;i<obsolete.length;i++)
								{
										// stop that server:
										IpPortServers ps = (IpPortServers)obsolete[i];
										
										String ip = ps.getIP();
										int port = ps.getPort(); 
										
										if(ip == null)
										{
												System.out.println("[Server Reload] Shutting down on ALL:" + port);
										}
										else
										{
												System.out.println("[Server Reload] Shutting down on " + ip + ":" + port);
										}
										
										ps.shutdown();
								}
								
								// finally for each port that is meant to be started:
								// any that aren't in oldServers must be started:
								int BindAttempts = 15;
								
								// Each missing server gets up to BindAttempts+1 (16) tries with 2
								// seconds between them, about 30 seconds of waiting, before the
								// reload gives up on that port and moves on. Only BindException is
								// retried; any other exception leaves the loop through the outer
								// catch.
								if(comboList == null)
								{
										for(int i=0;i<portList.length;i++)
										{
												int port = portList[i];
										
												String key = "ALL:" + port;
												
												IpPortServers existing = servers.get(key);
												
												if(existing == null)
												{
														for(int k=0;k<BindAttempts+1;k++)
														{												
																try
																{
																		System.out.println("[Server Reload] Binding to ALL:" + port + "...");
																		startServer(null,port);
																		break;
																}
																catch(BindException x)
																{
																		System.out.println("[Server Reload] Failed to bind to ALL:" + port + ", will retry in 2 seconds..."); 
																
																		// On the last try the failure is logged and there is
																		// no final sleep.
																		if(k==BindAttempts)
																		{
																				System.out.println("[Server Reload] Unable to bind to ALL:" + port);
																		}
																		else
																		{
																				try{Thread.sleep(2*1000L);}catch(Exception ofc){}
																		}
																}
														}
												}
										}
								}
								else
								{
										for(int k=0;k<comboList.length;k++)
										{
												String key = comboList[k];
												
												IpPortServers existing = servers.get(key);
												
												if(existing == null)
												{
														for(int m=0;m<BindAttempts+1;m++)
														{												
																try
																{
																		System.out.println("[Server Reload] Binding to " + comboList[k] + "...");
																	
																		// startServer stores the server under ip + ":" +
																		// port, so each combo string must use that same form
																		// for the next reload to find it in servers.
																		startServer(ServerConfig.getHostFromIpAndPort(comboList[k]),ServerConfig.getPortFromIpAndPort(comboList[k]));
																
																		break;
																}
																catch(BindException x)
																{
																		System.out.println("[Server Reload] Failed to bind to " + comboList[k] + ", will retry in 2 seconds..."); 
																
																		if(m==BindAttempts)
																		{
																				System.out.println("[Server Reload] Unable to bind to " + comboList[k]);
																		}
																		else
																		{
																				try{Thread.sleep(2*1000L);}catch(Exception ofc){}
																		}
																}
														}
												}
										}
								}
						}
				}
				catch(Throwable t)
				{
						t.printStackTrace();
				}
		}
		
		/**
		 * Keys are "ALL:port" for wildcard binds or "ip:port" for specific addresses, as written
		 * by startServer. openPortMapping splits these keys at the colon.
		 */
		private HashMap<String,IpPortServers> servers = new HashMap<>();
		
		/**
		 * Calls testKillAllTcp on the TCP side of every bound server, working from a copy of the
		 * values.
		 */
		public void testTerminateAllTcp()
		{
				Object[] servs = servers.values().toArray();
				for(int i=0;i<servs.length;i++)
				{
						IpPortServers ips = (IpPortServers)servs[i];
						ips.tcp.testKillAllTcp();
				}
		}
		
		/**
		 * Starts a TCP server and UDP server on the given port(s). The IP address can be null (accept on all IP addresses), otherwise it is registered as a non-wildcard connection
		 */
		void startServer(String ip,int port) throws BindException,Exception
		{
				// The TCP PortServer is created first. A BindException from it goes to
				// reloadConfigFromFile's retry loop, and nothing has been put into servers at that
				// point.
				if(ip == null)
				{
						PortServer ps = new PortServer(ProxyServerStartup.me,port,this,this);
						PooledUDPServer udp = null;
						
						// UDP is tried only while ATTEMPT_UDP_TO_SERVER is false. A UDP failure is
						// logged, and the TCP server is still registered with a null UDP part.
						if(!CentralDebugging.ATTEMPT_UDP_TO_SERVER)
						{
								// now start UDP
								try
								{
										udp = new PooledUDPServer(port,this);
										udp.setUnrecognisedPacketHandler(this);
										udp.startWithShPoolSettings();

										System.out.println("[ProxyServer] Bound to UDP port ALL:" + port + " OK");
								}
								catch(Exception x)
								{
										x.printStackTrace();
										
										Debugger.error("[ProxyServer] Failed to bind to UDP port " + port + " on all available IPs");
								}
						}
						
						System.out.println("[ProxyServer] Bound to TCP port ALL:" + port + " OK");
						
						// if we've made it this far then add to the list:
						IpPortServers ips = new IpPortServers(ps,udp);
						servers.put("ALL:" + port,ips);
				}
				else
				{
						PortServer ps = new PortServer(ProxyServerStartup.me,ip,port,this,this);
						PooledUDPServer udp = null;
						 
						if(!CentralDebugging.ATTEMPT_UDP_TO_SERVER)
						{
								try
								{
										udp = new PooledUDPServer(port,InetAddress.getByName(ip),this);
										udp.setUnrecognisedPacketHandler(this);
										udp.startWithShPoolSettings();

										System.out.println("[ProxyServer] Bound to UDP port " + ip + ":" + port + " OK");
								}
								catch(Exception x)
								{
										x.printStackTrace();
										
										Debugger.error("[ProxyServer] Failed to bind to UDP port " + port + " on specific IP address " + ip);
								}
						}
						
						System.out.println("[ProxyServer] Bound to TCP port " + ip + ":" + port + " OK"); 
						
						IpPortServers ips = new IpPortServers(ps,udp);
						servers.put(ip + ":" + port,ips);
				}
		}
		
		/**
		 * Nodes that FWD_RULE_CANCEL web transactions ask to cancel a forward; empty until
		 * setForwardingNodes is called.
		 */
		Node[] forwardingNodes = new Node[]{};
		/**
		 * Filled by EntropyThread; null until that thread finishes gathering.
		 */
		byte[] seed;
		
		/**
		 * Sets the forwarding nodes
		 * @param nodes Nodes to forward requests to
		 */
		public void setForwardingNodes(Node[] nodes)
		{
				this.forwardingNodes = nodes;
		}		
		
		/**
		 * Starts a thread for the given node that listens for node transactions (including transactions relating to UDP forwarding)
		 * @param me
		 */
		public void listenForNodeTransactions(Node me)
		{
				System.out.println("[ProxyServer] Starting node transact listener for " + me);
				new NodeTransactListener(me).start();
		}
		
		/**
		 * Serves one node's permanent conversation 55430010. Type 55430011 (sender node,
		 * association node) creates a UDP forward rule and sends its ID back to the sender. Type
		 * 55430012 (forward ID) cancels that forward on this node. Packets that cannot be decoded
		 * are dropped, and there is a 20 ms pause after each packet.
		 */
		class NodeTransactListener extends Thread
		{
				Node node;
				
				public NodeTransactListener(Node node)
				{
						this.node = node;
				}
			
				public void run()
				{
						NodeLinkConversation conv = new NodeLinkConversation(55430010);
						// make sure all messages on this id are heard, otherwise they are dumped and ignored:
						node.keepConversationOpenForever(conv);
						node.setConversationOpen(conv,Long.MAX_VALUE); // open on a permanent basis, listen for knocks on the door only
				
						while(true)
						{
								byte[] packet = node.nextPacketFromSpecific(conv);
							
								try
								{
										Message msg = MessageUtils.bytesToMessage(packet);
										
										if(msg.getType() == 55430011)
										{
												String from = msg.getNextString(); 
												String assocNode = msg.getNextString();
												
												try
												{
														// new UDP rule
														if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
														{
																System.out.println("[UDP Forwarding] asked for new UDP forward rule");
														}
														
														ServerConfig.get();
														
														// The rule records the 5-minute liveFor value, but
														// ForwardRule.hasExpired measures idle time against
														// FORWARD_RULES_EXPIRE_AFTER.
														int fid = createUdpForwardRule(5*60*1000L,assocNode);
														
														Message ret = new Message(55430011);
														ret.append(fid);
												
														if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
														{
																System.out.println("[UDP Forwarding] sending back new rule " + fid);
														}
														
														// Replies on the same conversation to the node named
														// in the request, using a Node built from that
														// string.
														node.sendToSpecific(MessageUtils.messageToBytes(ret),new Node(from),conv,0,true);
														
												}
												catch(Throwable t)
												{
														t.printStackTrace();
														
														System.out.println("Failed to create UDP rule: " + t);
												}
										}
										else if(msg.getType() == 55430012)
										{
												try
												{
														int fwdID = msg.getNextInt();
													
														if(CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
														{
																System.out.println("[Forwarding] asked to cancel fwd " + fwdID + " on " + node);
														}
														
														node.cancelForwarding(fwdID);
												}
												catch(Throwable t)
												{
														t.printStackTrace();
														
														System.out.println("Failed to cancel FWD rule: " + t);
												}												
										}
										
								}
								catch(Exception e){}
								
								try{Thread.sleep(20);}catch(Exception ee){}
						}
				}
		}

  /**
   * A single emailed two-tier code, valid for three minutes from creation. A code created at
   * 10:00:00 matches until 10:03:00. matches uses exact, case-sensitive equals, and a null
   * response does not match.
   */
  class TwoFactorCode
  {
    String code;
    long timeoutTime;

    public TwoFactorCode(String code)
    {
      this.code = code;
      this.timeoutTime = System.currentTimeMillis() + 1000 * 60 * 3;
    }

    public boolean matches(String responseCode)
    {
      return this.code.equals(responseCode);
    }

    public boolean hasExpired()
    {
      if (System.currentTimeMillis() > timeoutTime)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  /**
   * Reads the first long of every new link and hands the link to the handler for that value.
   * Build-specific values come from BuildDateUtil, so a client from another build falls through to
   * badVersionConnected. An exception is logged, and this method does not stop the link in that
   * case.
   */
  public void nodeLinkConnected(NodeLink sock)
  {
    Debugger.info("Incoming connection");

    if (Switches.SH_internalProxyServerStateTracking)
    {
      STATEMONITOR.buildCollectionsList(sock, "NodeLink");
    }

    // A condenser node refuses every incoming link before reading anything from it.
    if (isCondenserNode())
    {
      try
      {
        System.out.println("[CondenserNode] Refusing NL connection: " + sock.getHumanReadableTransportSpecificRemoteIdentifier());
      }
      catch (Exception x)
      {
        System.out.println("[CondenserNode] Refusing NL connection: " + sock);
      }

      sock.stop();
      return;
    }

    try
    {
      // Get the version for compatibility

      long magic = StreamUtils.readLong(sock.getInputStream());

      // Looping lets a client send any number of pings before its real connection value; each ping
      // is answered by echoing the same long.
      while (magic == PC.PINGTEST_CONNECTION_MAGIC_v1) // The ping version is a true oddity, instead of consuming what is intended to say what kind of connect we have, it just reads off a long and then sends it back as a pong
      {
        StreamUtils.writeLong(sock.getOutputStream(), magic);
        sock.getOutputStream().flush();
        magic = StreamUtils.readLong(sock.getInputStream());
      }

      // The three old protocol values and any unknown value all get OLD_VERSION_ERROR through
      // badVersionConnected.
      if (magic == PC.TECH_MAGIC_v2_OLD)
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Old Tech connected");
        }
        sock.setFriendlyName("OldTech");
        badVersionConnected(sock);
        return;
      }
      if (magic == PC.CUST_MAGIC_v3_OLD)
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Old Cust connected");
        }
        sock.setFriendlyName("OldCust");
        badVersionConnected(sock);
        return;
      }
      if (magic == PC.SERVICE_MAGIC_v1_OLD)
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Old Service connected");
        }
        sock.setFriendlyName("OldService");
        badVersionConnected(sock);
        return;
      }

      // The diagnosis is handed to its own thread, so this call returns at once.
      if (magic == PC.DIAGNOSE_CONNECTION_MAGIC_v1)
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Diagnostic connection");
        }
        sock.setFriendlyName("Diagnosis");
        diagnoseConnection(sock);
        return;
      }

      if (magic == BuildDateUtil.getTechMagicBuildDate())
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Valid tech connected");
        }
        sock.setFriendlyName("AnonTech");
        techConnected(sock);
        return;
      }

      if (magic == BuildDateUtil.getCustMagicBuildDate())
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Valid customer connected");
        }
        sock.setFriendlyName("AnonCust");
        customerConnected(sock);
        return;
      }

      if (magic == BuildDateUtil.getServiceMagicBuildDate())
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Valid service connected");
        }
        sock.setFriendlyName("AnonService");
        serviceConnected(sock);
        return;
      }

      if (magic == BuildDateUtil.getPatchMagicBuildDate())
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Valid patch connected");
        }
        sock.setFriendlyName("AnonPatch");
        patchConnected(sock);
        return;
      }

      if (magic == BuildDateUtil.getBigPipeMagicBuildDate())
      {
        if (CentralDebugging.TECH_CLIENT_HANDLING)
        {
          System.out.println("[TC Handling] Valid big pipe connected " + sock);
        }
        sock.setFriendlyName("AnonBigPipe");
        bigPipeConnected(sock);
        return;
      }

      if (CentralDebugging.TECH_CLIENT_HANDLING)
        System.out.println("[TC Handling] Unknown connection " + magic + " (vs " + BuildDateUtil.getTechMagicBuildDate() + "/" + BuildDateUtil.getCustMagicBuildDate() + "/" + BuildDateUtil.getServiceMagicBuildDate() + ")");
      sock.setFriendlyName("UnknownMagic");
      badVersionConnected(sock);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Debugger.warning("Incoming connection failed", e);
    }
  }

  /**
   * Linear scan under tech_LOCK that returns the first listener whose user equals the given one,
   * or null. With several connections for one user, which one is found depends on HashMap
   * iteration order.
   */
  private TechTransactionListener getTechTransactionListenerFor(TechUser user)
  {
    synchronized (tech_LOCK)
    {
      for (TechTransactionListener l : techTransListeners.values())
      {
        if (l.techUser.equals(user))
        {
          return l;
        }
      }

      return null;
    }
  }

  private void diagnoseConnection(NodeLink sock)
  {
    new ConnectionDiagnoseThread(sock).start();
  }

  /**
   * Writes the int 1 to confirm the server, then lets ConnectionDiagnosis run the rest of the
   * exchange on this thread. Errors are printed.
   */
  class ConnectionDiagnoseThread extends Thread
  {
    NodeLink sock;
    OutputStream out;
    InputStream in;

    public ConnectionDiagnoseThread(NodeLink sock)
    {
      super("ConnectionDiagnoseThread");
      this.sock = sock;
    }

    public void run()
    {
      System.out.println("Connection diagnosis requested from " + sock);
      this.out = sock.getOutputStream();
      this.in = sock.getInputStream();

      try
      {
        // Inform connecting node that we are real:
        StreamUtils.writeInt(sock.getOutputStream(), 1);
        sock.getOutputStream().flush();

        ConnectionDiagnosis diag = new ConnectionDiagnosis();
        // We then serve the remainder of the diagnostic connection and disconnect:
        diag.serveDiagnosis(sock);
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
    }
  }

  /**
   * Sends OLD_VERSION_ERROR, waits 5 seconds so the client can read it, then stops the link. The
   * calling thread is blocked for those 5 seconds.
   */
  public void badVersionConnected(NodeLink sock)
          throws IOException
  {
    StreamUtils.writeLong(sock.getOutputStream(), PC.OLD_VERSION_ERROR);
    sock.getOutputStream().flush();
    try
    {
      Thread.sleep(5000L);
    }
    catch (Exception ignored)
    {
    }
    sock.stop();
  }

  /**
   * Builds pairs of feature name and raw marker bytes, one pair per file in the trials directory
   * whose feature can be read. A missing directory gives an empty message. An error stops the loop
   * and returns the pairs gathered so far.
   */
  private Message getTrialMarkersMessage()
  {
    Message trialMarkers = new Message();
    try
    {
      TrialUtil tu = new TrialUtil(new File("configuration"));
      File markers = tu.getTrialsDir();
      File[] list = markers.listFiles();

      if (list != null)
      {
        for (File marker : list)
        {
          String feature = TrialUtil.getFeatureFromTrialMarker(marker);
          if (feature != null)
          {
            trialMarkers.append(feature);
            trialMarkers.append(tu.getRawLocalTrialMarker(feature));
          }
        }
      }
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }
    return trialMarkers;
  }

  /**
   * Full technician login: handshake, login message, password check, optional two-tier code
   * exchange, a result int, account details, and finally a multiplexed transaction server on
   * channel 0 with notifications on channel 1. A failed login or two-tier check writes -1 and
   * stops the link.
   */
  public void techConnected(NodeLink sock)
          throws IOException
  {
    if (CentralDebugging.TECH_CLIENT_HANDLING)
    {
      System.out.println("[TC Handling] Setting up security");
    }
    BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getTechMagicBuildDate());

    if (CentralDebugging.TECH_CLIENT_HANDLING)
    {
      System.out.println("[TC Handling] Security ready");
    }

    if (CentralDebugging.TECH_CLIENT_HANDLING)
    {
      System.out.println("[TC Handling] Reading login");
    }
    Message muser = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
    if (CentralDebugging.TECH_CLIENT_HANDLING)
    {
      System.out.println("[TC Handling] Got login");
    }

    // The login message holds, in order: username, password, group, session ID and remembered
    // two-tier key.
    String username = (String) muser.get(0);
    String pass = (String) muser.get(1);
    TrialLogger.logTrialAction("New technician login " + username);

    sock.setFriendlyName("Tech " + username);

    String group = muser.getAsString(2);
    long sessionID = muser.getAsLong(3);
    String twoTierKey = muser.getAsString(4);

    // A blank username or the text "null" becomes null, which doTechnicianLogin treats as a server
    // admin login.
    if ((username != null) && (username.trim().length() == 0))
    {
      username = null;
    }
    if ((username != null) && (username.equalsIgnoreCase("null")))
    {
      username = null;
    }

    // The group is normalised the same way, so a blank or "null" group means no group.
    if (group != null)
    {
      if (group.equalsIgnoreCase("null"))
      {
        group = null;
      }
      else if (group.trim().length() == 0)
      {
        group = null;
      }
    }

    Debugger.info("[Authentication] Valid tech connection attempt " + username + " (U=" + (username == null ? OemBranding.OEM_ADMIN_USERNAME : username) + ") (G=" + group + "), checking password...");

    boolean loginOK = false;
    TechUser loggedInUser = null;

    String ipAddress = null;
    try
    {
      ipAddress = sock.getHumanReadableTransportSpecificRemoteIdentifier();
      System.out.println("[ProxyServer] Incoming IP identified as " + ipAddress);
    }
    catch (Exception e)
    {
      System.out.println("[ProxyServer] Could not identify incoming connection source address (" + e.getMessage() + ")");
    }

    LoginType loginType = new LoginType();
    // doTechnicianLogin fills loginType while checking (for example, 1 for the server admin), and
    // techConnected later passes it to getTransientProperties.
    loggedInUser = doTechnicianLogin(ipAddress, username, pass, group, loginType);

    if (loggedInUser != null)
    {
      loginOK = true;
    }

    if (!loginOK)
    {
      if ((pass != null) && (pass.length() == 0))
      {
        Debugger.info("Password <empty>, disconnecting tech now");
      }
      else
      {
        Debugger.info("Password INCORRECT, disconnecting tech now");
      }
      // The short pause before writing -1 and the longer one before stopping slow down repeated
      // guesses and give the client time to read the refusal.
      try
      {
        Thread.sleep(300L);
      }
      catch (Exception ignored)
      {
      }

      StreamUtils.writeInt(sock.getOutputStream(), -1);
      sock.getOutputStream().flush();

      try
      {
        Thread.sleep(1000L);
      }
      catch (Exception ignored)
      {
      }
      try
      {
        sock.stop();
      }
      catch (Exception ignored)
      {
      }
      return;
    }

    try
    {
      sock.setFriendlyName("Tech " + loggedInUser.getDefaultName());
    }
    catch (Exception x)
    {
      x.printStackTrace();
    }

    Debugger.info("Password OK, tech connected");

    // Setup the Two Tier Authentication info
    boolean sendTwoTierKey = false;
    String twoTierKeyHostname = null;
    TechGroup loginGroup = loggedInUser.resolveChosenGroupToNamedGroup(ServerConfig.get().getGroupByName(group));
    boolean alreadyTwoTierVerified = false;

    // Two-tier checking applies when the resolved group has a valid two-tier setup, or when this
    // user is the server admin object itself (compared with ==) and admin two-tier is enabled and
    // valid.
    boolean isTechGroupTwoTier = loginGroup != null && loginGroup.isTwoTier && loginGroup.isValidTwoTierConfiguration();
    boolean isServerAdminTwoTier = ServerConfig.get().serverAdmin == loggedInUser && ServerConfig.get().adminTwoTierAuthentication && ServerConfig.get().isValidTwoTierAdminConfiguration();
    if (isTechGroupTwoTier || isServerAdminTwoTier)
    {
      // A valid remembered key for this user skips both the session ID check and the emailed code.
      boolean isTwoTierKeyValid = ProxyTwoTierKeyManager.getInstance().isValidKey(loggedInUser, twoTierKey);
      if (isTwoTierKeyValid)
      {
        System.out.println("[ProxyServer] Verfied user " + loggedInUser.login + " with two tier authentication key.");
      }
      else
      {
        // A session ID the client sends back is valid only if it is still registered under this
        // user and group. For example, user 7 in group 3 is looked up under "7-3", and the same
        // user with no group under "7-0".
        if (sessionID != 0)
        {
          System.out.println("[ProxyServer] Session ID is " + sessionID);
          // get the session key for this user
          int groupUniqueID = 0;
          if (loginGroup != null)
          {
            groupUniqueID = loginGroup.uniqueID;
          }
          String keyForUser = getKeyForUser(loggedInUser.uniqueID, groupUniqueID);
          alreadyTwoTierVerified = credentialsToSessionIDs.exists(keyForUser, sessionID);

          if (alreadyTwoTierVerified)
          {
            System.out.println("[ProxyServer] Verfied user " + loggedInUser.login + " with existing session.");
          }
        }
        else
        {
          System.out.println("[ProxyServer] No session ID passed in");
        }

        if (!alreadyTwoTierVerified)
        {
          try
          {
            // Every code sent during this login is kept, so an earlier unexpired code still
            // matches after a resend.
            ArrayList<TwoFactorCode> listOfCodes = new ArrayList<TwoFactorCode>();
            int failedCodeAttempts = 0;
            boolean allowRemember = false;
            String newCode;
            String emailAddress;

            if (isTechGroupTwoTier)
            {
              newCode = TwoTierAuthentication.sendAuthenticationCode(loggedInUser, loginGroup);
              emailAddress = loggedInUser.emailAddress;
              allowRemember = loginGroup.getTwoTierRememberMachine();
            }
            else
            {
              emailAddress = ServerConfig.get().adminTwoTierEmailAddress;
              newCode = TwoTierAuthentication.sendAuthenticationToAdmin(emailAddress);
              allowRemember = ServerConfig.get().adminTwoTierRememberMachine;
            }

            listOfCodes.add(new TwoFactorCode(newCode));

            boolean correctCodeReceived = false;
            // Each pass sends OK_TWOTIERREQUIRED and the email details again, then waits for
            // either a resend request or an answer.
            while (!correctCodeReceived)
            {
              // Send AuthRequired
              StreamUtils.writeInt(sock.getOutputStream(), PC.OK_TWOTIERREQUIRED);
              Message emailMessage = new Message();
              // Send Email Address
              emailMessage.append(emailAddress);
              emailMessage.append(allowRemember);
              BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), emailMessage);
              sock.getOutputStream().flush();

              // Wait for response
              Message readMessage = BCUtilMessenger.readMsg(bcu, sock.getInputStream());
              if (readMessage.getType() == PC.OK_TWOTIERRESENDCODE)
              {
                if (isTechGroupTwoTier)
                {
                  newCode = TwoTierAuthentication.sendAuthenticationCode(loggedInUser, loginGroup);
                }
                else
                {
                  newCode = TwoTierAuthentication.sendAuthenticationToAdmin(emailAddress);
                }
                listOfCodes.add(new TwoFactorCode(newCode));

                // The list includes the first code, so the fifth resend makes six codes and ends
                // the login. Four resends are allowed.
                if (listOfCodes.size() > 5)
                {
                  throw new Exception("Two tier authentication code retry limit reached. Terminating connection.");
                }
                continue;
              }
              else
              {
                String responseCode = readMessage.getNextString();
                sendTwoTierKey = readMessage.getNextBoolean();
                if (sendTwoTierKey)
                {
                  twoTierKeyHostname = readMessage.getNextString();
                }

                // Walks backwards so that removing an expired code does not shift the ones still
                // to be checked. Any unexpired code in the list can match.
                for (int i = listOfCodes.size() - 1; i >= 0; i--)
                {
                  TwoFactorCode code = listOfCodes.get(i);
                  if (code.hasExpired())
                  {
                    listOfCodes.remove(i);
                  }
                  else
                  {
                    correctCodeReceived = code.matches(responseCode);
                    if (correctCodeReceived)
                    {
                      break;
                    }
                  }
                }

                // A wrong answer, or one that arrives after every code has expired, counts as a
                // failure; the fifth failure ends the login.
                if (!correctCodeReceived)
                {
                  failedCodeAttempts++;
                  if (failedCodeAttempts >= 5)
                  {
                    throw new Exception("Two tier authentication code attempt limit reached. Terminating connection.");
                  }
                }
              }
            }

            // A client that arrived without a session ID gets a new secure one, which is
            // registered below and sent back in additionalMessage.
            if (sessionID == 0)
            {
              sessionID = SecurityUtil.nextSecureID();
            }

          }
          catch (Exception e)
          {
            System.out.println("[ProxyServer] Unable to send and process two tier authentication code (" + e.getMessage() + ")");
            e.printStackTrace();

            // Reached on either limit or on any I/O error during the exchange. The client gets -1,
            // and the link is stopped after 3 seconds.
            StreamUtils.writeInt(sock.getOutputStream(), -1);
            sock.getOutputStream().flush();

            try
            {
              Thread.sleep(3000L);
            }
            catch (Exception ignored)
            {
            }
            try
            {
              sock.stop();
            }
            catch (Exception ignored)
            {
            }
            return;
          }
        }
      }
    }

    // The success int 1 is followed, only when the client asked to be remembered, by a new
    // two-tier key for the host name it supplied.
    StreamUtils.writeInt(sock.getOutputStream(), 1);

    if (sendTwoTierKey)
    {
      StreamUtils.writeStringUTF8(sock.getOutputStream(), ProxyTwoTierKeyManager.getInstance().generateNewKey(loggedInUser, twoTierKeyHostname));
    }

    // The client reads these in this order: session ID, transient user properties, group host name
    // or "", oldest history date, LICENSE_MODE, monitorOnly, allowsManagement, trial markers.
    Message additionalMessage = new Message();
    additionalMessage.append(sessionID);
    TransientTechUser u = loggedInUser.getTransientProperties(loginGroup, loginType);
    additionalMessage.append(u.toMessage());
    String hostname = ServerConfig.get().getHostname(loginGroup);
    if (hostname != null)
    {
      additionalMessage.append(hostname);
    }
    else
    {
      additionalMessage.append("");
    }

    additionalMessage.append(historyRepository.getOldestSessionDate());
    additionalMessage.append(LICENSE_MODE);
    additionalMessage.append(monitorOnly);
    additionalMessage.append(allowsManagement);
    additionalMessage.append(getTrialMarkersMessage());
    BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), additionalMessage);
    sock.getOutputStream().flush();

    // Channels on the link: 0 carries transactions, 1 carries notifications, and 2 is used later
    // by CONNECT_TO and CONNECT_TO_MACHINE for session data.
    MultiplexerOutputStream mxout = new MultiplexerOutputStream(sock.getOutputStream());
    MultiplexerInputStream mxin = new MultiplexerInputStream(sock.getInputStream(), "Proxy-TechClientDemultiplexer");
    final OutputStream notifyOut = mxout.getOutputStream((short) 1);
    if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING)
           System.out.println("[GroupConcurrencyLimit] Creating tech transaction handler with group " + group + " = " + loginGroup);
    final TechTransactionListener techListener = new TechTransactionListener(sock, mxin, mxout, notifyOut, loggedInUser, loginGroup, bcu, sessionID);
    // Registered before the transaction server runs, so a reconnect presenting this ID can skip
    // two-tier once this listener exists.
    registerSessionID(loggedInUser, loginGroup, sessionID);

    boolean stateTrackingEnabled = Switches.SH_internalProxyServerStateTracking;

    try
    {
      InputStream in = mxin.getInputStream((short) 0, "Tech Server Plane");
      OutputStream out = mxout.getOutputStream((short) 0);
      BasicMTTransactionServer server = new BasicMTTransactionServer(in, out, techListener, 10, 10, false);
      // When the transaction server ends, ServerStopListener schedules removal of the session ID
      // three minutes later.
      server.addServerListener(new ServerStopListener());

      // DEBUGGER:
      if (Switches.SH_internalProxyServerStateTracking)
      {
        STATEMONITOR.buildCollectionsList(server, "Proxy-Tech-MTTransServer");
      }

      // Added under tech_LOCK so that notifyGeneric's snapshot includes this technician from now
      // on.
      synchronized (tech_LOCK)
      {
        techs.add(notifyOut);
        techTransListeners.put(notifyOut, techListener);
      }
      sock.addLinkStatusListener(new NodeLinkStatusAdapter()
      {
        public void linkDead(String reason)
        {
          ProxyServer.this.cleanupTechListener(notifyOut);
        }
      });
      notifyConcurrency();
    }
    catch (Throwable t)
    {
      // If setup fails, the session ID removal is scheduled and the listener is removed from both
      // maps.
      techListener.removeSessionID();
      cleanupTechListener(notifyOut);
    }
  }

  /**
   * Runs when a technician's transaction server stops. removeSessionID ignores repeat calls, so
   * this and other callers can both reach it safely.
   */
  class ServerStopListener implements TransactionServerListener
  {

    public void serverEnding(MTTransactionServer server, TransactionListener tl)
    {
      System.out.println("[ProxyServer] Transaction server has ended.");
      TechTransactionListener ttl = (TechTransactionListener) tl;
      ttl.removeSessionID();
    }
  }

  /**
   * A session ID of 0 means none and is not stored. Without a group, the key uses group 0, the
   * same as deregisterSessionID.
   */
  public void registerSessionID(TechUser loggedInUser, TechGroup loginGroup, long sessionID)
  {
    if (sessionID == 0)
    {
      return;
    }
    int groupID = 0;
    if (loginGroup != null)
    {
      groupID = loginGroup.uniqueID;
    }
    credentialsToSessionIDs.add(getKeyForUser(loggedInUser.uniqueID, groupID), sessionID);
  }

  public void deregisterSessionID(TechUser techUser, TechGroup loggedInContext, long sessionID)
  {
    System.out.println("[ProxyServer] Removing session " + sessionID);

    if (sessionID == 0)
    {
      System.out.println("[ProxyServer] SessionID 0 not removed");
      return;
    }

    if (loggedInContext != null)
    {
      credentialsToSessionIDs.remove(getKeyForUser(techUser.uniqueID, loggedInContext.uniqueID), sessionID);
    }
    else
    {
      credentialsToSessionIDs.remove(getKeyForUser(techUser.uniqueID, 0), sessionID);
    }
  }

  /**
   * For example, user 12 in group 5 gives "12-5".
   */
  private String getKeyForUser(int techUserId, int loggedInGroupId)
  {
    return techUserId + "-" + loggedInGroupId;
  }

    /**
     * 
     * @param technicianIPAddress
     * @param username username or null if ServerAdmin
     * @param pass
     * @param group
     * @param type
     * @return the logged in user, or null if the login failed (no reason is given)
     */
    public TechUser doTechnicianLogin(String technicianIPAddress,String username,String pass,String group,LoginType type){
        // Order of checks: each configured technician in config order, where the first successful
        // authenticate wins; then an anonymous login through the named group; and, when there is
        // no username or no password, the server password for the admin. The IP check runs
        // afterwards and can still turn a correct password into a failure.
        boolean loginOK=false;
        TechUser loggedInUser=null;
        if(username!=null && pass!=null&& pass.length()>0){
            TechUser techusers[]=ServerConfig.get().technicians;
            for(int i=0;i<techusers.length;++i){
                TechUser techuser=techusers[i];
                if(techuser.authenticate(username, pass, ServerConfig.get().getGroupByName(group), type)){
                    loginOK=true;
                    loggedInUser=techuser;
                    break;
                }
            }
            if(!loginOK&&group!=null){
                TechGroup g=ServerConfig.get().getGroupByName(group);
                if(g!=null){
                    //try anonymous login
                    TechUser techUser=new TechUser(TechUser.ANONYMOUS_ID,username,username,pass,null,true,false,true);
                    // The temporary anonymous user carries only the chosen group, so the group's
                    // own authenticate can check the credentials. It succeeds only when the group
                    // allows anonymous logins.
                    techUser.setGroups(new TechGroup[]{g});
                    if(g.allowAnonymousLogins&& g.authenticate(username, pass,type,techUser)){
                        loginOK=true;
                        loggedInUser=techUser;
                    }
                }
            }
        }else{
            //not a technician at all, check ServerAdmin now
            if(pass.equals(ServerConfig.get().serverPassword)){
                // Login type 1 marks a server admin login for later use by getTransientProperties.
                type.loginType=1;
                loggedInUser=ServerConfig.get().serverAdmin;
                loginOK=true;
            }
        }

        //check the ip address
        if(technicianIPAddress==null){
            // An unknown source address fails the login even with correct credentials.
            loginOK=false;
        }else if(!technicianIPAddress.equals("localhost")&&!technicianIPAddress.equals("127.0.0.1")&&!technicianIPAddress.equals("local")){
            //not a local login
            if(!ServerConfig.get().isTechAllowed(technicianIPAddress)){
                if(username==null)
                    System.out.println("[Proxy Server] Tech restrictions dictate that ServerAdmin's IP address of "+technicianIPAddress+" is forbidden.");
                else
                    System.out.println("[Proxy Server] Tech restrictions dictate that "+username+"'s IP address of "+technicianIPAddress+" is forbidden.");
                    
                loginOK=false;
            }
        }

        if(loginOK){
            return loggedInUser;
        }else{
            //log a failed technician login
            if(username==null||username.equals(OemBranding.OEM_ADMIN_USERNAME)||username.length()==0)
                group=null;
            // For the admin, or when only one relevant group exists, the logged failure carries no
            // group name.
            if(ServerConfig.get().getRelevantGroupCount()==1)
                group=null;
            FailedTechLoginEvent event=FailedTechLoginEvent.createEvent(username,group,technicianIPAddress);
            LoggingFramework.INSTANCE.logEvent(event);
            return null;
        }

    }

    /**
     * carry out the initial handshake where the BCUtil instance is negotiated between the client and server
     * 
     * @param sock
     * @param serverEcho
     * @return
     * @throws IOException
     */
    public BCUtil echoAndHandshake(NodeLink sock,long serverEcho) throws IOException{

        //send the server echo
        StreamUtils.writeLong(sock.getOutputStream(), serverEcho);
        // The client sees its own connection value echoed back before the handshake begins.
        sock.getOutputStream().flush();

        BCUtil bcu=new BCUtil();
        // Each connection gets its own BCUtil holding the server key pair and the recovery key,
        // which is null when service recovery is disabled.
        bcu.setServerRsaKeyPair(rsakeys, getGlobalRecoveryKey());
        bcu.handshake(sock.getInputStream(), sock.getOutputStream(), false,null);

        return bcu;
    }

    /**
     * Older key exchange. It sends the two public key strings, reads a client symmetric key of up
     * to 50000 bytes encrypted to that key, decrypts it, and sends back a new random key encrypted
     * under the client's key. The Blowfish it returns is keyed with that new key.
     */
    public Blowfish echoAndExchangeKeys(NodeLink sock,long serverEcho) throws IOException{

        //send the server echo
        StreamUtils.writeLong(sock.getOutputStream(), serverEcho);
        sock.getOutputStream().flush();

        //send our public key
        OutputStream fout=sock.getOutputStream();
        String[] mypub=SecurityUtil.getMyPublicKey();

        StreamUtils.writeStringUTF8(fout, mypub[0]);
        StreamUtils.writeStringUTF8(fout, mypub[1]);
        fout.flush();

        //customer then sends us a new symmetric key to use for comms
        byte bkey[]=StreamUtils.readNBytes(sock.getInputStream() , 50000);
        bkey=SecurityUtil.getMyRSADecryptor().decrypt(bkey);

        Blowfish bfish=new Blowfish();
        bfish.init(bkey);
        //send our own new random symmetric key
        byte newkey[]=SecurityUtil.generateSymmetricKey();
        byte enckey[]=bfish.encryptSecure(newkey, 0, newkey.length, true);
        StreamUtils.writeBytes(fout, enckey);

        bfish=new Blowfish();
        bfish.init(newkey);
        return bfish;
    }
    /**
     * With the queue password enabled, only an exact, case-sensitive match passes and null fails.
     * With it disabled, every caller passes.
     */
    private boolean checkQueuePassword(String customerSuppliedPassword) {
        if (ServerConfig.get().enabledQueuePassword) {
            if (customerSuppliedPassword==null){
                //no password
                return false;
            }
            if (customerSuppliedPassword.equals(ServerConfig.get().queuePassword)){
                return true;
            } else {
                return false;
            }
        } else {
            //no password required
            return true;
        }
    }
    /**
     * Inside an {@link AccessHandler} there is a check for a remote user requesting access. 
     * 
     * This thread watches that request. If the remote user cancels the request, then the connection is stopped.
     *
     */
    class RequestConnectionShutdowner extends Thread{
        /**
         * Set by die() or when a cancellation is found; each 5-second check reads it under the
         * object's lock.
         */
        private boolean die=false;
        private String customerID;
        private NodeLink sock;
        public RequestConnectionShutdowner(NodeLink sock,String customerID){
            super("RequestConnectionShutdowner");
            this.customerID=customerID;
            this.sock=sock;
        }
        /**
         * Every 5 seconds checks whether the technician cancelled the request for this customer
         * ID. If so, it stops the waiting link, which ends the blocked read in customerConnected.
         */
        public void run(){
            while(true){

                if(die){
                    break;
                }else{
                    try {
                        sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                synchronized(this){
                    if(!die){
                        if(AccessHandler.INSTANCE.hasRequestBeenCancelled(customerID)){
                            System.out.println("[ProxyServer] Request for connection to "+customerID+" has been cancelled.");
                            die=true;
                            try{sock.stop();}catch(Throwable x){}
                        }
                    }else{
                        break;
                    }
                }
            }
        }
        public void die(){
            synchronized(this){
                die=true;
            }
        }
    }


    /**
     * Case of a customer, service guide, or demonstrator connecting
     * 
     * @param sock
     * @throws IOException 
     */
    public void customerConnected(NodeLink sock) throws IOException{

        // Handles customers, access machines and presentations. After the handshake it reads one
        // info message, checks invitation or password for support customers, asks the machine's
        // user for approval when a technician requested it, replies with session options, and
        // parks the link in customerRegistry until a technician connects.
        BCUtil bcu=echoAndHandshake(sock,BuildDateUtil.getCustMagicBuildDate());
        Debugger.info("[NewConnection] Valid customer/sg/sd connection attempt");

        Message info=BCUtilMessenger.readMsg(bcu,sock.getInputStream());

        String invitationID=null;
        Invitation invitation=null;

        int index=0;
        // Only an invitation connect puts the invitation ID ahead of the customer data in the info
        // message.
        if(info.getType()==PC.CUSTOMER_CONNECT_INVITATION){
            invitationID=info.getNextString();
        }

        Customer customer=new Customer(info.getNextMessage());


        sock.setFriendlyName("CustSession "+customer.getUsefulHumanReadableName());

        //determine the IP of this customer
        try {
            customer.setWanIP(sock.getHumanReadableTransportSpecificRemoteIdentifier());
        } catch (Exception e1) {
            customer.setWanIP("-");
            e1.printStackTrace();
        }



        //skip fields that are not used here
        info.getNextString();
        // The three skipped fields are a string, an int and a string; the password, technician
        // filter, group filter and permission flag follow them in that order.
        info.getNextInt();
        info.getNextString();

        String password=null;
        if(info.length()>index)
            password = info.getNextString();
        String technicianFilter=null;
        if(info.length()>index)
            technicianFilter=info.getNextString();
        String techGroupFilter=null;
        if(info.length()>index)
            techGroupFilter=info.getNextString();
        boolean mustRequestPermissions=info.getNextBoolean();

        boolean techPresenceDialog=false;

        // Three kinds of connection: presentation attendees, support customers, and anything else,
        // which is treated as a remote access machine.
        if(customer.isDemo()){
            TrialLogger.logTrialAction("Presentation session started");
            sock.setFriendlyName("DemoCust "+customer.getUsefulHumanReadableName());
            try{
                String presentationName=customer.getValue("SDemoName",true);
                sock.setFriendlyName("DemoCust "+presentationName);
            }catch(Throwable x){
                //no presentation name
            }
            techPresenceDialog=false;
        }else if (customer.isSH()){
            TrialLogger.logTrialAction("Remote support client connected");

            if(invitationID!=null){
                //try to find an invitation for this customer
                try {
                    // A valid invitation fills in the customer details and overrides the filters
                    // the client sent. A missing or expired invitation gets its own reply, and the
                    // method returns without stopping the link.
                    invitation = InvitationHandler.INSTANCE.getInvitation(invitationID,true);
                    invitation.applyDetailsTo(customer);
                    if (invitation.hasTechnicianFilter()){
                        technicianFilter = invitation.getTechnicianFilter();
                    }
                    if (invitation.hasTechnicianGroupFilter()){
                        techGroupFilter = invitation.getTechnicianGroupFilter();
                    }
                } catch (NoSuchInvitationException e) {
                    Message badPasswordMessage = new Message(PC.BAD_INVITATION_MESSAGE);
                    BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), badPasswordMessage);
                    return;
                } catch (InvitationHandler.ExpiredInvitationException e) {
                    Message badPasswordMessage = new Message(PC.EXPIRED_INVITATION_MESSAGE);
                    BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), badPasswordMessage);
                    return;
                }
            }



            // The queue password is ignored when the customer came with a valid invitation.
            if(!checkQueuePassword(password)&&invitation==null){
                //send bad password
                Message badPasswordMessage = new Message(PC.BAD_PASSWORD_MESSAGE);
                BCUtilMessenger.writeMsg(bcu, sock.getOutputStream(), badPasswordMessage);
                return;
            }


            techPresenceDialog=ServerConfig.get().remoteCustomersTechPresence;
        }else{
            TrialLogger.logTrialAction("Remote Access session started");
            //customer wants to connect to a computer
            techPresenceDialog=ServerConfig.get().remoteMachinesTechPresence;
            // Both lookups remove the entry they find, so a technician's request is acted on by
            // one connection only.
            String technicianWhoIsRequestingAccess=AccessHandler.INSTANCE.didATechnicianRequestAccess(customer.getCustomerID());
            if(technicianWhoIsRequestingAccess!=null){
                System.out.println("[ProxyServer] Technician "+technicianWhoIsRequestingAccess+" has requested access.");
            }else{
                if(mustRequestPermissions){
                    technicianWhoIsRequestingAccess=AccessHandler.INSTANCE.didATechnicianRequestConnection(customer.getCustomerID());
                    System.out.println("[ProxyServer] Service dictates that "+technicianWhoIsRequestingAccess+" must request access.");
                }
            }

            if(technicianWhoIsRequestingAccess!=null){
                //ask client if it's ok
                RequestConnectionShutdowner requestManager=new RequestConnectionShutdowner(sock,customer.getCustomerID());
                // Watches for a cancellation by the technician while this thread is blocked
                // waiting for the user's answer.
                requestManager.start();
                try{
                    Message requestConnection=new Message(PC.REQUEST_ACCESS);
                    requestConnection.append(technicianWhoIsRequestingAccess);
                    System.out.println("[ProxyServer] Sending connection request");
                    BCUtilMessenger.writeMsg(bcu,sock.getOutputStream(),(requestConnection));

                    Message response=BCUtilMessenger.readMsg(bcu,sock.getInputStream());
                    System.out.println("[ProxyServer] Received connection response ("+response.getType()+")");
                    // A reply of type REQUEST_ACCESS means the user approved. Anything else
                    // records a denial that the CONNECT_TO_MACHINE wait loop picks up as
                    // REQUEST_ACCESS_DENIED.
                    if(response.getType()==PC.REQUEST_ACCESS){
                        //ok!

                    }else{
                        //fail
                        AccessHandler.INSTANCE.denyAccessForMachine(customer.getCustomerID());
                        System.out.println("[ProxyServer] Access to "+customer+" denied by remote user.");
                        return;
                    }
                }finally{
                    // Stops the watcher whether the user approved, refused or the read failed.
                    requestManager.die();
                }
            }

        }

        //we need to inform the customer if there is a tech presence (interactive or SH) dialog
        Message serv_info=new Message(info.getType());
        // The reply reuses the type of the info message, then carries the presence flag, the
        // invitation when there is one, and the end-of-session settings.
        serv_info.append(techPresenceDialog);
        if (invitation!=null){
            serv_info.append(invitation.toMessage());
        }
        //append the ESO settings to the return message
        appendEndOfSessionOption(serv_info);
        BCUtilMessenger.writeMsg(bcu,sock.getOutputStream(),(serv_info));

        Debugger.info("[NewConnection] Customer/sg/sd connection: "+customer);
        // The link and its BCUtil stay in the registry until CONNECT_TO or CONNECT_TO_MACHINE
        // removes them with getConnectionAndRemove.
        customerRegistry.customerWaiting(customer,technicianFilter,techGroupFilter,sock,bcu);
        if(customer.isDemo()){
            dhandler.incomingSDemoConnection(customer);
        }
        if(Switches.SH_internalProxyServerStateTracking)
            STATEMONITOR.buildCollectionsList(customer,"Proxy-Customer");

        notifyCustomerListChanged();
    }


    /**
     * Always appends the option string; the three URLs follow only when the option is exactly
     * "URL". The reader must therefore check the option before reading further.
     */
    private void appendEndOfSessionOption(Message endofsessionMsg) {

        String endOfSessionOption=ServerConfig.get().endOfSessionOption;
        endofsessionMsg.append(endOfSessionOption);

        if (endOfSessionOption!=null&&endOfSessionOption.equals("URL")){
            endofsessionMsg.append(ServerConfig.get().endOfSessionURL);
            endofsessionMsg.append(ServerConfig.get().endOfSessionURLSupport);
            endofsessionMsg.append(ServerConfig.get().endOfSessionURLAccess);
        }

    }

    /**
     * First half of a patch request, waiting for the second link with the same ID. It is treated
     * as stale 60 seconds after creation.
     */
    class Patch{
        Long id;
        int fwd;
        int conv;
        NodeLink sock;
        long created=System.currentTimeMillis();
        String nodeAssoc;
        Patch(Long id,int fwd,int conv,NodeLink sock,String nodeAssoc){
            this.id=id;
            this.fwd=fwd;
            this.conv=conv;
            this.sock=sock;
            this.nodeAssoc=nodeAssoc;
        }
        boolean valid(){
            if(System.currentTimeMillis()-created<60000)
                return true;
            return false;
        }
    }

    /**
     * Counts the live sessions that have a link whose target node UID equals the given node, and
     * sets fcheck as each one's concurrency forward. A piper waits for this forward to finish
     * before it releases its session count. Support and access lists are scanned under two
     * separate acquisitions of live_LOCK.
     */
    public int associateConcurrencyWithFwd(String associateNode,ForwardCheck fcheck){
        int count=0;
        synchronized(this.live_LOCK){
            Iterator<ShConcurrencyPiper> it=sh_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.associateFwdID(associateNode,fcheck))
                    ++count;
            }
        }
        synchronized(this.live_LOCK){
            Iterator<SgConcurrencyPiper> it=sg_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.associateFwdID(associateNode,fcheck))
                    ++count;
            }
        }
        return count;
    }
    /**
     * Like associateConcurrencyWithFwd, but adds fcheck to the sessions' linked forwards, which
     * are terminated when the session ends but not waited for.
     */
    public int associateSessionWithFwd(String associateNode,ForwardCheck fcheck){
        int count=0;
        synchronized(this.live_LOCK){
            Iterator<ShConcurrencyPiper> it=sh_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.linkFwdID(associateNode,fcheck))
                    ++count;
            }
        }
        synchronized(this.live_LOCK){
            Iterator<SgConcurrencyPiper> it=sg_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.linkFwdID(associateNode,fcheck))
                    ++count;
            }
        }
        return count;
    }
    /**
     * Add an association between the given associatenode and a UDP patch forward id
     * @param associateNode
     * @param udpfwdNodeID
     * @return how many sessions are linked by this operation
     */
    public int associateSessionWithUdpFwd(String associateNode,int udpfwdNodeID){
        // Each matching session records the UDP forward ID, and killFwds later deletes that rule
        // from fwdRules.
        int count=0;
        synchronized(this.live_LOCK){
            Iterator<ShConcurrencyPiper> it=sh_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.linkUdpFwdID(associateNode,udpfwdNodeID))
                    ++count;
            }
        }
        synchronized(this.live_LOCK){
            Iterator<SgConcurrencyPiper> it=sg_live_list.iterator();
            while(it.hasNext()){
                ConcurrencyPiper cpipe=it.next();
                if(cpipe.linkUdpFwdID(associateNode,udpfwdNodeID))
                    ++count;
            }
        }
        return count;
    }
    /**
     * Time of the last sweep of stale patch halves.
     */
    long patchesLastCleared=System.currentTimeMillis();
    Object patches_LOCK=new Object();
    /**
     * Accessed only under patches_LOCK, since HashMap itself is not synchronised.
     */
    HashMap<Long,Patch> patches=new HashMap<Long,Patch>();//unsynchronized

    /**
     * Joins two links that present the same patch ID. The first link is stored and left open. The
     * second one removes it, attaches the new forward to any sessions named by either side,
     * patches the two transports together, and then signals both ends that the forward is ready.
     */
    public void patchConnected(NodeLink sock) throws IOException{
        sock.setFriendlyName("NonUdpPatch");
        StreamUtils.writeLong(sock.getOutputStream(), BuildDateUtil.getPatchMagicBuildDate());
        sock.getOutputStream().flush();

        InputStream in=sock.getInputStream();
        // The patch header holds, in order: patch ID (long), forward ID (int), conversation ID
        // (int), association node (UTF-8) and base-patch flag (boolean).
        Long patchID=new Long(StreamUtils.readLong(in));
        int fwdID=StreamUtils.readInt(in);
        int convID=StreamUtils.readInt(in);
        String associateNode=StreamUtils.readStringUTF8(in);
        boolean isBasePatch=StreamUtils.readBoolean(in);


        Patch patch;
        synchronized(patches_LOCK){
            patch=patches.get(patchID);
            if(patch==null){
                System.out.println("[ProxyServer] Patch request "+patchID+" (="+associateNode+")");
                //first end of request
                patch=new Patch(patchID,fwdID,convID,sock,associateNode);
                patches.put(patchID,patch);
                //check all patch requests are still valid
                if(System.currentTimeMillis()-patchesLastCleared>30000){
                    // Stale halves are swept only when a new first half arrives, and at most once
                    // every 30 seconds. A half left alone for 90 seconds is stopped at the next
                    // sweep after that.
                    patchesLastCleared=System.currentTimeMillis();
                    Patch vals[]=patches.values().toArray(new Patch[0]);
                    for(int i=0;i<vals.length;++i){
                        Patch p=vals[i];
                        if(!p.valid()){
                            patches.remove(p.id);
                            try{p.sock.stop();}catch(Exception x){}
                        }
                    }
                }
                return;
            }else{
                //removing patch keeps hashtable from only getting bigger
                patches.remove(patchID);
            }
        }
        //patch source and destination
        System.out.println("[ProxyServer] "+patchID+" Patching (="+associateNode+")");
        NodeLink target=patch.sock;

        Node sockNode=sock.getMyNode();
        Node targetNode=target.getMyNode();


        ForwardCheck fcheck=new ForwardCheck();

        //associate the forward with the sessions of the given nodes
        int tot=0;
        // Both sides' association nodes are tried. A base patch becomes the sessions' concurrency
        // forward; any other patch is only linked to them.
        if(patch.nodeAssoc.length()>0){
            if(isBasePatch){
                tot+=associateConcurrencyWithFwd(patch.nodeAssoc,fcheck);
            }else{
                tot+=associateSessionWithFwd(patch.nodeAssoc,fcheck);
            }
        }
        if(associateNode.length()>0){
            if(isBasePatch){
                tot+=associateConcurrencyWithFwd(associateNode,fcheck);
            }else{
                tot+=associateSessionWithFwd(associateNode,fcheck);
            }
        }
        boolean showAssoc=false;
        if(patch.nodeAssoc.length()>0||associateNode.length()>0){
            System.out.println("[ProxyServer] "+patchID+" Patch associated with "+(isBasePatch?"conc":"sess")+" of "+tot+" sessions");
            showAssoc=true;
        }else{
            System.out.println("[ProxyServer] "+patchID+" Patch provided no association");
        }

        try{
            // Connects the two transports on their forward and conversation IDs. The failure is
            // printed, and the ready messages below are still attempted.
            NodeLink.patchTransportsAndCloseNL(sock,convID , fwdID, target, patch.conv, patch.fwd, fcheck);
        }catch(Exception x){
            x.printStackTrace();
        }

        if(showAssoc)
            System.out.println("[ProxyServer] "+patchID+" Patch and "+tot+" sessions associated with forwards "+fcheck);

        //notify the source and target nodes that the fwds we have requested are now ready to handle messages
        try{
            System.out.println("[ProxyServer] "+patchID+" Notifying all parties that forward "+patchID+" (fwd "+fwdID+") is ready");
            // Each node receives a zero-filled payload on its own forward conversation, with a
            // 30-second send timeout, as the ready signal.
            sockNode.sendToSpecific(new byte[123], sock.getTargetNode(), new NodeLinkConversation(fwdID), 30000);
            targetNode.sendToSpecific(new byte[123], target.getTargetNode(), new NodeLinkConversation(patch.fwd), 30000);
            System.out.println("[ProxyServer] "+patchID+" Notified all parties that forward "+patchID+" (fwd "+patch.fwd+") is ready");
        }catch(Exception x){
            x.printStackTrace();
        }
    }

    public void bigPipeConnected(NodeLink sock) throws IOException{
        BCUtil bcu=echoAndHandshake(sock,BuildDateUtil.getBigPipeMagicBuildDate());
        System.out.println("[BigPipeHandler] Valid BigPipe connection attempt "+sock);
        Message login=BCUtilMessenger.readMsg(bcu,sock.getInputStream());
        OutputStream out=sock.getOutputStream();
        // The first string of the login message must equal the server password. The client then
        // gets 1; otherwise it gets -1, a 3.5-second pause and a stopped link.
        if(login.getNextString().equals(ServerConfig.get().serverPassword)){
            System.out.println("[BigPipeHandler] connection attempt accepted "+sock);
            StreamUtils.writeInt(out,1);//OK
            out.flush();
        }else{
            StreamUtils.writeInt(out,-1);//NO!!!
            out.flush();
            try{
                //don't spam
                Thread.sleep(3500);
            }catch(Exception x){}
            sock.stop();
            return;
        }
        // The handler takes over the link and its BCUtil from here.
        new BigPipeHandler(sock,bcu);
    }

	/**
	 * Added as a link status listener by markLoginIfNecessary. When the technician's link dies, it
	 * logs a logout event with the formatted time since login and updates the statistics.
	 */
	class TechnicianLogoutLog implements NodeLinkStatusListener {

		long since;

		public boolean joined = false;

		private TechUser techUser;
		private String remoteAddress;

		public TechnicianLogoutLog(TechUser techUser, String remoteAddress) {

			this.techUser = techUser;
			this.remoteAddress = remoteAddress;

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

	/**
	 * Runs 180 seconds after removeSessionID and unregisters the listener's session ID, after
	 * which that ID no longer skips two-tier checks.
	 */
	class DelayedSessionTask extends TimerTask {
		private TechTransactionListener techListener;

		public DelayedSessionTask(TechTransactionListener techTransactionListener) {
			techListener = techTransactionListener;
		}

		public void run() {
			synchronized (this) {
				if (techListener != null) {
					techListener.cleanupSessionID();
				}
			}

			System.out.println("[DelayedSessionRemover] Cleaned up " + techListener);
		}
	}

	/**
	 * Handles a service connecting back for a mini session. It reads an activity string of up to
	 * 50000 bytes and registers the proxy under it. If a technician is already waiting for that
	 * activity, it tells that technician the session is ready, along with the machine's version.
	 */
	@Override
	public void serviceConnected(NodeLink sock) throws IOException {
		BCUtil bcu = echoAndHandshake(sock, BuildDateUtil.getServiceMagicBuildDate());
		Debugger.info("Valid sg service connection attempt");

		InputStream in = sock.getInputStream();
		OutputStream out = sock.getOutputStream();

		String activity = StreamUtils.readNStringUTF8(in, 50000);

		MiniSessionProxy proxy = new MiniSessionProxy(sock, in, out, bcu, activity, minis);

		MiniSessionWait techwait = minis.addMiniSession(activity, proxy);

		// If a technician was waiting for this activity, notify them
		if (techwait != null) {
			Message m = new Message(PC.NOTIFY_MINI_SESSION_READY);
			m.append(activity);
			String version = machineRegistry.getVersionOf(techwait.machineID);
			if (version == null) {
				// "3.6" is sent when the registry has no version for the machine.
				version = "3.6";
			}
			m.append(version);
			notifySpecific(m, techwait.tech);
		}
	}

	/**
	 * Offers the change to every connected technician from a snapshot. Each listener sends it only
	 * if subscribed to the machine, and includes the expensive data only for technicians with an
	 * expensive subscription to it.
	 */
	@Override
	public void notifyMachineDataChanged(String id) {
		try {
			Machine machine = machineRegistry.getMachineByID(id);

			Object all[];
			int i;

			synchronized (tech_LOCK) {
				all = techTransListeners.values().toArray();
			}

			for (i = 0; i < all.length; i++) {
				TechTransactionListener tech = (TechTransactionListener) all[i];
				tech.machineDataChanged(id, machine, tech.isSubscribedToExpensiveThumbs(id));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Sent only when the machine is known, and only to technicians allowed to see it.
	 */
	public void notifyBasicFilterableInfoChanged(String id) {
		try {
			if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
				DDLog.log(id, "Notifying machine filterable info changed " + id);
			}

			Message m = new Message(PC.NOTIFY_MACHINE_FILTERABLE_CHANGED);

			Machine machine = machineRegistry.getMachineByID(id);
			if (machine != null) {
				m.append(machine.toMessage());
				notifyGeneric(m, machine);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Each machine and session notice below is filtered by notifyGeneric to technicians who can
	 * see the machine involved.
	 */
	@Override
	public void notifySessionAdded(String id, AccessSession session) {

		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine online " + id);
		}

		Message m = new Message(PC.NOTIFY_SESSION_ADDED);

		m.append(session.toMessage());
		notifyGeneric(m, session.getMachine());

	}
	@Override
	public void notifySessionRemoved(String id, AccessSession session) {

		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine online " + id);
		}

		Message m = new Message(PC.NOTIFY_SESSION_REMOVED);

		m.append(session.toMessage());
		notifyGeneric(m, session.getMachine());
	}

	public void notifyOnline(String id, Machine machine) {

		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine online " + id);
		}

		Message m = new Message(PC.NOTIFY_MACHINE_ONLINE);

		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyOffline(String id, Machine machine) {

		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine offline " + id);
		}

		Message m = new Message(PC.NOTIFY_MACHINE_OFFLINE);

		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyAdded(String id, Machine machine) {


		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine added " + id);
		}

		Message m = new Message(PC.NOTIFY_MACHINE_ADDED);

		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	public void notifyRemoved(String id, Machine machine) {

		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log(id, "Notifying machine removed " + id);
		}

		Message m = new Message(PC.NOTIFY_MACHINE_REMOVED);

		m.append(machine.toMessage());
		notifyGeneric(m, machine);
	}

	/**
	 * Carries no data and goes to every technician; clients react by asking for the list again.
	 */
	public void notifyCustomerListChanged() {


		if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
			DDLog.log("", "Notifying customer list changed");
		}

		Message m = new Message(PC.NOTIFY_LISTCHANGED);
		notifyGeneric(m, null);
	}

	public void notifyBigScreenArrived(Machine mach) {

		{
			Message m = new Message(PC.NOTIFY_BIGSCREEN);
			m.append(mach.getMachineID());
			notifyGeneric(m, mach);
		}
	}

	public void notifyCustomerLiveChanged() {
		Message m = new Message(PC.NOTIFY_CUSTOMER_LIVECHANGED);
		notifyGeneric(m, null);		
	}
	
	/**
	 * MachineChange.INSTANCE is this server, set in the constructor, so the call is routed on by
	 * machine ID when a MachineChange instance exists.
	 */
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
		Message m = new Message(PC.NOTIFY_WARNING);
		m.append(warnMessage);
		notifyGeneric(m, null);		
	}

	/**
	 * Writes straight to the technician's notification stream on the calling thread rather than
	 * queueing like notifySpecific. A write failure removes the listener and rethrows.
	 */
	public void notifyHistory(TechTransactionListener tech, boolean initialSetup, ArrayList<AbstractSession> sessions) throws IOException {
		Message m = new Message(PC.NOTIFY_HISTORY);
		m.append(initialSetup);
		m.append(sessions.size());
		for (int i = 0; i < sessions.size(); i++) {
			AbstractSession session = sessions.get(i);
			if (session != null) {
				m.append(session.toMessage());
			}
		}
		try {
			BCUtilMessenger.writeMsg(tech.bcu, tech.notifyOut, m);
		} catch (IOException x) {
			x.printStackTrace();
			cleanupTechListener(tech.notifyOut);
			throw x;
		}
	}

	/**
	 * Runs with tech_LOCK held, and cleanupTechListener takes the same lock again, which Java's
	 * reentrant monitors allow. It iterates over a copied key array so entries can be removed
	 * during the loop. The printed total counts down from the size before the sweep.
	 */
	private void clearDeadTechListeners() {
		synchronized (tech_LOCK) {
			int size = techTransListeners.size();
			for (Object o : techTransListeners.keySet().toArray()) {
				OutputStream notifyOut = (OutputStream) o;
				TechTransactionListener listener = techTransListeners.get(notifyOut);
				if (!listener.isAlive()) {
					System.out.println("[ProxyServer] Cleaned dead tech listener " + listener.getTechUser() + " Total:" + size--);
					cleanupTechListener(notifyOut);
				}
			}
		}
	}

	/**
	 * The two lists are cleared under tech_LOCK, but the history cleanup runs outside it.
	 */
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

		historyRepository.cleanup(notifyOut);

	}

	/**
	 * Queues the write on the technician's own pool. When the pool refuses the task, the failure
	 * is logged. The dead-listener sweep runs only if reading the technician's name for that log
	 * line throws.
	 */
	private void notifySpecific(Message m, TechTransactionListener tech) {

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

	/**
	 * Write errors are swallowed; dead listeners are removed by the periodic sweep instead.
	 */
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
				BCUtilMessenger.writeMsg(bcu, notifyOut, m);
			} catch (Exception x) {
			}
		}
	}

	private void notifyGeneric(Message m, Machine machine) {
		notifyGeneric(m, machine, null);
	}

	Object techClear_LOCK = new Object();
	/**
	 * The first sweep is allowed 10 seconds after construction; each sweep then pushes the next
	 * one 60 seconds later.
	 */
	long nextTechsClear = SafeClock.currentTimeMillis() + 10 * 1000;

	/**
	 * Rate-limits clearDeadTechListeners. For example, with calls at t+11 s and t+40 s, only the
	 * first one sweeps, and the next sweep is allowed after t+71 s.
	 */
	private void checkClearDeadTechListeners() {
		synchronized (tech_LOCK) {
			if (SafeClock.currentTimeMillis() > nextTechsClear) {
				nextTechsClear = SafeClock.currentTimeMillis() + 60 * 1000;
				clearDeadTechListeners();
			}
		}
	}

	/**
	 * Sends to each technician in a snapshot of techs. With a machine given, only technicians who
	 * can see that machine are included, and ignoreTechnician lets the technician who caused an
	 * alert change skip the echo. A listener removed after the snapshot gives a null ttl, and the
	 * resulting exception lands in the catch, which removes the stream again.
	 */
	private void notifyGeneric(Message m, Machine machine, TechTransactionListener ignoreTechnician) {
		ArrayList<OutputStream> mytechs = new ArrayList<OutputStream>();
		synchronized (tech_LOCK) {
			// clear out dead techs before taking a snapshot of the list
			checkClearDeadTechListeners();
			mytechs.addAll(techs);
		}

		for (int i = 0; i < mytechs.size(); i++) {
			OutputStream out = mytechs.get(i);
			try {
				boolean send = false;

				TechTransactionListener ttl = techTransListeners.get(out);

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
				cleanupTechListener(out);
			}
		}
	}
	
	
	/**
	 * Per-technician state: the link, the multiplexer streams, the BCUtil, the user and group, a
	 * notification pool, the session ID and the machine subscriptions. It decrypts and dispatches
	 * each transaction through doTechTransaction.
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
		 * Random ID copied into RunPusher requests, so machine run responses can be sent back to
		 * this technician.
		 */
		long techListenerID = BCUtil.getSecureRandom().nextLong();

		public long getTechListenerID() {
			return techListenerID;
		}

		/**
		 * Guards both subscription maps. The maps are used as sets of machine IDs.
		 */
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
			// Each technician has its own notification pool, so writes for a slow technician queue
			// there and not on the thread that raised the event.
			this.tp = new OnDemandThreadPool("Notify-" + techUser.getDefaultName(), 1, 100, 5);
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

		/**
		 * Unknown machine IDs are ignored. Otherwise thumbnails are requested at once and the
		 * machine's expensive data is offered, which is sent only if the machine is also in the
		 * basic subscription.
		 */
		public void subscribeToExpensive(String mid) {
			synchronized (subscription_LOCK) {
				Machine m = machineRegistry.getMachineByID(mid);
				if (m == null) {
					return;
				}
				subscriptionEx.put(mid, mid);
				if (CentralDebugging.MUPLOAD_ALL || Switches.SH_1501_debuggingTechSizes) {
					System.out.println(techUser.getDefaultName() + " Subscribed to expensive updates on " + subscriptionEx.size() + " machines");
				}

				requestThumbInfoIfMonitoring("SubscribeEx", mid);
				machineDataChanged(mid, m, true);
			}
		}

		/**
		 * Thumbnails are requested only when the machine is also in the expensive subscription.
		 */
		public void subscribeTo(String mid) {
			synchronized (subscription_LOCK) {
				subscription.put(mid, mid);
				if (CentralDebugging.MUPLOAD_ALL || Switches.SH_1501_debuggingTechSizes) {
					System.out.println(techUser.getDefaultName() + " Subscribed to basic updates on " + subscription.size() + " machines");
				}
				if (isSubscribedToExpensiveThumbs(mid)) {
					requestThumbInfoIfMonitoring("Subscribe", mid);
				}
			}

		}

		public String[] getAllSubscribed() {
			synchronized (subscription_LOCK) {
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

		/**
		 * Only machines in the basic subscription are sent. includeAll selects the expensive form
		 * of the machine message.
		 */
		public void machineDataChanged(String mid, Machine m, boolean includeAll) {
			synchronized (subscription_LOCK) {
				if (subscription.containsKey(mid)) {
					{
						Message send = new Message(PC.NOTIFY_MACHINE_DATA_CHANGED);
						if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) {
							DDLog.log(mid, "Notifying change of machine data (" + (includeAll ? "expensive" : "simple") + ") " + m.toComparisonString());
						}
						if (CentralDebugging.MUPLOAD_ALL) {
							System.out.println("[Monitoring] Sending machine data " + m.getMachineName() + " (" + (includeAll ? "expensive" : "simple") + ")");
						}
						send.append(m.toMessage(includeAll));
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

		/**
		 * Runs once per listener. The actual removal happens 180000 ms (three minutes) later on
		 * delayedSessionRemover.
		 */
		public void removeSessionID() {
			if (alreadyRemovedSessionID) {
				return;	
			}
			alreadyRemovedSessionID = true;
			delayedSessionRemover.schedule(new DelayedSessionTask(this), 180000L);
		}

		/**
		 * Message types already reported as large, so each type is logged once per listener.
		 */
		HashMap<Integer, Integer> largeSends = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> largeResponses = new HashMap<Integer, Integer>();

		int maxSend = 0, maxResponse = 0;

		/**
		 * Each transaction carries one byte array wrapped with this technician's BCUtil. It is
		 * unwrapped, decoded, dispatched, encoded, wrapped again and returned. An IOException
		 * returns null.
		 */
		public Message doTransaction(Message m) {
			try {
				byte dat[] = m.getNextByteArray();
				int sendSize = dat.length;

				Message tmp = MessageUtils.bytesToMessage(bcu.unwrap(dat));

				// The threshold is 1000000 bytes for both requests and responses.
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
					Integer mType = new Integer(tmp.getType());
					if (!largeResponses.containsKey(mType)) {
						largeResponses.put(mType, mType);
						System.out.println("\n\n\n\n[ProxyServer] One or more large tech transaction responses (example: " + respdat.length + ") to " + mType);
					}
				}

				maxSend = Math.max(sendSize, maxSend);
				maxResponse = Math.max(responseSize, maxResponse);

				tmp = new Message();
				tmp.append(bcu.wrap(respdat));
				return tmp;

			} catch (IOException x) {
				x.printStackTrace();
			}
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

		/**
		 * Runs its body on the first call only: it logs the login, updates the statistics and
		 * attaches TechnicianLogoutLog. Only GET_CUSTOMER_LIST_ADV and GET_LIVE_LIST_ADV call it,
		 * so a connection that makes neither request is not logged as a login.
		 */
		public void markLoginIfNecessary() {
			if (!marked) {
				marked = true;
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
				sock.addLinkStatusListener(logout);
			}
		}



		/**
		 * Setting the ID to 0 afterwards records that nothing remains registered for this
		 * listener.
		 */
		public void cleanupSessionID() {
			deregisterSessionID(this.techUser, loggedInContext, this.sessionID);
			this.sessionID = 0;
		}

		
	}

	/**
	 * Idle time in milliseconds (five minutes) after which a forward rule counts as expired.
	 */
	static long FORWARD_RULES_EXPIRE_AFTER = 300000L;
	/**
	 * Number of slots in fwdRules. Forward IDs are slot indexes, and clearUdpForwardRules visits
	 * every slot.
	 */
	static int FRULE_LIMIT = 20000;
	NoSyncMap fwdRules = new NoSyncMap(ProxyServer.FRULE_LIMIT);
	private PooledRAFile videoRafFileCache = new PooledRAFile(20);

	/**
	 * One UDP forward rule with a positive and a negative side. Each side is bound by the first
	 * packet it sends, and every packet refreshes lastUsed.
	 */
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
			if (SafeClock.currentTimeMillis() - lastUsed > ProxyServer.FORWARD_RULES_EXPIRE_AFTER) {
				return true;
			}
			return false;
		}

		/**
		 * Called when the rule is created and for each packet it forwards, which restarts the
		 * five-minute idle window.
		 */
		private void used() {
			lastUsed = SafeClock.currentTimeMillis();
		}
	}

  /**
   * Runs from ReloadThread every five minutes when SH_1468_fullDuplexPacketWaitTimeout is on. It
   * holds reload_LOCK so the server map cannot be swapped while clearing.
   */
  private void clearPortServerBuffers() {
    synchronized (reload_LOCK) {
      HashMap<String, IpPortServers> oldServers = servers;
      Object[] obsolete = oldServers.values().toArray();
      for (int i = 0; i < obsolete.length; i++) {
        IpPortServers ps = (IpPortServers) obsolete[i];
        if (Switches.SH_1468_debugging)
          System.out.println(
              "[SH-1468] Clearing any timed out connections in the port server now (full duplex http buffers)");
        if (ps.tcp != null)
          ps.tcp.clearTimedOut();
      }
    }
  }

  /**
   * Runs every five minutes from ReloadThread. It walks all FRULE_LIMIT slots and deletes rules
   * idle for longer than FORWARD_RULES_EXPIRE_AFTER.
   */
  private void clearUdpForwardRules() {
    if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
      System.out.println("[UDP Forwarding] Clearing old forward rules");
    for (int i = 0; i < FRULE_LIMIT; i++) { // TODO optimise
      ForwardRule rule = (ForwardRule) fwdRules.get(i);
      if (rule == null)
        continue;
      if (rule.hasExpired()) {
        System.out.println("[ProxyServer] Expired udp fwd " + rule.fid);
        fwdRules.delete(i);
      }
    }
  }

  /**
   * Takes the next free slot index as the forward ID and links it to the sessions of assocNode, so
   * that a session's killFwds deletes the rule when the session ends.
   */
  private int createUdpForwardRule(long liveFor, String assocNode) {
    ForwardRule rule = new ForwardRule();
    rule.liveFor = liveFor;
    rule.fid = fwdRules.addToFreeIndex(rule);
    rule.used();
    System.out.println("[ProxyServer] Started udp fwd " + rule.fid);
    associateSessionWithUdpFwd(assocNode, rule.fid);
    if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
      System.out.println("[UDP Forwarding] Created UDP forwarding rule " + rule.fid);
    return rule.fid;
  }

  /**
   * prepareForReading is called first because preference files are written with
   * AtomicFileOutputStream. The stream is closed on both paths, and the read error is rethrown.
   */
  static byte[] readFile(File f) throws IOException {
    AtomicFileOutputStream.prepareForReading(f);
    InputStream fin = null;
    byte[] dat;
    try {
      fin = new BufferedInputStream(new FileInputStream(f));
      dat = StreamUtils.readAll(fin);
    } catch (IOException x) {
      try {
        fin.close();
      } catch (Throwable t) {
      }
      throw x;
    }
    fin.close();
    return dat;
  }

  // Web Transaction Tokens

  Object wtoks_LOCK = new Object();
  /**
   * Web transaction tokens keyed by reference number, with room for 10000 entries. Additions and
   * removals go through wtoks_LOCK.
   */
  Cache/* WebTransactionToken */ wtoks = new Cache("WebTransactionTokens", 10000);

  /**
   * Binds a reference to the technician's BCUtil and user, so later web requests on that reference
   * are decrypted with the technician's keys and run as that technician.
   */
  public void registerWebTransactionToken(long ref, long auth1, long auth2, BCUtil bcu, TechUser techUser) {
    WebTransactionToken wtok = new WebTransactionToken(bcu, ref, auth1, auth2);
    wtok.setTechUser(techUser);
    Long REF = new Long(ref);
    synchronized (wtoks_LOCK) {
      wtoks.addToCache(REF, wtok);
    }
  }

  /**
   * The outer message must be type 55430015, holding a reference and encrypted data. The token's
   * BCUtil decrypts the data, and the two auth longs inside must match the token. A
   * WTOK_DEREGISTER message removes the token and returns an empty array; any other message is
   * handled by doWebTransaction and the reply is wrapped with the same BCUtil. Every failure
   * returns an empty array.
   */
  public byte/* wrapped Message */ [] processWebTransaction(byte[] enc) {
    try {
      if (CentralDebugging.PX_VERBOSE_WTOK)
        System.out.println("[Wtok] Incoming wtrans " + enc.length);
      Message inc = MessageUtils.bytesToMessage(enc);
      if (CentralDebugging.PX_VERBOSE_WTOK)
        System.out.println("[Wtok] Incoming wtrans message " + inc.getType());
      if (inc.getType() == 55430015) {
        long ref = inc.getNextLong();
        byte[] edat = inc.getNextByteArray();
        if (CentralDebugging.PX_VERBOSE_WTOK)
          System.out.println("[Wtok] Wtrans for ref " + ref);
        Long REF = new Long(ref);
        WebTransactionToken wtok = (WebTransactionToken) wtoks.getFromCache(REF);
        if (wtok == null) {
          System.out.println("[Wtok] WebTransactionToken not found for ref " + ref);
          throw new Exception("WTOK not found for ref " + ref);
        }
        Message req = MessageUtils.bytesToMessage(wtok.getBCU().unwrap(edat));
        if (CentralDebugging.PX_VERBOSE_WTOK)
          System.out.println("[Wtok] Wtok request " + req.getType() + " x" + req.length());
        long auth1 = req.getNextLong();
        long auth2 = req.getNextLong();
        if (wtok.checkAuth(auth1, auth2)) {
          Message msg = req.getNextMessage();
          if (msg.getType() == PC.WTOK_DEREGISTER) {
            if (CentralDebugging.PX_VERBOSE_WTOK)
              System.out.println("[Wtok] Wtok " + REF + " deregistering");
            synchronized (wtoks_LOCK) {
              wtoks.removeFromCache(REF);
            }
            return new byte[0];
          } else {
            if (CentralDebugging.PX_VERBOSE_WTOK)
              System.out.println("[Wtok] Wtok msg " + msg.getType() + " x" + msg.length());
            Message ret = doWebTransaction((TechUser) wtok.getTechUser(), msg);
            if (CentralDebugging.PX_VERBOSE_WTOK)
              System.out.println("[Wtok] Wtok response " + ret.getType());
            return wtok.getBCU().wrap(MessageUtils.messageToBytes(ret));
          }
        } else {
          System.out.println("[Wtok] WebTransactionToken not authorised for ref " + ref);
          throw new Exception("WTOK refused due to incorrect authentication");
        }
      } else {
        throw new Exception("Message was not expected WTRANS_ENC, instead was " + inc.getType());
      }
    } catch (Exception x) {
      x.printStackTrace();
    }
    // TODO even if it fails, the failure should be wrapped and returned
    return new byte[0];
  }

  /**
   * Handles the subset of requests allowed through web tokens. Types it does not know are answered
   * with PC.OK, and any Throwable becomes PC.ERROR.
   */
  public Message doWebTransaction(TechUser techUser, Message m) {
    int type = m.getType();
    System.out.println(m);
    Message ret;
    try {
      if (type == PC.FSYNC_SEND) {
        String id = m.getNextString();
        Message inner = m.getNextMessage();
        Message back;
        // "SG_Server" means this server's own file areas; any other id is sent as a transaction to
        // that machine.
        if (id.equals("SG_Server")) {
          // this server
          back = localFSHandler.handle(inner);
        } else {
          // remote machine
          back = monitoring.transactMessage(id, inner);
        }
        if (back == null)
          throw new Exception("No response received for FS message " + inner.getType() + " to " + id);
        // 1589723177 is the success reply; any other reply's first string becomes the error
        // message.
        if (back.getType() == 1589723177) {
          ret = new Message(PC.OK);
        } else {
          throw new Exception(back.getNextString());
        }
      } else if (type == PC.FSYNC_TRANSACT) {
        String id = m.getNextString();
        Message inner = m.getNextMessage();
        Message back;
        if (id.equals("SG_Server")) {
          // this server
          back = localFSHandler.handle(inner);
        } else {
          // remote machine
          back = monitoring.transactMessage(id, inner);
        }
        ret = new Message(PC.OK);
        ret.append(back);
      } else if (type == PC.SESSION_SUMMARY) {
        System.out.println("[ProxyServer] [WebTransaction] Received session summary");
        Message subMessage = (Message) m.get(0);
        SessionDescription sessionDescription = SessionDescription.fromMessage(subMessage);
        // Log the end session event
        if (sessionDescription.isCustomerSession()) {
          SupportSessionSummaryEvent endSessionEvent = SupportSessionSummaryEvent.createEvent(techUser,
              (SessionDescription.SupportSessionDescription) sessionDescription);
          LoggingFramework.INSTANCE.logEvent(endSessionEvent);
        } else {
          AccessSessionSummaryEvent endSessionEvent = AccessSessionSummaryEvent.createEvent(techUser,
              (SessionDescription.AccessSessionDescription) sessionDescription);
          LoggingFramework.INSTANCE.logEvent(endSessionEvent);
        }
        try {
          historyRepository.addPostSessionDetails(sessionDescription);
          ret = new Message(PC.OK);
        } catch (IOException x) {
          x.printStackTrace();
          ret = new Message(PC.ERROR);
        }
        // then handle an attached session performance message, if any
        try {
          // A second element whose element type is 4 is unwrapped, and if it is a
          // SESSION_PERFORMANCE message it is handled by a recursive call.
          if (m.length() > 1 && m.getType(1) == 4) {
            // first get another layer
            Message extra = m.getAsMessage(1);
            if (extra.getType() == PC.SESSION_PERFORMANCE) {
              doWebTransaction(techUser, extra);
            }
          }
        } catch (Exception x) {
          x.printStackTrace();
        }
      } else if (type == PC.SET_TECH_PROPERTIES) {
        System.out.println("[ProxyServer] [WebTransaction] Saving properties.");
        saveProperties(techUser, m);
        ret = new Message(PC.OK);
      } else if (type == PC.SESSION_PERFORMANCE) {
        SessionPerformance perf = new SessionPerformance(m.getNextMessage());
        if (CentralDebugging.DUMP_SESSION_PERFORMANCE_ALWAYS)
          System.out.println("Session performance: " + perf);
        if (TrialLogger.isTrial()) {
          TrialLogger.logTrialAction("Session performance: " + perf);
        }
        ret = new Message(PC.OK);
      } else if (type == PC.FWD_RULE_CREATE) {
        // create a fresh UDP forwarding rule
        String assocNode = m.getNextString(); // associating new UDP forwarding rule with session
        try {
          if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
            System.out.println("[WT UDP Forwarding] asked for new UDP forward rule");
          ServerConfig.get();
          // Same five-minute liveFor as the node path.
          int fid = createUdpForwardRule(300 * 1000, assocNode);
          ret = new Message(PC.OK);
          ret.append(fid);
          if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
            System.out.println("[WT UDP Forwarding] sending back new rule " + fid);
        } catch (Throwable t) {
          t.printStackTrace();
          System.out.println("[WT UDP Forwarding] Failed to create UDP rule: " + t);
          ret = new Message(PC.ERROR);
          ret.append("" + t);
        }
      } else if (type == PC.FWD_RULE_CANCEL) {
        try {
          int fwdID = m.getNextInt();
          if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES)
            System.out.println("[WT UDP Forwarding] asked to cancel fwd " + fwdID);
          // ask each forwarding node to cancel the rule
          Node[] nodes = forwardingNodes;
          // The cancel goes to every forwarding node set through setForwardingNodes.
          for (Node node : nodes) {
            node.cancelForwarding(fwdID);
          }
          ret = new Message(PC.OK);
        } catch (Throwable t) {
          t.printStackTrace();
          System.out.println("[WT UDP Forwarding] Failed to cancel FWD rule: " + t);
          ret = new Message(PC.ERROR);
          ret.append("" + t);
        }
      } else {
        // unrecognised type
        ret = new Message(PC.OK);
      }
    } catch (Throwable t) {
      t.printStackTrace();
      ret = new Message(PC.ERROR);
    }
    return ret;
  }
	
	/**
	 * Starts itself only for machines later than version 4.1; for older machines the constructor
	 * leaves the thread unstarted.
	 */
	class ServiceNameUpdateThread extends Thread {
		private Machine machine;
		private MachineName name;
		
		public ServiceNameUpdateThread(Machine machine, MachineName name) {
			super("ServiceNameUpdateThread");
			this.machine = machine;
			this.name = name;
			if (machine.isLaterThan(4, 1)) {
				start();
			}
		}

		public void run() {
			System.out.println("[ProxyServer] Notifying "+machine.getMachineID()+" of name change.");
			
			try {
				// Sends the new name to the machine through the monitoring API; any failure is
				// printed.
				Message m = new Message(1589706770);
				name.toMessage(m);
				monitoring.sendMessage(machine.getMachineID(), m);
			} catch (Throwable t) {
				System.out.println("[ProxyServer] WARNING: unable to update machine name");
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Added to an access session's piper in CONNECT_TO_MACHINE. When the session ends it logs the
	 * technician's leave event with elapsed time and updates the statistics.
	 */
	class TechnicianLeaveRemote implements SessionConcurrencyListener {
		private long since;
		public boolean joined = false;
		private TechUser techUser;
		private String name;

		public TechnicianLeaveRemote(TechUser techUser, String name) {
			this.techUser = techUser;
			this.name = name;
			this.since = System.currentTimeMillis();
		}

		public void sessionEnded() {
			long elapsed = System.currentTimeMillis() - since;
			String formatted = new ElapsedTimeFormatter().getCompleteFormattedTime(elapsed);
			
			TechLeaveAccessSessionEvent event = 
				TechLeaveAccessSessionEvent.createEvent(techUser, name, elapsed, formatted);
			LoggingFramework.INSTANCE.logEvent(event);
			
			ServerStats.INSTANCE.technicianLeftRemoteSession(techUser);
		}

		public void linkDown(NodeLink link, Throwable reason) {
		}

		public void linkOK(NodeLink link) {
		}
	}
	/**
	 * Live support sessions keyed by customer ID, used by KILL and the demo session claim methods.
	 */
	HashMap<String,ShConcurrencyPiper> sh_live_map = new HashMap<String,ShConcurrencyPiper>();
	
	/**
	 * Live access sessions keyed by session ID, used by SG_KILL.
	 */
	HashMap<String,SgConcurrencyPiper> sg_live_map = new HashMap<String,SgConcurrencyPiper>();
	
	/**
	 * Guards sessionConcurrency, conc_groups, runRegistry and each piper's extraSessions, so a
	 * limit check and its increment happen together.
	 */
	Object conc_LOCK = new Object();
	
	/**
	 * Dispatches one technician request by type and returns the reply. Any Throwable becomes
	 * PC.ERROR with the exception message, and a type not listed becomes PC.UNIMPLEMENTED. Batch
	 * types call this method recursively.
	 */
	public Message doTechTransaction(Message m, TechTransactionListener tech) {
		Message ret;
		int type = m.getType();

		try {

		if (type == PC.GET_CUSTOMER_LIST_ADV) {
			// Get customer list
			tech.markLoginIfNecessary();
			
			ret = new Message(PC.OK);
			Customer[] infos = customerRegistry.getCustomerListAdvanced(tech.techUser);
			for (int i = 0; i < infos.length; i++) {
				// Each customer is filtered by what this technician, in the group they logged in
				// with, is allowed to see.
				if (tech.techUser.canLoggedInTechUserSeeCustomer(infos[i], tech.loggedInContext))
					ret.append(infos[i].toMessage());
			}
			
			return ret;
		} else if (type == PC.GET_MACHINES_LAST_MODIFIED) {
			
			ret = new Message(PC.OK);
			synchronized (live_LOCK) {
				// Returns the registry's machine count; clients use the value only as a number to
				// compare.
				long i = machineRegistry.getMachineMapSize();

				ret.append(i);
			}
		} else if (type == PC.BATCH_FETCH_SIMPLE_REQUESTS) {
			// Each element is just a message type. An empty request of that type is dispatched,
			// and the replies are appended in the same order.
			ret = new Message(PC.OK);
			System.out.println("PRE BATCH_FETCH_SIMPLE_REQUESTS");
			
			long start = System.currentTimeMillis();
			
			for (int i =0 ; i < m.length(); i ++) {
				int messageID = m.getAsInt(i);
				Message request = new Message(messageID);
				Message response = doTechTransaction(request, tech);
				ret.append(response);
			}
			
			System.out.println("POST BATCH_FETCH_SIMPLE_REQUESTS took "+
					(System.currentTimeMillis() - start)+"ms");
			return ret;
		} else if (type == PC.BATCH_FETCH_COMPLEX_REQUESTS) {
			// Like the simple batch, but each element is a full request message.
			ret = new Message(PC.OK);
			
			for (int i =0 ; i < m.length(); i ++) {
				Message request = (Message)m.get(i);
				Message response = doTechTransaction(request, tech);
				ret.append(response);
			}
			return ret;
		} else if (type == 18001) {
			// Type 18001 returns the licence config wrapped in a message of type 1.
			Message licenseConf = new Message(1);
			LicenseConfig.get().saveToMessage(licenseConf);
			ret = new Message(1);
			ret.append(licenseConf);
		} else if (type == PC.GET_SERVER_CONFIG) {
			
			Message serverConf = new Message(1);
			ServerConfig.get().saveToMessage(serverConf, true);
			
			Message licenseConf = new Message(1);
			LicenseConfig.get().saveToMessage(licenseConf);
			
			Message emailTemplates = new Message(1);
			emailTemplates.append(Templates.twoTierActivationSubject);
			emailTemplates.append(Templates.twoTierActivationContent);
			emailTemplates.append(Templates.adminTwoTierActivationSubject);
			emailTemplates.append(Templates.adminTwoTierActivationContent);
			
			Message keystoreDetails = getKeystoreDetails();
			
			//Get details
			ret = new Message(PC.OK);
			// The reply holds, in order: server config, licence config, the four two-tier email
			// templates, the OS.isWindows() flag and the keystore details.
			ret.append(serverConf);
			ret.append(licenseConf);
			ret.append(emailTemplates);
			ret.append(OS.isWindows());
			ret.append(keystoreDetails);
		} else if (type == PC.SET_TECH_PROPERTIES) {
			saveProperties(tech.getTechUser(), m);
			ret = new Message(PC.OK);
		} else if (type == PC.SET_SERVER_CONFIG) {
			ret = new Message(PC.OK);
			ServerConfig config = new ServerConfig();
			config.fromMessage(m,true);
			if (CentralDebugging.PRINT_SERVER_CONFIG_ON_SAVE) {
				System.out.println(config.printConfig());
			}
			// The file is written first and the reload thread is then woken, so the new config
			// takes effect through reloadConfigFromFile rather than here.
			config.saveToConfig(new File(ServerConfig.DEFAULT_FILENAME));
			checkReloadNow();
		} else if (type == 18002) {
			String feature = m.getNextString();
			byte[] dat = m.getNextByteArray();
			System.out.println("[Trial] Notified of trial for "+feature);
			TrialUtil tu = new TrialUtil(new File("configuration"));
			// Type 18002 stores the trial marker under the configuration directory, then
			// broadcasts the licence state and concurrency.
			tu.setRawLocalTrialMarker(feature, dat);
			System.out.println("[Trial] Feature "+feature+" = "+tu.amTrialling(feature)+", "+tu.trialDaysLeft(feature));
			ret = new Message(1);
			
			notifyLicenseState();
			notifyConcurrency();
		} else if (type == 18000) {
			String licenseData = (String) m.get(0);

			// Type 18000 parses the licence text. It is saved to sglicense.txt when
			// License.isSimpleGateway is true and to shlicense.txt otherwise, then loaded,
			// assessed and broadcast.
			License lic = License.read(licenseData);

			String filename = "configuration/shlicense.txt";
			if (lic.isSimpleGateway()) {
				filename = "configuration/sglicense.txt";
			}

			File file = new File(filename);

			FileOutputStream fout = new FileOutputStream(file);
			StreamUtils.writeStringISO88591WithoutSize(fout, licenseData);
			fout.close();

			LicenseConfig.get().loadLicense(lic);

			LicenseConfig.get().dumpLicenseDetails();
			assessLicense();

			notifyLicenseState();
			notifyConcurrency();

			ret = new Message(1);
		} else if (type == PC.LETS_ENCRYPT_KEYSTORE) {
			String domain = m.getNextString();
			String email = m.getNextString();
			
			LetsEncryptUtil util = new LetsEncryptUtil();
			// The reply carries the result code, the keystore path, the error message and the
			// expiry date.
			KeytoolUtil.KeyStoreResult result = util.requestCertificate(domain, LetsEncryptUtil.DEFAULT_PASSWORD.toCharArray(), email);
			ret = new Message(PC.OK);
			ret.append(result.success);
			ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
			ret.append(result.errorMessage);
			ret.append(result.expiryDate);

		} else if (type == PC.UPLOAD_SIGNED_CERT_KEYSTORE) {
			byte[] data = (byte[])m.get(0);
			String storepass = (String)m.get(1);
			String keypass = (String)m.get(2);

			// The uploaded keystore is written to a temporary file and tested. It replaces the
			// live keystore only when the test returns success 0. The finally block removes the
			// temporary file if the rename did not happen.
			File temporaryKeystore = new File("configuration","keystore.tmp");
			try {
				FileUtil.writeFile(temporaryKeystore, data);
				
				KeytoolUtil.KeyStoreResult result = KeytoolUtil.testKeystore(temporaryKeystore,storepass,keypass);
				if (result.success == 0) {
					File keystoreFile = SslToTcp.KEYSTORE.getKeystoreFile();
					if (keystoreFile.exists()) {
						keystoreFile.delete();
					}
					temporaryKeystore.renameTo(keystoreFile);
					
					reloadKeyStore(keypass.toCharArray(), storepass.toCharArray(), "Uploaded");
				}
				ret = new Message(PC.OK);
				ret.append(result.success);
				ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
				ret.append(result.errorMessage);
				ret.append(result.expiryDate);
			} finally {
				try {if (temporaryKeystore.exists())temporaryKeystore.delete();}catch(Throwable t){}
			}
		} else if (type == PC.GET_KEYSTORE_DETAILS){
			try {
				// Opens the current keystore with the configured passwords and returns its
				// validation result; an error returns PC.ERROR with its message.
				KeyStore openKeystore = KeyStoreUtility.openKeystore(SslToTcp.KEYSTORE.getKeystoreFile(),ServerConfig.get().keystoreStorePassword,ServerConfig.get().keystoreKeyPassword);
				KeyStoreUtility.KeystoreValidationResult validateKeystore = KeyStoreUtility.validateKeystore(openKeystore);
				ret = new Message(PC.OK);
				ret.append(validateKeystore.toMessage());
			} catch (Throwable t) {
				t.printStackTrace();
				ret = new Message(PC.ERROR);
				ret.append(t.getMessage());
			}
		} else if (type == PC.GEN_SELF_SIGNED_CERT) {
			String domain = (String)m.get(0);
			String org = (String)m.get(1);
			
			KeytoolUtil ku = new KeytoolUtil();
			
			// Generates a certificate into the temporary file using the default keystore password
			// for both store and key, and installs it only when the test returns 0.
			File temporaryKeystore = new File("configuration","keystore.tmp");
			try {
				String defaultPassword = SslToTcp.KEYSTORE.getDefaultKeystorePassword();
				ku.generateSelfSignedCertificate(domain, org, temporaryKeystore.getPath(), defaultPassword);
			
				KeytoolUtil.KeyStoreResult result = KeytoolUtil.testKeystore(temporaryKeystore.getPath(),defaultPassword,defaultPassword);
				
				ret = new Message(PC.OK);
				ret.append(result.success);
				ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
				ret.append(result.errorMessage);
				ret.append(result.expiryDate);
				
				if (result.success == 0) {
					File keystoreFile = SslToTcp.KEYSTORE.getKeystoreFile();
					if (keystoreFile.exists()) {
						keystoreFile.delete();
					}
					temporaryKeystore.renameTo(keystoreFile);
					
					reloadKeyStore(defaultPassword.toCharArray(), defaultPassword.toCharArray(), "SelfSigned");
				}
			} finally {
				try {if (temporaryKeystore.exists())temporaryKeystore.delete();}catch(Throwable t){}
			}
		} else if (type == PC.FETCH_SERVER_LOG) {
			// Sends the last 1 MB of server.log, GZIP-compressed. A 5 MB log is read from its 4 MB
			// offset; a 300 KB log is read from the start.
			int sizeToFetch = 1 * 1024 * 1024; // 1 MB
			
			File logFile = new File("server.log");
			RandomAccessFile fin = new RandomAccessFile(logFile, "r");
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			GZIPOutputStream gzout = new GZIPOutputStream(bout);
			BufferedOutputStream out = new BufferedOutputStream(gzout);
			
			try {
				long index = Math.max(fin.length() - sizeToFetch, 0);
				fin.seek(index);
				byte[] barr = new byte[10*1024];
				int read = fin.read(barr);
				while(read != -1) {
					out.write(barr, 0, read);
					read = fin.read(barr);
				}
			} finally {
				try {fin.close();}catch(Throwable t){}
				out.flush();
				gzout.flush();
				gzout.finish();
				out.close();
				gzout.close();
			}
			
			ret = new Message(PC.OK);
			ret.append(bout.toByteArray());
		} 
		else if (type == PC.LOAD_TEMPLATES_FOR_EVENTS) {
			// Element 0 is the number of paths, and each later element is a template path.
			// Absolute paths, paths containing ".." or ":", and paths starting with a slash or
			// backslash are refused. Each path adds two strings to the reply, both "" when the
			// file is missing or refused.
			int eventListSize = m.getAsInt(0);
			
			ret = new Message(PC.OK);
			for (int i = 0; i < eventListSize; i++) {
				String eventTemplatePath = m.getAsString(i + 1);
				boolean unsafePath = eventTemplatePath == null || new File(eventTemplatePath).isAbsolute()
						|| eventTemplatePath.contains("..") || eventTemplatePath.contains(":")
						|| eventTemplatePath.startsWith("/") || eventTemplatePath.startsWith("\\");
				
				// Search order: configuration/, the current directory, then lib/, each trying the
				// path as given and then with ".default" appended.
				File emailFile = unsafePath ? null : FileUtils.findFirstExistingFile(
						new File[] {
								new File("configuration/"+eventTemplatePath),
								new File("configuration/"+eventTemplatePath+".default"),
								new File(eventTemplatePath),
								new File(eventTemplatePath+".default"),
								new File("lib/"+eventTemplatePath),
								new File("lib/"+eventTemplatePath+".default")
						});
				
				if (emailFile == null) {
					ret.append("");
					ret.append("");
				} else {
					String[] result = EmailTemplateLoader.processTemplateFile(emailFile);
					if (result != null && result.length == 2) {
						ret.append(result[0]);
						ret.append(result[1]);
					} else {
						ret.append("");
						ret.append("");
					}
				}
			}
		} else if (type == PC.TEST_EMAIL) {
			String host = (String) m.get(0);
			String port = (String) m.get(1);
			boolean tls = (Boolean) m.get(2);
			boolean ssl = (Boolean) m.get(3);
			boolean auth = (Boolean) m.get(4);
			String username = (String) m.get(5);
			String password = (String) m.get(6);
			String fromEmail = (String) m.get(7);
			String emailAddy = (String) m.get(8);
			
			CommonEmailer.Settings settings = 
				new CommonEmailer.Settings(host, port, auth, tls, ssl, ServerConfig.get().emailProperties);
			
			// The reply is true on success, or false followed by the error message, with the
			// cause's message in brackets when there is one.
			ret = new Message(PC.OK);
			try {
				System.out.println("[ProxyServer] Sending test email to '"+emailAddy+"'");
				CommonEmailer emailer = new HtmlEmailer(settings, username, password, fromEmail, "UTF-8");
				
				// Connection and send timeouts of 5 seconds keep a test against an unreachable
				// mail server from holding the transaction.
				emailer.setConnectionTimeout(5000);
				emailer.setTimeout(5000);
				
				emailer.send(new String[]{emailAddy}, OemBranding.OEM_APPLICATION_NAME+" Test Email", "This is an automated test email sent from SimpleHelp");
				ret.append(true);
			} catch (Throwable t) {
				ret.append(false);
				if (t.getCause() != null) {
					ret.append(t.getMessage()+" ("+t.getCause().getMessage()+")");
				} else {
					ret.append(t.getMessage());
				}
			}
		} else if (type == PC.GET_CURRENTLY_CONFIGURED_DETAILS) {
			
			// Returns only the labels of the configured detail fields.
			CUIField[] field = ServerConfig.get().getDetails();
			
			ret = new Message(PC.OK);
			for (int i = 0; i < field.length; i++) {
				ret.append(field[i].getLabel());
			}
		} else if (type == PC.TEST_LDAP_SEARCH) {
			String base = (String) m.get(0);
			String filter = (String) m.get(1);
			
			LDAPProperties props = new LDAPProperties();
			props.baseDN = base;
			props.filter = filter;
			
			ret = new Message(PC.OK);
			
			try {
				LDAPAuthenticator ldap =
					new LDAPAuthenticator(ServerConfig.get().ldapHostname, ServerConfig.get().ldapPort, ServerConfig.get().ldapAuthentication, ServerConfig.get().ldapEnableSSL, ServerConfig.get().ldapTrustKeyStore, ServerConfig.get().ldapUsername, ServerConfig.get().ldapPassword);
				
				// The reply is true followed by the count and one name per user (empty for null
				// entries), or false followed by the LDAP error.
				ArrayList<LDAPAuthenticator.LDAPUser> result = ldap.getAllMatchingLDAPUsernames(props);
				
				ret.append(true);
				if (result != null) {
					ret.append(result.size());
					
					for (int i = 0; i < result.size(); i++) {
						LDAPAuthenticator.LDAPUser user = result.get(i);
						if (user != null) {
							ret.append(user.nameInNameSpace);
						} else {
							ret.append("");
						}
					}
				} else {
					ret.append(0);
				}
			} catch (Throwable tt) {
				ret.append(false);
				ret.append(LDAPAuthenticator.getErrorFromException(tt));
			}
		} else if (type == PC.TEST_LDAP_LOGIN) {
			String base = (String) m.get(0);
			String filter = (String) m.get(1);
			String username = (String) m.get(2);
			String password = (String) m.get(3);
			
			LDAPProperties props = new LDAPProperties();
			props.baseDN = base;
			props.filter = filter;
			
			ret = new Message(PC.OK);
			
			try {
				LDAPAuthenticator ldap = new LDAPAuthenticator(ServerConfig.get().ldapHostname, ServerConfig.get().ldapPort, ServerConfig.get().ldapAuthentication, ServerConfig.get().ldapEnableSSL, ServerConfig.get().ldapTrustKeyStore, ServerConfig.get().ldapUsername, ServerConfig.get().ldapPassword);
				// Uses the server's stored LDAP connection settings with the base and filter
				// supplied in the request.
				boolean allowed = ldap.authenticate(username, password, props) != null;
				ret.append(allowed);
			} catch (Throwable tt) {
				ret.append(false);
				ret.append(LDAPAuthenticator.getErrorFromException(tt));
			}
		} else if (type == PC.TWO_TIER_GET_KEYS) {
			ret = new Message(PC.OK);
			ProxyTwoTierKeyManager.getInstance().summaryToMessage(ret);
		} else if (type == PC.TWO_TIER_REMOVE_KEY) {
			int techID = m.getNextInt();
			String hostname = m.getNextString();
			ProxyTwoTierKeyManager.getInstance().remove(techID,hostname);
			ret = new Message(PC.OK);
		} else if (type == PC.TOOLBOX_GET) {
			// The toolbox is serialised as-is and the type is set to 1 for the reply.
			ToolBox toolBox = toolBoxRegistry.getToolBoxFor(tech.techUser);

			ret = toolBox.toMessage();
			ret.setType(1);
		} else if (type == PC.TOOLBOX_GET_SHARED) {
			if (CentralDebugging.PX_TOOLBOX) {
				System.out.println("[ProxyServer] Request received to fetch all shared toolboxes for user "+tech.getTechUser());
			}
			ArrayList<ToolBoxGroup> result = new ArrayList<ToolBoxGroup>();
			
			TechUser[] allTechnicians = ServerConfig.get().technicians;
			if (CentralDebugging.PX_TOOLBOX) {
				System.out.println("[ProxyServer] Found "+allTechnicians.length+" technicians (excluding admin)");
			}
			// Shared groups are gathered from every technician and then from the admin.
			for (TechUser user:allTechnicians) {
				appendSharedToolBoxesTo(user, tech.techUser, result);
			}
			appendSharedToolBoxesTo(ServerConfig.get().serverAdmin, tech.techUser, result);
			
			if (CentralDebugging.PX_TOOLBOX) {
				System.out.println("[ProxyServer] Received required for all shared toolboxes:");
				for (ToolBoxGroup group:result) {
					System.out.println("[ProxyServer] \t "+group.getName()+" - "+group.getSharedOwnerName()+" - "+group.getSharedOwnerID());
				}
			}
			
			ret = new Message(PC.OK);
			ret.append(result.size());
			for (ToolBoxGroup g:result) {
				ret.append(g.toMessage(true));
			}
		} else if (type == PC.TOOLBOX_REMOVE_RESOURCE) {
			if (CentralDebugging.PX_TOOLBOX) {
				System.out.println("[ProxyServer] Asked to clear toolbox resource");
			}
			String itemID = m.getNextString();
			ToolBoxResource resource = ToolBoxResource.fromMessage(m.getNextMessage());
			
			if (CentralDebugging.PX_TOOLBOX) {
				System.out.println("[ProxyServer] Resource is "+resource.getID()+" in item "+itemID);
			}
			ToolBoxResourceRepository.removeResourceData(itemID, resource);
			ret = new Message(PC.OK);
		} else if (type == PC.TOOLBOX_SAVE) {
			// Under the registry lock: items missing from the new toolbox have their stored
			// resources removed, items whose ID is null or starts with "--" get new unique IDs,
			// and the toolbox is saved. The reply lists old and new ID pairs so the client can
			// remap its items.
			ret = new Message();
			
			if (CentralDebugging.PX_TOOLBOX) {
				System.out.println("[ProxyServer] Asked to save toolbox");
			}
			ToolBox toolBox = new ToolBox();
			toolBox.fromMessage(m,true);
			
			ArrayList<ToolBoxItem> newItems = toolBox.getAllItems();
			
			ToolBox oldToolBox;
			boolean oldToolBoxExists;
			synchronized(toolBoxRegistry) {
				oldToolBox = toolBoxRegistry.getToolBoxFor(tech.techUser);
				
				oldToolBoxExists = oldToolBox != null && oldToolBox.getAllItems().size() > 0;
				if (oldToolBoxExists) {
					ArrayList<ToolBoxItem> oldItems = oldToolBox.getAllItems();
					// removeAll uses ToolBoxItem.equals to decide which old items are still
					// present.
					oldItems.removeAll(newItems);
					System.out.println("[ProxyServer] "+oldItems.size()+" toolbox items have been removed. Cleaning up.");
					
					for (ToolBoxItem item:oldItems) {
						ToolBoxResourceRepository.removeToolBoxItem(item);
					}
				}

				for (ToolBoxItem item : toolBox.getAllItems()) {
					if (item.getID() == null || item.getID().startsWith("--")) {
						String oldID = item.getID();
						String newID = ToolBoxResourceRepository.getNewUniqueToolBoxItemID();

						ret.append(oldID);
						ret.append(newID);
						
						item.setID(newID);
					}
				}
				toolBoxRegistry.setToolBoxFor(tech.techUser, toolBox);
			}
			// Started after the lock is released, so removing the dropped groups from other
			// technicians' toolboxes runs on its own thread.
			if (oldToolBoxExists) {
				new ToolBoxSharingUpdater(tech.techUser,oldToolBox);
			}
			ret.setType(1);
		} else if (type == PC.TEST_RADIUS) {

			String hostname = m.getNextString();
			int port = m.getNextInt();
			String authentication =  m.getNextString(); 
			String secret = m.getNextString();
				
			ret = new Message(PC.OK);
				
			try {
				// The probe uses the fixed credentials "test"/"test"; any exception, including a
				// rejection, is reported as false with the message.
				SHRadiusAuthenticator.authenticate("test", "test", authentication,hostname, port, secret);
				ret.append(true);
			} catch (Throwable t) {
				ret.append(false);
				ret.append(t.getMessage());
			}
		} else if (type == PC.TEST_RADIUS_LOGIN) {
			String username = m.getNextString();
			String password = m.getNextString();
			

			ret = new Message(PC.OK);
						
			try {
				boolean allowed = SHRadiusAuthenticator.authenticate(username,password, ServerConfig.get().radiusAuthProtocol,ServerConfig.get().radiusHostname, ServerConfig.get().radiusPort, ServerConfig.get().radiusSecret);
				ret.append(allowed);
			} catch (Throwable t) {
				ret.append(false);
				ret.append(t.getMessage());
			}
		} else if (type == PC.TEST_LDAP) {
			String hostname = (String) m.get(0);
			String port = (String) m.get(1);
			String authentication = (String) m.get(2); 
			boolean enableSSL = (Boolean) m.get(3);
			String trustkeystore = (String) m.get(4);
			String ldapUsername = (String) m.get(5);
			String ldapPassword = (String) m.get(6);
			
			ret = new Message(PC.OK);
			
			try {
				// A port that is not a number fails here and is reported like any other connection
				// error.
				int portInt = Integer.parseInt(port);
				LDAPAuthenticator ldap = new LDAPAuthenticator(hostname, portInt, authentication, enableSSL, trustkeystore, ldapUsername, ldapPassword);
				ret.append(ldap.testConnectToServer());
			} catch (Throwable tt) {
				ret.append(false);
				ret.append(LDAPAuthenticator.getErrorFromException(tt));
			}
		} else if (type == PC.SAVE_BRANDING_SETTINGS) {
			BrandingSettings settings = BrandingSettings.fromMessage(m.getNextMessage());
			
			// The images are overwritten only when new non-empty bytes are supplied; the
			// properties file is always rewritten.
			if (settings.splashImagePNG != null && settings.splashImagePNG.length > 0) {
				FileUtil.writeFile(new File("configuration/branding/applet_splash.png"), settings.splashImagePNG);
			}
			if (settings.favico != null && settings.favico.length > 0) {
				FileUtil.writeFile(new File("configuration/branding/favicon.ico"), settings.favico);
			}
			
			settings.saveToPropertiesFile(new File("configuration/branding/branding.properties"));
			ret = new Message(PC.OK);
		} else if (type == 46001) {

			// Type 46001 returns the same licence mode, monitorOnly and allowsManagement values
			// that techConnected sends at login.
			ret = new Message(1);
			ret.append(LICENSE_MODE);
			ret.append(monitorOnly);
			ret.append(allowsManagement);

		} else if (type == PC.FETCH_BRANDING_SETTINGS) {
			BrandingSettings settings = new BrandingSettings();
			
			// Files under configuration/branding take priority over the defaults under
			// lib/branding.
			File imageFile = new File("configuration/branding/applet_splash.png");
			if (!imageFile.exists()) {
				imageFile = new File("lib/branding/applet_splash.png");
			}

			if (imageFile != null && imageFile.exists()) {
				settings.splashImagePNG = FileUtil.readFile(imageFile);
			}
			File icoFile = new File("configuration/branding/favicon.ico");
			if (!icoFile.exists()) {
				icoFile = new File("lib/branding/favicon.ico");
			}
			if (icoFile != null && icoFile.exists()) {
				settings.favico = FileUtil.readFile(icoFile);
			}
			File propertiesFile = new File("configuration/branding/branding.properties");
			if (!propertiesFile.exists()) {
				propertiesFile = new File("lib/branding/branding.properties");
			}
			settings.loadFromProperties(propertiesFile);

			ret = new Message(PC.OK);
			ret.append(settings.toMessage());
		} else if (type == PC.FETCH_SERVER_LOGO) {
			
			File imageFile = new File("lib/applet_splash.png");
			if (!imageFile.exists()) {
				imageFile = new File("DEPLOY/branding/applet_splash.png");
			}
			
			ret = new Message(PC.OK);
			if (imageFile.exists()) {
				InputStream fin = new BufferedInputStream(new FileInputStream(imageFile));
				byte[] data = StreamUtils.readAll(fin);
				fin.close();
				ret.append(data);
			}
		} else if (type == PC.GET_KEY_SERVER_SWITCHES) {
			ret = new Message(PC.OK);
			ret.append(CentralDebugging.VERY_LARGE_SCALE_SG);
		} else if (type == PC.HISTORY_HAS_VIDEO) {
			// The reply holds, in order: whether the .svf exists, then its size, part count and
			// duration when it does, whether the .html exists, the encrypted session name, and
			// finally a password flag followed by the password bytes when there is one.
			long sessionStartTime = m.getNextLong();
			String id = m.getNextString();
			
			File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");
			File configFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".cfg");
			File htmlVideoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".html");
			
			System.out.println("VideoFile = "+videoFile);
			
			ret = new Message(PC.OK);
			ret.append(videoFile.exists());
			if (videoFile.exists()) {
				ret.append(VideoUtils.getTotalSize(videoFile));
				ret.append(VideoUtils.getPartsCount(videoFile));
				ret.append(VideoUtils.getVideoDuration(videoFile));
			}
			ret.append(htmlVideoFile.exists());
			
			
			SessionHistoryRepository.SessionDescriptor descriptor = new SessionHistoryRepository.SessionDescriptor(sessionStartTime,id);
			String encryptedID = SessionHistoryRepository.getEncryptedName(descriptor);
			ret.append(encryptedID);

			// When the recording has no .cfg yet, the group's default video password is written
			// into a new one, so later changes to the group default leave this recording's
			// password as it is.
			String groupPassword = (tech.loggedInContext != null) ? tech.loggedInContext.getDefaultVideoPassword() : null;
			
			byte[] password = null;
			if (configFile.exists()) {
				VideoUtils.VideoConfig config = VideoUtils.loadConfig(configFile);
				if (config.hasPassword()) {
					password = config.passwordBytesUTF8;
				}
			} else if (groupPassword != null) {
				password = groupPassword.getBytes("UTF8");
				VideoUtils.VideoConfig config = new VideoUtils.VideoConfig();
				config.passwordBytesUTF8 = password;
				VideoUtils.saveConfig(configFile, config);
			}
			if (password != null) {
				ret.append(true);
				ret.append(password);
			} else {
				ret.append(false);
			}
		} else if (type == PC.HISTORY_DELETE_VIDEO) {
			long sessionStartTime = m.getNextLong();
			String id = m.getNextString();
			
			File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");

			if (videoFile.exists()) {
				videoFile.delete();
			}
			
			ret = new Message(PC.OK);
		} else if (type == PC.HISTORY_SET_PASSWORD) {
			long sessionStartTime = m.getNextLong();
			String id = m.getNextString();
			String password = m.getNextString();
			
			File configFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".cfg");

			VideoUtils.VideoConfig loadConfig = VideoUtils.loadConfig(configFile);
			// A recording without a config gets a new one holding just the password.
			if (loadConfig == null) loadConfig = new VideoUtils.VideoConfig();
			loadConfig.passwordBytesUTF8 = password.getBytes("UTF8");
			
			VideoUtils.saveConfig(configFile, loadConfig);
			
			ret = new Message(PC.OK);
		} else if (type == PC.HISTORY_UPLOAD_VIDEO) {
			long sessionStartTime = m.getNextLong();
			String id = m.getNextString();
			
			File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");

			videoConverter.addVideoToQueue(videoFile);
			
			ret = new Message(PC.OK);
		} else if (type == PC.REQUEST_HISTORY_NEW_SEARCH) {
			long start = m.getNextLong();
			long end = m.getNextLong();
			int max = m.getNextInt();
			String field = m.getNextString();
			String techUsername = m.getNextString();
			int techGroupID = m.getNextInt();
			boolean viewAllRecordings = m.getNextBoolean();
			boolean canViewGroupRecordings = m.getNextBoolean();
			boolean canViewOwnRecordings = m.getNextBoolean();
			
			// The search runs on its own thread and delivers results to this technician; the
			// request is answered with PC.OK at once.
			historyRepository.createSearchThread(tech, start,end,max,field,techUsername, techGroupID, viewAllRecordings, canViewGroupRecordings, canViewOwnRecordings);
			ret = new Message(PC.OK);
		} else if (type == PC.REQUEST_HISTORY_MORE_DATA) {
			historyRepository.getMoreData(tech.notifyOut);
			ret = new Message(PC.OK);
		} else if (type == PC.GET_TECH_PROPERTIES) {
			// The reply holds the technician UI prefs, the session prefs and the server-wide
			// technician props, each empty when missing. Any error returns a bare PC.OK.
			String login = tech.getTechUser().getLogin();
			try {
				File sessionPrefs = getPrefsFile(login,"session");
				File techPrefs = getPrefsFile(login,"techui");
				ret = new Message(PC.OK);
				
				byte[] session = new byte[0];
				byte[] techui = new byte[0];
				byte[] server = ServerConfig.get().getCommonTechnicianProps();
				
				if (sessionPrefs.exists()) {
					session = readFile(sessionPrefs);
				}
				if (techPrefs.exists()) {
					techui = readFile(techPrefs);
				} else {
					// First use; the group may require a particular connection mode.
					TechGroup group = tech.getTechLoggedInGroup();
					// Only on first use, and only when the group forces a mode: TCP gives UDP
					// false and direct false; UDP gives true and false; UDP direct gives true and
					// true.
					if (group != null) {
						TechProperties props = new TechProperties();
						if (group.getPermissions().mustUseTCP) {
							props.setPropNoSave(TechProperties.PROP_UDP,"false");
							props.setPropNoSave(TechProperties.PROP_DIRECT,"false");
							techui = props.saveToBytes();
						}
						else if (group.getPermissions().mustUseUDP) {
							props.setPropNoSave(TechProperties.PROP_UDP,"true");
							props.setPropNoSave(TechProperties.PROP_DIRECT,"false");
							techui = props.saveToBytes();
						}
						else if (group.getPermissions().mustUseUDPDirect) {
							props.setPropNoSave(TechProperties.PROP_UDP,"true");
							props.setPropNoSave(TechProperties.PROP_DIRECT,"true");
							techui = props.saveToBytes();
						}
					}
				}
				
				ret.append(techui);
				ret.append(session);
				ret.append(server);
			} catch (Exception e) {
				e.printStackTrace();
				ret = new Message(PC.OK);
				// Couldn't fetch details, sends nothing back.
			}
		} else if (type == PC.WEBSERVICE_GET_LATEST_VERSION) {
			String version = WebsiteServiceUtil.getLatestVersionFromWebsite();

			ret = new Message(PC.OK);
			if (version != null) 
				ret.append(version);
			else ret.append("");
		} else if (type == PC.WEBSERVICE_IS_PUBLIC) {
			
			int[] ports = ServerConfig.get().portList;
			
			boolean publicAccessible = false;
			// Stops at the first port found to be publicly reachable.
			for (int i = 0; i < ports.length; i++) {
				if (WebsiteServiceUtil.isPublicallyAccessible(ports[i])) {
					publicAccessible = true;
					break;
				}
			}
			ret = new Message(PC.OK);
			ret.append(publicAccessible);
		} else if (type == PC.WEBSERVICE_GET_PUBLIC_IP) {
		
			String ip = WebsiteServiceUtil.getPublicIP();
			ret = new Message(PC.OK);
			ret.append(ip);
		} else if (type == PC.GET_LAST_BACKUP) {
			File f = new File(new File("configuration"),"lastbackup.dat");
			ret = new Message(PC.OK);
			if (f.exists()) {
				ret.append(f.lastModified());
			}
		} else if (type == PC.REQUEST_CONFIG_BACKUP) {
			ret = new Message(PC.OK);
			
			// The zip is written to lastbackup.new, with recordings and the backup files
			// themselves excluded, and then renamed over lastbackup.dat, so an interrupted backup
			// leaves the previous one in place.
			File targetBackup = new File(new File("configuration"),"lastbackup.dat");
			File tmpBackup = new File(new File("configuration"),"lastbackup.new");
			
			System.out.println("[ProxyServer] Backup requested.");
			long start = System.currentTimeMillis();
			FileOutputStream fout = new FileOutputStream(tmpBackup);
			BufferedOutputStream bout = new BufferedOutputStream(fout);
			ZipOutputStream zout = new ZipOutputStream(bout);
			try {
				ZipUtils.appendAllToZip(zout, new File("."), new File("configuration"), new String[]{"recordings", "lastbackup.dat", "lastbackup.new"});
			} finally {
				zout.close();
			}
			System.out.println("[ProxyServer] Backup created. Took "+(System.currentTimeMillis() - start)+"ms");
			
			try {
				if (targetBackup.exists()) targetBackup.delete();
				tmpBackup.renameTo(targetBackup);
				// The timestamp is set explicitly so GET_LAST_BACKUP reports when this backup
				// finished.
				targetBackup.setLastModified(System.currentTimeMillis());
			} catch (Exception x) {
				x.printStackTrace();
			}
		} else if (type == PC.GET_FIREWALL_STATUS) {
			
			File localDir = new File(".").getAbsoluteFile();
			WindowsFirewallUtil.FirewallStatus status = WindowsFirewallUtil.getLocalFirewallStatus(ServerConfig.get().ipList, ServerConfig.get().portList, localDir);
			
			ret = status.toMessage();
			ret.setType(1);
		} else if (type == PC.GET_SERVER_MANAGEMENT) {
			
			ret = new Message(PC.OK);
			ret.append(ServerManagement.SIMPLEHELP);
			ret.append(ServerManagement.SIMPLEGATEWAY);
			ret.append(ServerManagement.SIMPLEDEMO);
		} else if (type == PC.REGISTER_WTOK) {
			ret = new Message(PC.OK);
			
			Message wtok = m.getNextMessage();
			long ref = wtok.getNextLong();
			long auth1 = wtok.getNextLong();
			long auth2 = wtok.getNextLong();
			
			// processWebTransaction later decrypts this reference's requests with this
			// technician's BCUtil.
			registerWebTransactionToken(ref, auth1, auth2,tech.bcu, tech.techUser);
		} else if (type == PC.KICK) {
			String id = (String) m.get(0);
			// The waiting link is removed and closed, and technicians are told to refresh their
			// customer lists.
			customerRegistry.removeAndClose(id);
			notifyCustomerListChanged();
			ret = new Message(PC.OK);

		} else if (type == PC.GET_LIVE_LIST_ADV) {
			tech.markLoginIfNecessary();
			
			ret = new Message(PC.OK);
			// Get the list of currently connected sessions
			synchronized (live_LOCK) {
				Iterator<ShConcurrencyPiper> it = sh_live_list.iterator();
				while (it.hasNext()) {
					ShConcurrencyPiper cpipe = it.next();

					SupportSession info = cpipe.getSessionType();
					// Presentation customers are left out. Duration, queue time and technician
					// names are filled in just before serialising.
					if (!info.getCustomer().isDemo() && tech.techUser.canLoggedInTechUserSeeCustomer(info.getCustomer(),tech.loggedInContext)) {
						info.setDuration(System.currentTimeMillis() - cpipe.t);
						info.getCustomer().setWaitingFor(cpipe.queuedfor);
						info.setTechnicianDisplayName((cpipe.techUser.getDefaultName()));
						info.setTechnicianUsername(cpipe.techUser.getLogin());
						
						ret.append(info.toMessage());
					}
				}
			}

		} else if (type == PC.GET_SG_LIVE_LIST_ADV) {
			
			ret = new Message(PC.OK);
			// Get the list of currently connected sessions
			synchronized (live_LOCK) {
				Iterator<SgConcurrencyPiper> it = sg_live_list.iterator();
				while (it.hasNext()) {
					SgConcurrencyPiper cpipe = it.next();

					AccessSession session = cpipe.session;

					// Elapsed time is reset, and duration is computed from the session's start
					// time at the moment of the request.
					if (tech.techUser.canLoggedInTechUserSeeMachine(
							session.getMachine(), tech.loggedInContext)) {
						session.setPrevElapsedTime(0);
						session.setTechnicianDisplayName((cpipe.techUser.getDefaultName()));
						session.setTechnicianUsername(cpipe.techUser.getLogin());
						session.setDuration(System.currentTimeMillis()
								- session.getStartTime());

						ret.append(session.toMessage());
					}
				}
			}
		} else if (type == PC.GET_MACHINE_GROUP_LIST) {
			ret = new Message(PC.OK);
						
			String[][] groups = machineRegistry.getMachineGroupList(tech.techUser, tech.loggedInContext);
			for (int i = 0; i < groups.length; i++) {
				ret.append(groups[i]);
			}
			
			if (ZIP_LARGE_MACHINE_LISTS && ret.length() > 20) {
				Object[] retarray = new Object[]{ret};
				// Compression replaces the reply through retarray[0]. If it throws IOException,
				// args[0] keeps the uncompressed message.
				PriorityRunner.runLowPriority(new PriorityRunner(retarray) {
					public void run() {
						try {
							Message ret = (Message)args[0];
							
							Message zip = new Message(PC.OK_BEEN_GZIPPED);
							
							byte[] orig = MessageUtils.messageToBytes(ret);
							byte[] zipped = GZIPer.s_compress(orig);
							zip.append(zipped);
							System.out.println("[ProxyServer] Zipped group list (x"+ret.length()+") from "+orig.length+" to "+zipped.length);
							args[0] = zip;
						} catch (IOException x) {}
					}
				});
				ret = (Message)retarray[0];
			}
		} else if (type == PC.ALERT_MANAGE_DELETE) {
			
			ret = new Message(PC.OK);
			ResourceContainer la = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
			
			// Every machine the alert had triggered on is reset after removal, and other
			// technicians are told of the removal; the requesting one is skipped.
			alertRegistry.remove(la);
			
			if (la instanceof LocatedAlert) {
				LocatedAlert locatedAlert = (LocatedAlert)la;
				
				// Reset all triggered machines.
				ArrayList<String> triggeredMachines = locatedAlert.getTriggeredMachines();
				for (String machineID:triggeredMachines) {
					System.out.println();
					Machine machine = machineRegistry.getMachineByID(machineID);
					machine.getMachineInfo().alertReset(locatedAlert.getID());
				}
			}
			
			Message not = new Message(PC.NOTIFY_ALERT_REMOVED);
			not.append(la.toMessage());
			notifyGeneric(not, null, tech);
		} else if (type == PC.ALERT_GET_TRIGGERED_MACHINES) {
			
			ret = new Message(PC.OK);
			ResourceContainer la = alertRegistry.get(m.getNextString());
			
			if (la instanceof LocatedAlert) {
				ArrayList<String> machines = ((LocatedAlert)la).getTriggeredMachines();
				for (String machine:machines) {
					ret.append(machine);
				}
			}
		} else if (type == PC.ALERT_GET_ALL_ALERTS) {
			
			ret = new Message(PC.OK);
			Machine machine = machineRegistry.getMachineByID(m.getNextString());
			
			if (machine != null) {
				ArrayList<Machine> machines = new ArrayList<Machine>();
				machines.add(machine);
				
				for (ResourceContainer alert:alertRegistry.getAll()) {
					if (alert instanceof LocatedResource) {
						// Each located resource's target rule is evaluated against this machine
						// alone; a single result means the alert applies to it.
						String[] targetMachines = ((LocatedResource)alert).getLocation().getTargetMachines(machineRegistry, machines, SafeClock.currentTimeMillis());

						if (targetMachines.length == 1) {
							ret.append(alert.getID());
						}
					}
				}
			} else {
				ret = new Message(PC.ERROR);
			}
		} else if (type == PC.ALERT_GET_ALL_MACHINES) {
			ret = new Message(PC.OK);
			
			ResourceContainer la = alertRegistry.get(m.getNextString());
			
			if (la instanceof LocatedResource) {
				LocatedResource lr = (LocatedResource)la;
				
				Machine[] allMachines = machineRegistry.getMachineNamesAdvanced();
				ArrayList<Machine> online = new ArrayList<Machine>();
				for (Machine machine:allMachines) {
					// Only machines currently available are offered to the target rule.
					if (machine.isAvailable()) {
						online.add(machine);
					}
				}

				String[] machines2 =
					lr.getLocation().getTargetMachines(machineRegistry, online, SafeClock.currentTimeMillis());
				for (String machine:machines2) {
					ret.append(machine);
				}
			}
		} else if (type == PC.ALERT_MANAGE_NEW) {
			ret = new Message(PC.OK);
			
			ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
			alertRegistry.add(rc);
			
			Message not = new Message(PC.NOTIFY_ALERT_ADDED);
			not.append(rc.toMessage());
			notifyGeneric(not, null, tech);
		} else if (type == PC.ALERT_MANAGE_UPDATE) {
			ret = new Message(PC.OK);
			Message not = new Message(PC.NOTIFY_ALERT_UPDATED);
			
			try {
				// The loop bound is the message length, and each pass reads the next element as an
				// alert.
				for (int i = 0; i < m.length(); i++) {
					ResourceContainer la = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
					alertRegistry.update(la, false);
					not.append(la.toMessage());
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			notifyGeneric(not, null, tech);
		} else if (type == PC.GET_ALERT_LIST_ADV) {
			ret = new Message(PC.OK);
			ArrayList<ResourceContainer> alerts = alertRegistry.getAll();
			for (ResourceContainer alert:alerts) {
				if (alert != null) {
					ret.append(alert.toMessage());
				}
			}
			
			if (ZIP_LARGE_ALERT_LISTS && ret.length() > 40) {
				Object[] retarray = new Object[]{ret};
				PriorityRunner.runLowPriority(new PriorityRunner(retarray) {
					public void run() {
						try {
							Message ret = (Message)args[0];
							
							Message zip = new Message(PC.OK_BEEN_GZIPPED);
							
							byte[] orig = MessageUtils.messageToBytes(ret);
							byte[] zipped = GZIPer.s_compress(orig);
							zip.append(zipped);
							System.out.println("[ProxyServer] Zipped alert list (x"+ret.length()+") from "+orig.length+" to "+zipped.length);
							args[0] = zip;
						} catch (IOException x) {}
					}
				});
				ret = (Message)retarray[0];
			}
		} else if (type == PC.GET_MACHINE_LIST_ADV) {
			ret = new Message(PC.OK);
			
			synchronized (live_LOCK) {
				Machine[] infos = machineRegistry.getMachineNamesAdvanced();

				for (int i = 0; i < infos.length; i++) {
					if (tech.techUser.canLoggedInTechUserSeeMachine(infos[i], tech.loggedInContext)) {
						ret.append(infos[i].toMessage());
					}
				}
			}
			if (ZIP_LARGE_MACHINE_LISTS && ret.length() > 20) {
				Object[] retarray = new Object[]{ret};
				PriorityRunner.runLowPriority(new PriorityRunner(retarray) {
					public void run() {
						try {
							Message ret = (Message)args[0];
							
							Message zip = new Message(PC.OK_BEEN_GZIPPED);
							
							byte[] orig = MessageUtils.messageToBytes(ret);
							byte[] zipped = GZIPer.s_compress(orig);
							zip.append(zipped);
							System.out.println("[ProxyServer] Zipped machine list (x"+ret.length()+") from "+orig.length+" to "+zipped.length);
							args[0] = zip;
						} catch (IOException x) {}
					}
				});
				ret = (Message)retarray[0];
			}
		} else if (type == PC.KILL) {
			String id = (String) m.get(0);

			System.out.println("[ProxyServer] Asked to terminate SimpleHelp connection " + id);
			// An ID not in sh_live_map throws, and the reply is PC.ERROR with a null message. The
			// piper stops its links and its run loop releases the session count.
			synchronized (live_LOCK) {
				Object o = sh_live_map.get(id);
				if (!(o instanceof ShConcurrencyPiper))
					throw new Exception();
				ShConcurrencyPiper pipe = (ShConcurrencyPiper) o;
				pipe.killConnections();
			}

			ret = new Message(PC.OK);
		} else if (type == PC.SG_KILL) {
			String id = (String) m.get(0);

			System.out.println("[ProxyServer] Asked to terminate SimpleGateway connection " + id);
			synchronized (live_LOCK) {
				Object o = sg_live_map.get(id);
				if (!(o instanceof SgConcurrencyPiper))
					throw new Exception();
				SgConcurrencyPiper pipe = (SgConcurrencyPiper) o;
				pipe.killConnections();
			}

			ret = new Message(PC.OK);
		} else if (type == PC.SERVERSTATS_STACKDUMP) {
			
			String message = CentralDebugging.dumpCondensedCompleteThreadStacks(null);
			ret = new Message(PC.OK);
			ret.append(message);
		} else if (type == PC.SET_AVATAR) {
			String username = m.getAsString(0);
			byte[] imageBytes = (byte[])m.get(1);
			
			TechUser user = ServerConfig.get().getTechUserByUsername(username);
			user.setAvatar(imageBytes);
			
			ret = new Message(PC.OK);
		} else if (type == PC.GET_AVATAR) {
			String username = m.getAsString(0);

			TechUser user = ServerConfig.get().getTechUserByUsername(username);

			ret = new Message(PC.OK);
			if (user != null) {
				ret.append(user.getAvatar());
			} else {
				ret.append((byte[])null);
			}
		} else if (type == PC.GET_CENTRALISED_DEBUGGING) {
			Properties p = new Properties();
			CentralDebugging.saveCentralisedSwitchesToProperties(p);
			
			ret = PropertiesToMessage.toMessage(p);
			ret.setType(1);
		} else if (type == PC.DEMO_GET_PRESENTATION_LIST) {
			
			ret = new Message(PC.OK);
			dhandler.getPresentationList(ret);
		} else if (type == PC.DEMO_GET_PRESENTATION_ATTENDEE_LIST) {
			String demoName = (String) m.get(0);
			
			AttendeeInfo[] attendeeList = dhandler.getAttendeeList(demoName);
			ret = new Message(PC.OK);
			ret.append(attendeeList.length);
			for (int i = 0; i< attendeeList.length; i++) {
				ret.append(attendeeList[i].toMessage());
			}
			
		} else if (type == PC.DEMO_DELETE_PRESENTATION) {
			String demoName = (String) m.get(0);
			
			dhandler.deletePresentation(demoName);
			ret = new Message(PC.OK);
		} else if (type == PC.DEMO_PRESENTATION_STARTED) {
			String demoName = (String) m.get(0);
			
			ret = new Message(PC.OK);
			ret.append(dhandler.presentationHasStarted(demoName));
		} else if (type == PC.SESSION_SUMMARY) {
			
			Message subMessage = (Message)m.get(0);
			SessionDescription sessionDescription = SessionDescription.fromMessage(subMessage);
			
			if (sessionDescription.isCustomerSession()) {
				SupportSessionSummaryEvent endSessionEvent = 
					SupportSessionSummaryEvent.createEvent(tech.techUser, (SessionDescription.SupportSessionDescription)sessionDescription);
				LoggingFramework.INSTANCE.logEvent(endSessionEvent);
			} else {
				AccessSessionSummaryEvent endSessionEvent =
					AccessSessionSummaryEvent.createEvent(tech.techUser, (SessionDescription.AccessSessionDescription)sessionDescription);
				LoggingFramework.INSTANCE.logEvent(endSessionEvent);
			}

			historyRepository.addPostSessionDetails(sessionDescription);
			
			ret = new Message(PC.OK);
			
		} else if (type == PC.TECH_UI_SET_TECH_PASSWORD) {
			String newPassword = m.getAsString(0);
			
			// The technician is looked up again by login, and the whole server config is saved
			// with the new password.
			TechUser user = ServerConfig.get().getTechUserByUsername(tech.techUser.login);
			if (user == null) {
				ret = new Message(PC.ERROR);
			} else {
				user.techPassword = newPassword;
				
				ServerConfig.get().saveToConfig(new File(ServerConfig.DEFAULT_FILENAME));

				ret = new Message(PC.OK);
			}
		} else if (type == PC.INVITATION_REQUEST) {
			
			Invitation requestedInvitation = Invitation.fromMessage((Message)m.get(0));
			Invitation persistedInvitation = 
				InvitationHandler.INSTANCE.processInvitationRequest(requestedInvitation, tech.techUser, tech.loggedInContext);

			ret = new Message(PC.OK);
			ret.append(persistedInvitation.toMessage());
			
		} else if (type == PC.INVITATION_SEND) {
			
			Invitation requestedInvitation = Invitation.fromMessage((Message)m.get(0));
			String toAddress = m.getAsString(1);
			String url = m.getAsString(2);
			boolean standalone = m.getAsBoolean(3);
			String fromAddress = tech.getTechUser().getFullEmailAddress();
			String techName = tech.getTechUser().getDefaultName();

			InvitationHandler.INSTANCE.sendInvitationEmail(requestedInvitation, toAddress, fromAddress, url, techName, standalone,tech.loggedInContext);
			
			ret = new Message(PC.OK);
		} else if (type == PC.INVITATION_SEND_QUICK) {
			
			String name = m.getAsString(0);
			String toAddress = m.getAsString(1);
			String url = m.getAsString(2);
			String fromAddress = tech.getTechUser().getFullEmailAddress();
			String techName = tech.getTechUser().getDefaultName();

			InvitationHandler.INSTANCE.sendQuickEmail(name, toAddress, fromAddress, url,techName);
			
			ret = new Message(PC.OK);
		} else if (type == PC.INVITATION_DELETE) {
			int count = m.getAsInt(0);
			
			for (int i = 0 ; i < count; i++) {
				Invitation toDeleteInvitation = Invitation.fromMessage((Message)m.get(i+1));
				InvitationHandler.INSTANCE.deleteInvitation(toDeleteInvitation);
			}
			
			ret = new Message(PC.OK);
		} else if (type == PC.REQUEST_PORT_MAPPING) {
			openPortMapping();
			ret = new Message(PC.OK);
		} else if (type == PC.REMOVE_PORT_MAPPING) {
			SimpleUPnP.removeMappings("SimpleHelpServer");
			ret = new Message(PC.OK);
		} else if (type == PC.IS_PORT_MAPPED) {
			ret = new Message(PC.OK);
			if (SimpleUPnP.mappingExists("SimpleHelpServer")) {
				ret.append(true);
			} else {
				ret.append(false);
			}
		} else if (type == PC.TECH_UI_GET_VISIBLE_TECHS) {
			// The admin sees every technician plus the admin. A technician in groups sees
			// technicians who share at least one group. A technician without groups sees the other
			// ungrouped technicians. Each is sent with login type 5.
			ret = new Message(PC.OK);
			
			ArrayList<TechUser> users = new ArrayList<TechUser>();
			boolean userIsInGroup = tech.techUser.groups != null && tech.techUser.groups.length > 0;
			
			if (tech.techUser.equals(ServerConfig.get().serverAdmin)) {
				// The admin sees every technician
				for (TechUser user : ServerConfig.get().technicians) {
					users.add(user);
				}
				users.add(ServerConfig.get().serverAdmin);
			} else if (userIsInGroup) {
				// Technicians sharing at least one group
				TechGroup[] groups = tech.techUser.groups;
				for (TechUser user : ServerConfig.get().technicians) {
					for (TechGroup g : groups) {
						if (user.isInGroup(g)) {
							users.add(user);
							break;
						}
					}
				}
			} else {
				// Technicians without any group
				for (TechUser user : ServerConfig.get().technicians) {
					if (user.groups == null || user.groups.length == 0) {
						users.add(user);
					}
				}
			}
			
			LoginType loginType = new LoginType();
			loginType.loginType = 5;
			for (TechUser user : users) {
				ret.append(user.getTransientProperties(null, loginType).toMessage());
			}
		} else if (type == PC.TECH_UI_GET_VISIBLE_GROUPS) {
			ret = new Message(PC.OK);
			
			TechGroup[] result;
			// The admin gets every configured group; anyone else gets their own groups.
			if (tech.techUser.equals(ServerConfig.get().serverAdmin)) {
				result = ServerConfig.get().groups;
			} else {
				result = tech.techUser.groups;
			}
			for (TechGroup g : result) {
				ret.append(TransientTechGroup.fromGroup(g).toMessage());
			}
		} else if (type == PC.TECH_UI_SET_CONNECTION_TYPE) {
			// Rewrites the UI prefs of every group member who has a prefs file: type 1 forces TCP,
			// 2 forces UDP, and any other value forces direct UDP. Members without a file are left
			// alone and pick up the group rule at first use in GET_TECH_PROPERTIES.
			int conType = m.getNextInt();
			int groupID = m.getNextInt();
			
			TechUser[] users = ServerConfig.get().getUsersInGroup(groupID);
			for (TechUser user : users) {
				File techPrefs = getPrefsFile(user.login, "techui");
				byte[] techui = new byte[0];
				if (techPrefs.exists()) {
					techui = readFile(techPrefs);
					if (techui != null) {
						// Force the connection mode chosen for the group
						TechProperties newProps = new TechProperties();
						newProps.reinitFrom(techui);
						if (conType == 1) {
							newProps.setPropNoSave(TechProperties.PROP_UDP,"false");
							newProps.setPropNoSave(TechProperties.PROP_DIRECT,"false");
						} else if (conType == 2) {
							newProps.setPropNoSave(TechProperties.PROP_UDP,"true");
							newProps.setPropNoSave(TechProperties.PROP_DIRECT,"false");
						} else {
							newProps.setPropNoSave(TechProperties.PROP_UDP,"true");
							newProps.setPropNoSave(TechProperties.PROP_DIRECT,"true");
						}
						
						byte[] result = newProps.saveToBytes();
						AtomicFileOutputStream fout = new AtomicFileOutputStream(techPrefs);
						fout.write(result);
						fout.close();
						
						System.out.println("[ProxyServer] Processed technician preference change for "+user.login);
					}
				}
			}
			ret = new Message(PC.OK);
		} else if (type == PC.NOTIFICATION_MARK_READ) {
			Notification n = Notification.fromMessage(m);
			notificationRegistry.markRead(tech.techUser, n);
			ret = new Message(PC.OK);
		} else if (type == PC.NOTIFICATION_LOAD_ALL) {
			Notification[] notifications = notificationRegistry.getAllNotificationsFor(tech.techUser);
			
			ret = new Message(PC.OK);
			if (notifications != null) {
				ret.append(notifications.length);
				for (Notification n : notifications) {
					ret.append(n.toMessage());
				}
			} else {
				ret.append(0);
			}
		} else if (type == PC.NOTIFICATION_CLEAR_ALL) {
			notificationRegistry.clearAll(tech.techUser);
			ret = new Message(PC.OK);
		} else if (type == PC.WAKE_ON_LAN) {
			// Each element holds a machine ID and an inner message; only inner messages of type
			// 1589706769 are forwarded to the machine.
			for (int i = 0; i < m.length(); i++) {
				Message tmp = m.getNextMessage();
				String machineID = tmp.getNextString();
				Message wol = tmp.getNextMessage();
				
				if (CentralDebugging.MUPLOAD_WOL) {
					System.out.println("Asked to WOL from "+machineID+" to "+wol);
				}
				if (CentralDebugging.DDEBUG_PROXYSERVER_WOL) {
					DDLog.log(machineID, "WOL "+machineID+" -> "+wol);
				}
				
				if (wol.getType() == 1589706769) {
					monitoring.forwardMessage(machineID, wol);
				}
			}
			ret = new Message(PC.OK);
		} else if (type == PC.INVITATION_GETALL) {	

			ArrayList<Invitation> invitations = InvitationHandler.INSTANCE.getAllVisibleInvitations(tech.techUser,tech.loggedInContext);
			
			ret = new Message(PC.OK);
			ret.append(invitations.size());
			for (int i = 0; i < invitations.size(); i++) {
				Invitation invitaiton = invitations.get(i);
				// Each invitation is preceded by whether this technician may edit it.
				ret.append(InvitationHandler.canTechnicianEditInvitation(invitaiton, tech.techUser));
				ret.append(invitaiton.toMessage());
			}
			
		} else if (type == PC.INVITATION_FETCH_CONFIGURATION) {
			String emailContent = Templates.invitationEmailContent;
			
			ret = new Message(PC.OK) ;
			ret.append(emailContent);
			ret.append(ServerConfig.get().getDetailsAsXML());
		} else if (type == PC.INVITATION_UPDATE) {
			Invitation requestedInvitation = Invitation.fromMessage((Message)m.get(0));
			InvitationHandler.INSTANCE.updateInvitation(requestedInvitation);
			ret = new Message(PC.OK);
		} else if (type == 46000) {
			// Type 46000 returns the licence's maximum number of gateway services.
			ret = new Message(1);
			ret.append(LicenseConfig.get().getMaxSGateServices());
		} else if (type == PC.REQUEST_SERVER_FETCH_SERVICE_LOG) {
			ret = new Message(PC.OK);
		} else if (type == 45000) {
			// Type 45000 returns the licence's maximum number of presentation attendees.
			ret = new Message(1);
			ret.append(LicenseConfig.get().getMaxSDemoAttendees());
		} else if (type == PC.DEMO_REGISTER_PRESENTATION) {

			String demoName = (String) m.get(0);
			String demoDesc = (String) m.get(1);
			String demoPass = (String) m.get(2);
			boolean isSecure = (Boolean) m.get(3);
			boolean acceptDetails = (Boolean) m.get(4);
			boolean isPrivate = (Boolean) m.get(5);
			
			boolean createdOk = dhandler.addDummyDemoHandler(demoName, demoDesc, demoPass, isSecure, acceptDetails, isPrivate, tech.techUser);
			
			ret = new Message(PC.OK);
			ret.append(createdOk);
		} else if (type == PC.DEMO_PROXIED_CLIENT_CONTROLLER) {
			String demoName = (String) m.get(0);
			Message demoMessage = (Message)m.get(1);
			
			demoMessage = dhandler.handleProxiedControllerMessage(demoName, demoMessage);
			
			ret = new Message(PC.OK);
			ret.append(demoMessage);
		} else if (type == PC.MINI_SESSION_TRANSACTION) {
			
			String activity = (String) m.get(0);
			Message mmsg = (Message)m.get(1);
			// A missing proxy means the activity has expired, and the client receives the error
			// string "MINI_SESSION_TIMED_OUT".
			MiniSessionProxy proxy = minis.getMiniSession(activity);
			if (proxy == null) {
				ret = new Message(PC.ERROR);
				ret.append("MINI_SESSION_TIMED_OUT");
			} else {
				Message rmsg = proxy.doTransaction(mmsg);
				ret = new Message(PC.OK);
				ret.append(rmsg);
			}
		} else if (type == 1589706779) {
			int maxSessions = m.getNextInt();
			double maxRatePerMin = m.getNextDouble();
			
			long responseID = m.getNextLong();
			
			long sleep;
			// A rate of -1 gives 1000 ms between machines. Otherwise the gap is 60000/rate with a
			// 100 ms floor, so 30 per minute gives 2000 ms and 1000 per minute gives 100 ms.
			if (maxRatePerMin == -1) {
				sleep = 1000;
			} else {
				sleep = (long) Math.max(100, (60000.0d / maxRatePerMin));
			}
			
			Message toProxy = m.getNextMessage();
			
			// The request carries the payload, the caller's response ID and this listener's ID, so
			// a machine's reply of type 1589706781 can be routed back to this technician in
			// processMachineUploadMessage.
			Message runRespond = new Message(1589706780);
			runRespond.append(toProxy);
			runRespond.append(responseID);
			runRespond.append(tech.getTechListenerID());
			
			Message machines = m.getNextMessage();
			new RunPusher(machines,sleep,runRespond,maxSessions).start();
			ret = new Message(PC.OK);
		} else if (type == 1589706768) {
			String machineID = m.getNextString();
			Message proxyMessage = m.getNextMessage();
			// Sends the message to the machine and returns its reply with type 1, or PC.ERROR when
			// there was no reply.
			ret = monitoring.transactMessage(machineID, proxyMessage);
			if (ret != null){
				ret.setType(1);
			}
			else {
				ret = new Message(PC.ERROR);
			}
		} else if (type == PC.AUTO_UPDATE_SG_SERVICES) {
			
			boolean autoUpdate = m.getNextBoolean();
			// Starts at 1 because element 0 is the boolean already read; each later element is a
			// machine ID.
			for (int i = 1; i < m.length(); i ++) {
				String machineID = m.getNextString();
				
				machineRegistry.getMachineByID(machineID).setAutoUpdating(autoUpdate);
			}
			ret = new Message(PC.OK);
		} else if (type == PC.MINI_SESSION) {
			long start = System.currentTimeMillis();
			
			String machineID = (String) m.get(0);
			m.getAsLong(1);

			System.out.println("[ProxyServer] Attempting service session to "+machineID);

			long id = SecurityUtil.nextSecureID();
			// A fresh activity name; serviceConnected matches the machine's returning link by this
			// name and notifies this technician.
			String activity = "ACTIVITY_SERVICE_SESSION" + id;

			MiniSessionWait mw = new MiniSessionWait();
			mw.tech = tech;
			mw.machineID = machineID;
			
			System.out.println("[ProxyServer] Minisession registerwaiting ["+(System.currentTimeMillis() - start)+"ms]");
			minis.registerWaiting(activity, mw);
			
			System.out.println("[ProxyServer] Minisession requestMachineAutomatedActivity ["+(System.currentTimeMillis() - start)+"ms]");
			machineRegistry.requestMachineAutomatedActivity(machineID, activity);

			System.out.println("[ProxyServer] Minisession sending back activity ["+(System.currentTimeMillis() - start)+"ms]");
			ret = new Message(PC.OK);
			ret.append(activity);
		} else if (type == PC.UPDATE_MACHINES) {
			for (int i = 0; i < m.length(); i++) {
				String sgname = (String) m.get(i);
				System.out.println("Attempting to update gateway service "+sgname);

				machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_UPDATE");
			}
			ret = new Message(PC.OK);
		} else if (type == PC.REPAIR_MACHINE) {
			for (int i = 0; i < m.length(); i++) {
				String sgname = (String) m.get(i);
				System.out.println("Attempting to repair gateway service on "+sgname);

				// The repair activity name carries this server's full build version.
				machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_CLEAR_VERSION"+Version.getSsuiteFullBuildVersion());
			}
			ret = new Message(PC.OK);
		} else if (type == PC.STOP_DISABLE_MACHINES) {
			for (int i = 0; i < m.length(); i++) {
				String sgname = (String) m.get(i);
				System.out.println("[ProxyServer] Attempting to stop and disable gateway service on "+sgname);

				if (ServerConfig.get().stopButDontRemoveServices) {
					machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_STOP_ONLY");
				} else {
					machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_STOP_DISABLE");
				}
			}

			ret = new Message(PC.OK);
		} else if (type == PC.INVALIDATE_ME) {
			cleanupTechListener(tech.notifyOut);
			ret = new Message(PC.OK);
		} else if (type == PC.CONNECT_TO_MACHINE_PRECACHE) {
			// Creates a connection ID and keeps asking the machine to connect back, for up to 30
			// seconds on retry or 7 seconds otherwise (appearWaitMS overrides both). It replies
			// with the ID or PC.ERROR. The ID can then be passed to CONNECT_TO_MACHINE.
			String machineID = m.getNextString(); 
			boolean retry = m.getNextBoolean();
			boolean requestAccess = m.getNextBoolean();
			String windowsRequestedSessionID = null;
			
			if (m.hasNext()) {
				windowsRequestedSessionID = m.getNextString();
			}
			
			String ID;
			synchronized (machineConnectionId_LOCK) {
				ID = System.currentTimeMillis() + "" + machineConnectionId;
				machineConnectionId++;
			}

			// The request may name the machine instead of giving its ID; a name that resolves is
			// swapped for the ID.
			Machine mach = machineRegistry.getMachineByID(machineID);
			boolean machineExists = mach != null;
			if (!machineExists) {
				mach = machineRegistry.getMachineByName(machineID);
				if (mach != null)
					machineID = mach.getMachineID();
			}
			if (mach != null && mach.getMachineInfo() != null)
				mach.getMachineInfo().setLastSessionTime_Transient(System.currentTimeMillis());

			long APPEAR_TIMEOUT = System.currentTimeMillis() + 30000;
			if (!retry)
				APPEAR_TIMEOUT = System.currentTimeMillis() + 7000;

			long tmp = ServerConfig.get().appearWaitMS;
			if (tmp > 0) {
				APPEAR_TIMEOUT = System.currentTimeMillis() + tmp; 
			}
				
			boolean first = true;
			boolean machineAvailable = true;
			
			if (requestAccess) {
				AccessHandler.INSTANCE.requestAccessForMachine(ID, tech.getTechUser().getDefaultName());
			} else {
				AccessHandler.INSTANCE.requestConnectionsForMachine(ID, tech.getTechUser().getDefaultName());
			}
			MachineRegistry.ConnectRequester connreq = machineRegistry.createMachineConnectionRequester(machineID, ID, windowsRequestedSessionID);
			// Polls every 50 ms until the first connection request has been made or the timeout
			// passes.
			while (!connreq.makeFirstConnectionRequest()) {
				first = false;

				Thread.sleep(50);
				if (System.currentTimeMillis() > APPEAR_TIMEOUT) {
					machineAvailable = false;
					break;
				}
			}
			if (!machineAvailable) {
				System.out.println("Unable to service request for machine pre-connection "+machineID);
				ret = new Message(PC.ERROR);
			}
			else {
				System.out.println("Requested machine pre-connection of machine "+machineID);
				ret = new Message(PC.OK);
				ret.append(ID);
			}
		} else if (type == PC.CONNECT_TO_MACHINE) {

			// Fields in order: machine ID or name, retry flag, connection ID (empty when none was
			// made by PRECACHE), an unused long, request-access flag, initial mode, Windows
			// session ID, mobile flag, and an unused boolean.
			String machineID = m.getNextString();
			boolean retry = m.getNextBoolean();
			String ID = m.getNextString();
			m.getNextLong();
			
			boolean requestAccess = m.getNextBoolean();
			int initialMode = m.getNextInt();
			
			String windowsRequestedSessionID = m.getNextString();
		
			boolean isMobile = m.getNextBoolean();
			m.getNextBoolean();
			
			boolean machineAvailable = true;

			MachineRegistry.ConnectRequester connreq = null;
			boolean machineExists = machineRegistry.getMachineByID(machineID) != null;
			if (!machineExists) {
				Machine mach = machineRegistry.getMachineByName(machineID);
				if (mach != null)
					machineID = mach.getMachineID();
			}
			
			// With no prepared ID, the connect-back request is made here, with up to 10 minutes on
			// retry or 7 seconds otherwise, unless appearWaitMS overrides.
			if (ID.length() == 0) {
				synchronized (machineConnectionId_LOCK) {
					ID = System.currentTimeMillis() + "" + machineConnectionId;
					machineConnectionId++;
				}
	
				long APPEAR_TIMEOUT = System.currentTimeMillis() + 10 * 60 * 1000; //10 minutes
				if (!retry)
					APPEAR_TIMEOUT = System.currentTimeMillis() + 7000;
				
				long tmp = ServerConfig.get().appearWaitMS;
				if (tmp > 0) {
					APPEAR_TIMEOUT = System.currentTimeMillis() + tmp; 
				}
	
				boolean first = true;
				
				if (requestAccess) {
					AccessHandler.INSTANCE.requestAccessForMachine(ID, tech.getTechUser().getDefaultName());
				}
	
				connreq = machineRegistry.createMachineConnectionRequester(machineID, ID, windowsRequestedSessionID);
				while (!connreq.makeFirstConnectionRequest()) {
					first = false;
				
					Thread.sleep(50);
					if (System.currentTimeMillis() > APPEAR_TIMEOUT) {
						machineAvailable = false;
						break;
					}
				}
			}

			Machine machine = machineRegistry.getMachineByID(machineID);
			// The machine's returning link registers as a customer with this same connection ID,
			// so customerRegistry.exists is polled with a Customer built from it.
			Customer requestedCustomer = new Customer((byte) 1, ID);
			AccessSession session = new AccessSession(machine, ID);
			
			MachineInfo machineInfo = null;
			
			if (machine != null) {
				machineInfo = machineDB.getInfoFor(machineID);
				
				if (machineInfo.amTemporarilyUpdating_Transient()) {
					try {
						Message not = new Message(PC.NOTIFY_SGUPDATING);
						not.append(machineID);
						not.append(ID);
						notifySpecific(not, tech);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}

			session.setTechnicianDisplayName(tech.techUser.displayName);
			session.setTechnicianUsername(tech.techUser.login);
			session.setIsMobile(isMobile);
			// Initial mode 4 marks the session as a terminal session.
			session.setIsTerminal(initialMode == 4);
			boolean accessDenied = false;
			
			if (machineAvailable) {

				// Waits up to 10 minutes (or connectWaitMS) for the machine link, poking it again
				// each pass. The wait ends early on a user denial or when the technician's link
				// has been down for more than two minutes.
				long SESSION_SETUP_TIMEOUT = System.currentTimeMillis() + 10 * 60 * 1000; //10 minutes

				long tmp = ServerConfig.get().connectWaitMS;
				if (tmp > 0) {
					SESSION_SETUP_TIMEOUT = System.currentTimeMillis() + tmp; 
				}

				System.out.println("[ProxyServer] Detected connection requested. Waiting for customer to appear in registry...");

				long techDownSince = 0; //The time when we first noticed the tech connection is down.
				
				while (!customerRegistry.exists(requestedCustomer)) {

					if (connreq != null) {
						connreq.trySubsequentConnectionPoke();
					}

					Thread.sleep(50);
					
					if (System.currentTimeMillis() > SESSION_SETUP_TIMEOUT) {
						break;
					}
					if (AccessHandler.INSTANCE.isAccessDeniedForMachine(ID)) {
						accessDenied = true;
						break;
					}

					//Detect when the tech is gone. If the tech is gone for >2 minutes then we cancel the request for a connection
					if (tech.isDown()) {
						// For example, if the technician's link is first seen down at 12:00:00 and
						// is still down at 12:02:01, the request is cancelled. Seeing the link up
						// again resets the timer.
						if (techDownSince == 0) {
							techDownSince = SafeClock.currentTimeMillis();
						}
						long tDown = SafeClock.currentTimeMillis() - techDownSince;
						if (tDown > 2 * 60 * 1000) {
							System.out.println("[ProxyServer] NOTE: Tech connection has been down for some time (2 mins), cancelling connection request for ID "+ID);
							AccessHandler.INSTANCE.cancelRequest(ID);
							break;
						}
					} else {
						techDownSince = 0;
					}
				}
				System.out.println("[ProxyServer] Customer registered.");
			}

			if (accessDenied) {
				ret = new Message(PC.ERROR);
				ret.append("REQUEST_ACCESS_DENIED");
			} else if ((!machineAvailable) || (!retry && !customerRegistry.exists(requestedCustomer))) {
				ret = new Message(PC.ERROR);
				ret.append("NO_MACHINE_ERROR");
			} else {
				if (!tech.techUser.canLoggedInTechUserSeeMachine(machine, tech.loggedInContext))
					ret = new Message(PC.ERROR);
				else {
					boolean connectAllowed;
					
					String note;
					// The limit test and the increment happen under one lock, so two concurrent
					// connects cannot both take the last licensed session.
					synchronized (conc_LOCK) {
						String[] tmp = new String[1];
						connectAllowed = testIncrementSgConcurrency(tech.techUser, tech.loggedInContext, tmp);
						note = tmp[0];
						if (connectAllowed) {
							incrementSgConcurrency(tech.techUser, tech.loggedInContext);
						} else {
							System.out.println("[ProxyServer] A connection was attempted but there are no available sessions at the moment.");
							System.out.println("[ProxyServer] SH="+sh_live_map.size()+" SG="+sg_live_map.size()+
									" CONC="+getTotalConcurrency());
						}
					}
					
					synchronized (conc_LOCK) {
						boolean custexists;
						try {
							custexists = customerRegistry.exists(requestedCustomer);
						} catch (Throwable t) {
							custexists = false;
						}

						if (custexists) {
							CustomerConnect ccon = null;
							NodeLink sock = null;
							BCUtil sessionBCU = null;
							try {
								// Removing the link from the registry keeps any other request from
								// pairing with it.
								ccon = customerRegistry.getConnectionAndRemove(requestedCustomer);
								sock = ccon.nodelink;
								sessionBCU = ccon.bcutil;
							} catch (Throwable t) {
								sock = null;
							}
							if (!connectAllowed) {
								if (sock != null) {
									sock.stop();
								}
								// -3 tells the client a licence or group limit refused the
								// session; the note says which. The machine link is stopped.
								ret = new Message(-3);
								ret.append(note);
							} else {
								// A technician who disconnected, or a link that could not be
								// taken, gives back the session claimed above before failing.
								if (!tech.isAlive()) {
									decrementSgConcurrency(tech.techUser, tech.loggedInContext);
									throw new Exception("Connection cancelled");
								} else if (sock == null) {
									decrementSgConcurrency(tech.techUser, tech.loggedInContext);
									throw new Exception("Failed to connect");
								}
								else {
									InputStream cust_in;
									OutputStream cust_out;
									InputStream tech_in;
									OutputStream tech_out;
									NodeLink[] tokill;
									try {
										notifyCustomerListChanged();
										cust_in = sock.getInputStream();
										cust_out = sock.getOutputStream();
										
										tech_in = tech.mxin.getInputStream((short) 2,"User Connect Plane");
										tech_out = tech.mxout.getOutputStream((short) 2);
										
										tokill = new NodeLink[2];
										tokill[0] = sock;
										tokill[1] = tech.sock;
										// This pipe copies machine to technician on channel 2;
										// SgConcurrencyPiper copies the other way and gives back
										// the session when it ends.
										NodelinkPiper.pipeAsync(tech.sock, cust_in, tech_out);
										
										sgnlregistry.addNodelink(machineID, sock);
										
										System.out.println("[ProxyServer] Adding OOB customer listener...");
										sock.addOutOfBandListener(sgOOBDataProcessor);
									} catch (Throwable t) {
										
										decrementSgConcurrency(tech.techUser, tech.loggedInContext);
										sgnlregistry.removeNodelink(machineID,sock);
										
										throw t;
									}

									TechUser techUser = tech.getTechUser();

									SgConcurrencyPiper cpipe = new SgConcurrencyPiper(sock, tech_in, cust_out, tokill, session, techUser,tech.loggedInContext);

									// Each link's failure stops the other, and terminateInTandem
									// ties their shutdown as well.
									new ChainedFailureNotifier(sock, tech.sock);
									new ChainedFailureNotifier(tech.sock, sock);
									sock.terminateInTandem(tech.sock);
									synchronized (live_LOCK) {
										sg_live_map.put(session.getSessionID(),
												cpipe);
										sg_live_list.add(cpipe);
									}
									notifySessionAdded(session);
								
									TechJoinAccessSessionEvent event = 
										TechJoinAccessSessionEvent.createEvent(tech.getTechUser(),machine.getMachineName().toString());
									LoggingFramework.INSTANCE.logEvent(event);
									ServerStats.INSTANCE.technicianInRemoteSession(tech.getTechUser());
									
									TechnicianLeaveRemote trlog =
										new TechnicianLeaveRemote(tech.getTechUser(), machine.getMachineName().toString());
									cpipe.addSessionConcurrencyListener(trlog);
									
									ServerStats.INSTANCE.accessSessionsIncrease();
									
									TechGroupPermissions machinePermissions = techUser.getMixedPermissionsFor(tech.getTechLoggedInGroup(), machine);

									ret = new Message(PC.OK);
									
									ret.append(session.toMessage());
									// The reply holds the session, the BCUtil negotiated with the
									// machine's link serialised with writeToBytes, both links'
									// remote addresses and the technician's permissions for this
									// machine.
									ret.append(sessionBCU.writeToBytes());
									ret.append(sock.getHumanReadableTransportSpecificRemoteIdentifier());
									ret.append(tech.sock.getHumanReadableTransportSpecificRemoteIdentifier());
									ret.append(machinePermissions.toMessage());
									
									if (machineInfo != null) {
										machineInfo.setDoneUdpating_Transient();
									}
								}
							}
						} else {
							if (connectAllowed) {
								decrementSgConcurrency(tech.techUser, tech.loggedInContext);
							}
							Debugger.warning("Failed to patch connection to machine "+machineID+", machine did not respond");
							ret = new Message(PC.ERROR);
						}
					}
				}
			}
		} else if (type == PC.CONNECT_TO) {
			String connectToID = m.getNextString();
			// Fields not used for customer connections
			m.getNextBoolean();
			// These skipped fields mirror CONNECT_TO_MACHINE's layout: retry flag, ID, long,
			// request-access flag, mode and Windows session ID.
			m.getNextString();
			m.getNextLong();
			m.getNextBoolean();
			m.getNextInt();
			m.getNextString();
			boolean isMobile = m.getNextBoolean();
			
			boolean mustWait = false;
			if (m.hasNext()) {
				mustWait = m.getNextBoolean();
			}
			
			System.out.println("[TechClient] Request to connect to customer " + connectToID);

			Customer customer = customerRegistry.getCustomerInfo(connectToID);
			if (mustWait) {
				// With mustWait, the customer lookup is repeated every 500 ms for up to 90
				// seconds.
				long timeout = SafeClock.currentTimeMillis() + 90000;
				while (customer == null) {
					Thread.sleep(500);
					customer = customerRegistry.getCustomerInfo(connectToID);
					if (SafeClock.currentTimeMillis() > timeout)
						break;
				}
			}
			if (customer == null) {
				System.out.println("[TechClient] Connection to "+connectToID+" requested, but no customer found.");
				throw new Exception("No customer found with id '" + connectToID
						+ "'");
			}

			// How long the customer waited in the queue, passed to statistics and to the piper.
			long queuedfor = System.currentTimeMillis() - customerRegistry.getConnectedTime(customer);

			NodeLink sock = null;
			BCUtil sessionBCU = null;
			CustomerLeaveLog clog = null;
			
			// Lock here.
			boolean connectAllowed;

			String note;
			synchronized (conc_LOCK) {
				String[] tmp = new String[1];
				// Under conc_LOCK the limit is tested, the customer link is taken and the count is
				// incremented. Join events and statistics are recorded only for support customers,
				// not presentations.
				connectAllowed = testIncrementShConcurrency(tech.techUser, tech.loggedInContext, tmp);
				note = tmp[0];
				if (connectAllowed) {
					CustomerConnect ccon = customerRegistry.getConnectionAndRemove(customer);
					sock = ccon.nodelink;
					sessionBCU = ccon.bcutil;
					
					TechUser techUser = tech.getTechUser();
					
					if (customer.isSH()) {
						// Log the session join.
						CustJoinSessionEvent custEvent = 
							CustJoinSessionEvent.createEvent(customer,techUser);
						LoggingFramework.INSTANCE.logEvent(custEvent);
						
						TechJoinSupportSessionEvent techEvent = 
							TechJoinSupportSessionEvent.createEvent(techUser,customer);
						LoggingFramework.INSTANCE.logEvent(techEvent);
						
						// Increment stats
						ServerStats.INSTANCE.customerInSession(customer, queuedfor);
						ServerStats.INSTANCE.technicianInSession(techUser);
						ServerStats.INSTANCE.supportSessionsIncrease();
					}
					
					clog = new CustomerLeaveLog(customer,techUser);
					
					incrementShConcurrency(tech.techUser, tech.loggedInContext);
				}
			}

			try {
				// When the connection was refused, sock is still null and the exception from
				// setFriendlyName is caught and printed.
				sock.setFriendlyName("CustSession "+tech.getTechUser().getDefaultName()+"-"+customer.getUsefulHumanReadableName());
				tech.sock.setFriendlyName("TechSession "+tech.getTechUser().getDefaultName()+"-"+customer.getUsefulHumanReadableName());
			} catch (Exception x) {
				x.printStackTrace();
			}
			
			if (connectAllowed) {
				InputStream cust_in;
				OutputStream cust_out;
				InputStream tech_in;
				OutputStream tech_out;
				NodeLink[] tokill;
				
				try {
					notifyCustomerListChanged();
					
					cust_in = sock.getInputStream();
					cust_out = sock.getOutputStream();
					
					tech_in = tech.mxin.getInputStream((short) 2,"User Connect Plane");
					tech_out = tech.mxout.getOutputStream((short) 2);
	
					tokill = new NodeLink[2];
					tokill[0] = sock;
					tokill[1] = tech.sock;
					// Copies customer to technician on channel 2; ShConcurrencyPiper handles the
					// other direction and starts itself in its constructor.
					NodelinkPiper.pipeAsync(tech.sock, cust_in, tech_out);
					
					System.out.println("[ProxyServer] Adding OOB customer listener...");
					sock.addOutOfBandListener(customerOOBDataProcessor);
				} catch (Throwable t) {
					decrementShConcurrency(tech.techUser, tech.loggedInContext);
					throw t;
				}
				
				SupportSession sessionType = new SupportSession(customer);
				sessionType.setIsMobile(isMobile);
				
				ShConcurrencyPiper cpipe = new ShConcurrencyPiper(sock, tech_in,
						cust_out, tokill, sessionType, tech.getTechUser(), queuedfor,tech.loggedInContext);
				if (clog != null) {
					cpipe.addSessionConcurrencyListener(clog);
				}
				new ChainedFailureNotifier(sock, tech.sock);
				new ChainedFailureNotifier(tech.sock, sock);
				sock.terminateInTandem(tech.sock);
				synchronized (live_LOCK) {
					// Keyed by customer ID, the same ID KILL and the demo claim methods look up.
					sh_live_map.put(sessionType.getCustomer()
							.getCustomerID(), cpipe);
					sh_live_list.add(cpipe);
				}
				notifyCustomerLiveChanged();

				ret = new Message(PC.OK);
				ret.append(sessionType.toMessage());
				ret.append(sessionBCU.writeToBytes());
				ret.append(sock.getHumanReadableTransportSpecificRemoteIdentifier());
				ret.append(tech.sock.getHumanReadableTransportSpecificRemoteIdentifier());
			} else {
				ret = new Message(-3);
				ret.append(note);
			}
			
		} else if (type == PC.GET_MACHINES_SUBSCRIBE) {
			
			// Now subscribe to DATA
			while (m.hasNext()) {
				String machineID = m.getNextString();
				tech.subscribeTo(machineID);
			}
			ret = new Message(PC.OK);
		} else if (type == PC.GET_MACHINES_SUBSCRIBE_EXPENSIVE) {
			
			// The expensive set is replaced rather than extended: it is cleared, and then each
			// listed machine is added.
			tech.clearExpensiveMachineSubscriptions();
			while (m.hasNext()) {
				String machineID = m.getNextString();
				tech.subscribeToExpensive(machineID);
			}
			ret = new Message(PC.OK);
		} else if (type == 13800) {
			
			// Type 13800 returns the support licence file's bytes as a hex string.
			File license = new File("configuration/shlicense.txt");
			byte[] contents = FileUtil.readFile(license);

			String hexEncoded = HexData.byteArrayToHexString(contents);
			
			ret = new Message(1);
			ret.append(hexEncoded);
		} else if (type == PC.FSYNC_SEND) {
			String id = m.getNextString();
			Message inner = m.getNextMessage();
			
			Message back;
			if (id.equals("SG_Server"))
				back = localFSHandler.handle(inner);
			else
				back = monitoring.transactMessage(id, inner);
			
			if (back == null) {
				throw new Exception("No response received for FS message "+(inner.getType())+" to "+id);
			}
			
			if (back.getType() != 1589723177) {
				throw new Exception(back.getNextString());
			}
			
			ret = new Message(PC.OK);
		} else if (type == PC.FSYNC_TRANSACT) {
			String id = m.getNextString();
			Message inner = m.getNextMessage();

			Message back;
			if (id.equals("SG_Server"))
				back = localFSHandler.handle(inner);
			else
				back = monitoring.transactMessage(id, inner);
			
			ret = new Message(PC.OK);
			ret.append(back);
		} else if (type == PC.GET_MACHINES_SUBSCRIBE_CLEAR) {
			
			// Now unsubscribe from DATA
			tech.clearMachineSubscription();
			ret = new Message(PC.OK);
		} else if (type == PC.MACHINE_MANAGE_RENAME) {
			String id = m.getNextString();
			MachineName name = MachineName.fromMessage(m);

			Machine machine = machineRegistry.getMachineByID(id);
			if (machine != null) {
				MachineInfo machineInfo = machineDB.getInfoFor(id);
				
				if (machineInfo != null) {
					//Check to see if the name is the same as what we have.
					MachineName oldName = machineInfo.getMachineName();
					// The stored name and the technicians are updated only when the name differs;
					// the machine is told the name either way.
					if (!oldName.equals(name)) {
						machineInfo.setOverwriteName(name);
						machineDB.notifyInfoChanged(machineInfo);
						notifyMachineDataChanged(id);
					}
					new ServiceNameUpdateThread(machine,name);
				}
			}
			
			ret = new Message(PC.OK);
		} else if (type == PC.GET_CONNECT_ID_FOR_FILTER) {
		
			String filter = m.getNextString();
			
			boolean isMachine = m.getNextBoolean();
			
			System.out.println("[ProxyServer] Received filter request for "+filter+" "+isMachine);

			if (isMachine) {
				// Returns the first matching machine's ID, or the literal text "No Machine Found"
				// in the same field.
				Machine machine = machineRegistry.getFirstMachineMatchingFilter(filter);
	
				
				ret = new Message(PC.OK);
				if (machine != null) {
					System.out.println("[ProxyServer] Matching machine found "+machine.getMachineName());
						ret.append(machine.getMachineID());
				} else {
					System.out.println("[ProxyServer] No machine was found for this filter");
					ret.append("No Machine Found");
				}
			} else {
				String customerID = customerRegistry.getFirstCustomerMatchingFilter(filter);
				ret = new Message(PC.OK);
				if (customerID != null) {
					ret.append(customerID);
				} else {
					System.out.println("[ProxyServer] No customer was found for this filter");
					ret.append("No Customer Found");
				}
			}
		} else if (type == PC.MACHINE_MANAGE_BLOCK) {			
			
			int count = m.getNextInt();
			for (int i = 0; i < count; i++) {
				String id = m.getNextString();
				Machine machine = machineRegistry.getMachineByID(id);
				System.out.println("[ProxyServer] Processing block request for "+machine);

				// Every listed machine is added to the block list, and the config is saved once at
				// the end.
				ServerConfig.get().addBlockedMachine(machine);
			}
			ServerConfig.get().saveToDefaultFile();
			ret = new Message(PC.OK);
		} else if (type == PC.MACHINE_MANAGE_REMOVE) {			
			
			for (int i = 0; i < m.length(); i++) {
				String machineID = m.getNextString();
				machineRegistry.removeOfflineMachine(machineID);

				// Removing a machine also resets it in every alert it had triggered.
				MachineInfo info = machineDB.removeInfoFor(machineID);
				if (info != null) {
					ArrayList<String> triggeredAlertIDs = info.getTriggeredAlertIDs();
					
					for (String alertID:triggeredAlertIDs) {
						ResourceContainer resourceContainer = alertRegistry.get(alertID);
						if (resourceContainer instanceof LocatedAlert) {
							LocatedAlert la = (LocatedAlert)resourceContainer;
							la.machineReset(machineID);
						}
					}
				}
			}
			ret = new Message(PC.OK);
		} else if (type == PC.MACHINE_SET_NOTES) {			
			String id = m.getNextString();
			String notes = m.getNextString();

			MachineInfo info = machineDB.getInfoFor(id);
			if (info != null) {
				info.setNotes(notes);
				machineDB.notifyInfoChanged(info);
			}
			ret = new Message(PC.OK);
		} else if (type == PC.MACHINE_SET_WARNINGS) {			
			String id = m.getNextString();
			String notes = m.getNextString();

			MachineInfo info = machineDB.getInfoFor(id);
			if (info != null) {
				info.setWarnings(notes);
				machineDB.notifyInfoChanged(info);
			}
			ret = new Message(PC.OK);
		} else if (type == PC.MACHINE_MANAGE_MOVE) {			
			int length = m.getNextInt();
			String[] ids = new String[length];
			for (int i = 0; i < ids.length;i++)
				ids[i] = m.getNextString();
			
			length = m.getNextInt();
			String[] group = new String[length];
			for (int i = 0; i < group.length;i++)
				group[i] = m.getNextString();
			
			for (String id : ids) {
				Machine machine = machineRegistry.getMachineByID(id);
				if (machine != null) {
					// The machine keeps its name; only the group path is replaced.
					MachineName newName = new MachineName(machine.getMachineName().getName(), group);
					MachineInfo info = machineDB.getInfoFor(id);
					if (info != null) {
						MachineName oldName = info.getMachineName();
						if (!oldName.equals(newName)) {
							info.setOverwriteName(newName);
							machineDB.notifyInfoChanged(info);
							notifyMachineDataChanged(id);
							new ServiceNameUpdateThread(machine,newName);
						}
					}
				}
			}
			ret = new Message(PC.OK);
		} else if (type == PC.MONITORING_SWITCH) {			
			
			boolean on = m.getNextBoolean();
			while (m.hasNext()) {
				String machineID = m.getNextString();
				if (CentralDebugging.MUPLOAD_ALL)
					System.out.println("[Monitoring] Switching "+
							(on ? "on" : "off") +" monitoring for "+machineID);
				
				MachineInfo info = machineDB.getInfoFor(machineID);
				info.setIsMonitoring(on);
				machineDB.notifyInfoChanged(info);
				
				// The monitoring API and the registry are both switched, and a thumbnail is
				// requested at once when this technician holds an expensive subscription to the
				// machine.
				monitoring.switchMonitoring(on,machineID);
				machineRegistry.switchMonitoring(on,machineID);
				
				if (tech.isSubscribedToExpensiveThumbs(machineID)) {
					requestThumbInfoIfMonitoring("MSwitch",machineID);
				}
			}
			ret = new Message(PC.OK);
		} else if (type == PC.MONITORING_DETAILS_120s) {			
			
			String machineID = m.getNextString();
			monitoring.uploadDetails(machineID);
			ret = new Message(PC.OK);
		} else if (type == PC.MONITORING_BATCH_GET_THUMBNAILS) {			
			
			// The request is made of pairs (machine ID, hash). Each pair adds one reply element:
			// the ID, hash and JPEG when the stored hash differs, otherwise an empty message, so
			// replies stay aligned with requests.
			ret = new Message(PC.OK);
			while (m.hasNext()) {
				String machineID = m.getNextString();
				int hash = m.getNextInt();
				
				MachineInfo info = machineDB.getInfoFor(machineID);
				if (info != null && info.getSmallScreenHash() != hash) {
					Message sub = new Message();
					sub.append(machineID);
					sub.append(hash);
					sub.append(info.getSmallScreenJpeg());
					
					ret.append(sub);
				} else {
					ret.append(new Message());
				}
			}
		} else if (type == PC.MONITORING_REQUEST_BIGSCREEN) {			
			ret = new Message(PC.OK);
			String machineID = m.getNextString();
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
				DDLog.log(machineID,"Asked to request big screenshot from "+machineID);
			}

			// Only asks the machine to upload; the image is read later with
			// MONITORING_FETCH_BIGSCREEN after notifyBigScreenArrived.
			monitoring.uploadBigScreen(machineID);
		} else if (type == PC.MONITORING_FETCH_BIGSCREEN) {			
			
			ret = new Message(PC.OK);
			String machineID = m.getNextString();
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
				DDLog.log(machineID,"Asked to send back big screenshot from "+machineID);
			}
			
			MachineInfo info = machineDB.getInfoFor(machineID);
			if (info != null) {
				ret.append(info.getBigScreenJpeg());
			}
		} else {
			ret = new Message(PC.UNIMPLEMENTED);
		}
		
		} catch (Throwable t) {
			System.out.println("Transaction failed: "+type);
			t.printStackTrace();
			ret = new Message(PC.ERROR);
			ret.append(t.getMessage());
		}
		return ret;
		
	}

	/**
	 * Element 0 is the file prefix and element 1 the bytes. The file is found by login, and a
	 * failure is only printed.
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

	/**
	 * Opens a UPnP mapping for each bound port. "ALL" entries are mapped to one LAN address of
	 * this host; entries whose port cannot be parsed, or with no LAN address, are skipped.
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
						InetAddress lan = IpQuery.getOneLanIP();
						if (lan == null) continue;
						server = lan.getHostAddress();
					} catch (IOException e1) {
						continue;
					}
				}
				
				SimpleUPnP.openPortToHost("SimpleHelpServer", intPort, server);
			}
		}
	}

	/**
	 * Added to a support session's piper in CONNECT_TO. When the session ends it logs the customer
	 * and technician leave events and updates statistics, but only for support customers.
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
			// Each group is stamped with the owner's display name and ID before the visibility
			// check, so clients can tell whose shared group it is.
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
	 * Sends one message to each listed machine in turn, pausing sleep ms between them. It sits in
	 * runRegistry while running and is removed in finally even after a failure.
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

	/**
	 * Returns an empty message of type 1, which GET_SERVER_CONFIG appends as the keystore details.
	 */
	private Message getKeystoreDetails () {
		Message m = new Message(1);
		return m;
	}	
	/**
	 * Total live sessions: one per support or access piper plus each piper's extra demo sessions,
	 * all counted against the licence.
	 */
	int sessionConcurrency = 0;
	
	private int getAlertedMachines() {
		synchronized (conc_LOCK) {
			return alertRegistry.getAlertedMachineCount();
		}
	}
	
	/**
	 * Machines allowed to have alerts: licensed sessions times License.ALERTS_LICENSE_FACTOR.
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
		
	public Object INTERNAL_getConcLock () {
		return conc_LOCK;
	}
	
	/**
	 * Reassesses the licence before broadcasting, so technicians receive the current mode, flags
	 * and trial markers in message type 10017000.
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
	 * Pairs of alert ID and target count, broadcast to every technician.
	 */
	private void notifyAlertTargets(HashMap<String, Integer> targets) {
		
		Message m = new Message(PC.NOTIFY_ALERT_TARGETS);
		Iterator<String> it = targets.keySet().iterator();
		
		while (it.hasNext()) {
			String ID = it.next();
			m.append(ID);
			m.append(targets.get(ID).intValue());
		}
		
		notifyGeneric(m,null);
	}
	
	private void notifyClock() {
		Message m = new Message(PC.NOTIFY_ONECLOCK);
		m.append(SafeClock.currentTimeMillis());
		notifyGeneric(m,null);
	}
	
	/**
	 * Fields in order: joined-count flag (always true here), evaluation flag, sessions in use,
	 * licensed sessions, gateway maximum (0), alerted machines, and the alerts limit or 0 without
	 * management. The evaluation flag means the licence is invalid with no licence error recorded.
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
        
		
		Message concurrencyMessage = new Message(PC.NOTIFY_SESSIONS);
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
	
	
	/**
	 * Sessions one technician holds within a group, kept separately for support and access.
	 */
	class UserConcurrency {
		int sh_conc = 0;
		int sg_conc = 0;
	}
	
	/**
	 * Per-group session counts, with per-technician counts keyed by login.
	 */
	class GroupConcurrency {
		int sh_conc = 0;
		int sg_conc = 0;
		HashMap<String,UserConcurrency> conc_techs = new HashMap<String,UserConcurrency>();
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
	 * Created on first use and keyed by group name, so a renamed group starts counting from zero.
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
	 * The total and the group count change under conc_LOCK, but the broadcast is sent after the
	 * lock is released.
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
		
		// The checks run in order and a later one overrides an earlier one. An expired trial gives
		// 1, an out-of-date licence 2, and a valid licence 3, so a valid licence that is also out
		// of date ends as 3. monitorOnly and allowsManagement change only when the licence is
		// valid.
		System.out.println("[Licensing] Assessing license...");

		LICENSE_MODE = 0;
		if (LicenseConfig.get().isExpiredTrial()){
			LICENSE_MODE = 1;
		} 
		if (LicenseConfig.get().isOutOfDate()) {
			LICENSE_MODE = 2;
		}
		// A licence past its expiry date is marked invalid here, before the validity check below.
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
	 * Checks whether one more support session is allowed without counting it. For example, with a
	 * licence of 10 and 10 in use, conc is 11 and the session is refused. A group or user limit of
	 * 0 or more refuses once current use reaches it; a negative limit means no limit. When both
	 * limits fail, the user note wins.
	 */
	public boolean testIncrementShConcurrency (TechUser techUser, TechGroup loggedInContext, String[] failNote) {
		boolean connectAllowed;
		String note;
		synchronized (conc_LOCK) {
			final int conc = getTotalConcurrency() + 1;
			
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
		if (failNote!=null) {
			failNote[0] = note;
		}
		return connectAllowed;		
	}

    /**
     * Same rules as the support check, but using the gateway licence's expiry and maximum against
     * the same shared total.
     */
    public boolean testIncrementSgConcurrency(TechUser techUser, TechGroup loggedInContext, String[] failNote) {

        String note;
        boolean connectAllowed;
        synchronized (conc_LOCK) {

            int conc = getTotalConcurrency();

            conc++;

            if (System.currentTimeMillis() > LicenseConfig.get().getSgExpiryDate()){
                //expired
                LicenseConfig.get().setSgLicenseValid(false);

                StringBuffer sb = new StringBuffer();
                sb.append("\n\n");
                sb.append("###########################################\n");
                sb.append("  THIS SIMPLEGATEWAY LICENSE HAS EXPIRED\n");
                sb.append("  \n");
                sb.append("###########################################\n");
                sb.append("\n\n");
                Debugger.warning(sb.toString());

            }

            if (!LicenseConfig.get().isSgLicenseValid()){
                StringBuffer sb = new StringBuffer();
                sb.append("\n\n");
                sb.append("###########################################\n");
                sb.append("  NO VALID LICENSE INSTALLED\n");
                sb.append("  \n");
                sb.append("###########################################\n");
                sb.append("\n\n");
                Debugger.warning(sb.toString());

                note = "No valid license installed";
                connectAllowed = false;
            }
            else if (conc > LicenseConfig.get().getMaxSGSessions()) {

                StringBuffer sb = new StringBuffer();
                sb.append("\n\n");
                sb.append("###########################################\n");
                sb.append("  WARNING! YOU HAVE EXCEEDED YOUR LICENSE  \n");
                sb.append("  - YOUR LICENSE: " + LicenseConfig.get().getMaxSGSessions() + " SESSIONS  \n");
                sb.append("  - CONNECTED SESSIONS: " + conc + " SESSIONS  \n");
                sb.append("  PLEASE UPGRADE YOUR LICENSE\n");
                sb.append("###########################################\n");
                sb.append("\n\n");
                Debugger.warning(sb.toString());

                note = "Your license allows only " + LicenseConfig.get().getMaxSGSessions() + " connected sessions, please upgrade your license";
                connectAllowed = false;
            }
            else {
                note = "";
                connectAllowed = true;
            }

            /*
				if we are going to allow the connection, run the per-group concurrency checks
			 */
            if (connectAllowed) {

                if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING){
                    System.out.println(new StringBuilder("[GroupConcurrencyLimit] Connection allowed, checking group limits (group=").append(loggedInContext).append(")").toString());
                }

                if (loggedInContext != null) {
                    GroupConcurrency gconc = getGroupConcurrency(loggedInContext);
                    int group_max = gconc.getGroupSgConcurrency();
                    int user_max = gconc.getUserSgConcurrency(techUser);

                    if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING){
                        System.out.println(new StringBuilder("[GroupConcurrencyLimit] Group overall concurrency at present = ").append(group_max).toString());
                        System.out.println(new StringBuilder("[GroupConcurrencyLimit] Group per-tech concurrency at present = ").append(user_max).toString());
                    }

                    if (loggedInContext.getMaxSgGroupConcurrency() >= 0) {

                        if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING){
                            System.out.println(new StringBuilder("[GroupConcurrencyLimit] Group concurrency limit = ").append(loggedInContext.getMaxSgGroupConcurrency()).toString());
                        }

                        if (group_max >= loggedInContext.getMaxSgGroupConcurrency()) {
                            note = "Your group connection limit has prevented this connection";
                            connectAllowed = false;
                        }
                    }

                    if (loggedInContext.getMaxSgUserConcurrency() >= 0) {

                        if (CentralDebugging.PRINT_GROUP_CONCURRENCY_LIMITING){
                            System.out.println(new StringBuilder("[GroupConcurrencyLimit] Per-tech concurrency limit = ").append(loggedInContext.getMaxSgUserConcurrency()).toString());
                        }

                        if (user_max >= loggedInContext.getMaxSgUserConcurrency()) {
                            note = "Your user connection limit has prevented this connection";
                            connectAllowed = false;
                        }
                    }

                }
            }
        }
        if (failNote != null) {
            failNote[0] = note;
        }
        return connectAllowed;
    }




	/**
	 * Only support sessions are searched, so an access session ID returns false.
	 */
	public boolean sessionSetClaimedSessionCount(String sessionID, int total) {
		   Object o;
		   synchronized (live_LOCK) { o = sh_live_map.get(sessionID); }
		   if (o instanceof ConcurrencyPiper) {

			   if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
				   System.out.println(new StringBuilder("[DemoSessions] Got concurrency piper for ").append(sessionID).toString());
			   }

			   ProxyServer.ConcurrencyPiper pipe = (ProxyServer.ConcurrencyPiper) o;
			   return pipe.setClaimedSessionCount(total);

		   }else{

			   if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
				   System.out.println(new StringBuilder("[DemoSessions] No concurrency piper for ").append(sessionID).append(" (unable to alter sessions)").toString());
			   }

		   }
		   return false;
	}

	public boolean sessionClaimOneSession(String sessionID) {
		Object o;
		synchronized (live_LOCK) { o = sh_live_map.get(sessionID); }
		if (o instanceof ConcurrencyPiper) {

			if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
				System.out.println(new StringBuilder("[DemoSessions] Got concurrency piper for ").append(sessionID).toString());
			}

			ProxyServer.ConcurrencyPiper pipe = (ProxyServer.ConcurrencyPiper) o;
			return pipe.claimOneSession();
		}else{
			if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
				System.out.println(new StringBuilder("[DemoSessions] No concurrency piper for ").append(sessionID).append(" (unable to claim session)").toString());
			}
		}
		return false;
	}
	public void sessionReleaseOneSession(String sessionID) {
		   Object o;
		   synchronized (live_LOCK) { o = sh_live_map.get(sessionID); }
		   if (o instanceof ConcurrencyPiper) {
			   ProxyServer.ConcurrencyPiper pipe = (ProxyServer.ConcurrencyPiper) o;
			   pipe.releaseOneSession();
		   }
	}




    /**
     * Pumps the technician's channel 2 into the customer's link until the read ends. It then waits
     * for any concurrency forward, gives back its session and extra sessions, stops both links and
     * forwards, leaves the live lists, records the session in history and calls the end listeners.
     */
    class ShConcurrencyPiper extends Thread implements ConcurrencyPiper {

		InputStream in;
		OutputStream out;
		NodeLink[] tokill;
		SupportSession session;
		long t, queuedfor;
		NodeLink outSock;
		TechUser techUser;
		TechGroup loggedInContext;
		ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
		ForwardCheck assocFwd;
		/**
		 * Forwards linked to the session without holding the session count; they are terminated at
		 * the end but not waited for.
		 */
		ArrayList<ForwardCheck> linkedFwds = new ArrayList<ForwardCheck>(); //these are non-concurrent forward rules
		/**
		 * UDP forward rule IDs, deleted from fwdRules when the session ends.
		 */
		ArrayList<Integer> linkedUdpFwds = new ArrayList<Integer>();

		ArrayList<SessionConcurrencyListener> sessionConcs = new ArrayList<SessionConcurrencyListener>();

		public void addSessionConcurrencyListener(SessionConcurrencyListener listener){
			sessionConcs.add(listener);
		}

		void notifySessionConcurrencyListeners(){
			for (SessionConcurrencyListener scl: sessionConcs){
				scl.sessionEnded();
			}
		}

		/**
		 * Matches when either of the session's links leads to the given node UID, and makes fcheck
		 * the forward whose end the piper waits for.
		 */
		public boolean associateFwdID(String targetUID, ForwardCheck fcheck){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Associating (conc) forward fwd:").append(fcheck).append(" with SH session").toString());
					this.assocFwd = fcheck;
					return true;
				}
			}

			return false;
		}

		public boolean linkFwdID(String targetUID, ForwardCheck fcheck){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Linking (non-conc) forward fwd:").append(fcheck).append(" with SH session").toString());
					this.linkedFwds.add(fcheck);
					return true;
				}
			}
			return false;
		}

		public boolean linkUdpFwdID(String targetUID, int fwdID){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Linking (non-conc) udp forward fwd:").append(fwdID).append(" with SH session").toString());
					this.linkedUdpFwds.add(new Integer(fwdID));
					return true;
				}
			}

			return false;
		}

        /**
         * Demo sessions claimed on top of the base one. All of them are given back when run ends.
         */
        int extraSessions = 0; //for demo
        /**
         * Runs the normal support limit test, so extra demo sessions obey the licence and group
         * limits too.
         */
        public boolean claimOneSession(){

			synchronized (conc_LOCK) {

				 boolean connectAllowed = testIncrementShConcurrency(this.techUser, this.loggedInContext, null);
				 if (connectAllowed){
					 if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
						System.out.println("[DemoSessions] Test to increment SH concurrency OK (session allowed)");
					}
					 extraSessions++;			// FOR DEMO
					 incrementShConcurrency(this.techUser, this.loggedInContext);
					 return true;
				 }else{
					 if(CentralDebugging.PX_SHOW_DEMO_SESSIONS){
						System.out.println("[DemoSessions] Test to increment SH concurrency failed (session not allowed)");
					}
					 return false;
				 }
			 }
		 }

        public void releaseOneSession(){
			synchronized (conc_LOCK) {
				if (extraSessions > 0){				//FOR DEMO - simpler method here
					extraSessions--;				//FOR DEMO
					decrementShConcurrency(this.techUser, this.loggedInContext);
                }
            }
        }
       /**
        * Moves extraSessions to N. For example, going from 1 to 3 claims two more; if the second
        * claim fails, it returns false with 2 held.
        */
       public  boolean setClaimedSessionCount(int N){
			synchronized (conc_LOCK) {

				while(extraSessions > N){
					releaseOneSession();
				}

				while(extraSessions < N){
					boolean ok = claimOneSession();
					if(!ok){return false;}
				}
				return true;
			}
		}

		public SupportSession getSessionType(){
			return session;
		}

		public ShConcurrencyPiper(NodeLink outSock, InputStream in, OutputStream out, NodeLink[] tokill, SupportSession session, TechUser techUser, long queuedfor, TechGroup loggedInContext) {
			super("ShConcurrencyPiper");
			this.in = in;
			this.out = out;
			this.outSock = outSock;
			this.tokill = tokill;
			this.session = session;
			this.techUser = techUser;
			this.queuedfor = queuedfor;
			this.loggedInContext = loggedInContext;
			this.t = System.currentTimeMillis();
			this.start();
		}

		/**
		 * Stops both links, which ends the copy loop in run; run then gives back the session
		 * count, so this method does not decrement it.
		 */
		public void killConnections() {
			try {
				for (int i = 0; i < tokill.length; i++) {
					try {
						tokill[i].stop();
					} catch (Throwable e) {
					}
				}
			} catch (Throwable e) {
			}
			synchronized (live_LOCK) {
				sh_live_map.remove(session.getCustomer().getCustomerID());
				sh_live_list.remove(this);
			}
			killFwds();
			notifyCustomerLiveChanged();
		}

		private void killFwds() {
			try{
			if (assocFwd != null)
				assocFwd.forciblyTerminate();

			for (int i=0;i<linkedFwds.size();i++){
				ForwardCheck fcheck = linkedFwds.get(i);
				fcheck.forciblyTerminate();
			}} catch (Exception x){
				x.printStackTrace();
			}

			try{
			for (int i=0;i<linkedUdpFwds.size();i++){
				Integer FWD = linkedUdpFwds.get(i);
				System.out.println(new StringBuilder("[ProxyServer] Cancelling udp fwd ").append(FWD).toString());
				fwdRules.delete(FWD);
			}} catch (Exception x){
				x.printStackTrace();
			}
		}

		public void run() {
			try {

				int n = 0;
				// Each chunk is flushed, and the link's buffers are given up to 5000 ms to drain
				// before the next read.
				byte[] buf = new byte[50000];
				while (n != -1) {
					n = in.read(buf, 0, buf.length);
					if (n > 0) {
						out.write(buf, 0, n);
						out.flush();
						try{outSock.flushAllBuffers(5000);}catch(Exception x){}
					}
				}
			} catch (Throwable e) {
			}

			// The session count is held until the concurrency forward has finished, so a patched
			// forward still counts against the licence.
			try {
				if (assocFwd != null) {
					while (!assocFwd.isFinished()) {
						try {
							Thread.sleep(500);
						} catch (Exception x) {
						}
					} //(CONC) wait for fwd to finish
				}

			} catch (Throwable e) {
			}

			try {
				synchronized (conc_LOCK) {

					decrementShConcurrency(this.techUser, this.loggedInContext);

					while(extraSessions > 0){
						extraSessions--;
						decrementShConcurrency(this.techUser, this.loggedInContext);
					}
                }
            } catch (Throwable e) {
			}
			if (tokill != null) {
				for (int i = 0; i < tokill.length; i++) {
					try {
						tokill[i].stop();
					} catch (Throwable e) {
					}
				}
			}
			killFwds();
			synchronized (live_LOCK) {
				try {
					sh_live_map.remove(session.getCustomer().getCustomerID());
					sh_live_list.remove(this);
				} catch (Throwable e) {
				}
			}
			try {
				notifyCustomerLiveChanged();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			try {
				// Presentation sessions are not recorded in history.
				if (!session.getCustomer().isDemo()) {
					session.setDuration(System.currentTimeMillis() - session.getStartTime());

					historyRepository.registerSession(session);
				}

			} catch (Throwable e) {
			}

			try{notifySessionConcurrencyListeners();}catch(Throwable t){t.printStackTrace();}
		}
	}

	/**
	 * Access-session counterpart of ShConcurrencyPiper: it pumps the technician's channel 2 into
	 * the machine link, and when the session ends it gives back its sessions, cleans up, sends
	 * notifySessionRemoved and records history.
	 */
	class SgConcurrencyPiper extends Thread implements ConcurrencyPiper {

		InputStream in;
		OutputStream out;
		NodeLink[] tokill;
		AccessSession session;
		long t;
		TechUser techUser;
		TechGroup loggedInContext;
		NodeLink outSock;
		ElapsedTimeFormatter etf = new ElapsedTimeFormatter();
		ForwardCheck assocFwd;
		ArrayList<ForwardCheck> linkedFwds = new ArrayList<ForwardCheck>(); //these are non-concurrent forward rules
		ArrayList<Integer> linkedUdpFwds = new ArrayList<Integer>();

		ArrayList<SessionConcurrencyListener> sessionConcs = new ArrayList<SessionConcurrencyListener>();

		public void addSessionConcurrencyListener(SessionConcurrencyListener listener){
			sessionConcs.add(listener);
		}

		void notifySessionConcurrencyListeners(){
			for (SessionConcurrencyListener scl: sessionConcs){
				scl.sessionEnded();
			}
		}

		public boolean associateFwdID(String targetUID, ForwardCheck assocFwd){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Associating forward ").append(assocFwd).append(" with SG session").toString());
					this.assocFwd = assocFwd;
					printAssocs();
					return true;
				}
			}
			return false;
		}

		public boolean linkFwdID(String targetUID, ForwardCheck fcheck){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Linking (non-conc) forward ").append(fcheck).append(" with SG session").toString());
					this.linkedFwds.add(fcheck);
					printAssocs();
					return true;
				}
			}

			return false;
		}

		public boolean linkUdpFwdID(String targetUID, int fwdID){

			for (int i = 0; i < tokill.length; i++) {
				if (tokill[i].getTargetNode().getUID().equals(targetUID)){
					System.out.println(new StringBuilder("[ProxyServer] Linking (non-conc) udp forward ").append(fwdID).append(" with SG session").toString());
					this.linkedUdpFwds.add(new Integer(fwdID));
					printAssocs();
					return true;
				}
			}

			return false;
		}

		/**
		 * Logs the machine name, the concurrency forward and how many linked forwards the session
		 * has.
		 */
		private void printAssocs() {
			System.out.println(new StringBuilder("[ProxyServer] SG session to ").append(this.session.getMachine().getMachineName()).append(" associated with ").append(this.assocFwd).append(", linked to ").append(this.linkedFwds.size()).toString());
		}

		int extraSessions = 0;
		public boolean claimOneSession(){

			synchronized (conc_LOCK) {

				boolean connectAllowed = testIncrementSgConcurrency(this.techUser, this.loggedInContext, null);
				if (connectAllowed){
					extraSessions++;			// FOR DEMO
					incrementSgConcurrency(this.techUser, this.loggedInContext);
					return true;
				}else{
					return false;
				}
			}
		}

		public void releaseOneSession(){
			synchronized (conc_LOCK) {
				if (extraSessions > 0){				//FOR DEMO - simpler method here
					extraSessions--;				//FOR DEMO
					decrementSgConcurrency(this.techUser, this.loggedInContext);
				}
			}
		}
		public  boolean setClaimedSessionCount(int N){
			synchronized (conc_LOCK) {

				while(extraSessions > N){
					releaseOneSession();
				}

				while(extraSessions < N){
					boolean ok = claimOneSession();
					if(!ok){return false;}
				}

				return true;
			}
		}


		public AccessSession getSession() {
			return session;
		}

		public SgConcurrencyPiper(NodeLink outSock, InputStream in, OutputStream out, NodeLink[] tokill, AccessSession session, TechUser techUser, TechGroup loggedInContext) {
			super("SgConcurrencyPiper");
			this.outSock = outSock;
			this.in = in;
			this.out = out;
			this.tokill = tokill;
			this.session = session;
			this.techUser = techUser;
			this.loggedInContext = loggedInContext;
			this.t = System.currentTimeMillis();
			this.start();
		}

		public void killConnections() {
			try {
				for (int i = 0; i < tokill.length; i++) {
					try {
						tokill[i].stop();
					} catch (Throwable e) {
					}
				}
			} catch (Throwable e) {
			}
			synchronized (live_LOCK) {
				sg_live_map.remove(session.getSessionID());
				sg_live_list.remove(this);
			}
			killFwds();
			notifySessionRemoved(session);
		}

		private void killFwds() {
			try{
			if (assocFwd != null)
				assocFwd.forciblyTerminate();

			for (int i=0;i<linkedFwds.size();i++){
				ForwardCheck fcheck = linkedFwds.get(i);
				fcheck.forciblyTerminate();
			}} catch (Exception x){
				x.printStackTrace();
			}

			try{
			for (int i=0;i<linkedUdpFwds.size();i++){
				Integer FWD = linkedUdpFwds.get(i);
				System.out.println(new StringBuilder("[ProxyServer] Cancelling udp fwd ").append(FWD).toString());
				fwdRules.delete(FWD);
			}} catch (Exception x){
				x.printStackTrace();
			}
		}

		public void run() {
			try {

				int n = 0;
				byte[] buf = new byte[50000];
				while (n != -1) {
					n = in.read(buf, 0, buf.length);
					if (n > 0) {
						out.write(buf, 0, n);
						out.flush();
						try{outSock.flushAllBuffers(5000);}catch(Exception x){}
					}
				}
			} catch (Throwable e) {
			}
			try {
				if (assocFwd != null) {
					while (!assocFwd.isFinished()) {
						try {
							Thread.sleep(500);
						} catch (Exception x) {
						}
					} //(CONC) wait for fwd to finish
				}

			} catch (Throwable e) {
			}
			try {
				synchronized (conc_LOCK) {
					decrementSgConcurrency(this.techUser, this.loggedInContext);

					while(extraSessions > 0){
						extraSessions--;
						decrementSgConcurrency(this.techUser, this.loggedInContext);
					}
                }
            } catch (Throwable e) {
			}
			if (tokill != null) {
				for (int i = 0; i < tokill.length; i++) {
					try {
						tokill[i].stop();
					} catch (Throwable e) {
					}
				}
			}
			killFwds();
			synchronized (live_LOCK) {
				try {
					sg_live_map.remove(session.getSessionID());
					sg_live_list.remove(this);
				} catch (Throwable e) {
				}
			}
			try {
				notifySessionRemoved(session);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			try {
				session.setDuration(System.currentTimeMillis() - session.getStartTime());

				historyRepository.registerSession(session);
			} catch (Throwable e) {
			}

			try{notifySessionConcurrencyListeners();}catch(Throwable t){t.printStackTrace();}
		}
	}

    /**
     * A node link status listener that explicitly tells the other side whether the link is down or OK,
     * and stops both links when the first one dies.
     */
    class ChainedFailureNotifier implements NodeLinkStatusListener {
        NodeLink from;
        NodeLink to;
        /**
         * Ensures both links are stopped only once, however many dead reports arrive.
         */
        boolean died = false;

        public ChainedFailureNotifier(NodeLink from, NodeLink to) {
            this.from = from;
            this.to = to;
            from.addLinkStatusListener(this);
        }

        public void linkDead(NodeLink link, String reason) {
            if (died) return;
            died = true;

            //If from dies, so does to by simply closing the node
            System.out.println("[ChainedFailure] Stopping "+from);
            System.out.println("[ChainedFailure] Stopping "+to);
            
            try {
                from.stop();
            } catch (Throwable t) {
            }
            try {
                to.stop();
            } catch (Throwable t) {
            }
        }

        /**
         * Stack traces are printed except for the "no Endpoint address" case, and the partner link
         * is told the link is down.
         */
        public void linkDown(NodeLink link, Throwable reason) {
            //Down just means we send an OOB link down message
            if ((reason+"").indexOf("no Endpoint address") == -1) reason.printStackTrace();
            if (CentralDebugging.OOB_LINK_VERBOSE) {
                System.out.println("Sending OOB Link DOWN!");
            }
            FailureNotificationSender notify = new FailureNotificationSender(to, true);
            notify.start();
        }

        public void linkOK(NodeLink link) {
            if (CentralDebugging.OOB_LINK_VERBOSE) {
                System.out.println("Sending OOB Link OK!");
            }
            FailureNotificationSender notify = new FailureNotificationSender(to, false);
            notify.start();

        }
    }

    /**
     * Sends one out-of-band notice three times, one second apart, ignoring send errors.
     */
    class FailureNotificationSender extends Thread {
        NodeLink to;
        boolean down;

        public FailureNotificationSender(NodeLink to, boolean down) {
            super("FailureNotificationSender");
            this.to = to;
            this.down = down;
        }

        public void run() {
            //Send it a few times to make sure it gets through, they must handle duplicates
            for (int i = 0; i < 3; i++) {
                try {
                    if (down) to.sendOutOfBandData_Unecrypted("LinkDown",new byte[0]);
                    else to.sendOutOfBandData_Unecrypted("LinkOK",new byte[0]);
                } catch (Throwable t) {
                }
                try {
                    Thread.sleep(1000);
                } catch (Throwable t) {

                }
            }
        }

    }

	public String getConnectionIdOrDoResumableWait(ThreadCreateCallback threadCreator, String machineID, long timeoutms) {
		return machineRegistry.getConnectionIdOrdoResumableWait(threadCreator, machineID, timeoutms);
	}

	public void doNotifiableWait(String machineID, long timeoutms) {
		machineRegistry.doNotifiableWait(machineID, timeoutms);		
	}

	public String getConnectionRequiredID(String machineID) {
		return machineRegistry.getMachineRequestIdOrNull(machineID);
	}

	public void appendAllLossyMessages(String machineID, Message appendTo) {
		machineRegistry.appendAllLossyMessages(machineID, appendTo);		
	}

	public void handleRemoteLogs(String machineID, String logMsg) {
	}
	
	/**
	 * Polls over HTTP carry no UDP responder, so the UDP fields are passed as null.
	 */
	public String justPolledWithID(String machineID, long timeoutMS, String status, String SGVersion, String environdata, String hashportion, boolean usingHTTP10, String whoami) throws MachineBlockedException {
		return justPolledWithID(machineID, timeoutMS, status, SGVersion, environdata, hashportion, usingHTTP10, null, null, whoami);
	}
	
    /**
     * The requested timeout is capped: at one hour in very-large-scale mode, otherwise at
     * defaultMachineTimeoutMS, so a default of 120000 turns a request for 600000 into 120000. Each
     * node with a live link to this machine is told it is contactable before the registry records
     * the poll.
     */
    public String justPolledWithID(String machineID, long timeoutMS, String status, String SGVersion, String environdata, String hashportion, boolean usingHTTP10, Object udp_uid, UDPResponder udp_responder, String whoami) throws MachineBlockedException {
        if (CentralDebugging.DDEBUG_ON) DDLog.alias(machineID, udp_uid);
        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(udp_uid, "SG Machine polled from "+whoami);
        if (CentralDebugging.VERY_LARGE_SCALE_SG) {
            if (timeoutMS > 1*60*60*1000) timeoutMS = 1*60*60*1000;
        } else {
	        ServerConfig config = ServerConfig.get();
	        if (timeoutMS > config.defaultMachineTimeoutMS) timeoutMS = config.defaultMachineTimeoutMS; 
        }
        // Tell the node of every link to this machine that the machine can be contacted
		LinkedList<NodeLink> lst = sgnlregistry.getNodelinksForMachine(machineID);
		if (lst != null) {
			for (int i = 0; i < lst.size(); i++) {
				NodeLink nl = lst.get(i);
				nl.getMyNode().machineIsContactable();
			}
		}
		
        return machineRegistry.machinePolled(machineID, timeoutMS, status, SGVersion, environdata, hashportion, usingHTTP10, udp_uid, udp_responder, whoami);
    }
	
    public long getMachineCount() {
        return machineRegistry.getMachineMapSize(); // Don't do anything else, Use Machine Registry
    }

    public Machine[] getMachineDetails() {
        // Create an array of machine names
        return machineRegistry.getMachineNamesAdvanced(); // Don't do anything else, Use Machine Registry
    }

    public Customer[] getCustomerDetails(TechUser user) {
        // Create an array of customer objects
        return customerRegistry.getCustomerListAdvanced(user); // Don't do anything else, Use Customer Registry
    }

	/**
	 * Decodes the datagram and passes it on. Any failure is logged and dropped so a bad packet
	 * cannot stop the UDP server.
	 */
	public void handleMessage(byte[] message, Object uid, UDPResponder response, String whoami) {
        if (CentralDebugging.DDEBUG_ON) DDLog.alias("UDP Handling", uid);
        if (CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING) DDLog.log(uid, "UDP handle message "+message.length+" bytes");
        if (CentralDebugging.UDP_VERBOSE) System.out.println("Incoming UDP message");
        
        try {
	        Message m = MessageUtils.bytesToMessage(message);
	        
	        handleMessage(m,  uid, response, whoami);
        } catch (Throwable t) {
        	//To preserve stability, an error in the UDP handler will NOT be allowed to crash the system
        	//Only log the error and prevent the UDP message from being handled
        	System.out.println("[ProxyServer] WARNING an error in the UDP message handler occurred. Ignoring the error to preserve stability.");
        	t.printStackTrace();
        }

    }
	/**
	 * Handles UDP test echoes, address queries, lossy envelopes and machine polls. A lossy
	 * envelope is passed to lossyclient and then falls through to the checks below, ending in the
	 * final branch. Each branch logs handling times over 10 ms.
	 */
	public void handleMessage(Message m, Object uid, UDPResponder response, String whoami) {
		long T = System.currentTimeMillis(); //Report time used in the the UDP handler
		
        try {
	        if (CentralDebugging.UDP_VERBOSE) System.out.println("Incoming UDP "+m);	        
	        int mtype = m.getType();
	        
	        if (mtype == 55430003) {
	            //UDP test message, echoed back to the sender
	            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "SG UDP Test message - will respond");
	            Message reply = new Message(55430003);
	            try {
	            	// The first int of the test message, if any, is echoed back so the sender can
	            	// match the reply.
	            	if (m.length() > 0) reply.append(m.getAsInt(0));
	            } catch (Exception ignore) {}
	            try {
	                if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "Sending SG UDP Test message response");
	                response.send(MessageUtils.messageToBytes(reply), uid);
	            } catch (Exception e) {
	            }
	            
	            T = System.currentTimeMillis()-T;
	            if (T > 10) System.out.println("[ProxyServer] UDP message processing took "+T+"ms");
	            return;
	        } else if (mtype == PC.UDP_WHOAMI) {
		            //UDP Handshake
		            
		            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "UDP WHOAMI");
		            
		            if (CentralDebugging.DISALLOW_UDP_SESSIONS) {
		            	//Do nothing
		            	return;
		            }
		            
		            ServerConfig config = ServerConfig.get();
		            Message reply = new Message(PC.UDP_WHOAMI);
		            // Replies with the host and port this packet came from, as seen by the server.
		            reply.append(response.getHostFor(uid));
		            reply.append(response.getPortFor(uid));
		            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "Responding to UDP WHOAMI");
		            
		            try {
		                response.send(MessageUtils.messageToBytes(reply), uid);
		            } catch (Exception e) {
		            }
		            
		            T = System.currentTimeMillis()-T;
		            if (T > 10) System.out.println("[ProxyServer] UDP message processing took "+T+"ms");
		            return;
	        		
		    } else if (mtype == PC.UDP_LOSSY) {
		    	   if (CentralDebugging.DDEBUG_PROXYSERVER_MESSAGING) DDLog.log(uid,"UDP Lossy Message");
		    	   Message lmessage = (Message) m.pop();
		    	   if (isCondenserNode()) {
		    	       System.out.println("[BigPipe] UDP forwarding is UNIMPLEMENTED");
		           } else {
		    		   lossyclient.lossyMessageReceived(new UdpResponderLossyTransport(response,uid),lmessage);
		           }
		    }
	        
	        if (isCondenserNode()) {
	            System.out.println("[BigPipe] UDP forwarding is UNIMPLEMENTED");
	            return;
	        }
	        
	        
	        if (mtype == 55430000) { 
	            //UDP Poll message
	            String mid = (String) m.get(0);
	            String status = m.get(1)+"";
	            String sgversion = (String) m.get(2);
	            long seqid = 0;
	            String environdata = null;
	            String hashportion = null;
	            // Fields past index 3 are optional and read only when present; index 3 itself is
	            // not read.
	            byte udpFeatures = 0x00;
	            if (m.length() > 4) seqid = m.getAsLong(4);
	            if (m.length() > 5) environdata = (String) m.get(5);
	            if (m.length() > 6) hashportion = (String) m.get(6);
	            if (m.length() > 7) udpFeatures = m.getAsByte(7);
	            
	            // Bit 0 of the feature byte marks HTTP 1.0, so 0x03 gives true and 0x02 gives
	            // false.
	            boolean isHTTP10 = (udpFeatures & 0x01) == 0x01;
	            
	            if (CentralDebugging.DDEBUG_ON) DDLog.alias(mid, uid);
	            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "UDP Polling message");
	            if (CentralDebugging.UDP_VERBOSE) System.out.println("UDP polling "+mid+" "+status+" "+sgversion);
	            try {
	                if (CentralDebugging.VERY_LARGE_SCALE_SG) justPolledWithID(mid, 1*60*60*1000, status, sgversion, environdata, hashportion, isHTTP10, uid, response, whoami);
	                else justPolledWithID(mid, ServerConfig.get().defaultMachineTimeoutMS, status, sgversion, environdata, hashportion, isHTTP10, uid, response, whoami);
	            } catch (AccessManager.MachineBlockedException e) {
	            }
	            
	            // The poll reply holds the server time, the short version and the poll's sequence
	            // ID.
	            Message reply = new Message(55430008);
	            reply.append(System.currentTimeMillis());
	            reply.append(VersionUtil.getShortVersion());
	            reply.append(seqid);
	            
	            try {
	                response.send(MessageUtils.messageToBytes(reply), uid);
	            } catch (Exception x) {
	                x.printStackTrace();
	            }
	            if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "Done processing UDP message");
	            
	            T = System.currentTimeMillis()-T;
	            if (T > 10) System.out.println("[ProxyServer] UDP message processing took "+T+"ms");
	            return;
	        } else {
	            // Nothing to do here anymore..
	            
	            T = System.currentTimeMillis()-T;
	            if (T > 10) System.out.println("[ProxyServer] UDP message processing took "+T+"ms");
	            return;
	        }
        } catch (Throwable t) {
        	//To preserve stability, an error in the UDP handler will NOT be allowed to crash the system
        	//Only log the error and prevent the UDP message from being handled
        	System.out.println("[ProxyServer] WARNING an error in the UDP message handler occurred. Ignoring the error to preserve stability.");
        	t.printStackTrace();
        	return;
        }

    }

	/**
	 * Forwarded UDP packets start with the int 55430004, followed by a signed 2-byte rule ID at
	 * offset 4, with the payload from offset 6. A positive ID comes from the rule's positive side
	 * and is relayed to the negative side, and a negative ID the other way round.
	 */
	public void unrecognisedUdpPacket(byte[] data, int dataLength,
			Object uid, UDPResponder response) {
		long T = System.currentTimeMillis(); //Report time used in the the UDP handler
		int fwd = ByteArrayUtils.readInt(data,0);
	    if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] incoming non-standard packet "+fwd);

		if (fwd == 55430004) {
		    if (CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_RECEIVED) System.out.println("[ProxyServer UDP] @"+uid+" <<"+dataLength);
		    ServerConfig config = ServerConfig.get();
		    int fid = ByteArrayUtils.readShort(data,4);
				
	        if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] fid is "+fid);
		    
	         int FID = Math.abs(fid);
	         ForwardRule rule = (ForwardRule) fwdRules.get(FID);

	         // Under this switch, any packet on the rule rebinds the positive side's address to
	         // this sender, whatever the sign of the ID.
	         if (Switches.SH_1468_updateUdpFwdRuleFromIncomingPacket) {
	             if (rule != null) {
	                 rule.pos_UID = uid;
	             }
	             
	         }
	         
		    // For example, fid 17 gives target -17, which sends to the negative side; fid -17
		    // gives target 17, which sends to the positive side.
		    int target = -fid; //Reply to the target not the sender
		    if (rule == null) {
		        
		        if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] rule "+fid+" not found");
		        
		        return;
		    }
		        
		    
	        // An idle rule is freed on its next packet as well as by the five-minute sweep.
	        if (rule.hasExpired()) {
	            //rule is expired delete
	            System.out.println("[ProxyServer] In use but expired udp fwd "+rule.fid);
	            fwdRules.delete(FID); //free again
	            if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] rule "+fid+" has expired, removing");
	            return;
	        }
	        
	        //Rule used refresh
	        rule.used();
	        try {
	            // Each side is bound by the first packet it sends; later packets from that side
	            // keep the first binding.
	            if (rule.pos == null && (fid > 0)) {
	                if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] pos side "+uid+" registered for rule "+fid);
	            	rule.pos = response;
	            	rule.pos_UID = uid;
	            } else if (rule.neg == null && (fid < 0)) {
	                if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES_ALLPACKETS) System.out.println("[UDP Forwarding] neg side "+uid+" registered for rule "+fid);
	            	rule.neg = response;
	            	rule.neg_UID = uid;
	            }
                
	            
		        if (target > 0) {
		            if (rule.pos == null) return;
		            
		            if (CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT) System.out.println("[ProxyServer UDP] ^"+rule.pos.getSocketInfo()+" @"+rule.pos_UID+" >>"+(dataLength-6));
		            
		            // Sends the packet without its 6-byte header to the other side's bound
		            // address.
		            rule.pos.sendUnwrapped(data, 6, dataLength-6, rule.pos_UID);
		        } else {
		            if (rule.neg == null) return;
		            
		            if (CentralDebugging.NL_UDP_TRANSPORT_VERBOSE_EVERY_PACKET_SENT) System.out.println("[ProxyServer UDP] ^"+rule.neg.getSocketInfo()+" @"+rule.neg_UID+" >>"+(dataLength-6));
		            
		            rule.neg.sendUnwrapped(data, 6, dataLength-6, rule.neg_UID);
		        }
	        } catch (Exception x) {
	            if (CentralDebugging.PX_VERBOSE_UDP_NATHP_RULES) System.out.println("[UDP Forwarding] Rule "+fid+" shut down ("+x+")");
	            
	            if (x instanceof IllegalArgumentException) {
	                System.out.println("ERROR tried to send "+data.length+" 6 "+dataLength);
	                x.printStackTrace();
	            }
	        }
			
			T = System.currentTimeMillis()-T;
            if (T > 10) System.out.println("[ProxyServer] UDP FWD message processing took "+T+"ms");
			return;
		}
	
        if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(uid, "Unrecognised UDP packet "+data.length+" bytes (NOT a FWD packet!)");
		
        T = System.currentTimeMillis()-T;
        if (T > 10) System.out.println("[ProxyServer] UDP FWD message processing took "+T+"ms");
	}

	/**
	 * Passes access decisions between threads: requests and connection requests by technicians,
	 * denials by users, and cancellations. Each map is locked on itself.
	 */
	static class AccessHandler {

        private FixedSizeMap<String,String> requestMap = new FixedSizeMap<String, String>(10,100);
        private FixedSizeMap<String,String> connectMap = new FixedSizeMap<String, String>(10,100);
        private FixedSizeMap<String,Object> deniedMap  = new FixedSizeMap<String, Object>(10,100);
        private FixedSizeMap<String,Object> cancelledMap  = new FixedSizeMap<String, Object>(10,100);

		public static final AccessHandler INSTANCE = new AccessHandler();

		// Each query consumes the stored entry
		public boolean isAccessDeniedForMachine(String id) {
			synchronized (deniedMap) {
				if (deniedMap.remove(id) != null) return true;
			}
			return false;
		}

		/**
		 * Removes the entry when found, so one cancellation is seen by one check only.
		 */
		public boolean hasRequestBeenCancelled(String requestID) {
			synchronized (cancelledMap) {
				if (cancelledMap.remove(requestID) != null) return true;
			}
			return false;
		}
		public void cancelRequest(String requestID) {
			synchronized (cancelledMap) {
				cancelledMap.put(requestID, new Object());
			}
		}
		
		public void denyAccessForMachine(String id) {
			synchronized (deniedMap) {
				deniedMap.put(id, new Object());
			}
		}

		/**
		 * Returns and removes the requesting technician's name, or null when there is no request.
		 */
		public String didATechnicianRequestAccess(String id) {
			synchronized (requestMap) {
				return requestMap.remove(id);
			}
		}
		public String didATechnicianRequestConnection(String id) {
			synchronized (connectMap) {
				return connectMap.remove(id);
			}
		}
		
		public void requestAccessForMachine(String id, String displayName) {
			synchronized (requestMap) {
				requestMap.put(id, displayName);
			}
		}
		
		public void requestConnectionsForMachine(String id, String displayName) {
			synchronized (connectMap) {
				connectMap.put(id, displayName);
			}			
		}
	}
	
	/**
	 * True during the first five minutes after construction.
	 */
	public boolean isWithin5MinutesOfStartup() {
		if (System.currentTimeMillis() - startTime < 5 * 60 * 1000) return true;
		return false;
	}
	
	/**
	 * At most 10 renegotiations are accepted in each one-second window.
	 */
	static int MAX_RENEGOTIATIONS_PER_SEC = 10;
	long renegotiations = 0L;
	long lastTime = 0L;
	Object renegotiation_LOCK = new Object();
	
	/**
	 * Entry point for lossy UDP payloads. It ignores messages that are null or not of the current
	 * protocol, then handles renegotiation requests, negotiation steps, secure messages, echo
	 * tests and lossy-test requests.
	 */
	public void handleAsyncMessage
						(	byte[] data, 
							LossyTransport respond,
							Long respondConversation			)
	{
		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
		{
			DDLog.log(respondConversation, "Handle Async Message " + data.length + " bytes");
		}
		
		Message m = MessageUtils.bytesToMessage(data);
		
		if ((CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) && (m == null))
		{
			DDLog.log(respondConversation, "Async Message was NULL!");
		}
		
		if (m == null)
		{
			System.out.println("[Lossy] Invalid message received " + data.length + " " + respond);
			return;
		}
				
		int type = m.getType();
		
		if ( ! LossyUtils.isCurrentProtocol(type))
		{
			// Non-current protocol or spam, ignored
			return;
		}

		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
		{
			DDLog.log(respondConversation, "Async Message type " + type);
		}
				
		if (type == 274596353) 
		{
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Renegotiation request");
			}

			boolean allow = true;
			// The window restarts when more than one second has passed since it began. Within a
			// window the 11th request is denied, and the count keeps rising with further denied
			// requests until the window restarts.
			synchronized (renegotiation_LOCK)
			{
				renegotiations ++;
				if ((System.currentTimeMillis() - lastTime) > 1000)
				{
					lastTime = System.currentTimeMillis();
					renegotiations = 1;
					allow = true;
				}
				else if (renegotiations > MAX_RENEGOTIATIONS_PER_SEC)
				{
					allow = false;
					if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
					{
						DDLog.log(respondConversation, "Denying renegotiation request (too frequent)");
					}
				}
				else
				{
					allow = true;
				}				
			}
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Allowing renegotiation request");
			}
			
			String smClientID = (String)m.pop();			

			// Debugging - establish machine name or ID alias so logs are in human terms
			if (CentralDebugging.DDEBUG_ON)
			{
				DDLog.alias(smClientID, respondConversation);
			}
						
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "SG Client is " + smClientID);
			}
			
			if (CentralDebugging.LOSSY_SECURITY)
			{
				System.out.println("[SecureMsg] Client " + smClientID + " asking to renegotiate security (" + respondConversation + ")");
			}
			
			// Are we busy creating another renegotiation in another async reneg thread
			boolean concurrencyOK = SecureMessenger.canSetupNow();
			
			// A new secure messenger is created only when the rate limit allows it and
			// SecureMessenger reports capacity; otherwise the client receives 274596445.
			if (allow && concurrencyOK)
			{				
				m = new Message(274596354);	// OK, reneg for you
				m.append(SERVER_INSTANCE_ID);
				
				if (CentralDebugging.RENEGOTIATION_TRACING)
				{
					System.out.println("[Server SecMsg Reneg] Allowing new SecMsg renegotiation (our inst id " + SERVER_INSTANCE_ID + ")");
				}
				
				
				if (CentralDebugging.RENEGOTIATION_TRACING)
				{
					BCUtil.DEBUG_TIMING = true;
				}
				else
				{
					BCUtil.DEBUG_TIMING = false;
				}

				BCUtil bcu = new BCUtil();
				bcu.setServerRsaKeyPair(rsakeys, getGlobalRecoveryKey());
				
				// The messenger is set up asynchronously; the guaranteed reply below is sent
				// without waiting for it.
				SecureMessenger.createSecureMessengerAsServerAsync(bcu, lossyclient, respond, smClientID, this, respondConversation);
			
				if (CentralDebugging.LOSSY_SECURITY)
				{
					System.out.println("[SecureMsg] Responding with ready to renegotiate");
				}
			
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				{
					DDLog.log(respondConversation, "Responding to let client know we have created an async SecureMessenger to handle renegotiation");
				}
			}
			else
			{
				m = new Message(274596445);
				
				if (CentralDebugging.RENEGOTIATION_TRACING)
				{
					System.out.println("[Server SecMsg Reneg] Denying new SecMsg renegotiation (allowed=" + allow + ") (conc=" + concurrencyOK + ")");
				}
								
				if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
				{
					DDLog.log(respondConversation, "Responding to let client know that it must wait to renegotiate security");
				}
			}
			
			
			lossyclient.sendGuaranteed(respond, MessageUtils.messageToBytes(m), respondConversation);		
		}
		else if (type == 274596355)
		{
			if (CentralDebugging.LOSSY_SECURITY)
				System.out.println("[SecureMsg] Additional security renegotiation message");
		
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Passing renegotiation message to SM");
			}

			// Later steps of a negotiation already under way go straight to SecureMessenger.
			SecureMessenger.handleIncomingSecurityNegotiation(data, respond, respondConversation, true);
		}
		else if ((type == 274596444) || (type == 274596432))
		{
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Passing Secure Message to SecureMessenger for lookup");
			}
			try
			{
				SecureMessenger.handleIncomingSecureMessage(data, respond, respondConversation, true);
			}
			catch (SecMsgDecryptionError x)
			{
				if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG)
				{
					DDLog.log(respondConversation, "SecMsg not found for " + respondConversation + " asking to renegotiate");
				}
				if (CentralDebugging.PX_DEBUG_RENEGOTIATE)
				{
					System.out.println("[SecMsg] SecMsg not found for " + respondConversation + " asking to renegotiate");
				}
				// When the messenger cannot be found or cannot decrypt, the client receives
				// 274596505, sent lossy, so that it renegotiates.
				Message doh = new Message(274596505);
				lossyclient.sendLossy(respond, MessageUtils.messageToBytes(doh), respondConversation);				
			}
			catch (Exception x)
			{
				x.printStackTrace();
			}
		}
		else if (type == PC.UDP_LOSSY_ECHO)
		{
			// Echo tests reply with the type plus one and an appended marker, using the same
			// delivery mode as the request.
			System.out.println("[LossyMessageTest] Message " + m + ", appending and echoing");
			// echo
			m.setType(m.getType() + 1);
			m.append("(server response)");

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Echoing Lossy Message");
			}

			// send lossy
			lossyclient.sendLossy(respond, MessageUtils.messageToBytes(m), respondConversation);
		}
		else if (type == PC.UDP_GUARANTEED_ECHO)
		{
			System.out.println("[LossyMessageTest] G-Message " + m + ", appending and echoing");
			// echo
			m.setType(m.getType() + 1);
			m.append("(server response)");
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Echoing Guaranteed Message");
			}

			// send guaranteed
			lossyclient.sendGuaranteed(respond, MessageUtils.messageToBytes(m), respondConversation);
		}
		else if (type == PC.UDP_LOSSY_TEST)
		{
			// Handle the special case of getting a request to perform a lossy test
			String machineID = (String)m.pop();
			
			// Debugging - establish machine name or ID alias so logs are in human terms
			if (CentralDebugging.DDEBUG_ON)
			{
				DDLog.alias(machineID, respondConversation);
			}

			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
			{
				DDLog.log(respondConversation, "Asked to run a Lossy Test against SH machine " + machineID + " running now");
			}
			 
			System.out.println("[LossyMessageTest] Asked to run a lossy test against machine " + machineID);
			
			// Builds a registry-backed transport for the machine and starts a test thread on it.
			LossyTransport transport = getLossyTransportFor(machineID);
			lossyTest(transport);
		}
	}
	
	/** Access to the message transport */
	public LossyClient getLossyClient()
	{
		return lossyclient;
	}
	
	/** Access to machine names */
	public String getMachineHumanName(String machineID)
	{
		MachineName name = machineRegistry.getMachineName(machineID);
		if (name == null)
		{
			return "";
		}
		return "" + name;		
	}
	
	/**
	 * Retrieve the LossyTransport record for the machine with this
	 * registered machineID
	 */
	public LossyTransport getLossyTransportFor(String machineID)
	{
		// A new transport object is made on each call.
		return new MachineRegistryLossyTransport(machineRegistry, machineID);
	}

	
	private void lossyTest(LossyTransport sgLossyTransport)
	{
		new LossyTestThread(lossyclient, sgLossyTransport);
	}
	
	
	public SecureMessengerListener getListener()
	{
		return this;
	}

	// **** This is the call that starts off the secure messaging interaction once the key
	// **** exchange has completed
	
	// **** The secmsg param is the Secure Messenger we are responding on

	public void incomingSecureMessage(SecureMessenger incomingSecmsg, String messengerID, Message message, Long respondConv)
	{
		// The messenger looked up by ID is used for replies; a mismatch with the incoming one is
		// only logged.
		SecureMessenger secresp = SecureMessengerDB.fetchSecureMessenger(messengerID);	// Responding messengerID
		if (secresp != incomingSecmsg)
		{
			System.out.println("***WARNING responding secmsg is not same as incoming for " + messengerID);
		}
		
		int type = message.getType();

		// Types strictly between 1589723136 and 1589727231 are ignored here; 1589723177, for
		// example, falls in that range.
		if ((type > 1589723136) && (type < 1589727231))
		{
			if (CentralDebugging.MUPLOAD_ALL)
				System.out.println("[Access DB] Stray incoming FSync message (" + type + "/" + Integer.toHexString(type) + "), ignored");
			return;
		}
		
		// Debugging - establish machine name or ID alias so logs are in human terms
		if (CentralDebugging.DDEBUG_ON)
		{
			DDLog.alias(messengerID, respondConv);
		}

		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
		{
			DDLog.log(respondConv, "Incoming Secure Message for " + messengerID + ", message type is " + type);
		}
		
		if (CentralDebugging.MUPLOAD_ALL)
		{
			System.out.println("Incoming Secure Message for " + messengerID + ", message type is " + type);	
		}
		
		// First get the machineID and authority keys
		String machineID = null;
		try
		{
			// The first long is turned into the machine ID, and the next two longs are the
			// authority keys checked against the machine's claim.
			machineID = SimpleGatewayID.getID(message.getNextLong());
		} 
		catch (ClassCastException x)
		{
			x.printStackTrace();
			System.out.println("Bad secure message: " + message);
			return;
		}
		
		Long auth1 = new Long(message.getNextLong());
		Long auth2 = new Long(message.getNextLong());
		
		// Debugging - establish machine name or ID alias so logs are in human terms
		if (CentralDebugging.DDEBUG_ON)
		{
			MachineInfo info = machineDB.getInfoFor(machineID);
			if (info.hasBasicInfo())
			{
				DDLog.aliasMaster(info.getMachineName(), info.getMachineID());	// master lookup
				DDLog.alias(info.getMachineName(), messengerID);
				DDLog.alias(info.getMachineName(), respondConv);
			}
		}
		
		if (CentralDebugging.MUPLOAD_ALL)
		{
			
			System.out.println("[Access DB] Incoming SecMsg " + message.toPretty(PC.REFS));		
		}

		
		switch (type)
		{
			case 1589706753 :	// ignored
						break;
						
			// Claims an unclaimed ID, or verifies an existing claim with the two keys. On success
			// it replies with type 1589706755, possibly carrying the central time and a recovery
			// key, and applies any monitoring settings. A failed claim receives 1589706754.
			case 1589706771 :	// Incoming ID claim
						{


							MachineInfo info = machineDB.getInfoFor(machineID);
							
							if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
							{
								DDLog.log(machineID, "Incoming ID claim for " + messengerID);
							}
							
							// Verify our information about this machine
							// (claiming the ID or confirming it if previously claimed)
														
							boolean unclaimed = info.verifyUnclaimed();
																				
							boolean claimedOK = false;
							
							if (unclaimed)
							{
								claimedOK = info.claimID(auth1, auth2);
							}
							else
							{
								claimedOK = info.verifyID(auth1, auth2);
							}
							
							if (claimedOK)
							{
								if (unclaimed)
								{
									machineDB.notifyInfoChanged(info);
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("[Access DB] ID claimed " + machineID);
									
									if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
									{
										DDLog.log(machineID, "ID Claimed from new");
									}
								}
								else
								{
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("[Access DB] ID verified " + machineID);
									
									if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)	
									{
										DDLog.log(machineID, "ID Verified (has been claimed by this machine previously)");
									}									
								}
								// Check if there is an embedded transient registration ID reported
								// by the service. If so, process it
								
								boolean forceNewID = false;	// for test
								
								if (message.hasNext())
								{
									int msgType = message.getNextType();
									// An element of type 2 after the keys carries the service's
									// transient registration ID.
									if (msgType == 2)
									{
										long transientId = message.getNextLong();
										
										// Check for nodes with duplicate machine IDs
										long prevId = info.transientRegId;
										info.transientRegId = transientId;
										long T = SafeClock.currentTimeMillis();
										boolean clear = false;
										// Changes are counted within a ten-minute window. The 21st
										// change in one window sends a split request (1589706773),
										// clears the messenger and restarts the window. An older
										// window is simply restarted, without counting the change.
										if (T - info.transientRegStarted > 10 * 60000)
										{
											clear = true;
										}
										else
										if ((prevId != transientId) || forceNewID)
										{
											info.transientRegChanges ++;
											if ((info.transientRegChanges > 20) || forceNewID)
											{
												// Server side recovery for the case where a proxy
												// service has more than one node connecting as it
												
												System.out.println("[Access DB] Duplicate service detected, requesting split");
												
												Message m = new Message(1589706773);
												secresp.secureSendNoBlock(m, respondConv);
												
												SecureMessengerDB.clearSecureMessenger(messengerID, "asked service to split ID, avoiding sending uninterpretable messages");
												
												// restart the change counting window
												clear = true;
											}
											else
											{
												System.out.println("[Access DB] Transient ID change (" + transientId + " != " + prevId + ") for " + info.getMachineName());
											
												Machine machine = machineRegistry.getMachineByID(info.getMachineID());
												if (machine != null)
												{
													System.out.println("[MachineRegistry] Machine " + machine.getMachineID() + " has restarted. Notifying tech clients.");
													MachineChange.machineOnline(machineID, machine);
												}
											}
										}
										if (clear)
										{
											info.transientRegStarted = T;
											info.transientRegChanges = 0;
											info.transientRegId = transientId;
										}
									}
								}
																
								Message m = new Message(1589706755);
								
								// Periodically send the central time to the remote node
								try
								{
									long tnow = SafeClock.currentTimeMillis();
									
									
									// The central time is attached at most once every 60 seconds
									// per machine.
									if (tnow > info.transientOneClockSent + 60000)	// once every 60 seconds, send the time
									{
										info.transientOneClockSent = tnow;
										
										Message sub = new Message(1589706782);
										sub.append(OneClock.getCentralTimeNow());
										m.append(sub);
									}
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								
								
								// Periodically send the recovery key to the remote node
								try
								{
								
									long tnow = SafeClock.currentTimeMillis();
									boolean timeToSendKey = false;
									
									if (info.transientRecoveryKeySent == 0)
									{
										// The first send time is placed at a random point in the
										// last five minutes, so machines do not all send together.
										// For example, a random value of 0.4 puts it two minutes
										// back, making the next send due in about three minutes.
										info.transientRecoveryKeySent = SafeClock.currentTimeMillis() - (long)(Math.random() * 5 * 60000);
									}
									
									if (tnow > info.transientRecoveryKeySent + (5 * 60000))	// once every 5 minutes, send recovery key
									{
										timeToSendKey = true;
										info.transientRecoveryKeySent = tnow;
									}
									
									// The key goes out on a fresh claim or once every five
									// minutes.
									if (unclaimed || timeToSendKey)
									{
										if (CentralDebugging.PX_VERBOSE_RECOVERY_KEY)
										{
											System.out.println("Sending recovery key to " + info.getMachineName());
										}
										
										BCUtil bcu = new BCUtil();
										bcu.setServerRsaKeyPair(rsakeys, getGlobalRecoveryKey());
										String clientRecoveryKey = bcu.buildClientRecoveryKeyFrom(machineID);
																				
										Message sub;
										
										// When no client key can be built, the empty sub-message
										// 1589706775 is sent instead.
										if (clientRecoveryKey != null)
										{
											sub = new Message(1589706774);
											sub.append(clientRecoveryKey);
										}
										else
										{
											sub = new Message(1589706775);
										}
										
										m.append(sub);
									}									
								}
								catch (Throwable e)
								{
								}
								
								// Reply with ok
								secresp.secureSendNoBlock(m, respondConv);
								
								// Record any changes in monitoring settings
								if (message.hasNext())
								{
									Message sub = message.getNextMessage();
									int subType = sub.getType();
									// The monitoring settings sub-message holds an isMonitoring
									// flag, then optionally the allow-monitoring and
									// allow-scripting flags. The info is saved only when one of
									// them changed.
									if (subType == 1589706759)
									{
										boolean save = false;
										boolean isMonitoring = sub.getNextBoolean();

										if (isMonitoring != info.isMonitoring())
										{
											info.setIsMonitoring(isMonitoring);
											save = true;
										}
																				
										if (sub.length() > 1)
										{
											boolean allowMonitoring = sub.getNextBoolean();
											boolean allowScripting = sub.getNextBoolean();
											
											if ((info.allowMonitoring() != allowMonitoring) || (info.allowScripting() != allowScripting))
											{
												info.setAllowMonitoring(allowMonitoring);
												info.setAllowScripting(allowScripting);
												save = true;
											}											
										}

										if (save)
										{
											machineDB.notifyInfoChanged(info);											
										}
									}
								}
								
								
								// Check if information about the client has been stored
								if ( ! info.hasBasicInfo())
								{
									info.willRequestBasics();
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("[Access DB] (Post-Claim) Requesting basic info from " + machineID);
									
									if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
									{
										DDLog.log(machineID, "Requesting basic info from SG machine " + machineID + " immediately after ID claim/verify");
									}									
									
									// Get basic information, then system information
									monitoring.requestBasicInfo(secresp);
								}
								else
								{
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("[Access DB] Have basic info for " + machineID + " (" + info.getMachineName() + ")");																		
								}
								
								
							}
							else
							{
								// Claim rejected
								Message m = new Message(1589706754);
								secresp.secureSendNoBlock(m, respondConv);
							}	
						}
						break;
						
			default :
			
						{
							// For any other type, basic info is requested if needed, and then the
							// sender must prove the ID. A never-claimed ID is claimed on the spot;
							// a mismatched one receives 1589706754 and the message is dropped.
							MachineInfo info = machineDB.getInfoFor(machineID);
							
							// Request basic info before the ID is verified
							if ( ! info.hasBasicInfo() && info.shouldRequestBasics())
							{
								info.willRequestBasics();
								if (CentralDebugging.MUPLOAD_ALL)
									System.out.println("[Access DB] (Any) Requesting basic info from " + machineID);
								
								if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
								{
									DDLog.log(machineID, "Requesting basic info from SG machine " + machineID + " immediately before secure message processing");
								}									
								
								// Get basic information, then system information
								monitoring.requestBasicInfo(secresp);
							}
							
							// Verify that the sender owns this machine ID
							boolean verify = info.verifyID(auth1, auth2);
													
							if ( ! verify)
							{
								// A machine that was never claimed gets its ID claimed now
								if (info.verifyUnclaimed())
								{
									info.claimID(auth1, auth2);
									machineDB.notifyInfoChanged(info);
									
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("[Access DB] ID claimed out of sequence " + machineID);
									
									if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
									{
										DDLog.log(machineID, "WEIRD this machine doesn't have a claimed ID! we will treat this as a claim though");
									}																		
								}
								else
								{									
									// protect from the spoofer
									
									// Instruct the client to send a claim message
									Message m = new Message(1589706754);
									secresp.secureSendNoBlock(m, respondConv);
									
									if (CentralDebugging.MUPLOAD_ALL)
										System.out.println("Unverified message from " + info.getMachineName());
									
									if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING)
									{
										DDLog.log(machineID, "DANGER SPOOFING - this machine does NOT OWN THIS ID");
									}
									
									return;
								}
							}
							
							processMachineUploadMessage(machineID, info, message);
						}
		}
	}
		
	/**
	 * Applies one monitoring upload to the machine's info. Comparing the info's comparison string
	 * before and after decides whether technicians are told the machine data changed.
	 */
	private void processMachineUploadMessage(String machineID, MachineInfo info, Message message)
	{
		int type = message.getType();
		if(CentralDebugging.MUPLOAD_ALL) System.out.println("Verified message from "+info.getMachineName()+" "+message);
		
		String origComp = info.toComparisonString();
		
		if(type == 1589727254)											// multiple messages in one
		{
			if(Switches.SH_1446_debugging) System.out.println("[SH-1446] Multiple-message received in ProxyServer");
			while(message.hasNext()) {
				Message next = message.getNextMessage();
				if(Switches.SH_1446_debugging) System.out.println("[SH-1446] Multiple-message next entry is "+next);
				// Each inner message runs its own before-and-after comparison, so each change in a
				// batch is announced when it is applied.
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
			
			if(message.hasNext())
			{
				long alertClock = message.getNextLong();
				info.setAlertModtime(alertClock);
			}
			
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Service Data - Basic Info");
			if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Basic Info ("+uploadedName+","+shBuild+","+jwBuild+")");
			
			boolean doNotify = false;
			// Info is saved only when the name or either build version differs.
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
			// For example, a count of 3 reads the next three nested messages; a negative count, or
			// one larger than the message, is rejected before reading.
			if(count < 0 || count > message.length()) return;			// each session is one entry of this message
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - RDP "+count);
			
			JWWindowsOS.RDPSessionInfo[] oldInfo = info.getRDPSessions();
			JWWindowsOS.RDPSessionInfo[] infos = new JWWindowsOS.RDPSessionInfo[count];
			for(int i=0; i<count; i++) infos[i] = MachineInfo.rdpSessionInfoFromMessage(message.getNextMessage());
		
			// Arrays.equals compares the entries with RDPSessionInfo.equals; the info is saved
			// only on a difference.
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
			if(oldHostname == null || !hostname.equals(oldHostname)) {
				info.setHostname(hostname);
				doNotify = true;
			}

			if(message.hasNext())
			{
				Message ips = message.getNextMessage();
				
				if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - IPs and Macs "+ips);
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - IPs and Macs "+ips);
				
				String tmp[] = new String [ips.length()];
				for(int i=0; i<ips.length(); i++) tmp[i] = ips.getAsString(i);
				String old[] = info.getLocalIpMacs();
				
				String wanIP = machineRegistry.getMachineWanIP(info.getMachineID());
				if(wanIP == null) wanIP = "";									// no WAN IP known
				String oldwan = info.getWanIP();
				
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Wan IPs "+oldwan+" -> "+wanIP);
				if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Lan IPs "+ArrayPrinter.print(old)+" -> "+ArrayPrinter.print(tmp));
				
				// The info is updated when the LAN list changed, or when a WAN IP is known and
				// differs. An empty WAN IP never replaces a stored one.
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
			this.notifyBigScreenArrived (m);
		}
		else if(type == 1589706781)										// run response relayed to a technician
		{
			// Unwraps the inner response, takes the technician listener ID the request carried,
			// and appends the machine ID so the technician knows where the response came from.
			message = (Message) message.pop();				// Unwraps the inner response message
					long techID = (Long) message.pop ();
					message.append (machineID);
			
			if(CentralDebugging.MUPLOAD_RUN_RESPONSE_VERBOSE_PX) System.out.println("[RunResponse] Received response from "+machineID+", "+message.toPretty(PC.REFS));
					
			TechTransactionListener ttl = null;
			synchronized (tech_LOCK) {
				for(OutputStream os: techs) {
					TechTransactionListener match = techTransListeners.get(os);
					// The target is found by listener ID, so a technician who reconnected with a
					// new listener does not receive the response.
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
				
				// Technicians are told only when the alert moves from untriggered to triggered,
				// and the event is logged only in that case.
				boolean notify = !la.isTriggered();
				if(la.isActive())
				{
					la.machineTriggered (info.getMachineID());
					alertRegistry.update(la, true);
					info.alertTriggered(alertID);
					
					if(notify) {
						Message not = new Message (PC.NOTIFY_ALERT_UPDATED);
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
				
				// Technicians are told and the event is logged only when the alert had been
				// triggered before this reset.
				boolean notify = la.isTriggered();
				la.machineReset(info.getMachineID());
				
				alertRegistry.update(la, true);
				info.alertReset(alertID);
				
				if(notify)
				{
					Message not = new Message (PC.NOTIFY_ALERT_UPDATED);
					not.append(la.toMessage());
					notifyGeneric(not, null);
				}
				
				Machine machine = machineRegistry.getMachineByID(machineID);
				if(machine != null)
				{
					if(notify && la.isActive()) LoggingFramework.INSTANCE.logEvent(new LocatedAlertLogEvent(la, machine, false));
					
					if(notify)
					{
						Message mnot = new Message (PC.NOTIFY_MACHINE_DATA_CHANGED);
						mnot.append(machine.toMessage(false));
						notifyGeneric(mnot, null);
					}
				}
			}
		}
			
		// Any change to the comparison string, from whichever branch, notifies technicians through
		// INSTANCE.
		String newComp = info.toComparisonString();
		if(!origComp.equals(newComp)) {
			if(CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID, "Incoming Monitoring Data - Notifying machine data has changed for "+info.getMachineID());
			if(CentralDebugging.PX_MONITORING_INCOMING) System.out.println("[ProxyServer] Incoming Monitoring Data - Notifying machine data has changed for "+info.getMachineID());
			ProxyServer.INSTANCE.notifyMachineDataChanged(info.getMachineID());
		}
	}
	
	/**
	 * Requests basic info through the machine's secure messenger, if one exists and a request is
	 * due.
	 */
	public void noBasicInfoFor(MachineInfo machineInfo) {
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


	// Removes toolbox groups that a technician dropped from the toolboxes that imported them
	class ToolBoxSharingUpdater extends Thread {
		
		private TechUser techUser;
		private ToolBox oldToolBox;
		
		/**
		 * Starts itself. It compares the saved toolbox with the old one and removes each dropped
		 * group from every technician's toolbox that imported it.
		 */
		public ToolBoxSharingUpdater(TechUser techUser, ToolBox oldToolBox) {
			super("ToolBoxSharingUpdater - "+techUser.login);
			this.techUser = techUser;
			this.oldToolBox = oldToolBox;
			start();
		}
		
		@Override
		public void run() {
			ToolBox newToolBox = ProxyServer.this.toolBoxRegistry.getToolBoxFor(techUser);
			Iterator<ToolBoxGroup> oldGroups = oldToolBox.getGroupIterator();
			while(oldGroups.hasNext()) {
				ToolBoxGroup oldGroup = oldGroups.next();
				// For each dropped group, every technician's toolbox is checked, and a toolbox is
				// saved again only when a copy was removed from it.
				if(!newToolBox.containsGroup(oldGroup)) {
					System.out.println("[ToolBoxSharingUpdater] ToolBox group "+oldGroup.getName()+" was removed by "+techUser.getLogin());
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
	 * Only the first matching connection is used; a technician who is not connected gets nothing
	 * from this call.
	 */
	public void sendNotificationToTech(TechUser user, Notification notification) {
		
		TechTransactionListener tech = getTechTransactionListenerFor(user);
		if (tech != null)
		{
			Message message = notification.toMessage();
			notifySpecific(message, tech);
		}
	}

	/**
	 * Stored for the admin and then for each configured technician through notificationRegistry.
	 */
	public void notifyAllTechs(Notification n)
	{
		notificationRegistry.addNotification(ServerConfig.get().serverAdmin, n);
		
		for (TechUser u : ServerConfig.get().technicians)
		{
			notificationRegistry.addNotification(u, n);
		}
		
	}


	public void notifyAllTechsInGroup(Notification n, int groupID)
	{
		// The group lookup only confirms the ID exists; membership is checked by ID on each
		// technician.
		TechGroup g = ServerConfig.get().getGroupByID(groupID);
		if(g!=null)
		{
			for (TechUser u : ServerConfig.get().technicians)
			{
				if(u.isInGroup(groupID))
				{
					notificationRegistry.addNotification(u, n);
				}
			}
		}
	}

	public void notifyTechsAndGroups(Notification n, int[] groups, int[] techs)
	{
		// Prevents duplicates: a technician in groups 1 and 2 who is also listed in techs receives
		// the notification once.
		ArrayList<TechUser> notifiedUsers=new ArrayList<TechUser>();
		
		if(groups!=null)
		{
			for (int groupID=0;groupID<groups.length;groupID++)
			{
				for (TechUser u : ServerConfig.get().technicians)
				{
					if(!notifiedUsers.contains(u)&&u.isInGroup(groups[groupID]))
					{
						notificationRegistry.addNotification(u, n);
						notifiedUsers.add(u);
					}
				}
			}
		}
		
		if(techs!=null)
		{
			for (int techID : techs)
			{
				TechUser u=ServerConfig.get().getTechnicianByID(techID);
				if(!notifiedUsers.contains(u))
				{
					notificationRegistry.addNotification(u, n);
					notifiedUsers.add(u);
				}
			}
		}
	}
	
	public void notifyTechnician(Notification n, long techID)
	{
		TechUser tech=ServerConfig.get().getTechUserByID(techID);
		if(tech!=null)
		{
			notificationRegistry.addNotification(tech, n);
		}
	}
	
	public void notifySimpleHelpAdmin(Notification n)
	{
		notificationRegistry.addNotification(ServerConfig.get().serverAdmin, n);
	}
	
	
	
	/**
	 * Stores the keystore passwords and type in the server config and saves it.
	 */
	public void reloadKeyStore(char[] keyPassword, char[] storePassword, String keystoreType)
	{
		// Only the config values are changed and saved; this method does not reload SSL.
		ServerConfig.get().keystoreKeyPassword = new String(keyPassword);
		ServerConfig.get().keystoreStorePassword = new String(storePassword);
		ServerConfig.get().keystoreType = keystoreType;
		try
		{
			ServerConfig.get().saveToDefaultFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Daemon thread that checks the keystore once a day, starting when it starts. For a
	 * LetsEncrypt keystore it requests a new certificate when fewer than 14 whole days remain; for
	 * an uploaded keystore it only logs the expiry.
	 */
	class LetsEncryptRequestThread extends Thread
	{
		public LetsEncryptRequestThread()
		{
			super("LetsEncryptRequestThread");
			this.setDaemon(true);
		}

		public void run()
		{
			while (true)
			{
				try
				{
					String keystoreType = ServerConfig.get().keystoreType;
					if (keystoreType != null)
					{
						if (keystoreType.equals("LetsEncrypt"))
						{
							File keyStoreFile = SslToTcp.KEYSTORE.getKeystoreFile();
							if (keyStoreFile.exists())
							{
								char[] store = SslToTcp.KEYSTORE.getKeystoreStorePassword().toCharArray();

								KeyStore ks = KeytoolUtil.loadKeystore(keyStoreFile, store);
								long expiry = KeyStoreUtility.getExpiryDate(ks);
								String certHostname = KeyStoreUtility.getCertificateDNSName(ks);

								// Without a DNS name in the certificate, the configured server
								// hostname is used for renewal and for the "contact@" address.
								if (certHostname == null)
								{
									// No DNS name in the certificate; fall back to the configured hostname.
									certHostname = ServerConfig.get().hostname;
								}

								if (expiry > 0)
								{
									long rem = expiry - System.currentTimeMillis();
									// Whole days left, rounded down and never below 0. 13.9 days
									// gives 13 and triggers renewal; 14.5 days gives 14 and does
									// not.
									int days_remaining = (int) Math.max(0, rem / 86400000L);
									boolean need_renew = days_remaining < 14;
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry + " (" + days_remaining + " days)");
									if (need_renew)
									{
										LetsEncryptUtil leUtil = new LetsEncryptUtil();
										leUtil.requestCertificate(certHostname, store, "contact@" + certHostname);
									}
								}
								else
								{
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry);
								}
							}
						}
						else if (keystoreType.equals("Uploaded"))
						{
							File keyStoreFile = SslToTcp.KEYSTORE.getKeystoreFile();
							if (keyStoreFile.exists())
							{
								char[] store = SslToTcp.KEYSTORE.getKeystoreStorePassword().toCharArray();
								KeyStore ks = KeytoolUtil.loadKeystore(keyStoreFile, store);
								long expiry = KeyStoreUtility.getExpiryDate(ks);
								if (expiry > 0)
								{
									long rem = expiry - System.currentTimeMillis();
									int days_remaining = (int) Math.max(0, rem / 86400000L);
									System.out.println("[ProxyServer] Keystore certificate will expire on " + expiry + " (" + days_remaining + " days)");
								}
							}
						}
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				try
				{
					// Runs the next check 24 hours after this one finishes.
					Thread.sleep(24 * 60 * 60 * 1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
