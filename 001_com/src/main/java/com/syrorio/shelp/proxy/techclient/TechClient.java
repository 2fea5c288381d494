/*
 * Logs a technician in to a server over one encrypted link, then lets the rest of the program make
 * requests and receive pushed updates over it. createTechClient connects, checks the protocol,
 * runs the key handshake and the login with its optional two-tier code loop, then splits the link
 * into channel 0 for request/response transactions, channel 1 for notifications and channel 2 for
 * a user connect stream. Most public methods build a typed Message and pass it to doTransact,
 * which waits for and decodes the reply, or to doSend, which ignores the reply. The Notifier
 * thread turns pushed messages into TechClientListener calls and wakes callers waiting in
 * getBigScreen and startMiniSession, while the Poller refreshes lists for as long as the Notifier
 * lives. Replies prefetched in a batch are cached by message type and used up by the first later
 * request of that type.
 */
package com.syrorio.shelp.proxy.techclient;

import bcutil.BCUtil;

import com.syrorio.BuildDateUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.ProxyUtil;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.sdemo.AttendeeInfo;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.common.ConnectedTarget;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.ProxyConnectSettings;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.common.login.TechCredentials;
import com.syrorio.shelp.common.properties.AbstractProperties;
import com.syrorio.shelp.common.properties.ServerProperties;
import com.syrorio.shelp.common.properties.SessionProperties;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.properties.WindowBoundsUtil;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.SecMsgDecryptionError;
import com.syrorio.shelp.mdupload.fs.AbstractTechFS;
import com.syrorio.shelp.mdupload.fs.FSMirror;
import com.syrorio.shelp.mdupload.fs.FSUtils;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;
import com.syrorio.shelp.mdupload.fs.TechClientFS;
import com.syrorio.shelp.proxy.DemoInfo;
import com.syrorio.shelp.proxy.LicenseConfig;
import com.syrorio.shelp.proxy.MiniClient;
import com.syrorio.shelp.proxy.ServerConfig;
import com.syrorio.shelp.proxy.SessionLimitExceededException;
import com.syrorio.shelp.proxy.TechGroupPermissions;
import com.syrorio.shelp.proxy.Templates;
import com.syrorio.shelp.proxy.TransientTechGroup;
import com.syrorio.shelp.proxy.TransientTechUser;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.logging.SimpleHelpEventRepository;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;
import com.syrorio.shelp.proxy.types.AbstractSession;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.NetAdapter;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.tech.ClientNotificationUtil;
import com.syrorio.shelp.tech.TechHelpUIArguments;
import com.syrorio.shelp.tech.TwoTierCodeEntryGlassDialog;
import com.syrorio.shelp.tech.admin.BrandingSettings;
import com.syrorio.shelp.tech.alerts.alerts.contents.table.AlertLiveInfoProvider;
import com.syrorio.shelp.tech.gstarted.ManagementUtil;
import com.syrorio.shelp.tech.invitations.InvitationConfiguration;
import com.syrorio.shelp.tech.video.TechVideoRepository;
import com.syrorio.shelp.util.BCUtilMessenger;
import com.syrorio.shelp.util.ChainedLinkStatusListener;
import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.shelp.util.OneClock;
import com.syrorio.shelp.util.PropertiesToMessage;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.WebTransactionToken;
import com.syrorio.shelp.util.WebTransactor;
import com.syrorio.shelp.util.WindowsFirewallUtil;
import com.syrorio.tests.Testing;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FileUtils;
import com.syrorio.utils.KeyStoreUtility;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.authentication.RadiusProperties;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import com.syrorio.utils.os.SystemInfo;
import com.syrorio.utils.zip.GZIPer;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import jwrapper.jwutils.JWGenericOS;
import jwrapper.jwutils.JWSockIPC;
import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.test.JWTesting;
import jwrapper.updater.JWLaunchProperties;

import utils.dataservice.gziplist.SplitChunkList;
import utils.ddebug.DDLog;
import utils.loggingframework.events.LogEvent;
import utils.message.BasicMTTransactionClient;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.progtools.OnDemandThreadPool;
import utils.progtools.time.Time;
import utils.site.transact.TrialUtil;
import utils.switches.Switches;
import utils.udp.WakeOnLan;

/** The technician's connection to the server: logs in, sends requests and receives notifications.
 */
@SuppressWarnings("boxing")
public class TechClient implements PC, AbstractProperties.PropertiesSaver, AlertLiveInfoProvider {
	/**
	 * Thrown by createTechClient when the final login status is anything other than 1, including
	 * after the two-tier code loop ends.
	 */
	@SuppressWarnings("serial")
	public static class WrongPasswordException extends Exception {
		public WrongPasswordException(String message) {
			super(message);
		}
	}

	public static final long NULL_SESSION_ID=0;

	public static final long MT_TRANS_RESPONSE_TIMEOUT=5*60*1000; //allow 5 minutes for responses

	/**
	 * Transaction client on multiplexer channel 0. It is created near the end of login, so no
	 * request can be made before createTechClient has got that far.
	 */
	BasicMTTransactionClient client;
	/**
	 * Multiplexers over the one socket: channel 0 carries transactions, 1 notifications and 2 the
	 * stream returned by getConnectedInputStream and getConnectedOutputStream.
	 */
	MultiplexerOutputStream mxout;
	MultiplexerInputStream mxin;

	/**
	 * The Notifier keeps reading notifications while this stays true.
	 */
	boolean threadsLive=true;

	Notifier notifier;
	Poller poller;
	TechClientListener listener;
	TransientTechUser techUser;
	String host;
	int port;
	/**
	 * Both IDs are filled in from the reply to the most recent connect call.
	 */
	String 	techNetID,
			custNetID;
	/**
	 * The underlying link. disconnect stops it, which ends every multiplexed channel at once.
	 */
	NodeLink sock;
	String langfilename;
	ResourceBundle lang;
	
	/**
	 * Set from the login reply, then kept current by the server-config listener that
	 * createTechClient registers.
	 */
	private String virtualHostname;
	
	/**
	 * Prefetched replies in the order they arrived. doTransactionInternal removes the first one
	 * whose type matches a request; null means nothing is cached.
	 */
	private ArrayList<Message> prefetchedIDToMessageResultsList=null;
	private Object PREFETCH_CACHE_LOCK=new Object();
	
	
	private ArrayList<NewServerConfigListener> newServerConfigListeners=new ArrayList<>();
	private long oldestHistoricalSession;
	
	/**
	 * These three are read from the login reply and overwritten by the license-state notification
	 * that the Notifier handles.
	 */
	private int serverLicenseMode;
	private boolean monitoringOnly;
	private boolean allowsManagement;
	private TechCredentials credentials;
	
	/**
	 * Alert ID to machine count. The Notifier replaces the whole map on each NOTIFY_ALERT_TARGETS
	 * unless isTestOrDebug is set.
	 */
	private HashMap<String,Integer> alertTargetCounts=new HashMap<>();
	
	/**
	 * Set at the start of each createTechClient, so a reconnect or a failed login also becomes the
	 * last instance.
	 */
	public static TechClient LAST_INSTANCE;
	/**
	 * True only while connect runs, so the Notifier passes NOTIFY_SGUPDATING to the listener only
	 * during a connect.
	 */
	private boolean doSgUpdatingNotifications=false;
	
	/**
	 * Writes straight into the map. With isTestOrDebug set, notifications will not overwrite these
	 * values.
	 */
	public void debug_addAlertTargetCount(String id,Integer count) {
		alertTargetCounts.put(id,count);
	}
	
	/**
	 * An unknown ID makes get return null, and the NullPointerException from intValue is caught,
	 * so the count is 0.
	 */
	public int getTargetCountForAlert(String id) {
		try {
			return alertTargetCounts.get(id).intValue();
		} catch (Exception x) {
			return 0;
		}
	}
	
	public int getServerLicenseMode() {
		return serverLicenseMode;
	}
	
	/**
	 * True when the server allows management or a local management trial is running.
	 */
	public boolean allowsManagement() {
		if (!allowsManagement && !ManagementUtil.getTU().amTrialling(TrialUtil.FEATURE_MANAGEMENT)) {
			return false;
		}
		
		return true;
	}
	
	public boolean isMonitoringOnly() {
		return monitoringOnly;
	}
	
