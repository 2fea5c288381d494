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

public class ProxyServer implements MachineChangeListener,NodeLinkFactoryHandler,PC,AccessManager,UDPListener,UnrecognisedPacketHandler,LossyMessageHandler,
                                    SecureMessengerListener,SecureMessengerTransportProvider,AlertAllocationListener,NotificationRegistry.NotificationImplementor,ClockChangeListener{

	private static boolean ZIP_LARGE_MACHINE_LISTS = true;
	private static boolean ZIP_LARGE_ALERT_LISTS = true;
	
	public static ProxyServer INSTANCE;
	public static long SERVER_INSTANCE_ID;
    public static CollectionsIntrospector STATEMONITOR = new CollectionsIntrospector();
	private static CollectionsMonitor stateThread;

	class EntropyThread extends Thread{
		public EntropyThread(){
			super("EntropyThread");
		}
		/**
		 * Fills seed and rnd_sun with 256 gathered bytes. Started early in the constructor so the
		 * gathering runs alongside key loading and registry setup.
		 */
		public void run(){
			Debugger.info("Gathering entropy (this may take a minute - all connections will be blocked until enough entropy has been gathered for secure connections)...");
			seed = ent.getBytes(256);
			rnd_sun.init(seed);
			Debugger.info("Gathered entropy...");
		}
	}
	
	class SGSessionOOBDataProcessor implements NodelinkOutOfBandListener{
		public void outOfBandData(String ks,byte[] data){
			int type = Integer.parseInt(ks);
			MessageUtils.bytesToMessage(data);
			switch(type){
			
			
			}
		}
	}
	
	class CustomerOOBDataProcessor implements NodelinkOutOfBandListener{
		public void outOfBandData(String ks,byte[] data){
			int type = Integer.parseInt(ks);
			switch(type){
				
				
			}
		}
	}
	
	private long installDate;

	private Object machineConnectionId_LOCK = new Object();
	private int machineConnectionId = 0;

	// Local file areas that can be served to remote file system requests
	private LocalFS localFS = new LocalFS(new File[]{new File("configuration/recordings"),
			new File("configuration/toolbox-resources"),new File("configuration/lastbackup.dat")});
	private RemoteFSHandler localFSHandler = new RemoteFSHandler(localFS);
	
	// Registries (holding collections of various objects used within the server)
	private CustomerRegistry customerRegistry = new CustomerRegistry();
	private MachineRegistry machineRegistry = new MachineRegistry();
	private MachineDB machineDB = new MachineDB();
	private MiniSessionRegistry minis = new MiniSessionRegistry();
	private NodelinkRegistry sgnlregistry = new NodelinkRegistry(machineRegistry);
	private AlertRegistry alertRegistry = new AlertRegistry();
	private NotificationRegistry notificationRegistry = new NotificationRegistry(this);
	private ToolBoxRegistry toolBoxRegistry = new ToolBoxRegistry();
	private ArrayList<RunPusher> runRegistry = new ArrayList<RunPusher>();

	private Object tech_LOCK = new Object();
	private ArrayList<OutputStream> techs = new ArrayList<OutputStream>();
	private HashMap<OutputStream,TechTransactionListener> techTransListeners = new HashMap<OutputStream,TechTransactionListener>();

	private String licenseErrorMessage;

	private Thread entropyThread = new EntropyThread();

	class AlertPushThread extends Thread{
		public AlertPushThread(){
			this.setDaemon(true);
		}
		public void run(){
			// Runs every 7 s for the life of the process; failures are printed and the loop
			// carries on. Being a daemon, it never keeps the JVM alive.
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
	private AlertPushThread alertPushThread = new AlertPushThread();

	private ReloadThread reloadThread = new ReloadThread();

	private LetsEncryptRequestThread letsEncryptRequestThread = new LetsEncryptRequestThread();

	private static final String prefs = "configuration"+File.separator+"techprefs"+File.separator;

	private static final String trialStorage = "configuration";

	private MobileQueryHandler mhandler = new MobileQueryHandler();
	private DemoQueryHandler dhandler = new DemoQueryHandler();
	
	// A record of when the proxy was started
	private long startTime;

	/**
	 * A daemon timer, so the daily and hourly tasks never hold the process open.
	 */
	private Timer scheduleTimer = new Timer(true);

	// Application Profiles
	private AppProfileRepository appProfiles = new AppProfileRepository(new File(new File("configuration"),"profiles"));

	private SessionIDRepository credentialsToSessionIDs = new SessionIDRepository();

	private CustomerOOBDataProcessor customerOOBDataProcessor = new CustomerOOBDataProcessor();
	private SGSessionOOBDataProcessor sgOOBDataProcessor = new SGSessionOOBDataProcessor();

    // Session history repository
	private SessionHistoryRepository historyRepository;

	private VideoConverterThread videoConverter = new VideoConverterThread();

	private Timer delayedSessionRemover = new Timer("DelayedSessionRemover");

	LossyClient lossyclient;

    private Object bigpipe_LOCK = new Object();
    private BigPipeClient bigpipe;

    BCUtil bcutil_2;
	AsymmetricCipherKeyPair rsakeys;
    byte[] globalRecoveryKey;
	String rsakeysHash;
	String rsakeysHashPortion;

	// Monitoring API
	MonitoringAPI monitoring = new MonitoringAPI();

	int LICENSE_MODE = 0;
	boolean monitorOnly = false;
	boolean allowsManagement = false;
	
	public byte[] getGlobalRecoveryKey(){
		// The recovery key is withheld unless service recovery is enabled in the server config,
		// even when the licence provides one.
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

    private String getCondenserPrimaryServerURL(){
        String primaryURL = ServerConfig.get().condenserForURL;
        if(null==primaryURL) primaryURL = "";
        primaryURL = primaryURL.trim();
        return primaryURL;
    }
    public boolean isCondenserNode(){
        // A node counts as a condenser node when condenserForURL is set to anything but blanks;
        // null counts as blank.
        if(0!=getCondenserPrimaryServerURL().length()) return true;
        else return false;
    }
    long BPC_RECONNECT_FREQ = 10000;
    long lastBpcAttempt = 0;
    public BigPipeClient getBigPipe(){
        try{
            synchronized(bigpipe_LOCK){
                // A dropped connection is cleared first so the null branch below can rebuild it in
                // the same call.
                if(null!=bigpipe && !bigpipe.isOnline()){
                    System.out.println("[BigPipe] Connection to Primary server lost, will try to re-establish...");
                    bigpipe = null;
                }
                if(null==bigpipe){
                    long T = SafeClock.currentTimeMillis();
                    // Reconnects are attempted at most once every BPC_RECONNECT_FREQ (10000 ms);
                    // inside that window callers get null, not a blocking retry.
                    if((T-lastBpcAttempt)<BPC_RECONNECT_FREQ) return null;
                    // The attempt time is recorded before connecting, so a failed open or a
                    // licence refusal also waits the full 10 s before the next try.
                    lastBpcAttempt = T;
                    System.out.println("[BigPipe] Establishing new connection to Primary server");
                    URL url = new URL(getCondenserPrimaryServerURL());
                    System.out.println("[BigPipe] Primary server URL is ["+url+"]");
                    String host = url.getHost();
                    // URLs without an explicit port fall back to the scheme default, e.g. https
                    // gives 443.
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
	private void runAlertAllocations(){
		HashMap<String,Integer> targetCounts = alertRegistry.runAllocations(this);

		if(Switches.SH_1559_centralClock){
			try{
				long T = SafeClock.currentTimeMillis();
				// nextClockNotify starts at 0, so the first allocation pass always sends the
				// clock.
				if(T>nextClockNotify){
					OneClock.print(T);
					notifyClock();
					// Schedule the next clock update
					nextClockNotify = T+OneClock.DELAY;
				}
			}catch(Throwable t){
			}
		}

		// Each step has its own catch, so a failure in one notification never skips the others or
		// stops the push loop.
		try{
			notifyConcurrency();
		}catch(Throwable t){
		}

		try{
			notifyAlertTargets(targetCounts);
		}catch(Throwable t){
		}
		
		try{
			if(LicenseConfig.get().allowsManagement()){
				if(getAlertedMachines()>getAlertsLimit()){
					// Notify once per crossing of the limit; dropping back to or below it re-arms
					// the notice.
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
	
	private void notifyAlertLimitExceeded(int machines,int limit){
		Notification n = ServerNotificationUtil.getAlertExceededLimitNotification(machines,limit);
		if(n!=null){
			notifyAllTechs(n);
		}
	}
	
	public void resetAlertModtimeForMachine(String uid){
		// A modtime of 0 makes the machine's alert state look unsent.
		machineRegistry.getMachineByID(uid).getMachineInfo().setAlertModtime(0);
	}
	public long getAlertModtimeForMachine(String uid){
		return machineRegistry.getMachineByID(uid).getMachineInfo().getAlertModtime();
	}
	public void pushUpdatedMachineAlertState(String uid){
		notifyMachineDataChanged(uid);
	}
	public void pushUpdatedAlertState(LocatedAlert la){
		// Failures are printed and swallowed so alert processing continues.
		try{
			Message not = new Message(10020000);
			not.append(la.toMessage());
			notifyGeneric(not,null);
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	public void pushAlertsToMachine(String uid,boolean alertFullListIdetifier,long alertModtimeIdentifier,long alertTotalhash,ArrayList<Alert> alerts){
		Machine machine = machineRegistry.getMachineByID(uid);
		if(CentralDebugging.PX_ALERT_ALLOCATIONS){
			System.out.println("[ProxyServer] Asked to push "+alerts.size()+" alerts to "+machine.getName());
		}

		// Layout: full-list flag, modtime, total hash, an empty message, then one entry per alert;
		// an empty list sends the header only.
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
		// Send failures are printed and not passed to the caller.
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
	 * Creates the prefs folder on first use; files are named prefs_<prefix>_<login>.txt.gz.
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
	 * Same layout as getPrefsFile but keyed by the user's uniqueID rather than the login.
	 */
	public static File getPrefsFileV2(TechUser user,String prefix){
		File f = new File(prefs);
		if(!f.exists()){
			f.mkdirs();
		}
		f = new File(prefs+"prefs_"+prefix+"_"+user.uniqueID+".txt.gz");
		return f;
	}

	public ProxyServer(long installDate){
		UDPReader.AGGREGATE_PRINTOUT = true;
		this.installDate = installDate;
		startTime = System.currentTimeMillis();
		SafeClock.setClockChangeListener(this);
		// A new random ID is drawn on every start, so it tells apart separate runs of the server.
		SERVER_INSTANCE_ID = BCUtil.getSecureRandom().nextLong();
		// INSTANCE and MachineChange.INSTANCE are set before any registry or thread is created,
		// since they may reach the server through these statics.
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
		ServerStats.INSTANCE.setMaxSessions(LicenseConfig.get().getMaxSHSessions());
		reloadThread.start();
		letsEncryptRequestThread.start();
		historyRepository = new SessionHistoryRepository(this);

		// Daily: reload licences, announce new versions and approaching support expiry
		TimerTask checkForUpdates = new TimerTask(){
			public void run(){
				try{
					LicenseConfig.readAllLicenses();
					if(!CentralDebugging.PX_PREVENT_UPLOAD_ON_UPDATES){
						String latestVersion = WebsiteServiceUtil.getLatestVersionFromWebsite();
						String ourVersion = Version.getSsuiteFullBuildVersion();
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
						// After expiry the zero-day notice is sent on every daily run.
						if(LicenseConfig.get().isOutOfDate()){
							n = ServerNotificationUtil.getSupportFinishingNotification(0,expiryDate);
						}else{
							long expiry = LicenseConfig.get().getShExpiryDate();
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(expiry);
							int daysTillExpiry = DateUtil.getDaysBetween(System.currentTimeMillis(),expiry);
							// Only these exact day counts notify; the task runs once a day, so
							// each is announced once.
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
		// hoursToGo is at most 24, and 24*3600000 = 86400000 still fits in an int.
		scheduleTimer.scheduleAtFixedRate(checkForUpdates,hoursToGo*60*60*1000,86400000L);
		// Cache statistics are dumped every hour, the first one hour after start.
		scheduleTimer.scheduleAtFixedRate(dumpCacheStats,3600000L,3600000L);

		bcutil_2 = new BCUtil();
		lossyclient = new LossyClient();
		lossyclient.init(this,BCUtil.getSecureRandom());

		// Server RSA keys are generated once and kept in configuration/serverkeys.dat
		File rsaFile = new File("configuration"+File.separator+"serverkeys.dat");
		byte[] rsaRandom = new byte[64]; // placeholder: fill with the 64-byte server key file secret
		// The key pair is generated only when the file is missing; after that it is always loaded
		// from it.
		if(!rsaFile.exists()){
			System.out.println("Generating keys (this will happen only once and may take a minute)...");
			rsakeys = BCUtil.generateRsaKeyPair();
			System.out.println("Done generating keys");
			try{
				bcutil_2.saveServerRsaKeys(rsakeys,rsaFile,rsaRandom);
			}catch(IOException x){
				x.printStackTrace();
			}
		}else{
			System.out.println("Loading keys");
			try{
				rsakeys = bcutil_2.loadServerRsaKeys(rsaFile,rsaRandom);
			}catch(IOException x){
				x.printStackTrace();
			}
			System.out.println("Loaded keys OK");
		}

		globalRecoveryKey = LicenseConfig.get().getRecoveryHash();
		if(globalRecoveryKey!=null){
			System.out.println("Global Recovery Key Prepared");
		}else{
			System.out.println("No Global Recovery Key");
		}

		// Machines come from machineDB before synthetic ones are added, so the extra test machines
		// sit next to the stored ones.
		machineRegistry.loadMachinesFrom(machineDB);
		if(CentralDebugging.CREATE_SYNTHETIC_MACHINES){
			machineRegistry.createSyntheticMachines();
		}
		alertRegistry.loadAllFromDisk();
		notificationRegistry.loadAllFromDisk();
		toolBoxRegistry.loadAllFromDisk();
		ProxyTwoTierKeyManager.getInstance().loadAllFromDisk();
		// Migration writes into alertRegistry, so it must run after the alerts have been loaded
		// from disk.
		try{
			ServerConfig.get().migrateSettings(alertRegistry);
		}catch(IOException e){
			System.out.println("[ProxyServer] An error occurred while attempting to migrate logging framework events to the alert registry.");
			e.printStackTrace();
		}

		// The push thread starts only after all registries are loaded, so its first allocation
		// pass sees the stored alerts.
		alertPushThread = new AlertPushThread();
		alertPushThread.start();

		rsakeysHash = BCUtil.getHashOfRsaPublicKey(rsakeys);
		rsakeysHashPortion = null;
		// Keep the last 16 characters only when the hash is longer than 16; a hash of 16 or fewer
		// leaves the portion null.
		if(rsakeysHash!=null && rsakeysHash.length()>16){
			rsakeysHashPortion = rsakeysHash.substring(rsakeysHash.length()-16,rsakeysHash.length());
		}
		System.out.println("Public Key Hash: "+rsakeysHash+" (Portion: "+rsakeysHashPortion+")");

		SecureMessengerDB.setDatabaseFolder(new File("configuration","secmsg"),this,
				ServerConfig.get().secureMessengerRouteMapSize);
		// assessLicense runs after SecureMessengerDB is set up and the keys are loaded.
		assessLicense();
		LoggingFramework.INSTANCE.getLogMappingRepository().addMapping(LocatedAlertLogMapping.INSTANCE);

		if(Switches.SH_internalProxyServerStateTracking){
			STATEMONITOR.buildCollectionsList(this,"ProxyServer");
			STATEMONITOR.buildCollectionsList(Thread.currentThread(),"ProxyServerMain");
			stateThread = new CollectionsMonitor(STATEMONITOR);
		}
	}

	Counter counter = new Counter();
}