	public TechGroupPermissions getPermissions() {
		return techUser.getPermissions();
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * True for an empty username or the OEM admin name; login sends the admin name as an empty
	 * string, so both forms mean the same account.
	 */
	public boolean isSimpleHelpAdminUser() {
		if (credentials.username.equals("")
		||  credentials.username.equals(OemBranding.OEM_ADMIN_USERNAME)) {
			return true;
		}
		
		return false;
	}
	
	public String getLoginUsername() {
		return credentials.username;
	}

	public void addNewServerConfigListener(NewServerConfigListener listener) {
		newServerConfigListeners.add(listener);
	}
	
	/**
	 * Listeners are called in the order they were added, on the caller's thread.
	 */
	private void notifyServerConfigListeners(ServerConfig newConfig) {
		for (int i=0;i<newServerConfigListeners.size();i++) {
			NewServerConfigListener listener=newServerConfigListeners.get(i);
			listener.loadedNewConfig(newConfig);
		}
	}

	public TechClient(TechClient forkFrom, boolean inSession, TechClientListener listener) throws Exception {
		this(forkFrom,inSession,listener,null);
	}
	
	/**
	 * Copies the host, port, language and credentials of an existing client, including its current
	 * session ID, so the new link logs in as the same technician.
	 */
	public TechClient(TechClient forkFrom, boolean inSession, TechClientListener listener, NodeLinkStatusListener status) throws Exception {
		this(
			forkFrom.langfilename, 
			forkFrom.lang,
			forkFrom.host,
			forkFrom.port,
			forkFrom.credentials.username,
			forkFrom.credentials.password,
			forkFrom.credentials.group, 
			forkFrom.credentials.sessionID,
			inSession, 
			listener,
			status
		);
		
	}
	
	/**
	 * Takes the host and port from the update URL. A URL with no explicit port gives -1, which is
	 * replaced by the scheme's default, for example 443 for https.
	 */
	public static TechClient createQuickClient(String username, String password) throws Exception {
		URL url=new URL(JWSystem.getUpdateURL());
		String host=url.getHost();
		int port=url.getPort();
		if (port==-1) port=url.getDefaultPort();
		
		return new TechClient("en",null,host,port,username,password,null,-1,false,null);
	}
	
	public TechClient(String langfilename, ResourceBundle lang, String host, int port, String username, String password, String group, long sessionID, boolean inSession, TechClientListener listener) throws Exception {
		this(langfilename,lang,host,port,username,password,group,sessionID,inSession,listener,null);
	}
	
	/**
	 * Passes host null and port -9999, the pair that createTechClient treats as a request to reach
	 * the local server.
	 */
	public TechClient(String langfilename, ResourceBundle lang, String username, String password, String group, long sessionID, boolean inSession, TechClientListener listener, NodeLinkStatusListener status) throws Exception {
		this(langfilename, lang,	null, -9999, username, password, group, sessionID,inSession, listener, status);
	}
	public TechClient(String langfilename, ResourceBundle lang, String host, int port, String username, String password, String group, long sessionID, boolean inSession, TechClientListener listener, NodeLinkStatusListener status) throws Exception, TwoTierCodeEntryGlassDialog.SwitchUserException {
		this(langfilename, lang,	host, port, username, password, group, sessionID,inSession, listener, status,null);
		
	}

	/**
	 * A null messageIDsToPrefetch makes createTechClient prefetch its own default set.
	 */
	public TechClient(String langfilename, ResourceBundle lang, String host, int port, String username, String password, String group, long sessionID, boolean inSession, TechClientListener listener, NodeLinkStatusListener status, int[] messageIDsToPrefetch) throws Exception, TwoTierCodeEntryGlassDialog.SwitchUserException {
		createTechClient(
					langfilename,
					lang,
					host,
					port,
					new TechCredentials(username,password,group,sessionID),
					inSession,
					listener,
					status,
					messageIDsToPrefetch
		);
		
	}
	
	/**
	 * The order matters: connect, exchange protocol versions, handshake, authenticate, read the
	 * login details, build the multiplexers and threads, prefetch, then run the three fetches.
	 * Those fetches are normally answered from the prefetch cache. A failure up to and including
	 * the prefetch stops the socket and rethrows, while a failure in the later fetches is only
	 * printed.
	 */
	public void createTechClient(
						String langfilename,
						ResourceBundle lang,
						String host, 
						int port, 
						TechCredentials credentials, 
						boolean inSession, 
						TechClientListener listener, 
						NodeLinkStatusListener status, 
						int[] messageIDsToPrefetch) 
		throws 	Exception, 
				TwoTierCodeEntryGlassDialog.SwitchUserException 
	{
		// Assigned before connecting, so even an attempt that throws is recorded as the last
		// instance.
		LAST_INSTANCE=this;
		
		this.langfilename=langfilename;
		this.lang=lang;
		this.host=host;
		this.port=port;
		this.listener=listener;
		this.credentials=credentials;
		Time.time();
		// Both conditions must hold. A null host with any other port still goes through
		// getConnection.
		if (host==null && port==-9999) {
			Debugger.info("[TechClient] Connecting to local server");
			this.sock=SHelpNodelinkConnector.getLocalProxyServerConnection(status);
		} else {
			Debugger.info("[TechClient] Connecting to "+host+":"+port);
			this.sock=SHelpNodelinkConnector.getConnection(host,port,status);
		}
		
		// Any failure from here until the prefetch falls through to the catch, which stops the
		// link before rethrowing so no half-open socket is left behind.
		try {
		this.sock.setFriendlyName("TechClient");
		
		System.out.println("[TechClient] Connection OK (took "+Time.time()+") sending protocol version");
		
		// Sends the build date as the protocol version. The server's reply value is discarded;
		// only a failure to read it counts as an incompatible server.
		StreamUtils.writeLong(sock.getOutputStream(),BuildDateUtil.getTechMagicBuildDate());
		sock.getOutputStream().flush();
		
		InputStream in=sock.getInputStream();
		try {
			StreamUtils.readLong(in);
		} catch (Exception e) {
			throw new IOException("Server does not appear to be a SimpleHelp server or is an incompatible version");
		}

		System.out.println("[TechClient] Protocol version OK, setting up encryption");
		
		//bcutil over socket
		System.out.println("[TechClient] Setting up encryption (BCU)");
		
		// Expected hash of the server's public key, taken from the launch properties. It is passed
		// as null when the app was not set up by JWrapper or when the property is empty.
		String pkhash=JWLaunchProperties.getProperty("shpkhash");
		
		if (!JWLaunchProperties.isJWrapperSetup()) {
			pkhash=null;
		} else if (pkhash!=null && pkhash.length()==0) {
			pkhash=null;
		}

		System.out.println("[SDesktopServerController] Expected server pkhash: "+pkhash);
		
		Time.time();
		BCUtil bcu=new BCUtil();
		bcu.setClientRsaKeyPairHashNoRecovery(pkhash);
		// The handshake runs on the raw socket streams before any multiplexing. This bcu later
		// wraps every transaction and decodes notifications.
		bcu.handshake(sock.getInputStream(),sock.getOutputStream(),true,null);
		
		// A testing switch that ends the process once the link is up, before any credentials are
		// sent.
		if (Testing.queryTestingBoolean("TEST_QUIT_TECHUI_BEFORE_LOGIN_ATTEMPT")) {
			JWTesting.reportSuccess("TechUI Launch");
			System.out.println("[TESTING] TechClient has established a connection but will not send credentials, exiting!");
			System.exit(0);
		}
		
		System.out.println("[TechClient] Sending credentials (session id is "+credentials.sessionID+")");
		
		//send up username, password, group, sessionID and any remembered two tier key
		Message m=new Message();
		// The admin name is sent as an empty string. The same replaced name is used to find the
		// stored two-tier key, which is kept per user and host:port.
		String username=credentials.username;
		if (username!=null && username.equals(OemBranding.OEM_ADMIN_USERNAME)) {
			username="";
		}
		m.append(username);
		m.append(credentials.password);
		m.append(credentials.group);
		m.append(credentials.sessionID);
		String existingKey=TechTwoTierKeyManager.getKeyFor(username,host+":"+port);
		m.append(existingKey);
		
		BCUtilMessenger.writeMsg(bcu,sock.getOutputStream(),m);
		sock.getOutputStream().flush();
		// The status integer is read straight off the socket without decryption, unlike the
		// messages around it.
		int success=StreamUtils.readInt(sock.getInputStream());
		// 100 asks for a two tier code
		if (success==PC.OK_TWOTIERREQUIRED) {
			// The flag passed to requestTwoTierCode is true only when the previous round sent a
			// code and the server asked again, meaning it rejected that code. First round: false.
			// After a wrong code: true. After a cancel: rerequest is true, so the next round
			// passes false.
			boolean first=true;
			boolean rerequest=false;
			while (success==PC.OK_TWOTIERREQUIRED) {
				Message etmp=BCUtilMessenger.readMsg(bcu,sock.getInputStream());
				String emailAddress=etmp.getNextString();
				boolean allowRemember=etmp.getNextBoolean();
				TechClientListener.TwoTierResponse responseCode=listener.requestTwoTierCode(!first && !rerequest,emailAddress,allowRemember);
				Message response=new Message();
				// An empty reply of type OK_TWOTIERRESENDCODE asks for a new code instead of
				// checking one.
				if (responseCode==null || responseCode.enteredCode==null) {
					// no code entered, cancel this attempt
					response.setType(PC.OK_TWOTIERRESENDCODE);
					rerequest=true;
				} else {
					rerequest=false;
					response.append(responseCode.enteredCode);
					response.append(responseCode.rememberMachine);
					response.append(getMachineHostname());
				}
				BCUtilMessenger.writeMsg(bcu,sock.getOutputStream(),response);
				sock.getOutputStream().flush();
				InputStream inputStream=sock.getInputStream();
				success=StreamUtils.readInt(inputStream);
				// When the user asked to remember the machine, the status is followed by a key
				// string. It is read here and stored, and the next login sends it as existingKey.
				if (responseCode!=null && responseCode.rememberMachine) {
					String key=StreamUtils.readStringUTF8(inputStream);
					TechTwoTierKeyManager.setKeyFor(username,host+":"+port,key);
				}
				first=false;
			}
		}
		if (success!=1) {
			//authentication not successful
			throw new WrongPasswordException("Login failed - incorrect technician login password");
		}
		System.out.println("[TechClient] Technician authenticated.");
		
		// Fields must be read in the server's order: session ID, user, virtual hostname, oldest
		// history time, license mode, two flags, then trial markers.
		Message additionalMessage=BCUtilMessenger.readMsg(bcu,sock.getInputStream());
		credentials.sessionID=additionalMessage.getNextLong();
		techUser=TransientTechUser.fromMessage(additionalMessage.getNextMessage());
		
		virtualHostname=additionalMessage.getNextString();
		oldestHistoricalSession=additionalMessage.getNextLong();
		serverLicenseMode=additionalMessage.getNextInt();
		monitoringOnly=additionalMessage.getNextBoolean();
		allowsManagement=additionalMessage.getNextBoolean();
		{
			Message trials=additionalMessage.getNextMessage();
			storeTrialMarkers(trials);
		}
		
		// Keeps virtualHostname in step with each config loaded or stored. Every createTechClient,
		// including reconnect, adds another such listener.
		addNewServerConfigListener(new NewServerConfigListener() {
			public void loadedNewConfig(ServerConfig config) {
				if (config!=null) {				
					virtualHostname=config.getHostname(null);
				}
			}
		});

		//setup proxy demux
		System.out.println("[TechClient] Setting up proxy demultiplexer");
		System.out.println("TIME 1.5 = "+Time.time());
		// From here on the socket's streams are read only through the multiplexers, never
		// directly.
		mxout=new MultiplexerOutputStream(sock.getOutputStream());
		mxin=new MultiplexerInputStream(sock.getInputStream(),"TechClient-ProxyDemultiplexer");
		mxin.showBufferMaxouts(true);
		
		trans_BCU=bcu;
		
		client=new BasicMTTransactionClient(mxin.getInputStream((short)0,"Tech Server Plane"),  mxout.getOutputStream((short)0));
		client.setResponseTimeout(MT_TRANS_RESPONSE_TIMEOUT);

		// Notifications arrive on channel 1 and are decrypted with the login bcu.
		notifier=new Notifier(bcu,mxin.getInputStream((short)1,"Tech Notify Plane"));
		notifier.start();

		// Started after the Notifier because its loop runs only while the Notifier thread is
		// alive.
		poller=new Poller();
		poller.start();
		
		// The defaults are the same three requests fetched below, so those fetches are served from
		// the cache instead of three more round trips.
		if (messageIDsToPrefetch==null) {
			//key server switches, properties and last backup time, all fetched below
			messageIDsToPrefetch=new int[] {PC.GET_KEY_SERVER_SWITCHES,PC.GET_TECH_PROPERTIES,PC.GET_LAST_BACKUP};
		}
		System.out.println("[TechClient] Prefetching common requests");
		prefetchAndCacheSimpleRequests(messageIDsToPrefetch);
		} catch (Exception x) {
			disconnect();
			throw x;
		}
		
		// Each fetch has its own catch, so a failing fetch is printed and construction still
		// completes.
		try {
			System.out.println("[TechClient] Fetching technician properties and settings.");
			fetchProperties(inSession);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			System.out.println("[TechClient] Fetching server configuration.");
			fetchKeyServerSwitches();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			System.out.println("[TechClient] Fetching last backup time.");
			// A reply of -1 means the server reported no backup, and that turns the backup warning
			// on.
			showBackupWarning=getLastBackup()==-1;
			System.out.println("[TechClient] Show backup warning? "+showBackupWarning);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Clears every local trial first, then stores each feature and marker pair in order. An
	 * exception is printed and leaves whatever pairs were stored before it.
	 */
	private void storeTrialMarkers(Message trials) {
		try {
			TrialUtil tu=ManagementUtil.getTU();
	
			System.out.println("[Trial] Clearing");
			tu.clearAllTrials();
			while (trials.hasNext()) {
				String feature=trials.getNextString();
				byte[] marker=trials.getNextByteArray();
				System.out.println("[Trial] Storing "+feature);
				tu.setRawLocalTrialMarker(feature,marker);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	private String getMachineHostname() {
		return JWGenericOS.getInstance().getHostname();
	}

	public ToolBox fetchToolBox() throws Exception {
		Message m=new Message(PC.TOOLBOX_GET);
		m=doTransact(m);

		ToolBox toolBox=new ToolBox();
		toolBox.fromMessage(m,false);

		return toolBox;
	}

	/**
	 * The server's reply is applied back onto the same box, so the caller's object reflects what
	 * the server saved.
	 */
	public void saveToolBox(ToolBox box) throws Exception {
		System.out.println("[TechClient] Saving ToolBox with "+box.getAllItems().size()+" items");

		Message m=box.toMessage();
		m.setType(PC.TOOLBOX_SAVE);

		m=doTransact(m);

		box.updateFromMessage(m);

		System.out.println("[TechClient] Updated ToolBox to "+box.getAllItems().size()+" items");
	}

	/**
	 * Set once at the end of login from getLastBackup.
	 */
	boolean showBackupWarning=false;

	public boolean shouldShowBackupWarning() {
		return showBackupWarning;
	}
	public String getVirtualServerHostname() {
		return virtualHostname;
	}


	/**
	 * A null or blank name is ignored, keeping the current display name.
	 */
	public void setTechnicianDisplayName(String name) {
		if (name!=null && name.trim().length()>0) techUser.displayName=name;
	}

	/**
	 * Registers the listener for link status, plus a chained out-of-band listener carrying the
	 * localised customer-link-down text.
	 */
	public void setLinkStatusListener (NodeLinkStatusListener status) {
		sock.addLinkStatusListener(status);
		sock.addOutOfBandListener(new ChainedLinkStatusListener(status,Language.DEFLANG.getString("CUSTOMER_LINK_DOWN")));
	}

	public void addLinkStatusListener (NodeLinkStatusListener status) {
		sock.addLinkStatusListener(status);
		sock.addOutOfBandListener(new ChainedLinkStatusListener(status,Language.DEFLANG.getString("CUSTOMER_LINK_DOWN")));
	}

	/**
	 * Worker pool that runs send-only jobs so callers on the Swing event thread never block on the
	 * network.
	 */
	OnDemandThreadPool edtPool=new OnDemandThreadPool("TechSubscriptions-"+getTechUser(),1,20,5);
	private void doAsyncSubscriptionJob(Message m) {	
		edtPool.runAsync(new SendOnlyJob(m));
	}
	
	/**
	 * Sends one message through doSend from a pool thread. Nobody waits on the result, so any
	 * exception is only printed.
	 */
	class SendOnlyJob implements Runnable {
		Message m;
		public SendOnlyJob(Message m) {
			this.m=m;
		}
		@Override
		public void run() {
			try {
				doSend(m);
			} catch (Throwable t) {
				System.out.println("***WARNING*** TC UI missed exception "+t);
				t.printStackTrace();				
			}
		}
	}
	
	Object trans_LOCK=new Object();

	/**
	 * The BCUtil from login. It wraps each request payload and is also used by createWebTransactor
	 * and migrateServices.
	 */
	BCUtil trans_BCU;
	/**
	 * Sends and waits for the reply, with status checks and gzip handling; see
	 * doTransactionInternal.
	 */
	private Message doTransact(Message m) throws Exception {
		return doTransactionInternal(m,true);		
	}
	
	/**
	 * Sends and discards the reply. On the event thread the send is queued on edtPool.
	 */
	private void doSend(Message m) throws Exception {
		doTransactionInternal(m,false);
	}
	
	/**
	 * On the Swing event thread, a send-only message is queued and null returned at once. A
	 * request that needs a reply still runs on that thread and prints a warning stack. Otherwise
	 * the cache is checked first, then the request is wrapped, sent and checked.
	 */
	private Message doTransactionInternal(Message m,boolean requiresResponse) throws Exception {
		if (SwingUtilities.isEventDispatchThread()) {			
			if (!requiresResponse) {
				doAsyncSubscriptionJob(m);
				return null;
			}
			new Exception("***WARNING*** TC used on EDT").printStackTrace(System.out);
		}
		
		// Keeps the request for the error log, since m is reassigned to the reply.
		Message orig=m;
		// The first cached reply of the same type is removed and returned as is, without the
		// status checks below, so each cached reply answers one request. For example, the cached
		// GET_TECH_PROPERTIES reply answers the first fetchProperties, and a second call goes to
		// the server.
		synchronized (PREFETCH_CACHE_LOCK) {
			try {
				if (prefetchedIDToMessageResultsList!=null) {
					Message result=null;
					for (int i=0;i<prefetchedIDToMessageResultsList.size();i++) {
						Message cachedMessage=prefetchedIDToMessageResultsList.get(i);
						if (cachedMessage.getType()==m.getType()) {
							result=prefetchedIDToMessageResultsList.remove(i);
							break;
						}
						if (prefetchedIDToMessageResultsList.size()==0) {
							prefetchedIDToMessageResultsList=null;
						}
					}
					if (result!=null) {
						return result;
					}
				}
			} catch (Throwable t) {
				System.out.println("[TechClient] Cached result for message ("+m.getType()+") could not be retrieved: "+t.getMessage());
			}
		}
		Message unencrypted_streamed=null;
		// The serialised request is wrapped by trans_BCU and sent as a single byte-array element.
		// The first element of the reply is unwrapped in the same way.
		Message tmp=new Message();
		tmp.append(trans_BCU.wrap(MessageUtils.messageToBytes(m)));
		Message enc=client.doTransaction(tmp);

		byte[] tmpdat=(byte[])(enc.get(0));
		m=MessageUtils.bytesToMessage(trans_BCU.unwrap(tmpdat));

		// append the previously streamed contents here

		if (unencrypted_streamed!=null) {
			System.out.println("Appending "+unencrypted_streamed.length()+" streamed messages...");
			m.appendAll(unencrypted_streamed);
			unencrypted_streamed=null;
		}

		// A string in the first element is looked up in the language bundle. A missing key, or a
		// null bundle as from createQuickClient, throws inside the try, so the generic text is
		// kept.
		if (m.getType()==PC.ERROR) {
			String msg="Error processing this request";
			if (m.length()>0 && m.get(0) instanceof String) {
				String key=(String)m.get(0);
				String value=null;
				try {
					value=lang.getString(key);
					if (value!=null) {
						msg=value;
					}
				} catch (Throwable t) {}
			}
			System.out.println("[TechClient] ERROR in transaction"+m+" returned for "+orig);
			throw new Exception(msg);
		} else if (m.getType()==PC.UNIMPLEMENTED) {
			throw new Exception("Unimplemented request");
		} else if (m.getType()==-3) {
			throw new SessionLimitExceededException((String)m.get(0));
		} else if (m.getType()!=PC.OK && m.getType()!=PC.OK_BEEN_GZIPPED) {
			throw new Exception("Unknown transaction failure "+m.getType());
		}

		// A gzipped reply carries the real serialised message, compressed, as its first element.
		if (m.getType()==PC.OK_BEEN_GZIPPED) {
			//response is compressed
			m=MessageUtils.bytesToMessage(GZIPer.s_decompress((byte[])(m.get(0))));
		}

		return m;
	}
	
	/**
	 * Runs a request inside a mini session. doTransact checks the outer reply, then the inner
	 * reply at element 0 is checked by the same rules, except that type -3 gives a plain
	 * Exception.
	 */
	public Message doMiniClientTransaction(Message mcmsg, String miniSessionID) throws Exception {
		Message m=new Message(PC.MINI_SESSION_TRANSACTION);
		m.append(miniSessionID);
		m.append(mcmsg);
		m=doTransact(m);
		m=(Message)m.get(0);

		if (m.getType()==PC.ERROR) {
			String msg="Error processing this request";
			if (m.length()>0 && m.get(0) instanceof String) {
				String key=(String)m.get(0);
				String value=null;
				try {
					value=lang.getString(key);
					if (value!=null) {
						msg=value;
					}
				} catch (Throwable t) {}
			}
			System.out.println("[TechClient-MiniClient]: ERROR "+m+" returned for MC transaction "+mcmsg);
			throw new Exception(msg);
		} else if (m.getType()==PC.UNIMPLEMENTED) {
			throw new Exception("Unimplemented request");
		} else if (m.getType()==-3) {
			throw new Exception((String)m.get(0));
		}

		return m;
	}


	
	/**
	 * A machine's last thumbnail with the hash that came with it. The hash is sent back on the
	 * next batch request for that machine.
	 */
	class HashedThumb {
		int hash;
		String machineID;
		Image jpeg;

		public HashedThumb(String machineID, int hash, Image jpeg) {
			this.machineID=machineID;
			this.hash=hash;
			this.jpeg=jpeg;
		}
		
		public String toString() {return machineID+"$"+hash;}
	}

	// ID to hash/thumb data
	HashMap<String,HashedThumb> screensMap=new HashMap<String,HashedThumb>();

	/**
	 * Sends ID and hash pairs, with hash 0 for machines without a cached thumbnail. Empty
	 * sub-messages in the reply are skipped, so those machines keep their previous entry.
	 */
	public void precacheThumbnailsFor(String[] machines) throws Exception {
		Message m=new Message(PC.MONITORING_BATCH_GET_THUMBNAILS);
		for (int i=0;i<machines.length;i++) {
			m.append(machines[i]);

			HashedThumb ht=screensMap.get(machines[i]);
			if (ht!=null) {
				m.append(ht.hash);
			} else {
				m.append(0);
			}
		}

		m=doTransact(m);

		while (m.hasNext()) {
			Message sub=m.getNextMessage();
			if (sub.length()>0) {
				String id=sub.getNextString();
				int hash=sub.getNextInt();
				byte[] dat=sub.getNextByteArray();

				HashedThumb ht=new HashedThumb(id,hash,ImageIO.read(new ByteArrayInputStream(dat)));
				screensMap.put(id,ht);
			}
		}
	}

	/**
	 * Guards big-screenshot requests and is the monitor the Notifier signals on NOTIFY_BIGSCREEN.
	 */
	Object bs_LOCK=new Object();

	/**
	 * Requests the screenshot while holding bs_LOCK, so concurrent callers take turns. It waits up
	 * to a minute for the ready notification, then fetches the image whether or not the wait timed
	 * out.
	 */
	public java.awt.Image getBigScreen(String machineID) throws Exception {
		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID,"Asked to fetch big screenshot for "+machineID);
		
		// we request a big screen from the server, need a lock object
		synchronized (bs_LOCK) {
			Message m=new Message(PC.MONITORING_REQUEST_BIGSCREEN);
			m.append(machineID);
			m=doTransact(m);

			// wait for this notification object to be notified
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID,"Requested big screenshot, waiting for arrival...");
			// wait releases bs_LOCK, which lets the Notifier enter its synchronized block and call
			// notifyAll.
			bs_LOCK.wait(60000); // wait one minute
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID,"big screenshot ready");
		}

		Message m=new Message(PC.MONITORING_FETCH_BIGSCREEN);
		m.append(machineID);
		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID,"fetching big screenshot");

		m=doTransact(m);

		if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(machineID,"got big screenshot "+m);
		
		// An empty reply, for example when the image was not ready, gives null.
		if (m.length()>0) {
			byte[] jpeg=m.getNextByteArray();
			java.awt.Image img=ImageIO.read(new ByteArrayInputStream(jpeg));
			return img;
		}

		return null;
	}
	
	public String getServerStackdump() throws Exception {
		Message m=new Message(PC.SERVERSTATS_STACKDUMP);
		m=doTransact(m);
		return m.getNextString();
	}

	public void setUploadDetails(String machineID) throws Exception {
		Message m=new Message(PC.MONITORING_DETAILS_120s);
		m.append(machineID);
		doSend(m);
	}

	public void switchMonitoring(boolean on, List<String> ids) throws Exception {
		Message m=new Message(PC.MONITORING_SWITCH);
		m.append(on);
		for (int i=0;i<ids.size();i++) {
			m.append(ids.get(i));
		}

		doSend(m);
	}

	/**
	 * Machine IDs collected by addMachinesToSubscribeList. After each send it is replaced with a
	 * new empty message.
	 */
	private Message subscribeMessage=new Message(PC.GET_MACHINES_SUBSCRIBE);
	private Object SUBSCRIBE_LOCK=new Object();
	private boolean ignoreSubscribes=false;
	
	/**
	 * Only machines reported available are added. The list is sent early once it passes 1000
	 * entries; for example, 1200 available machines in one call give length 1200 and trigger an
	 * immediate send.
	 */
	public void addMachinesToSubscribeList(Collection<Machine> machines) {
		synchronized (SUBSCRIBE_LOCK) {
			for (Machine machine : machines) {
				if (machine.isAvailable()) {
					subscribeMessage.append(machine.getMachineID());
				}
			}
			if (subscribeMessage.length()>1000) {
				sendSubscribeList();
			}
		}
	}

	/**
	 * While ignoring, sendSubscribeList returns without sending, so IDs keep piling up until sends
	 * are allowed again.
	 */
	public void ignoreSubscribeSends(boolean ignore) {
		ignoreSubscribes=ignore;
	}
	
	/**
	 * An empty list or ignore mode sends nothing. Otherwise the message object goes to the pool
	 * and a new one takes its place, so later appends cannot change what is being sent.
	 */
	public void sendSubscribeList() {
		synchronized (SUBSCRIBE_LOCK) {
			if (subscribeMessage.length()==0 || ignoreSubscribes) {
				return;
			}

			System.out.println("[TechClient] Sending subscribe list (size is "+subscribeMessage.length()+")");
			
			doAsyncSubscriptionJob(subscribeMessage);

			subscribeMessage=new Message(PC.GET_MACHINES_SUBSCRIBE);
		}
	}

	/**
	 * Unlike the normal subscribe list, every given machine is included whatever its availability,
	 * plus the optional extra one.
	 */
	public void subscribeToMachinesExpensive(Collection<Machine> machines, Machine extra) {
		Message m=new Message(PC.GET_MACHINES_SUBSCRIBE_EXPENSIVE);

		for (Machine machine : machines) {
			m.append(machine.getMachineID());
		}

		if (extra != null) {
			m.append(extra.getMachineID());
		}

		doAsyncSubscriptionJob(m);
	}

	public void clearMachineSubscriptions() {
		Message m=new Message(PC.GET_MACHINES_SUBSCRIBE_CLEAR);
		doAsyncSubscriptionJob(m);
	}

	/**
	 * Send failures are printed, not thrown, so callers get no error.
	 */
	public void renameMachine(String id, MachineName name) {
		Message m=new Message(PC.MACHINE_MANAGE_RENAME);
		m.append(id);

		name.toMessage(m);

		try {
			doSend(m);
		} catch (Throwable t) {t.printStackTrace();}
	}

	public void removeOfflineMachine(Machine[] machines) throws Exception {
		Message m=new Message(PC.MACHINE_MANAGE_REMOVE);
		for (Machine machine : machines) {
			m.append(machine.getMachineID());
		}
		doSend(m);
	}

	/**
	 * Counts come before each list. A null group path is sent as count 0 with no names.
	 */
	public void moveMachines(Machine[] machines,String[] groupPath) {
		Message m=new Message(PC.MACHINE_MANAGE_MOVE);

		m.append(machines.length);
		for (Machine machine : machines) {
			m.append(machine.getMachineID());
		}

		if (groupPath!=null) {
			m.append(groupPath.length);

			for (String group : groupPath) {
				m.append(group);
			}
		} else {
			m.append(0);
		}

		try {
			doSend(m);
		} catch (Throwable t) {t.printStackTrace();}
	}

	/**
	 * The reply holds a subject and content pair per event, in order: event i uses elements 2i and
	 * 2i+1. For 3 events that is 6 strings, and event 2 reads elements 4 and 5.
	 */
	public void getTemplateEmailsForEvents(LogEvent[] logEvents) throws Exception {
		Message m=new Message(PC.LOAD_TEMPLATES_FOR_EVENTS);
		m.append(logEvents.length);
		for (int i=0;i<logEvents.length;i++)
			m.append(((SimpleHelpLogEvent)logEvents[i]).getEmailTemplateFile().toString());

		m=doTransact(m);

		for (int i=0;i<logEvents.length;i++) {
			String subject=m.getAsString(i*2);
			String content=m.getAsString(i*2+1);
			((SimpleHelpEventRepository)SimpleHelpEventRepository.INSTANCE).putEmailTemplate(logEvents[i],subject,content);
		}
	}

	Object minis_LOCK=new Object();
	/** activity ID to the response Message, or to the Object a waiter is locked on */
	HashMap<String,Object> minis=new HashMap<String,Object>();

	/**
	 * Set by each connect call from settings.customerOrMachineID.
	 */
	String previousCustomerOrMachineID;

	/**
	 * Built up by bufferWolRequest; doBufferedWolsNow sends it and sets it back to null.
	 */
	Message bufferedWols;

	/**
	 * The server first replies with an activity ID, and the session details follow as a
	 * NOTIFY_MINI_SESSION_READY notification. The Notifier puts that reply into minis, so a caller
	 * that registers late finds it already there. A timed-out wait leaves the lock object in
	 * minis, which leads to the failure exception.
	 */
	public MiniClient startMiniSession(String machineID) throws Exception {
		// request a mini session
		Message m=new Message(PC.MINI_SESSION);
		m.append(machineID);
		m.append(System.currentTimeMillis());
		m=doTransact(m);
		String activity=m.getAsString(0);

		// wait for notification
		Object LOCK=new Object();
		// LOCK is held from before it is registered until wait releases it. The Notifier must take
		// LOCK to call notifyAll, so the notify cannot happen between registration and the wait.
		synchronized (LOCK) {
			boolean registered;
			synchronized (minis_LOCK) {
				registered=!minis.containsKey(activity);
				if (registered) minis.put(activity,LOCK);
			}
			if (registered) LOCK.wait(45000);
		}

		// check what we got
		Object x;
		synchronized (minis_LOCK) {
			x=minis.get(activity);
		}
		if (x instanceof Message) {
			m=(Message)x;
			String miniSessionID=(String)m.get(0);
			String sgServiceVersion=(String)m.get(1);

			return new MiniClient(this,miniSessionID,sgServiceVersion);
		} else {
			throw new Exception("Mini session failed");
		}
	}

	/**
	 * The reply gives a success flag at element 0 and failure text at element 1. Note that auth is
	 * sent before the username, not in the order of the parameters.
	 */
	public boolean testEmail(String host, String port, boolean tls, boolean ssl, String username, String password, String fromEmail, String emailAddy, boolean auth) throws Exception {
		Message m=new Message(PC.TEST_EMAIL);
		m.append(host);
		m.append(port);
		m.append(tls);
		m.append(ssl);
		m.append(auth);
		m.append(username);
		m.append(password);
		m.append(fromEmail);
		m.append(emailAddy);
		m=doTransact(m);

		boolean success=(Boolean)m.get(0);
		if (!success) {
			String message=(String)m.get(1);
			throw new Exception(message);
		}

		return true;
	}

	/**
	 * Each reply element becomes one string, in order.
	 */
	public String[] getCurrentlyConfiguredDetails() throws Exception {
		Message m=new Message(PC.GET_CURRENTLY_CONFIGURED_DETAILS);
		m=doTransact(m);

		String[] result=new String[m.length()];
		for (int i=0;i<m.length();i++) {
			result[i]=m.getAsString(i);
		}
		return result;
	}

	/**
	 * Reply layout: success flag, then a count, then that many results starting at element 2. On
	 * failure, element 1 holds the message when present.
	 */
	public ArrayList testLDAPSearch(LDAPProperties ldapProperties) throws Exception {
		Message m=new Message(PC.TEST_LDAP_SEARCH);
		m.append(ldapProperties.baseDN);
		m.append(ldapProperties.filter);
		m=doTransact(m);

		ArrayList result=new ArrayList();
		boolean success=(Boolean)m.get(0);
		if (!success) {
			String message="Unknown";
			if (m.length()>1) message=(String)m.get(1);
			throw new Exception(message);
		}

		int count=(Integer)m.get(1);
		for (int i=0;i<count;i++) {
			result.add(m.get(i+2));
		}
		return result;
	}

	public boolean testLDAPLogin(String username,String password, LDAPProperties ldapProperties) throws Exception {
		Message m=new Message(PC.TEST_LDAP_LOGIN);
		m.append(ldapProperties.baseDN);
		m.append(ldapProperties.filter);
		m.append(username);
		m.append(password);

		m=doTransact(m);

		boolean success=(Boolean)m.get(0);
		if (!success) {
			String message="Authentication Failed.";
			if (m.length()>1) message=(String)m.get(1);
			throw new Exception(message);
		}

		return true;
	}

	public boolean testLDAPConnectSoServer(String ldapHost, String ldapPort, String authentication, boolean ssl, String trustKey, String ldapUsername, String ldapPassword) throws Exception {
		Message m=new Message(PC.TEST_LDAP);
		m.append(ldapHost);
		m.append(ldapPort);
		m.append(authentication);
		m.append(ssl);
		m.append(trustKey);
		m.append(ldapUsername);
		m.append(ldapPassword);
		m=doTransact(m);

		boolean success=(Boolean)m.get(0);
		if (!success) {
			String message="Unknown";
			if (m.length()>1) message=(String)m.get(1);
			throw new Exception(message);
		}
		return true;
	}


	/**
	 * Sets a global flag from element 0 of the reply. At login this reply normally comes from the
	 * prefetch cache.
	 */
	private void fetchKeyServerSwitches() throws Exception {
		Message m=new Message(PC.GET_KEY_SERVER_SWITCHES);
		m=doTransact(m);

		if (m.length()>0) {
			CentralDebugging.VERY_LARGE_SCALE_SG=(Boolean)m.get(0);
			if (CentralDebugging.VERY_LARGE_SCALE_SG) {
				System.out.println("Operating for Very Large Scale SG Deployments");
			}
		}
	}
	
	/**
	 * The reply holds three blobs: tech UI, session and server properties. Null or empty blobs are
	 * skipped, keeping current values. In a session, server properties are loaded too and session
	 * properties save through this client; otherwise tech properties save through it.
	 */
	private void fetchProperties(boolean inSession) throws Exception {
		Message m=new Message(PC.GET_TECH_PROPERTIES);
		m=doTransact(m);

		if (m.length()>0) {
			byte[] 	techui=(byte[])m.get(0),
					session=(byte[])m.get(1),
					server=(byte[])m.get(2);
			if (inSession) {
				if (session!=null && session.length>0)
					SessionProperties.INSTANCE.reinitFrom(session);
				if (techui!=null && techui.length>0)
					TechProperties.INSTANCE.reinitFrom(techui);
				if (server!=null && server.length>0)
					ServerProperties.INSTANCE.reinitFrom(server);
				SessionProperties.INSTANCE.setRemoteStore(this);
			} else {
				if (session!=null && session.length>0)
					SessionProperties.INSTANCE.reinitFrom(session);
				if (techui!=null && techui.length>0)
					TechProperties.INSTANCE.reinitFrom(techui);
				TechProperties.INSTANCE.setRemoteStore(this);
			}
		}

	}
	
	/**
	 * Sent as raw type 18002; the reply is not read.
	 */
	public void setServerTrialMarker(String feature, byte[] dat) throws Exception {
		Message m=new Message(18002);
		m.append(feature);
		m.append(dat);
		m=doTransact(m);
	}

	/**
	 * Returns the first license parsed from the reply's first element, or null when there are
	 * none.
	 */
	public Properties getLicenseFromServer() throws Exception {
		Message m=new Message(18001);
		m=doTransact(m);

		// make a license list
		Message license=(Message)m.get(0);
		ArrayList<Properties> licenseList=new ArrayList<Properties>();
		LicenseConfig.fromMessage(license, licenseList);

		if (licenseList.size()==0)
			return null;


		return licenseList.get(0);
	}


	/**
	 * Reply layout: server config, licenses, default email texts, Windows flag. The two-tier email
	 * templates are updated globally even when both arguments are null. An empty reply returns
	 * false.
	 */
	public boolean fetchServerConfiguration(ServerConfig serverConfig, ArrayList<Properties> licenseList) throws Exception {
		Message m=new Message(PC.GET_SERVER_CONFIG);
		m=doTransact(m);

		if (m.length()>0) {
			Message server=(Message)m.get(0);
			Message license=(Message)m.get(1);
			Message defaultEmailContents=(Message)m.get(2);
			boolean isWindows=m.getAsBoolean(3);

			if (serverConfig!=null) {
				serverConfig.fromMessage(server,false);
				notifyServerConfigListeners(serverConfig);
			}
			if (licenseList!=null) {
				LicenseConfig.fromMessage(license, licenseList);
			}
			Templates.twoTierActivationSubject=defaultEmailContents.getAsString(0);
			Templates.twoTierActivationContent=defaultEmailContents.getAsString(1);
			Templates.adminTwoTierActivationSubject=defaultEmailContents.getAsString(2);
			Templates.adminTwoTierActivationContent=defaultEmailContents.getAsString(3);
			return isWindows;
		}

		return false;
	}

	/**
	 * After the server accepts it, the stored login password becomes the config's server password,
	 * so a later reconnect logs in with the new one.
	 */
	public void storeServerConfiguration(ServerConfig serverConfig) throws Exception {
		Message m=new Message(PC.SET_SERVER_CONFIG);
		serverConfig.saveToMessage(m,false);
		m=doTransact(m);

		credentials.password=serverConfig.serverPassword;

		notifyServerConfigListeners(serverConfig);
	}

	public void setTechProperties(String prefix, byte[] data) throws Exception {
		Message m=new Message(PC.SET_TECH_PROPERTIES);
		m.append(prefix);
		m.append(data);
		doSend(m);
	}

	/**
	 * Clears both cached limits first so the next getters ask the server again. Returns whether
	 * the reply's type is 1.
	 */
	public boolean putServerLicense(String licenseData) throws Exception {
		cachedAttendeeLimit=-1;
		cachedRemoteMachinesLimit=-1;

		Message m=new Message(18000);
		m.append(licenseData);
		m=doTransact(m);

		if (m.getType()==1) {
			return true;
		} else {
			return false;
		}
	}

	public BrandingSettings fetchBrandingSettings() throws Exception {
		Message m=new Message(PC.FETCH_BRANDING_SETTINGS);
		m=doTransact(m);

		Message msg=m.getNextMessage();

		return BrandingSettings.fromMessage(msg);
	}
	
	public void saveBrandingSettings(BrandingSettings 	savedSettings) throws Exception {
		Message m=new Message(PC.SAVE_BRANDING_SETTINGS);
		m.append(savedSettings.toMessage());
		doSend(m);
	}

	/**
	 * The server log arrives gzipped as element 0 and is read into a single string; an empty reply
	 * gives null.
	 */
	public String fetchServerLog() throws Exception {
		Message m=new Message(PC.FETCH_SERVER_LOG);
		m=doTransact(m);

		if (m.length()>0) {
			byte[] data=(byte[])m.get(0);
			InputStream in=new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(data)));
			return StreamUtils.readAllAsStringISO88951(in);
		}
		return null;
	}

	/**
	 * All three certificate requests share one reply layout: status int, keystore path, error
	 * text, expiry time.
	 */
	public KeytoolUtil.KeyStoreResult requestLetsEncryptCertificate(String domain, String email) throws Exception {
		Message m=new Message(PC.LETS_ENCRYPT_KEYSTORE);
		m.append(domain);
		m.append(email);
		m=doTransact(m);

		KeytoolUtil.KeyStoreResult result=new KeytoolUtil.KeyStoreResult();
		result.success=m.getNextInt();
		result.keystorePath=m.getNextString();
		result.errorMessage=m.getNextString();
		result.expiryDate=m.getNextLong();

		return result;
	}
	
	public KeytoolUtil.KeyStoreResult uploadKeystoreWithCertificate(File file, String storepass, String keypass) throws Exception {
		Message m=new Message(PC.UPLOAD_SIGNED_CERT_KEYSTORE);
		m.append(FileUtils.readFileBinary(file.getAbsolutePath()));
		m.append(storepass);
		m.append(keypass);
		m=doTransact(m);

		KeytoolUtil.KeyStoreResult result=new KeytoolUtil.KeyStoreResult();		
		result.success=m.getNextInt();
		result.keystorePath=m.getNextString();
		result.errorMessage=m.getNextString();
		result.expiryDate=m.getNextLong();
		
		
		return result;
	}

	public KeytoolUtil.KeyStoreResult requestSelfSignedCertificate(String domain, String organisation) throws Exception {
		Message m=new Message(PC.GEN_SELF_SIGNED_CERT);
		m.append(domain);
		m.append(organisation);
		m=doTransact(m);

		KeytoolUtil.KeyStoreResult result=new KeytoolUtil.KeyStoreResult();
		result.success=m.getNextInt();
		result.keystorePath=m.getNextString();
		result.errorMessage=m.getNextString();
		result.expiryDate=m.getNextLong();

		return result;
	}

	/**
	 * Reads three booleans in order, each in its own try. N++ runs before the cast, so a missing
	 * or non-Boolean element leaves only that flag unchanged and the next read still moves to the
	 * next index.
	 */
	public void updateServerManagement() throws Exception {
		//get a list of supported product services from the server
		Message m=new Message(PC.GET_SERVER_MANAGEMENT);
		m=doTransact(m);

		int N=0;
		try {
			ServerManagement.SIMPLEHELP=(Boolean)m.get(N++);
		} catch (Exception e) {}
		try {
			ServerManagement.SIMPLEGATEWAY=(Boolean)m.get(N++);
		} catch (Exception e) {}
		try {
			ServerManagement.SIMPLEDEMO=(Boolean)m.get(N++);
		} catch (Exception e) {}
	}
	
	public long getMachinesLastModified() throws Exception {
		Message m=new Message(PC.GET_MACHINES_LAST_MODIFIED);
		m=doTransact(m);
		
		return (Long)m.get(0);
	}
	
	/**
	 * @param messageIDs Request message types
	 * @return Result messages for the requests, in same order as messageIDs
	 * @throws Exception
	 */
	public Message[] batchFetchSimpleRequests(int[] messageIDs) throws Exception {
		// One ID per element. The reply has one sub-message per element, and its length, not the
		// request's, sizes the result.
		Message m=new Message(PC.BATCH_FETCH_SIMPLE_REQUESTS);
		for (int i=0;i<messageIDs.length;i++) {
			m.append(messageIDs[i]);
		}

		System.out.println("PRE BATCH_FETCH_SIMPLE_REQUESTS");
		long start=System.currentTimeMillis();
		
		m=doTransact(m);

		System.out.println("POST BATCH_FETCH_SIMPLE_REQUESTS took "+(System.currentTimeMillis()-start)+"ms");
		
		int responseCount=m.length();
		Message[] responses=new Message[responseCount];
		for (int i=0;i<responseCount;i++) {
			responses[i]=(Message)m.get(i);
		}
		
		return responses;
	}
	/**
	 * @return Result messages for the requests, in same order as messages
	 * @throws Exception
	 */
	public Message[] batchFetchComplexRequests(Message[] messages) throws Exception {
		Message m=new Message(PC.BATCH_FETCH_COMPLEX_REQUESTS);
		for (int i=0;i<messages.length;i++) {
			m.append(messages[i]);
		}
		m=doTransact(m);
		
		int responseCount=m.length();
		Message[] responses=new Message[responseCount];
		for (int i=0;i<responseCount;i++) {
			responses[i]=(Message)m.get(i);
		}
		
		return responses;
	}

	/**
	 * Cached replies are added in request order. The loop runs over messageIDs.length, so a
	 * shorter reply throws after the earlier ones are already cached.
	 */
	public void prefetchAndCacheSimpleRequests(int[] messageIDs) throws Exception {
		Message[] results=batchFetchSimpleRequests(messageIDs);
		synchronized (PREFETCH_CACHE_LOCK) {
			if (prefetchedIDToMessageResultsList==null) {
				prefetchedIDToMessageResultsList=new ArrayList<Message>();
			}
			for (int i=0;i<messageIDs.length;i++) {
				prefetchedIDToMessageResultsList.add(results[i]);
			}
		}
	}
	
	/**
	 * Same as the simple form. Because lookups match only the message type, a cached reply answers
	 * the next request of that type whatever that request's arguments are.
	 */
	public void prefetchAndCacheComplexRequests(Message[] messages) throws Exception {
		Message[] results=batchFetchComplexRequests(messages);
		synchronized (PREFETCH_CACHE_LOCK) {
			if (prefetchedIDToMessageResultsList==null) {
				prefetchedIDToMessageResultsList=new ArrayList<Message>();
			}
			for (int i=0;i<messages.length;i++) {
				prefetchedIDToMessageResultsList.add(results[i]);
			}
		}
	}

	public Customer[] getAdvancedCustomerList() throws Exception {
		return getCustomerWaitingList();
	}
	
	/**
	 * A token built from the login BCUtil is registered with the server before the transactor is
	 * made for the same host and port.
	 */
	public WebTransactor createWebTransactor() throws Exception {
		WebTransactionToken wtok=new WebTransactionToken(trans_BCU);

		Message m=new Message(PC.REGISTER_WTOK);
		m.append(wtok.toMessage());

		m=doTransact(m);

		WebTransactor wtrans=new WebTransactor(wtok,getHost(),getPort());
		return wtrans;
	}

	/** return the entire machine group list message as sent by the server */
	public Message getProxyEntireMachineGroupList() throws Exception {
		Message m=new Message(PC.GET_MACHINE_GROUP_LIST);
		m=doTransact(m);

		return m;
	}
	/**
	 * Each reply element is one string array, read in order.
	 */
	public String[][] getEntireMachineGroupList() throws Exception {
		Message m=new Message(PC.GET_MACHINE_GROUP_LIST);
		m=doTransact(m);
		
		int length=m.length();
		String[][] result=new String[length][];
		for (int i=0;i<length;i++) {
			result[i]=m.getNextStringArray();
		}
		
		return result;
	}

	public Machine[] getEntireMachineList_Expensive() throws Exception {
		return getMachinesList();
	}

	public AccessSession[] getRemoteAccessSessions_Expensive() throws Exception {
		return getMachineSessionList();
	}

	public SupportSession[] getAdvancedConnectedList() throws Exception {
		return getCustomerSessionList();
	}

	/**
	 * Each reply element is a sub-message decoded into one entry; the session casts in the next
	 * three methods expect the server to send the matching kind.
	 */
	private Customer[] getCustomerWaitingList() throws Exception {
		Message m=new Message(PC.GET_CUSTOMER_LIST_ADV);
		m=doTransact(m);
		Customer[] info=new Customer[m.length()];
		for (int i=0;i<info.length;i++) {
			Message gi=(Message)m.get(i);
			info[i]=new Customer(gi);
		}
		return info;
	}

	private SupportSession[] getCustomerSessionList() throws Exception {
		Message m=new Message(PC.GET_LIVE_LIST_ADV);
		m=doTransact(m);
		SupportSession[] info=new SupportSession[m.length()];
		for (int i=0;i<info.length;i++) {
			Message gi=(Message)m.get(i);
			info[i]=(SupportSession)AbstractSession.fromMessage(gi);
		}
		
		return info;
	}

	private Machine[] getMachinesList() throws Exception {
		Message m=new Message(PC.GET_MACHINE_LIST_ADV);
		m=doTransact(m);
		Machine[] info=new Machine[m.length()];
		for (int i=0;i<info.length;i++) {
			Message gi=(Message)m.get(i);
			info[i]=new Machine(gi);
		}
		
		return info;
	}

	private AccessSession[] getMachineSessionList() throws Exception {
		Message m=new Message(PC.GET_SG_LIVE_LIST_ADV);
		m=doTransact(m);

		AccessSession[] info=new AccessSession[m.length()];
		for (int i=0;i<info.length;i++) {
			Message gi=(Message)m.get(i);
			info[i]=(AccessSession)AbstractSession.fromMessage(gi);
		}
		
		
		return info;
	}

	public void updateMachines(String[] s) throws Exception {
		Debugger.info("Requesting update of machines:");

		Message m=new Message(PC.UPDATE_MACHINES);
		for (int i = 0; i < s.length; i++) {
			m.append(s[i]);
			System.out.println("  "+s[i]);
		}
		doSend(m);

		Debugger.info("Requested updates of machines");
	}

	public void stopAndDisableV3Machine(String[] s) throws Exception {
		Debugger.info("Requesting stop and disable of machines:");
		
		Message m=new Message(PC.STOP_DISABLE_MACHINES);
		for (int i = 0; i < s.length; i++) {
			m.append(s[i]);
			System.out.println("  "+s[i]);
		}
		doSend(m);
		
		Debugger.info("Requested stop and disable of machines");
	}

	public void repairMachine(String[] s) throws Exception {
		Debugger.info("Requesting repair of machines");

		Message m=new Message(PC.REPAIR_MACHINE);
		for (int i=0;i<s.length;i++) {
			m.append(s[i]);
			System.out.println("  "+s[i]);
		}
		doSend(m);

		Debugger.info("Requested repair of machines");
	}

	/**
	 * Returns null without contacting the server when the target is not a machine. The reply's
	 * first string becomes the pre-connected ID in startClient.
	 */
	private String prepareMachineForConnect(String id,boolean isMachine,boolean retry,boolean requestAccess,String requestedWindowsSessionID) throws Exception {
		System.out.println("[TechClient] Requesting prepare connection to "+id);
		System.out.println("[TechClient] Shortened connection request to "+id);

		Message m=new Message(PC.CONNECT_TO_MACHINE_PRECACHE);

		if (!isMachine) return null;

		m.append(id);
		m.append(retry);
		m.append(requestAccess);

		m.append(requestedWindowsSessionID);
		
		Message ret=doTransact(m);

		System.out.println("[TechClient] Requested prepare connection to machine "+id);

		return (String)ret.get(0);
	}
	
	public BCUtil connect(long initialisationTime, ProxyConnectSettings settings) throws Exception {
		return connect("", initialisationTime, settings);
	}

	public String getPreviouslyConnectedCustomerOrMachineID() {
		return previousCustomerOrMachineID;
	}
	
	/**
	 * The request carries target, retry flag, existing session, time, access and mode flags,
	 * Windows session and mobile flag. The reply gives the session, the session's own BCUtil, the
	 * two net IDs and, for machines, new permissions. The finally block clears
	 * doSgUpdatingNotifications even when the connect fails.
	 */
	public BCUtil connect(String existingSessionID, long initialisationTime, ProxyConnectSettings settings) throws Exception {
		try {
		doSgUpdatingNotifications=true;
		
		if (existingSessionID==null) {
			existingSessionID="";
		}

		System.out.println("[TechClient] Requesting connection to "+settings.customerOrMachineID);

		previousCustomerOrMachineID=settings.customerOrMachineID;
		Message m=new Message(PC.CONNECT_TO);
		if (settings.isMachine) {
			m=new Message(PC.CONNECT_TO_MACHINE);
		}
		m.append(settings.customerOrMachineID);
		m.append(settings.retry);
		m.append(existingSessionID);
		m.append(initialisationTime);
		m.append(settings.requestAccess);
		m.append(settings.initialMode);
		
		//We send this every time now...
		m.append(settings.requestedWindowsSessionID); 
		
		m.append(settings.isMobile);

		// Sends true only for a "yes" value, ignoring case, and deletes the property so only this
		// connect sees it. Any exception, such as a missing property, sends false instead.
		try {
			m.append(JWLaunchProperties.getProperty("fover_so_mustwait").equalsIgnoreCase("yes"));
			JWLaunchProperties.deleteProperty("fover_so_mustwait");
		} catch (Exception x) {
			m.append(false);
		}

		Message response=doTransact(m);
		
		if (settings.isMachine) {
			ConnectedTarget.TARGET=(AccessSession)AbstractSession.fromMessage(response.getNextMessage());
		} else {
			ConnectedTarget.TARGET=(SupportSession)AbstractSession.fromMessage(response.getNextMessage());
		}

		// A separate BCUtil for the session, read from the reply and distinct from the login one
		// in trans_BCU.
		BCUtil sessionBCU=new BCUtil();
		sessionBCU.readFromBytes(response.getNextByteArray());

		custNetID=response.getNextString();
		techNetID=response.getNextString();

		if (settings.isMachine) {
			techUser.permissions=TechGroupPermissions.fromMessage(response.getNextMessage());
		}
		
		
		return sessionBCU;
		} finally {
			doSgUpdatingNotifications=false;
		}
	}

	public String getTechNetID() {
		return techNetID;
	}

	public String getCustNetID() {
		return custNetID;
	}

	/**
	 * Stopping the link makes the Notifier's read fail and end its thread, and the Poller stops
	 * once the Notifier is no longer alive. Errors are ignored.
	 */
	public void disconnect() {
		try {
			sock.stop();
		} catch (Throwable t) {}
	}

	/**
	 * Only returns the link; nothing here changes this client's state.
	 */
	public NodeLink getConnectedSocketAndInvalidateTC() {
		return sock;
	}

	public OutputStream getConnectedOutputStream() {
		return mxout.getOutputStream((short)2);
	}

	public InputStream getConnectedInputStream() {
		return mxin.getInputStream((short)2,"User Connect Plane");
	}


	public void kickUser(Customer customer) throws Exception {
		Message m=new Message(PC.KICK);
		m.append(customer.getCustomerID());
		doSend(m);

		Debugger.info("Requested kick customer "+customer);
	}

	/**
	 * Support sessions use KILL and every other session kind uses SG_KILL.
	 */
	public void killSession(AbstractSession session) throws Exception {
		Message m;
		if (session instanceof SupportSession) {
			m=new Message(PC.KILL);
		} else {
			m=new Message(PC.SG_KILL);
		}
		m.append(session.getSessionID());
		doSend(m);

		Debugger.info("Requested kill connection "+session);
	}

	public void deletePresentation(String demoName) throws Exception {
		Message m=new Message(PC.DEMO_DELETE_PRESENTATION);
		m.append(demoName);
		doSend(m);
	}

	public void requestPortMapping() throws Exception {
		Message m=new Message(PC.REQUEST_PORT_MAPPING);
		doSend(m);
	}

	public boolean isPortMapped() throws Exception {
		Message m=new Message(PC.IS_PORT_MAPPED);
		m=doTransact(m);

		return m.getAsBoolean(0);
	}
	public void removePortMapping() throws Exception {
		Message m=new Message(PC.REMOVE_PORT_MAPPING);
		doSend(m);
	}

	/**
	 * Each call adds one entry: the source machine ID and a sub-message of address and MAC byte
	 * pairs, one per adapter. An adapter whose address or MAC fails to convert is skipped.
	 */
	public void bufferWolRequest(Machine from, NetAdapter[] to) {
		if (bufferedWols==null) {
			bufferedWols=new Message(PC.WAKE_ON_LAN);
		}

		Message m=new Message();
		m.append(from.getMachineID());

		Message sub=new Message(1589706769);
		m.append(sub);

		for (int i=0;i<to.length;i++) {
			try {
				sub.append(WakeOnLan.getAddrBytes(to[i].ip));
				sub.append(WakeOnLan.getMacBytes(to[i].mac));
				System.out.println("[TechClient] Will request WOL from "+from.getMachineName()+" for "+to[i].ip+" / "+to[i].mac);
			} catch (Exception e) {/*IP or MAC wrong?, ignore...*/}
		}
		bufferedWols.append(m);
	}

	public void doBufferedWolsNow() throws Exception {
		doSend(bufferedWols);
		bufferedWols=null;
	}

	public boolean presentationHasStarted(String demoName) throws Exception {
		Message m=new Message(PC.DEMO_PRESENTATION_STARTED);
		m.append(demoName);

		m=doTransact(m);
		return (Boolean)m.get(0);
	}

	public Invitation requestNewInvitation(Invitation invitationResult) throws Exception {
		Message m=new Message(PC.INVITATION_REQUEST);
		m.append(invitationResult.toMessage());
		m=doTransact(m);
		Message result=(Message)m.get(0);
		
		return Invitation.fromMessage(result);
	}

	public void sendInvitationEmail(Invitation selectedInvitation, String address, String url, boolean standalone) throws Exception {
		Message m=new Message(PC.INVITATION_SEND);
		m.append(selectedInvitation.toMessage());
		m.append(address);
		m.append(url);
		m.append(standalone);
		doSend(m);
	}

	public void sendInvitationQuickEmail(String name, String address, String url) throws Exception {
		Message m=new Message(PC.INVITATION_SEND_QUICK);
		m.append(name);
		m.append(address);
		m.append(url);
		doSend(m);
	}

	public InvitationConfiguration getInvitationConfiguration() throws Exception {
		Message m=new Message(PC.INVITATION_FETCH_CONFIGURATION);
		m=doTransact(m);

		InvitationConfiguration config=new InvitationConfiguration();
		config.emailText=m.getAsString(0);
		config.detailsXML=m.getAsString(1);

		return config;
	}

	public void updateInvitation(Invitation invitation) throws Exception {
		Message m=new Message(PC.INVITATION_UPDATE);
		m.append(invitation.toMessage());
		doSend(m);
	}

	/**
	 * Reply layout: count at element 0, then a can-edit flag and an invitation for each entry.
	 * With i stepping by 2, entry i/2 uses elements i+1 and i+2, so a count of 2 reads elements
	 * 1–2 and 3–4.
	 */
	public EditableInvitationWrapper[] getAllInvitations() throws Exception {
		Message m=new Message(PC.INVITATION_GETALL);
		m=doTransact(m);

		EditableInvitationWrapper[] invitations=new EditableInvitationWrapper[m.getAsInt(0)];
		for (int i=0;i<invitations.length*2;i+=2) {
			boolean canEdit=m.getAsBoolean(i+1);
			Invitation invitation=Invitation.fromMessage((Message)(m.get(i+2)));
			invitations[i/2]=new EditableInvitationWrapper(invitation,canEdit);
		}
		return invitations;
	}

	public void deleteInvitations(ArrayList<Invitation> removedInvitations) throws Exception {
		Message m=new Message(PC.INVITATION_DELETE);
		m.append(removedInvitations.size());

		for (int i=0;i<removedInvitations.size();i++) {
			Invitation invitation=removedInvitations.get(i);
			m.append(invitation.toMessage());
		}
		doSend(m);
	}

	public boolean registerPresentation(String demoName, String demoDesc, String demoPass, boolean isSecure, boolean acceptDetails, boolean isPrivate) throws Exception {
		Message m=new Message(PC.DEMO_REGISTER_PRESENTATION);
		m.append(demoName);
		m.append(demoDesc);
		m.append(demoPass);
		m.append(isSecure);
		m.append(acceptDetails);
		m.append(isPrivate);

		m=doTransact(m);
		return (Boolean)m.get(0);
	}

	/**
	 * An empty reply means no backup exists and gives -1, which drives the backup warning at
	 * login.
	 */
	public long getLastBackup() throws Exception {
		Message m=new Message(PC.GET_LAST_BACKUP);
		m=doTransact(m);
		if (m.length()==0) {
			return -1;
		} else {
			return m.getNextLong();
		}
	}

	public void requestConfigBackupZip() throws Exception {
		Message m=new Message(PC.REQUEST_CONFIG_BACKUP);
		doTransact(m);
	}

	/**
	 * Replaces any existing local file and copies the server's configuration/lastbackup.dat into
	 * it through the file mirror. On any failure the partial local file is deleted and the
	 * exception rethrown.
	 */
	public void saveConfigBackupZipTo(File saveFile) throws Exception {
		if (saveFile.exists()) saveFile.delete();

		//copy file to save
		TechClientFS techFS=new TechClientFS(this,"SG_Server");
		File remoteFile=new File("configuration","lastbackup.dat");
		try {
			System.out.println("[TechClient] Fetching last save: "+remoteFile);

			BufferedOutputStream fout=new BufferedOutputStream(new FileOutputStream(saveFile));
			try {
				LocalFS localFS=new LocalFS();
				GFile localFSGFile=LocalFS.getFile(saveFile);

				System.out.println("[SessionDownloader] Source GFile is "+localFSGFile.path()+" - "+localFSGFile.name);

				GFile remoteGFile=new GFile(remoteFile.getPath(),remoteFile.getName(),remoteFile.lastModified(),remoteFile.length(),remoteFile.isDirectory(),remoteFile.isHidden());
				System.out.println("[SessionDownloader] Target GFile is "+remoteGFile.path()+" - "+remoteGFile.name);

				new FSMirror().mirror(techFS,remoteGFile,localFS,localFSGFile);
			} finally {
				fout.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			saveFile.delete();
			throw ex;
		}
	}

	public String webserviceGetLatestVersion() throws Exception {
		Message m=new Message(PC.WEBSERVICE_GET_LATEST_VERSION);
		m=doTransact(m);
		return m.getAsString(0);
	}

	public boolean webserviceIsPublic() throws Exception {
		Message m=new Message(PC.WEBSERVICE_IS_PUBLIC);
		m=doTransact(m);
		return m.getAsBoolean(0);
	}

	public String webserviceGetPublicIP() throws Exception {
		Message m=new Message(PC.WEBSERVICE_GET_PUBLIC_IP);
		m=doTransact(m);
		return m.getAsString(0);
	}

	public WindowsFirewallUtil.FirewallStatus getFirewallStatus() throws Exception {
		Message m=new Message(PC.GET_FIREWALL_STATUS);
		m=doTransact(m);
		return WindowsFirewallUtil.FirewallStatus.fromMessage(m);
	}

	/**
	 * -1 means not fetched yet; putServerLicense resets both to -1.
	 */
	int cachedRemoteMachinesLimit=-1;
	int cachedAttendeeLimit=-1;

	/**
	 * Asks once with type 45000 and caches the answer. A failure returns 0 without caching, so the
	 * next call asks again.
	 */
	public int getAttendeeLimit() {
		try {
			if (cachedAttendeeLimit!=-1) return cachedAttendeeLimit;

			Message m=new Message(45000);
			m=doTransact(m);
			cachedAttendeeLimit=(Integer)m.get(0);
			return cachedAttendeeLimit;
		} catch (Exception x) {return 0;}
	}

	/**
	 * Attaches the local system info plus the in-memory log buffer, or "--" when there is no
	 * buffer.
	 */
	public void requestServerToFetchServiceLog(long sessionID, String machineID) throws Exception {
		Message m=new Message(PC.REQUEST_SERVER_FETCH_SERVICE_LOG);
		m.append(sessionID);
		m.append(machineID);
		
		//autosend the logs
		if (FixedByteBuffer.INSTANCE!=null) {
			m.append(SystemInfo.getFullInfo()+"\n"+FixedByteBuffer.INSTANCE.getContents());
		} else {
			m.append(SystemInfo.getFullInfo()+"\n--");
		}
		
		m=doTransact(m);
	}

	/**
	 * Same caching as getAttendeeLimit, using type 46000.
	 */
	public int getRemoteMachinesLimit() {
		try {
			if (cachedRemoteMachinesLimit!=-1) return cachedRemoteMachinesLimit;

			Message m=new Message(46000);
			m=doTransact(m);
			cachedRemoteMachinesLimit=(Integer)m.get(0);
			return cachedRemoteMachinesLimit;
		} catch (Exception x) {return 0;}
	}

	public void setAvatarImage(String login, byte[] imageBytes) throws Exception {
		Message m=new Message(PC.SET_AVATAR);
		m.append(login);
		m.append(imageBytes);
		doSend(m);
	}

	/**
	 * The three cached replies are used up by the next getAvatarImage,
	 * loadCentralisedDebuggingProperties and fetchToolBox calls.
	 */
	public void batchLoadAvatarDebuggingAndToolBox(String login) throws Exception {
		Message av=new Message(PC.GET_AVATAR);
		av.append(login);

		Message debug=new Message(PC.GET_CENTRALISED_DEBUGGING);

		Message toolBox=new Message(PC.TOOLBOX_GET);

		prefetchAndCacheComplexRequests(new Message[] {
			av, debug, toolBox
		});
	}

	public byte[] getAvatarImage(String login) throws Exception {
		Message m=new Message(PC.GET_AVATAR);
		m.append(login);
		m=doTransact(m);

		return (byte[])m.get(0);
	}

	public void loadCentralisedDebuggingProperties() throws Exception {
		Message m=new Message(PC.GET_CENTRALISED_DEBUGGING);
		m=doTransact(m);
		//load local store of toggles
		Properties p=PropertiesToMessage.toProperties(m);

		CentralDebugging.loadCentralisedSwitchesFromProperties(p);
	}

	public DemoInfo[] getPresentationList() throws Exception {
		Message m=new Message(PC.DEMO_GET_PRESENTATION_LIST);
		m=doTransact(m);

		DemoInfo[] infos=new DemoInfo[m.length()];
		for (int i=0;i<infos.length;i++) {
			infos[i]=new DemoInfo();
			infos[i].fromMessage((Message)m.get(i));
		}

		return infos;
	}

	/**
	 * Count at element 0, then one attendee sub-message per element from index 1.
	 */
	public AttendeeInfo[] getAttendeeInfoForPresentation(String demoName) throws Exception {
		Message m=new Message(PC.DEMO_GET_PRESENTATION_ATTENDEE_LIST);
		m.append(demoName);
		m=doTransact(m);

		int length=m.getAsInt(0);
		AttendeeInfo[] infos=new AttendeeInfo[length];

		for (int i=0;i<length;i++) {
			infos[i]=new AttendeeInfo();
			infos[i].fromMessage((Message)m.get(i+1));
		}

		return infos;
	}

	/**
	 * Send-only, so this returns true without knowing whether the server applied the change.
	 */
	public boolean setTechnicianPassword(String newPassword) throws Exception {
		Message m=new Message(PC.TECH_UI_SET_TECH_PASSWORD);
		m.append(newPassword);
		doSend(m);

		return true;
	}
	
	public Message doProxiedClientControllerTransaction(String demoName, Message m) throws Exception {
		Message mt=new Message(PC.DEMO_PROXIED_CLIENT_CONTROLLER);
		mt.append(demoName);
		mt.append(m);

		mt=doTransact(mt);
		return (Message)(mt.get(0));
	}

	static Object LOCK=new Object();

	/**
	 * Starts a separate session UI process for the target. The server admin's username and a blank
	 * username or name are sent as null. Machines are prepared on the server first, but a failure
	 * there is only logged. After forking, an IPC handler is set up with the same properties.
	 */
	public void startClient(
			String id, 
			boolean isMachine, 
			boolean retry, int initialSessionMode, 
			boolean requestAccess, 
			boolean viewOnly,
			WindowBoundsUtil.DesiredWindowBounds windowBounds,
			String requestedWindowsSessionID) throws Exception 
	{
		if (monitoringOnly) {
			throw new MonitoringOnlyException();
		}
		
		// fork a UI
		String[] proxyInfo=null;
		try {
			// A NullPointerException is treated as no proxy, and any other failure is printed; in
			// both cases no proxy settings are passed.
			proxyInfo=ProxyUtil.detectProxy(new URL("http://"+host+":"+port+"/"));
			System.out.println("Proxy Host: "+proxyInfo[0]);
			System.out.println("Proxy Port: "+proxyInfo[1]);
		} catch (NullPointerException t) {
			System.out.println("No proxy detected");
		} catch (Throwable t) {
			System.out.println("Failed to detect proxy: "+t);
			t.printStackTrace();
		}
		
		String langfile=JWSystem.getAllAppVersionsSharedFolder()+File.separator+langfilename+".txt";
		String safeuname=techUser.username;
		if (techUser.isServerAdmin()) safeuname=null;
		if (safeuname!=null && safeuname.trim().length()==0) safeuname=null;
		String safetechname=techUser.displayName;
		if (safetechname!=null && safetechname.trim().length()==0) safetechname=null;
		
		TechHelpUIArguments args=new TechHelpUIArguments();
		args.setLanguage(langfile);
		args.setIsMachine(isMachine);
		args.setHost(host);
		args.setPort(port);
		args.setUsername(safeuname);
		args.setPassword(credentials.password);
		args.setConnectCustomerOrMachineByID(id);
		args.setTechName(safetechname);
		args.setSHRetry(retry);
		args.setGroup(credentials.group);
		
		args.setInitialSessionType(initialSessionMode);
		args.setRequestAccess(requestAccess);
		args.setViewOnly(viewOnly);
		args.setTTSessionID(getSessionID());
		
		args.setWindowBounds(windowBounds);
		args.setRequestedWindowsSessionID(requestedWindowsSessionID);
		System.out.println("[TechClient] Saving window bounds as "+windowBounds);
		if (proxyInfo!=null) {
			args.setProxyHost(proxyInfo[0]);
			args.setProxyPort(proxyInfo[1]);
		}
		
		if (isMachine) {
			System.out.println("[TechClient] Preparing machine for connection");
			try {
				String ID=prepareMachineForConnect(id,isMachine,retry,requestAccess,requestedWindowsSessionID);
				args.setPreConnectedID(ID);
			} catch (Throwable t) {
				System.out.println("[TechClient] Warning: preparing machine for connection failed. ("+t.getClass().getName()+": "+t.getMessage());
			}
		}

		Properties populatedProperties=args.getPopulatedProperties();
		if (JWTesting.amTesting()) {
			populatedProperties.setProperty(JWTesting.JWA_REPORT_PORT,JWLaunchProperties.getProperty(JWTesting.JWA_REPORT_PORT));
			if (Testing.queryTestingBoolean("TEST_TECHUI_LAUNCH_ONE_ACCESS_SESSION_QUIT")) {
				System.out.println("[Testing] Setting up session to quit randomly");
				int duration=Testing.getFrontWeightedRandom(15000,90000);
				populatedProperties.setProperty("exit_timebomb", ""+duration);
			}
		}
		JWSockIPC.setupForIPC(populatedProperties,true);
		
		// Session mode 5 with the service switch on uses the headless UI; every other case forks
		// and prepares the normal session UI.
		if (Switches.SH_expose_as_a_service_dev_code && initialSessionMode==5) {
			JWSystem.forkVirtualApp("HeadlessSessionUI", populatedProperties, null);
		} else {		
			JWSystem.forkVirtualApp("SessionUI", populatedProperties, null);
			JWSystem.prepareForkVirtualApp("SessionUI", populatedProperties, null);
		}
		
		// fire up IPC comms
		new TechClientIPCHandler(this,populatedProperties);
	}

	/**
	 * Every 10 seconds, asks the listener to refresh the customer, live and demo lists, and stops
	 * once the Notifier thread has ended.
	 */
	class Poller extends Thread {
		public Poller() {
			super("TechClientPoller");
		}

		public void run() {
			while (notifier.isAlive()) {
				try {
					Thread.sleep(10000);
				} catch (Exception e) {}
				listener.customerListChanged();
				listener.customerLiveListChanged();
				listener.demoListChanged();
			}
		}
	}

	/**
	 * Reads and handles notifications one at a time. Each message has its own catch, so one bad
	 * notification does not stop the loop; a read failure ends the thread.
	 */
	@SuppressWarnings("deprecation")
	class Notifier extends Thread {
		BCUtil bcu;
		InputStream in;

		public Notifier(BCUtil bcu, InputStream in) {
			super("TechClientNotifier");
			this.bcu=bcu;
			this.in=in;
		}

		public void run() {
			if (CentralDebugging.DDEBUG_ON) DDLog.aliasMaster("Tech Client",in);
			
			try {
				while (threadsLive) {
					Message m=BCUtilMessenger.readMsg(bcu,in);
					long Tnotify=SafeClock.currentTimeMillis();
					try {
						int type=m.getType();						
						if (type==PC.NOTIFY_NOTIFICATION) {
							Notification newNotification=Notification.fromMessage(m);
							ClientNotificationUtil.localiseNotification(newNotification);
							listener.newNotificationReceived(newNotification);
						}else if (type==PC.NOTIFY_HISTORY) {
							try {
								boolean isFinished=m.getNextBoolean();
								int resultSize=m.getNextInt();
								ArrayList<AbstractSession> results=new ArrayList<AbstractSession>();
								for (int i=0;i<resultSize;i++) {
									results.add(AbstractSession.fromMessage(m.getNextMessage()));
								}
								
								//update recording state here
								for (AbstractSession session:results){
									if (TechVideoRepository.getVideoFileFor(session).exists()) {
										session.setHasSessionRecording(true);
									}
								}
								listener.searchResults(results,isFinished);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						} else if (type==PC.NOTIFY_SGUPDATING) {
							if (doSgUpdatingNotifications) {
								System.out.println("[TechClient] Notified by server that currently connecting SG session is updating on remote side");								
								listener.sgUpdatingDuringConnect();	
							}
						} else if (type==PC.NOTIFY_LISTCHANGED) {//changes
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that machine list has changed");
							listener.customerListChanged();
						} else if (type==PC.NOTIFY_WARNING) {//warning
							if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(in,"Notified of a warning message "+m);
							listener.setWarningMessage((String)(m.get(0)));
						} else if (type==PC.NOTIFY_CUSTOMER_LIVECHANGED) {//activity
							if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(in,"Notified that the customer live list has changed");
							listener.customerLiveListChanged();
						} else if (type==PC.NOTIFY_BIGSCREEN) {
							if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) DDLog.log(in,"Notified that a big screenshot is ready");
							// wait/notifyAll is used so it doesn't matter which caller is waiting
							synchronized (bs_LOCK) {
								bs_LOCK.notifyAll();
							}
						} else if (type==10017000) {
							serverLicenseMode=m.getNextInt();
							monitoringOnly=m.getNextBoolean();
							allowsManagement=m.getNextBoolean();
							storeTrialMarkers(m.getNextMessage());
							System.out.println("[TechClient] Notified of server license state change: "+serverLicenseMode+" / "+monitoringOnly);
							if (listener!=null) {
								listener.licenseChanged();
							}
						} else if (type==PC.NOTIFY_ONECLOCK) {
							OneClock.print(m.getNextLong());
						} else if (type==PC.NOTIFY_SESSIONS) {
							boolean isJoinedSessionCounts=m.getNextBoolean();
							boolean isEvaluation=m.getNextBoolean();
							int allSessions=m.getNextInt();
							int maxSHSessions=m.getNextInt();
							int maxSGSessions=m.getNextInt();
							int alertedMachines=m.getNextInt();
							int alertLimit=m.getNextInt();
							listener.updateSessionCounts(isJoinedSessionCounts,isEvaluation,allSessions,maxSHSessions,maxSGSessions,alertedMachines,alertLimit);
						} else if (type==PC.NOTIFY_ALERT_TARGETS) {
							// The whole map is replaced, so alert IDs missing from the latest
							// notification then read as 0.
							HashMap<String,Integer> targetCounts=new HashMap<>();
							while (m.hasNext()) {
								String ID=m.getNextString();
								int count=m.getNextInt();
								targetCounts.put(ID, Integer.valueOf(count));
							}
							if (!isTestOrDebug) {
								alertTargetCounts=targetCounts;
							}
						} else if (type==PC.NOTIFY_ALERT_ADDED) {
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that alert added "+m);
							ResourceContainer rc=ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
							listener.alertAdded(rc);
						} else if (type==PC.NOTIFY_ALERT_REMOVED) {
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that alert removed "+m);
							ResourceContainer rc=ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
							listener.alertRemoved(rc);
						} else if (type==PC.NOTIFY_ALERT_UPDATED) {
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that alert updated "+m);
							while (m.hasNext()) {
								ResourceContainer rc=ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
								listener.alertChanged(rc);
							}
						} else if (type==PC.NOTIFY_MACHINE_ADDED) {
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that machine added "+m);
							Machine machine=new Machine(m.getNextMessage());
							listener.machineAdded(machine);
						} else if (type==PC.NOTIFY_MACHINE_REMOVED) {
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that machine removed "+m);
							Machine machine=new Machine(m.getNextMessage());
							listener.machineRemoved(machine);
						} else if (type==PC.NOTIFY_MACHINE_ONLINE) {
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that machine online "+m);
							Machine machine=new Machine(m.getNextMessage());
							listener.machineOnline(machine);
						} else if (type==PC.NOTIFY_MACHINE_OFFLINE) {
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that machine offline "+m);
							Machine machine=new Machine(m.getNextMessage());
							listener.machineOffline(machine);
						} else if (type==PC.NOTIFY_MACHINE_DATA_CHANGED) {
							Machine machine=new Machine(m.getNextMessage());
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that machine data changed "+machine.toComparisonString());
							listener.machineDataChanged(machine);
						} else if (type==PC.NOTIFY_MACHINE_FILTERABLE_CHANGED) {
							Machine machine=new Machine(m.getNextMessage());
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that filterable machine info changed "+machine.toComparisonString());
							listener.machineFilterableInfoChanged(machine);
						} else if (type==PC.NOTIFY_SESSION_ADDED) {
							AccessSession session=new AccessSession();
							session.loadFrom(m.getNextMessage());
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that session has been added "+session);
							listener.sessionAdded(session);
						} else if (type==PC.NOTIFY_SESSION_REMOVED) {
							AccessSession session=new AccessSession();
							session.loadFrom(m.getNextMessage());
							if (CentralDebugging.DDEBUG_PROXYSERVER_LIST_UPDATES) DDLog.log(in,"Notified that session has been removed "+session);
							listener.sessionRemoved(session);
						} else if (type==PC.NOTIFY_MINI_SESSION_READY) {
							// Stores the reply under its activity ID, replacing any waiter's lock,
							// then wakes that waiter if there was one. With no waiter yet,
							// startMiniSession later finds the stored message and skips its wait.
							String activity=m.getAsString(0);
							// wake whoever is waiting for this mini session
							Object LOCK;
							synchronized (minis_LOCK) {
								LOCK=minis.get(activity);
								minis.put(activity,m);
							}
							if (LOCK!=null) synchronized (LOCK) {
								LOCK.notifyAll();
							}
						} else if (type==1589706781) {
							Message response=m.getNextMessage();
							long listenerID=m.getNextLong();
							String machineID=m.getNextString();

							notifyResponseListener(listenerID,response,machineID);
						}
					} catch (Throwable x) {x.printStackTrace();}

					Tnotify=SafeClock.currentTimeMillis()-Tnotify;
					if (CentralDebugging.TECH_CLIENT_SHOW_ALL_NOTIFICATIONS) {
						System.out.println("[techClient] Dealt with notification ("+Tnotify+"ms): "+m);
					}
					// Any notification that takes more than 100 ms to handle is logged with its
					// content.
					if (Tnotify>100) {
						System.out.println("[TechClient] Took "+Tnotify+"ms to process "+m);
					}

				}
			} catch (Exception e) {
				// With the switch on, follows the cause chain to its root before printing.
				if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
					Throwable ee=e;
					while (ee.getCause()!=null) {
						ee=ee.getCause();
					}
					ee.printStackTrace();
				} else {
					System.out.println("[Notifier] "+e);
				}
			}
		}
	}

	public TransientTechUser getTechUser() {
		return techUser;
	}

	/**
	 * Pairs an invitation with whether this technician may edit it, as read by getAllInvitations.
	 */
	public static class EditableInvitationWrapper {
		public Invitation invitation;
		public boolean canBeEdited;

		public EditableInvitationWrapper(Invitation invtiation, boolean canBeEdited) {
			invitation=invtiation;
			this.canBeEdited=canBeEdited;
		}

		public String toString() {
			return invitation.toString();
		}

		public String getName() {
			return invitation.getName();
		}

		public String getFormattedCreationTime() {
			return invitation.getFormattedCreationTime();
		}

		public String getCreatedByDisplayName() {
			return invitation.getCreatedByDisplayName();
		}
	}

	public long getSessionID() {
		return credentials.sessionID;
	}

	public long getOldestHistoricalSession() {
		return oldestHistoricalSession;
	}

	/**
	 * The reply is not read here. The Notifier passes NOTIFY_HISTORY batches, with a finished
	 * flag, to listener.searchResults.
	 */
	public void requestNewHistorySearch(long start, long end, int returnAtMostHits, String filter, String technicianUsername, int techGroupID, boolean viewAll, boolean viewGroup, boolean viewOwn) throws Exception {
		Message m=new Message(PC.REQUEST_HISTORY_NEW_SEARCH);
		m.append(start); // start time
		m.append(end); // end time
		m.append(returnAtMostHits);
		m.append(filter);
		m.append(technicianUsername);
		m.append(techGroupID);
		m.append(viewAll);
		m.append(viewGroup);
		m.append(viewOwn);
		m=doTransact(m);	
	}

	public void requestMoreHistoryData() throws Exception {
		Message m=new Message(PC.REQUEST_HISTORY_MORE_DATA);
		doSend(m);
	}

	public void setVideoPassword(long sessionStartTime, String id, String password) throws Exception {
		Message m=new Message(PC.HISTORY_SET_PASSWORD);
		m.append(sessionStartTime);
		m.append(id);
		m.append(password);
		doSend(m);
	}

	public void notifyServerOfUploadedVideo(long sessionStartTime, String id) throws Exception {
		Message m=new Message(PC.HISTORY_UPLOAD_VIDEO);
		m.append(sessionStartTime);
		m.append(id);
		doSend(m);
	}

	/**
	 * Uploads the session's recording from the technician's repository to the server's recordings
	 * folder, part by part through the server's files (a copy the server holds is deleted first, as
	 * writes do not shorten a file), then has the server convert it for the web.
	 */
	public void uploadVideo(AbstractSession session) throws Exception {
		if (getVideoDetailsForSession(session).existsOnServer) deleteVideo(session);
		TechClientFS techFS=new TechClientFS(this,AbstractTechFS.SERVER_MACHINE_ID);
		// SplitChunkList.iterate gives the next part file, and the loop stops at the first part
		// that does not exist. Each part keeps its own file name in the server's videos folder.
		for (File part=TechVideoRepository.getVideoFileFor(session);part.exists();part=SplitChunkList.iterate(part)) {
			File remote=new File(VideoUtils.VIDEOS_FOLDER,part.getName());
			FSUtils.upload(techFS,part,new GFile(remote.getPath(),remote.getName(),part.lastModified(),part.length(),false,false));
		}
		notifyServerOfUploadedVideo(session.getStartTime(),session.getSessionID());
	}

	/**
	 * Filled by getVideoDetailsForSession; length, parts and duration stay 0 unless the video
	 * exists on the server.
	 */
	public static class VideoDetails {
		public boolean existsOnServer=false;
		public long lengthInBytes=0;
		public long duration=0;
		public boolean htmlExistsOnServer=false;
		public String videoID;
		public byte[] passwordUTF8;
		public int parts;

		public boolean hasPassword() {
			if (passwordUTF8!=null && passwordUTF8.length>0) return true;
			return false;
		}

		public String getPassword() {
			try {
				return new String(passwordUTF8,"UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "";
			}
		}
	}

	/**
	 * Reply layout: exists flag, then length, parts and duration only when it exists, then the
	 * web-version flag, video ID and a flag followed by the password bytes when one is set.
	 */
	public VideoDetails getVideoDetailsForSession(AbstractSession selectedSession) throws Exception {
		Message m=new Message(PC.HISTORY_HAS_VIDEO);
		m.append(selectedSession.getStartTime());
		m.append(selectedSession.getSessionID());

		m=doTransact(m);

		VideoDetails details=new VideoDetails();
		details.existsOnServer=m.getNextBoolean();
		if (details.existsOnServer) {
			details.lengthInBytes=m.getNextLong();
			details.parts=m.getNextInt();
			details.duration=m.getNextLong();
		}

		details.htmlExistsOnServer=m.getNextBoolean();
		details.videoID=m.getNextString();
		if (m.getNextBoolean()) {
			details.passwordUTF8=m.getNextByteArray();
		}

		return details;
	}

	public void deleteVideo(AbstractSession selectedSession) throws Exception {
		Message m=new Message(PC.HISTORY_DELETE_VIDEO);
		m.append(selectedSession.getStartTime());
		m.append(selectedSession.getSessionID());

		doSend(m);
	}

	/**
	 * Each machine's auto-update state is set locally only after the server's reply passes the
	 * checks.
	 */
	public void setAutoUpdateServices(Machine[] machines, boolean autoUpdate) throws Exception {
		Message m=new Message(PC.AUTO_UPDATE_SG_SERVICES);
		m.append(autoUpdate);
		for (int i=0;i<machines.length;i++) m.append(machines[i].getMachineID());

		m=doTransact(m);

		for (Machine machine : machines) machine.setAutoUpdating(autoUpdate);
	}

	public static class PasswordRequiredException extends Exception {}

	/**
	 * The request is wrapped in a message addressed by machine ID. A leading true in the reply
	 * means a password is needed and becomes PasswordRequiredException.
	 */
	public SimpleGatewayConfig getServiceConfigViaSecMsg(String machineID, String password) throws PasswordRequiredException, SecMsgDecryptionError, Exception {
		Message m=new Message(1589706760);
		m.append(password);
		// wrapped with the target machine ID
		Message wrapper=new Message(1589706768);
		wrapper.append(machineID);
		wrapper.append(m);

		m=doTransact(wrapper);

		boolean requiresPassword=m.getNextBoolean();
		if (requiresPassword) throw new PasswordRequiredException();

		byte[] config=m.getNextByteArray();

		return new SimpleGatewayConfig(config);
	}

	public byte[] getLogsViaSecMsg(String machineID, String password) throws PasswordRequiredException, SecMsgDecryptionError, Exception {
		Message m=new Message(1589706772);
		m.append(password);
		Message wrapper=new Message(1589706768);
		wrapper.append(machineID);
		wrapper.append(m);

		m=doTransact(wrapper);

		boolean requiresPassword=m.getNextBoolean();
		if (requiresPassword) throw new PasswordRequiredException();

		byte[] zipResult=m.getNextByteArray();

		return zipResult;
	}

	public void storeServiceConfigViaSecMsg(String machineID, String password, SimpleGatewayConfig config) throws PasswordRequiredException, SecMsgDecryptionError,Exception {
		Message m=new Message(1589706761);
		m.append(password);
		m.append(config.save(true));

		Message wrapper=new Message(1589706768);
		wrapper.append(machineID);
		wrapper.append(m);

		m=doTransact(wrapper);

		boolean requiresPassword=m.getNextBoolean();
		if (requiresPassword) throw new PasswordRequiredException();
	}

	public void setNotes(Machine machine, String newText) throws Exception {
		Message m=new Message(PC.MACHINE_SET_NOTES);
		m.append(machine.getMachineID());
		m.append(newText);
		doSend(m);
	}

	public void setWarnings(Machine machine, String newText) throws Exception {
		Message m=new Message(PC.MACHINE_SET_WARNINGS);
		m.append(machine.getMachineID());
		m.append(newText);
		doSend(m);
	}

	/**
	 * Runs the whole login again with the stored credentials, including the session ID from the
	 * last login and any password set by storeServerConfiguration, and with the default prefetch
	 * set.
	 */
	public void reconnect(boolean inSession, NodeLinkStatusListener status) throws Exception {
		createTechClient(
					langfilename,
					lang,
					host,
					port,
					credentials, 
					inSession,
					listener,
					status,
					null
			);
	}

	public String getLicenseSource() throws Exception {
		Message m=new Message(13800);
		m=doTransact(m);

		return m.getNextString();
	}

	public void doSyncSend(String machineID,Message send) throws Exception {
		Message m=new Message(PC.FSYNC_SEND);
		
		m.append(machineID);
		m.append(send);
		
		doSend(m);
	}
	
	public Message doSyncTransaction(String machineID, Message send) throws Exception {
		Message m=new Message(PC.FSYNC_TRANSACT);
		
		m.append(machineID);
		m.append(send);
		
		return doTransact(m).getAsMessage(0);
	}

	public void addBlockedMachines(Machine[] machines) throws Exception {
		Message m=new Message(PC.MACHINE_MANAGE_BLOCK);
		m.append(machines.length);
		for (Machine machine : machines) m.append(machine.getMachineID());
		doSend(m);
	}

	/**
	 * Sends one wrapped transaction per machine. A null add or remove becomes "", and a non-empty
	 * add also carries the login BCUtil's saved public-key auth hash. A failure is logged and the
	 * loop goes on to the next machine.
	 */
	public void migrateServices(Machine[] 	availableMachines, 
									String 		add,
									String 		remove
									) throws Exception
	{

		for (int i=0;i<availableMachines.length;i++) {
			Message m=new Message(1589706776);
			if (add==null) add="";
			if (remove==null) remove="";

			Message madd=new Message();
			madd.append(add);
			if (add.length()>0) {
				madd.append(trans_BCU.getSavedPublicKeyAuthHash());
			}

			Message mremove=new Message();
			mremove.append(remove);

			m.append(madd);
			m.append(mremove);
			
			Message wrapper=new Message(1589706768);
			wrapper.append(availableMachines[i].getMachineID());
			wrapper.append(m);
			try {
				m=doTransact(wrapper);
				System.out.println("[TechClient] Migration of "+availableMachines[i].getMachineID()+" was accepted.");
			} catch (Throwable t) {
				System.out.println("[TechClient] Migration of "+availableMachines[i].getMachineID()+" failed for some reason.");
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Any failure returns null instead of throwing.
	 */
	public String getConnectionIDUsingFilter(String directCustomerByFilter,boolean isMachine) throws Exception {
		try {
			Message m=new Message(PC.GET_CONNECT_ID_FOR_FILTER);
			m.append(directCustomerByFilter);
			m.append(isMachine);
			m=doTransact(m);
			return m.getAsString(0);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * A failed request gives an empty list, as getAllAlertIDsForMachine gives an empty array.
	 */
	public ArrayList<String> getAllMachinesForAlert(LocatedAlert alert) {
		Message m=new Message(PC.ALERT_GET_ALL_MACHINES);
		m.append(alert.getID());
		try {
			m=doTransact(m);
		} catch (Throwable t) {t.printStackTrace(); return new ArrayList<String>();}
		ArrayList<String> machines=new ArrayList<String>();
		while(m.hasNext()) {
			machines.add(m.getNextString());
		}
		return machines;
	}

	public String[] getAllAlertIDsForMachine(Machine machine) {
		Message m=new Message(PC.ALERT_GET_ALL_ALERTS);
		m.append(machine.getID());
		try {
			m=doTransact(m);
		} catch (Throwable t) {t.printStackTrace(); return new String[0];}
		ArrayList<String> alertIDs=new ArrayList<String>();
		while(m.hasNext()) {
			alertIDs.add(m.getNextString());
		}
		return alertIDs.toArray(new String[0]);
	}

	/**
	 * This and the next two alert methods only print failures, so callers cannot tell whether the
	 * server applied the change.
	 */
	public void newAlert(ResourceContainer alert) {
		Message m=new Message(PC.ALERT_MANAGE_NEW);
		m.append(alert.toMessage());
		try {
			m=doTransact(m);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void updateAlerts(ResourceContainer[] alerts) {
		Message m=new Message(PC.ALERT_MANAGE_UPDATE);
		for (ResourceContainer alert : alerts) {
			m.append(alert.toMessage());
		}
		try {
			m=doTransact(m);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void deleteAlert(ResourceContainer alert) {
		Message m=new Message(PC.ALERT_MANAGE_DELETE);
		m.append(alert.toMessage());
		try {
			m=doTransact(m);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	public ResourceContainer[] getEntireAlertList_Expensive() throws Exception {
		System.out.println("[Alerts] Requesting all alerts");

		Message m=new Message(PC.GET_ALERT_LIST_ADV);
		m=doTransact(m);

		ResourceContainer[] info=new ResourceContainer[m.length()];
		System.out.println("[Alerts] Got "+info.length+" alerts");
		for (int i=0;i<info.length;i++) {
			Message gi=(Message)m.get(i);
			info[i]=ResourceSerialiser.resourceContainerFromMessage(gi);
		}
		return info;
	}
	
	
	public KeyStoreUtility.KeystoreValidationResult fetchKeystoreDetails() throws Exception {
		Message m=new Message(PC.GET_KEYSTORE_DETAILS);
		m=doTransact(m);
		
		KeyStoreUtility.KeystoreValidationResult result=new KeyStoreUtility.KeystoreValidationResult();
		result.loadFrom(m.getNextMessage());
		
		return result;
	}
	
	public boolean testRadiusLogin(String username, String password, RadiusProperties radiusProperties) throws Exception {
		Message m=new Message(PC.TEST_RADIUS_LOGIN);
		m.append(username);
		m.append(password);
		m=doTransact(m);

		boolean success=(Boolean)m.get(0);
		if (!success) {
			String message="Authentication Failed.";
			if (m.length()>1) message=(String)m.get(1);
			throw new Exception(message);
		}

		return true;
	}

	public boolean testRadiusConnectSoServer(String hostname, int port, String authentication, String secret) throws Exception {
		Message m=new Message(PC.TEST_RADIUS);
		m.append(hostname);
		m.append(port);
		m.append(authentication);
		m.append(secret);
		m=doTransact(m);

		boolean success=(Boolean)m.get(0);
		if (!success) {
			String message="Unknown";
			if (m.length()>1) message=(String)m.get(1);
			throw new Exception(message);
		}
		return true;
	}

	public void clearResource(ToolBoxItem item, ToolBoxResource resource) throws Exception {
		String itemID=item.getID();

		Message m=new Message(PC.TOOLBOX_REMOVE_RESOURCE);
		m.append(itemID);
		m.append(resource.toMessage());

		doSend(m);
	}

	/**
	 * Listener ID to listener for replies to proxied messages; nothing here removes entries.
	 */
	Object respListeners_LOCK=new Object();
	HashMap<Long, MachineResponseListener> respListeners=new HashMap<Long, MachineResponseListener>();
	/**
	 * Starts at a random value; addResponseListener increments before use, so the first ID is this
	 * value plus one.
	 */
	long machineResponseListenerID=BCUtil.getSecureRandom().nextLong();
	/**
	 * When true, alert-target notifications leave alertTargetCounts untouched, so values set by
	 * debug_addAlertTargetCount remain.
	 */
	public boolean isTestOrDebug=false;

	private long addResponseListener(MachineResponseListener listener) {
		synchronized (respListeners_LOCK) {
			machineResponseListenerID++;
			respListeners.put(machineResponseListenerID,listener);
			return machineResponseListenerID;
		}
	}

	/**
	 * Runs on the Notifier thread while holding respListeners_LOCK; an unknown ID is ignored.
	 */
	private void notifyResponseListener(long id, Message response, String machineID) {
		synchronized (respListeners_LOCK) {
			MachineResponseListener listener=respListeners.get(id);
			if (listener!=null) {
				listener.machineResponse(machineID,response);
			}
		}
	}

	/** Run the toolbox item on the given machines, via the server. */
	public void runToolboxItem(	Machine[] machines, ToolBoxItem item, MachineResponseListener listener, int maximumSessionsToUse) throws Exception
	{
		// Wraps the serialised toolbox item in a type 1589727253 message and sends it to every
		// machine through proxyToAll.
		Message mproxy=new Message(1589727253);
		mproxy.append(item.toMessage());
		proxyToAll(machines,mproxy,listener,maximumSessionsToUse);
	}
	
	/**
	 * Proxies a message to the specified machines; responses from each machine are passed to the listener.
	 * 
	 * @param maximumSessionsToUse
	 * @throws Exception
	 */
	public void proxyToAll(Machine[] 				machines,
						   Message 					toProxy,
						   MachineResponseListener	listener,
						   int 						maximumSessionsToUse) throws Exception
	{
		// Layout: session cap, rate -1, new listener ID, the message to proxy, then the machine ID
		// list. The replies arrive later as Notifier messages carrying that listener ID.
		Message m=new Message(1589706779);
		double desiredRatePerMin  = -1;
		m.append(maximumSessionsToUse);
		m.append(desiredRatePerMin);
		
		m.append(addResponseListener(listener));
		m.append(toProxy);
		Message mlist=new Message();
		for (Machine machine : machines) {
			mlist.append(machine.getMachineID());
		}
		
		m.append(mlist);
		
		doSend(m);
	}

	public TechCredentials getTechCredentials() {
		return credentials;
	}

	public ToolBoxGroup[] getSharedToolBoxes() throws Exception {
		System.out.println("[TechClient] Fetching all shared toolboxes");

		Message m=new Message(PC.TOOLBOX_GET_SHARED);
		m=doTransact(m);

		// The count comes first, then one group sub-message each.
		ToolBoxGroup[] result=new ToolBoxGroup[m.getNextInt()];
		System.out.println("[TechClient] Got "+result.length+" results");
		for (int i=0;i<result.length;i++) {
			ToolBoxGroup group=new ToolBoxGroup(0);
			group.fromMessage(m.getNextMessage());

			result[i]=group;
		}
		return result;
	}

	public void removeTwoTierKey(int techID, String hostname) throws Exception {
		Message m=new Message(PC.TWO_TIER_REMOVE_KEY);
		m.append(techID);
		m.append(hostname);
		doSend(m);
	}

	/**
	 * The count comes first, then an ID, username and hostname for each key.
	 */
	public TwoTierKey[] getTwoTierKeys() throws Exception {
		Message m=new Message(PC.TWO_TIER_GET_KEYS);
		m=doTransact(m);

		int size=m.getNextInt();
		TwoTierKey[] keys=new TwoTierKey[size];
		for (int i=0;i<size;i++) {
			keys[i]=new TwoTierKey();
			keys[i].techID=m.getNextInt();
			keys[i].techUsername=m.getNextString();
			keys[i].hostname=m.getNextString();
		}
		return keys;
	}

	public void clearAllNotifications() throws Exception {
		Message m=new Message(PC.NOTIFICATION_CLEAR_ALL);
		doSend(m);
	}

	/**
	 * Reuses the notification's own serialised form, with only the type changed.
	 */
	public void markNotificationRead(Notification notification) throws Exception {
		Message m=notification.toMessage();
		m.setType(PC.NOTIFICATION_MARK_READ);
		m=doTransact(m);
	}

	public Notification[] loadAllNotifications() throws Exception {
		Message m=new Message(PC.NOTIFICATION_LOAD_ALL);
		m=doTransact(m);

		Notification[] result=new Notification[m.getNextInt()];
		for (int i=0;i<result.length;i++) {
			result[i]=Notification.fromMessage(m.getNextMessage());
		}
		return result;
	}

	public void switchTechnicianPreferencesToUse(int sessionType, int groupID) throws Exception {
		Message m=new Message(PC.TECH_UI_SET_CONNECTION_TYPE);
		m.append(sessionType);
		m.append(groupID);
		m=doTransact(m);
	}

	/**
	 * One technician sub-message per reply element; getVisibleGroups reads its groups the same
	 * way.
	 */
	public TransientTechUser[] getVisibleTechnicians() throws Exception {
		Message m=new Message(PC.TECH_UI_GET_VISIBLE_TECHS);
		m=doTransact(m);

		TransientTechUser[] result=new TransientTechUser[m.length()];
		for (int i=0;i<result.length;i++) {
			result[i]=TransientTechUser.fromMessage(m.getNextMessage());
		}
		return result;
	}

	/**
	 * Called by notifyServerConfigListeners after a config is fetched or stored.
	 */
	public interface NewServerConfigListener {
		public void loadedNewConfig(ServerConfig config);
	}

	public TransientTechGroup[] getVisibleGroups() throws Exception {
		Message m=new Message(PC.TECH_UI_GET_VISIBLE_GROUPS);
		m=doTransact(m);

		TransientTechGroup[] result=new TransientTechGroup[m.length()];
		for (int i=0;i<result.length;i++) {
			result[i]=TransientTechGroup.fromMessage(m.getNextMessage());
		}
		return result;
	}
}
