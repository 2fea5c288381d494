package com.syrorio.shelp.proxy;

import bcutil.BCUtil;
import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.utils.ClockChangeListener;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.sdemo.AttendeeInfo;
import com.syrorio.sdemo.DemoQueryHandler;
import com.syrorio.sdesktop.SessionDescription;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.common.Invitation;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.common.properties.TechProperties;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxItem;
import com.syrorio.shelp.common.toolbox.ToolBoxResource;
import com.syrorio.shelp.common.video.VideoUtils;
import com.syrorio.shelp.licence.License;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.mdupload.LossyMessageHandler;
import com.syrorio.shelp.mdupload.SecureMessengerListener;
import com.syrorio.shelp.mdupload.SecureMessengerTransportProvider;
import com.syrorio.shelp.mdupload.fs.RemoteFSHandler;
import com.syrorio.shelp.proxy.common.Notification;
import com.syrorio.shelp.proxy.logging.EmailTemplateLoader;
import com.syrorio.shelp.proxy.logging.access.AccessSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.access.TechJoinAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.access.TechLeaveAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.support.CustJoinSessionEvent;
import com.syrorio.shelp.proxy.logging.support.SupportSessionSummaryEvent;
import com.syrorio.shelp.proxy.logging.support.TechJoinSupportSessionEvent;
import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.Customer;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.LocatedResource;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.SupportSession;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.tech.admin.BrandingSettings;
import com.syrorio.shelp.tech.video.VideoConverterThread;
import com.syrorio.shelp.util.ElapsedTimeFormatter;
import com.syrorio.shelp.util.KeytoolUtil;
import com.syrorio.shelp.util.PriorityRunner;
import com.syrorio.shelp.util.PropertiesToMessage;
import com.syrorio.shelp.util.WindowsFirewallUtil;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FileUtils;
import com.syrorio.utils.KeyStoreUtility;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.authentication.LDAPAuthenticator;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.authentication.SHRadiusAuthenticator;
import com.syrorio.utils.zip.GZIPer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import utils.ddebug.DDLog;
import utils.email.CommonEmailer;
import utils.email.HtmlEmailer;
import utils.files.AtomicFileOutputStream;
import utils.files.FileUtil;
import utils.files.ZipUtils;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.ostools.OS;
import utils.site.transact.TrialUtil;
import utils.string.HexData;
import utils.swing.cui.types.CUIField;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UnrecognisedPacketHandler;
import utils.upnp.SimpleUPnP;

public class ProxyServer implements MachineChangeListener, NodeLinkFactoryHandler, PC, AccessManager,
		UDPListener, UnrecognisedPacketHandler, LossyMessageHandler, SecureMessengerListener,
		SecureMessengerTransportProvider, AlertAllocationListener,
		NotificationRegistry.NotificationImplementor, ClockChangeListener {

	private static boolean ZIP_LARGE_MACHINE_LISTS = true;
	private static boolean ZIP_LARGE_ALERT_LISTS = true;
	private Object machineConnectionId_LOCK = new Object();
	private int machineConnectionId = 0;
	private RemoteFSHandler localFSHandler = new RemoteFSHandler(localFS);
	private CustomerRegistry customerRegistry = new CustomerRegistry();
	private MachineRegistry machineRegistry = new MachineRegistry();
	private MachineDB machineDB = new MachineDB();
	private MiniSessionRegistry minis = new MiniSessionRegistry();
	private NodelinkRegistry sgnlregistry = new NodelinkRegistry(machineRegistry);
	private AlertRegistry alertRegistry = new AlertRegistry();
	private NotificationRegistry notificationRegistry = new NotificationRegistry(this);
	private ToolBoxRegistry toolBoxRegistry = new ToolBoxRegistry();
	private DemoQueryHandler dhandler = new DemoQueryHandler();
	private CustomerOOBDataProcessor customerOOBDataProcessor = new CustomerOOBDataProcessor();
	private SGSessionOOBDataProcessor sgOOBDataProcessor = new SGSessionOOBDataProcessor();
	private SessionHistoryRepository historyRepository;
	private VideoConverterThread videoConverter = new VideoConverterThread();
	MonitoringAPI monitoring = new MonitoringAPI();
	
	int LICENSE_MODE = 0;
	boolean monitorOnly = false;
	boolean allowsManagement = false;
	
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
				Message m = new Message(1589706770);
				name.toMessage(m);
				monitoring.sendMessage(machine.getMachineID(), m);
			} catch (Throwable t) {
				System.out.println("[ProxyServer] WARNING: unable to update machine name");
				t.printStackTrace();
			}
		}
	}
	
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

	Object live_LOCK = new Object();
	HashMap<String,ShConcurrencyPiper> sh_live_map = new HashMap<String,ShConcurrencyPiper>();
	LinkedList<ShConcurrencyPiper> sh_live_list = new LinkedList<ShConcurrencyPiper>();
	
	HashMap<String,SgConcurrencyPiper> sg_live_map = new HashMap<String,SgConcurrencyPiper>();
	LinkedList<SgConcurrencyPiper> sg_live_list = new LinkedList<SgConcurrencyPiper>();
	
	Object conc_LOCK = new Object();
	
	public Message doTechTransaction(Message m, TechTransactionListener tech) {
		Message ret;
		int type = m.getType();

		try {

		if (type == 12000) {
			// Get customer list
			tech.markLoginIfNecessary();
			
			ret = new Message(1);
			Customer[] infos = customerRegistry.getCustomerListAdvanced(tech.techUser);
			for (int i = 0; i < infos.length; i++) {
				if (tech.techUser.canLoggedInTechUserSeeCustomer(infos[i], tech.loggedInContext))
					ret.append(infos[i].toMessage());
			}
			
			return ret;
		} else if (type == 13100) {
			
			ret = new Message(1);
			synchronized (live_LOCK) {
				int i = machineRegistry.getMachineMapSize();

				ret.append(i);
			}
		} else if (type == 67000) {
			ret = new Message(1);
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
		} else if (type == 67500) {
			ret = new Message(1);
			
			for (int i =0 ; i < m.length(); i ++) {
				Message request = (Message)m.get(i);
				Message response = doTechTransaction(request, tech);
				ret.append(response);
			}
			return ret;
		} else if (type == 18001) {
			Message licenseConf = new Message(1);
			LicenseConfig.get().saveToMessage(licenseConf);
			ret = new Message(1);
			ret.append(licenseConf);
		} else if (type == 17000) {
			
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
			ret = new Message(1);
			ret.append(serverConf);
			ret.append(licenseConf);
			ret.append(emailTemplates);
			ret.append(OS.isWindows());
			ret.append(keystoreDetails);
		} else if (type == 19100) {
			saveProperties(tech.getTechUser(), m);
			ret = new Message(1);
		} else if (type == 19000) {
			ret = new Message(1);
			ServerConfig config = new ServerConfig();
			config.fromMessage(m,true);
			if (CentralDebugging.PRINT_SERVER_CONFIG_ON_SAVE) {
				System.out.println(config.printConfig());
			}
			config.saveToConfig(new File(ServerConfig.DEFAULT_FILENAME));
			checkReloadNow();
		} else if (type == 18002) {
			String feature = m.getNextString();
			byte[] dat = m.getNextByteArray();
			System.out.println("[Trial] Notified of trial for "+feature);
			TrialUtil tu = new TrialUtil(new File("configuration"));
			tu.setRawLocalTrialMarker(feature, dat);
			System.out.println("[Trial] Feature "+feature+" = "+tu.amTrialling(feature)+", "+tu.trialDaysLeft(feature));
			ret = new Message(1);
			
			notifyLicenseState();
			notifyConcurrency();
		} else if (type == 18000) {
			String licenseData = (String) m.get(0);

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
		} else if (type == 38002) {
			String domain = m.getNextString();
			String email = m.getNextString();
			
			LetsEncryptUtil util = new LetsEncryptUtil();
			KeytoolUtil.KeyStoreResult result = util.requestCertificate(domain, LetsEncryptUtil.DEFAULT_PASSWORD.toCharArray(), email);
			ret = new Message(1);
			ret.append(result.success);
			ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
			ret.append(result.errorMessage);
			ret.append(result.expiryDate);

		} else if (type == 37000) {
			byte[] data = (byte[])m.get(0);
			String storepass = (String)m.get(1);
			String keypass = (String)m.get(2);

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
				ret = new Message(1);
				ret.append(result.success);
				ret.append(SslToTcp.KEYSTORE.getKeystoreFile().getPath());
				ret.append(result.errorMessage);
				ret.append(result.expiryDate);
			} finally {
				try {if (temporaryKeystore.exists())temporaryKeystore.delete();}catch(Throwable t){}
			}
		} else if (type == 38001){
			try {
				KeyStore openKeystore = KeyStoreUtility.openKeystore(SslToTcp.KEYSTORE.getKeystoreFile(),ServerConfig.get().keystoreStorePassword,ServerConfig.get().keystoreKeyPassword);
				KeyStoreUtility.KeystoreValidationResult validateKeystore = KeyStoreUtility.validateKeystore(openKeystore);
				ret = new Message(1);
				ret.append(validateKeystore.toMessage());
			} catch (Throwable t) {
				t.printStackTrace();
				ret = new Message(-1);
				ret.append(t.getMessage());
			}
		} else if (type == 36000) {
			String domain = (String)m.get(0);
			String org = (String)m.get(1);
			
			KeytoolUtil ku = new KeytoolUtil();
			
			File temporaryKeystore = new File("configuration","keystore.tmp");
			try {
				String defaultPassword = SslToTcp.KEYSTORE.getDefaultKeystorePassword();
				ku.generateSelfSignedCertificate(domain, org, temporaryKeystore.getPath(), defaultPassword);
			
				KeytoolUtil.KeyStoreResult result = KeytoolUtil.testKeystore(temporaryKeystore.getPath(),defaultPassword,defaultPassword);
				
				ret = new Message(1);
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
		} else if (type == 20000) {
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
			
			ret = new Message(1);
			ret.append(bout.toByteArray());
		} 
		else if (type == 57000) {
			int eventListSize = m.getAsInt(0);
			
			ret = new Message(1);
			for (int i = 0; i < eventListSize; i++) {
				String eventTemplatePath = m.getAsString(i + 1);
				
				File emailFile = FileUtils.findFirstExistingFile(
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
		} else if (type == 32000) {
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
			
			ret = new Message(1);
			try {
				System.out.println("[ProxyServer] Sending test email to '"+emailAddy+"'");
				CommonEmailer emailer = new HtmlEmailer(settings, username, password, fromEmail, "UTF-8");
				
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
		} else if (type == 108000) {
			
			CUIField[] field = ServerConfig.get().getDetails();
			
			ret = new Message(1);
			for (int i = 0; i < field.length; i++) {
				ret.append(field[i].getLabel());
			}
		} else if (type == 34000) {
			String base = (String) m.get(0);
			String filter = (String) m.get(1);
			
			LDAPProperties props = new LDAPProperties();
			props.baseDN = base;
			props.filter = filter;
			
			ret = new Message(1);
			
			try {
				LDAPAuthenticator ldap =
					new LDAPAuthenticator(ServerConfig.get().ldapHostname, ServerConfig.get().ldapPort, ServerConfig.get().ldapAuthentication, ServerConfig.get().ldapEnableSSL, ServerConfig.get().ldapTrustKeyStore, ServerConfig.get().ldapUsername, ServerConfig.get().ldapPassword);
				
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
		} else if (type == 35000) {
			String base = (String) m.get(0);
			String filter = (String) m.get(1);
			String username = (String) m.get(2);
			String password = (String) m.get(3);
			
			LDAPProperties props = new LDAPProperties();
			props.baseDN = base;
			props.filter = filter;
			
			ret = new Message(1);
			
			try {
				LDAPAuthenticator ldap = new LDAPAuthenticator(ServerConfig.get().ldapHostname, ServerConfig.get().ldapPort, ServerConfig.get().ldapAuthentication, ServerConfig.get().ldapEnableSSL, ServerConfig.get().ldapTrustKeyStore, ServerConfig.get().ldapUsername, ServerConfig.get().ldapPassword);
				boolean allowed = ldap.authenticate(username, password, props) != null;
				ret.append(allowed);
			} catch (Throwable tt) {
				ret.append(false);
				ret.append(LDAPAuthenticator.getErrorFromException(tt));
			}
		} else if (type == 34700) {
			ret = new Message(1);
			ProxyTwoTierKeyManager.getInstance().summaryToMessage(ret);
		} else if (type == 34701) {
			int techID = m.getNextInt();
			String hostname = m.getNextString();
			ProxyTwoTierKeyManager.getInstance().remove(techID,hostname);
			ret = new Message(1);
		} else if (type == 34200) {
			ToolBox toolBox = toolBoxRegistry.getToolBoxFor(tech.techUser);

			ret = toolBox.toMessage();
			ret.setType(1);
		} else if (type == 34600) {
			if (CentralDebugging.PX_TOOLBOX) {
				System.out.println("[ProxyServer] Request received to fetch all shared toolboxes for user "+tech.getTechUser());
			}
			ArrayList<ToolBoxGroup> result = new ArrayList<ToolBoxGroup>();
			
			TechUser[] allTechnicians = ServerConfig.get().technicians;
			if (CentralDebugging.PX_TOOLBOX) {
				System.out.println("[ProxyServer] Found "+allTechnicians.length+" technicians (excluding admin)");
			}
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
			
			ret = new Message(1);
			ret.append(result.size());
			for (ToolBoxGroup g:result) {
				ret.append(g.toMessage(true));
			}
		} else if (type == 34500) {
			if (CentralDebugging.PX_TOOLBOX) {
				System.out.println("[ProxyServer] Asked to clear toolbox resource");
			}
			String itemID = m.getNextString();
			ToolBoxResource resource = ToolBoxResource.fromMessage(m.getNextMessage());
			
			if (CentralDebugging.PX_TOOLBOX) {
				System.out.println("[ProxyServer] Resource is "+resource.getID()+" in item "+itemID);
			}
			ToolBoxResourceRepository.removeResourceData(itemID, resource);
			ret = new Message(1);
		} else if (type == 34100) {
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
			if (oldToolBoxExists) {
				new ToolBoxSharingUpdater(tech.techUser,oldToolBox);
			}
			ret.setType(1);
		} else if (type == 33100) {

			String hostname = m.getNextString();
			int port = m.getNextInt();
			String authentication =  m.getNextString(); 
			String secret = m.getNextString();
				
			ret = new Message(1);
				
			try {
				SHRadiusAuthenticator.authenticate("test", "test", authentication,hostname, port, secret);
				ret.append(true);
			} catch (Throwable t) {
				ret.append(false);
				ret.append(t.getMessage());
			}
		} else if (type == 33200) {
			String username = m.getNextString();
			String password = m.getNextString();
			

			ret = new Message(1);
						
			try {
				boolean allowed = SHRadiusAuthenticator.authenticate(username,password, ServerConfig.get().radiusAuthProtocol,ServerConfig.get().radiusHostname, ServerConfig.get().radiusPort, ServerConfig.get().radiusSecret);
				ret.append(allowed);
			} catch (Throwable t) {
				ret.append(false);
				ret.append(t.getMessage());
			}
		} else if (type == 33000) {
			String hostname = (String) m.get(0);
			String port = (String) m.get(1);
			String authentication = (String) m.get(2); 
			boolean enableSSL = (Boolean) m.get(3);
			String trustkeystore = (String) m.get(4);
			String ldapUsername = (String) m.get(5);
			String ldapPassword = (String) m.get(6);
			
			ret = new Message(1);
			
			try {
				int portInt = Integer.parseInt(port);
				LDAPAuthenticator ldap = new LDAPAuthenticator(hostname, portInt, authentication, enableSSL, trustkeystore, ldapUsername, ldapPassword);
				ret.append(ldap.testConnectToServer());
			} catch (Throwable tt) {
				ret.append(false);
				ret.append(LDAPAuthenticator.getErrorFromException(tt));
			}
		} else if (type == 31601) {
			BrandingSettings settings = BrandingSettings.fromMessage(m.getNextMessage());
			
			if (settings.splashImagePNG != null && settings.splashImagePNG.length > 0) {
				FileUtil.writeFile(new File("configuration/branding/applet_splash.png"), settings.splashImagePNG);
			}
			if (settings.favico != null && settings.favico.length > 0) {
				FileUtil.writeFile(new File("configuration/branding/favicon.ico"), settings.favico);
			}
			
			settings.saveToPropertiesFile(new File("configuration/branding/branding.properties"));
			ret = new Message(1);
		} else if (type == 46001) {

			ret = new Message(1);
			ret.append(LICENSE_MODE);
			ret.append(monitorOnly);
			ret.append(allowsManagement);

		} else if (type == 31600) {
			BrandingSettings settings = new BrandingSettings();
			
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

			ret = new Message(1);
			ret.append(settings.toMessage());
		} else if (type == 21000) {
			
			File imageFile = new File("lib/applet_splash.png");
			if (!imageFile.exists()) {
				imageFile = new File("DEPLOY/branding/applet_splash.png");
			}
			
			ret = new Message(1);
			if (imageFile.exists()) {
				InputStream fin = new BufferedInputStream(new FileInputStream(imageFile));
				byte[] data = StreamUtils.readAll(fin);
				fin.close();
				ret.append(data);
			}
		} else if (type == 100000) {
			ret = new Message(1);
			ret.append(CentralDebugging.VERY_LARGE_SCALE_SG);
		} else if (type == 109003) {
			long sessionStartTime = m.getNextLong();
			String id = m.getNextString();
			
			File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");
			File configFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".cfg");
			File htmlVideoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".html");
			
			System.out.println("VideoFile = "+videoFile);
			
			ret = new Message(1);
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
		} else if (type == 109004) {
			long sessionStartTime = m.getNextLong();
			String id = m.getNextString();
			
			File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");

			if (videoFile.exists()) {
				videoFile.delete();
			}
			
			ret = new Message(1);
		} else if (type == 109006) {
			long sessionStartTime = m.getNextLong();
			String id = m.getNextString();
			String password = m.getNextString();
			
			File configFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".cfg");

			VideoUtils.VideoConfig loadConfig = VideoUtils.loadConfig(configFile);
			if (loadConfig == null) loadConfig = new VideoUtils.VideoConfig();
			loadConfig.passwordBytesUTF8 = password.getBytes("UTF8");
			
			VideoUtils.saveConfig(configFile, loadConfig);
			
			ret = new Message(1);
		} else if (type == 109002) {
			long sessionStartTime = m.getNextLong();
			String id = m.getNextString();
			
			File videoFile = VideoUtils.getServerVideoFile(sessionStartTime, id, ".svf");

			videoConverter.addVideoToQueue(videoFile);
			
			ret = new Message(1);
		} else if (type == 109000) {
			long start = m.getNextLong();
			long end = m.getNextLong();
			int max = m.getNextInt();
			String field = m.getNextString();
			String techUsername = m.getNextString();
			int techGroupID = m.getNextInt();
			boolean viewAllRecordings = m.getNextBoolean();
			boolean canViewGroupRecordings = m.getNextBoolean();
			boolean canViewOwnRecordings = m.getNextBoolean();
			
			historyRepository.createSearchThread(tech, start,end,max,field,techUsername, techGroupID, viewAllRecordings, canViewGroupRecordings, canViewOwnRecordings);
			ret = new Message(1);
		} else if (type == 109001) {
			historyRepository.getMoreData(tech.notifyOut);
			ret = new Message(1);
		} else if (type == 16000) {
			String login = tech.getTechUser().getLogin();
			try {
				File sessionPrefs = getPrefsFile(login,"session");
				File techPrefs = getPrefsFile(login,"techui");
				ret = new Message(1);
				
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
					if (group != null) {
						TechProperties props = new TechProperties();
						if (group.getPermissions().mustUseTCP) {
							props.setPropNoSave(TechProperties.PROP_UDP,"false");
							props.setPropNoSave(TechProperties.PROP_DIRECT,"false");
						}
						else if (group.getPermissions().mustUseUDP) {
							props.setPropNoSave(TechProperties.PROP_UDP,"true");
							props.setPropNoSave(TechProperties.PROP_DIRECT,"false");
						}
						else if (group.getPermissions().mustUseUDPDirect) {
							props.setPropNoSave(TechProperties.PROP_UDP,"true");
							props.setPropNoSave(TechProperties.PROP_DIRECT,"true");
						}
					}
				}
				
				ret.append(techui);
				ret.append(session);
				ret.append(server);
			} catch (Exception e) {
				e.printStackTrace();
				ret = new Message(1);
				// Couldn't fetch details, sends nothing back.
			}
		} else if (type == 70000) {
			String version = WebsiteServiceUtil.getLatestVersionFromWebsite();

			ret = new Message(1);
			if (version != null) 
				ret.append(version);
			else ret.append("");
		} else if (type == 71000) {
			
			int[] ports = ServerConfig.get().portList;
			
			boolean publicAccessible = false;
			for (int i = 0; i < ports.length; i++) {
				if (WebsiteServiceUtil.isPublicallyAccessible(ports[i])) {
					publicAccessible = true;
					break;
				}
			}
			ret = new Message(1);
			ret.append(publicAccessible);
		} else if (type == 72000) {
		
			String ip = WebsiteServiceUtil.getPublicIP();
			ret = new Message(1);
			ret.append(ip);
		} else if (type == 68002) {
			File f = new File(new File("configuration"),"lastbackup.dat");
			ret = new Message(1);
			if (f.exists()) {
				ret.append(f.lastModified());
			}
		} else if (type == 68001) {
			ret = new Message(1);
			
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
				targetBackup.setLastModified(System.currentTimeMillis());
			} catch (Exception x) {
				x.printStackTrace();
			}
		} else if (type == 73000) {
			
			File localDir = new File(".").getAbsoluteFile();
			WindowsFirewallUtil.FirewallStatus status = WindowsFirewallUtil.getLocalFirewallStatus(ServerConfig.get().ipList, ServerConfig.get().portList, localDir);
			
			ret = status.toMessage();
			ret.setType(1);
		} else if (type == 7000) {
			
			ret = new Message(1);
			ret.append(ServerManagement.SIMPLEHELP);
			ret.append(ServerManagement.SIMPLEGATEWAY);
			ret.append(ServerManagement.SIMPLEDEMO);
		} else if (type == 130001) {
			ret = new Message(1);
			
			Message wtok = m.getNextMessage();
			long ref = wtok.getNextLong();
			long auth1 = wtok.getNextLong();
			long auth2 = wtok.getNextLong();
			
			registerWebTransactionToken(ref, auth1, auth2,tech.bcu, tech.techUser);
		} else if (type == 3000) {
			String id = (String) m.get(0);
			customerRegistry.removeAndClose(id);
			notifyCustomerListChanged();
			ret = new Message(1);

		} else if (type == 14000) {
			tech.markLoginIfNecessary();
			
			ret = new Message(1);
			// Get the list of currently connected sessions
			synchronized (live_LOCK) {
				Iterator<ShConcurrencyPiper> it = sh_live_list.iterator();
				while (it.hasNext()) {
					ShConcurrencyPiper cpipe = it.next();

					SupportSession info = cpipe.getSessionType();
					if (!info.getCustomer().isDemo() && tech.techUser.canLoggedInTechUserSeeCustomer(info.getCustomer(),tech.loggedInContext)) {
						info.setDuration(System.currentTimeMillis() - cpipe.t);
						info.getCustomer().setWaitingFor(cpipe.queuedfor);
						info.setTechnicianDisplayName((cpipe.techUser.getDefaultName()));
						info.setTechnicianUsername(cpipe.techUser.getLogin());
						
						ret.append(info.toMessage());
					}
				}
			}

		} else if (type == 15000) {
			
			ret = new Message(1);
			// Get the list of currently connected sessions
			synchronized (live_LOCK) {
				Iterator<SgConcurrencyPiper> it = sg_live_list.iterator();
				while (it.hasNext()) {
					SgConcurrencyPiper cpipe = it.next();

					AccessSession session = cpipe.session;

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
		} else if (type == 13010) {
			ret = new Message(1);
						
			String[][] groups = machineRegistry.getMachineGroupList(tech.techUser, tech.loggedInContext);
			for (int i = 0; i < groups.length; i++) {
				ret.append(groups[i]);
			}
			
			if (ZIP_LARGE_MACHINE_LISTS && ret.length() > 20) {
				Object[] retarray = new Object[]{ret};
				PriorityRunner.runLowPriority(new PriorityRunner(retarray) {
					public void run() {
						try {
							Message ret = (Message)args[0];
							
							Message zip = new Message(2);
							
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
		} else if (type == 14700) {
			
			ret = new Message(1);
			ResourceContainer la = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
			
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
			
			Message not = new Message(10019000);
			not.append(la.toMessage());
			notifyGeneric(not, null, tech);
		} else if (type == 14800) {
			
			ret = new Message(1);
			ResourceContainer la = alertRegistry.get(m.getNextString());
			
			if (la instanceof LocatedAlert) {
				ArrayList<String> machines = ((LocatedAlert)la).getTriggeredMachines();
				for (String machine:machines) {
					ret.append(machine);
				}
			}
		} else if (type == 14904) {
			
			ret = new Message(1);
			Machine machine = machineRegistry.getMachineByID(m.getNextString());
			
			if (machine != null) {
				ArrayList<Machine> machines = new ArrayList<Machine>();
				machines.add(machine);
				
				for (ResourceContainer alert:alertRegistry.getAll()) {
					if (alert instanceof LocatedResource) {
						String[] targetMachines = ((LocatedResource)alert).getLocation().getTargetMachines(machineRegistry, machines, SafeClock.currentTimeMillis());

						if (targetMachines.length == 1) {
							ret.append(alert.getID());
						}
					}
				}
			} else {
				ret = new Message(-1);
			}
		} else if (type == 14900) {
			ret = new Message(1);
			
			ResourceContainer la = alertRegistry.get(m.getNextString());
			
			if (la instanceof LocatedResource) {
				LocatedResource lr = (LocatedResource)la;
				
				Machine[] allMachines = machineRegistry.getMachineNamesAdvanced();
				ArrayList<Machine> online = new ArrayList<Machine>();
				for (Machine machine:allMachines) {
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
		} else if (type == 14500) {
			ret = new Message(1);
			
			ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
			alertRegistry.add(rc);
			
			Message not = new Message(10018000);
			not.append(rc.toMessage());
			notifyGeneric(not, null, tech);
		} else if (type == 14600) {
			ret = new Message(1);
			Message not = new Message(10020000);
			
			try {
				for (int i = 0; i < m.length(); i++) {
					ResourceContainer la = ResourceSerialiser.resourceContainerFromMessage(m.getNextMessage());
					alertRegistry.update(la, false);
					not.append(la.toMessage());
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			notifyGeneric(not, null, tech);
		} else if (type == 14200) {
			ret = new Message(1);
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
							
							Message zip = new Message(2);
							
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
		} else if (type == 13000) {
			ret = new Message(1);
			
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
							
							Message zip = new Message(2);
							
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
		} else if (type == 5000) {
			String id = (String) m.get(0);

			System.out.println("[ProxyServer] Asked to terminate SimpleHelp connection " + id);
			synchronized (live_LOCK) {
				Object o = sh_live_map.get(id);
				if (!(o instanceof ShConcurrencyPiper))
					throw new Exception();
				ShConcurrencyPiper pipe = (ShConcurrencyPiper) o;
				pipe.killConnections();
			}

			ret = new Message(1);
		} else if (type == 10000) {
			String id = (String) m.get(0);

			System.out.println("[ProxyServer] Asked to terminate SimpleGateway connection " + id);
			synchronized (live_LOCK) {
				Object o = sg_live_map.get(id);
				if (!(o instanceof SgConcurrencyPiper))
					throw new Exception();
				SgConcurrencyPiper pipe = (SgConcurrencyPiper) o;
				pipe.killConnections();
			}

			ret = new Message(1);
		} else if (type == 160001) {
			
			String message = CentralDebugging.dumpCondensedCompleteThreadStacks(null);
			ret = new Message(1);
			ret.append(message);
		} else if (type == 103000) {
			String username = m.getAsString(0);
			byte[] imageBytes = (byte[])m.get(1);
			
			TechUser user = ServerConfig.get().getTechUserByUsername(username);
			user.setAvatar(imageBytes);
			
			ret = new Message(1);
		} else if (type == 104000) {
			String username = m.getAsString(0);

			TechUser user = ServerConfig.get().getTechUserByUsername(username);

			ret = new Message(1);
			if (user != null) {
				ret.append(user.getAvatar());
			} else {
				ret.append((byte[])null);
			}
		} else if (type == 107000) {
			Properties p = new Properties();
			CentralDebugging.saveCentralisedSwitchesToProperties(p);
			
			ret = PropertiesToMessage.toMessage(p);
			ret.setType(1);
		} else if (type == 40000) {
			
			ret = new Message(1);
			dhandler.getPresentationList(ret);
		} else if (type == 44000) {
			String demoName = (String) m.get(0);
			
			AttendeeInfo[] attendeeList = dhandler.getAttendeeList(demoName);
			ret = new Message(1);
			ret.append(attendeeList.length);
			for (int i = 0; i< attendeeList.length; i++) {
				ret.append(attendeeList[i].toMessage());
			}
			
		} else if (type == 41000) {
			String demoName = (String) m.get(0);
			
			dhandler.deletePresentation(demoName);
			ret = new Message(1);
		} else if (type == 42000) {
			String demoName = (String) m.get(0);
			
			ret = new Message(1);
			ret.append(dhandler.presentationHasStarted(demoName));
		} else if (type == 68000) {
			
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
			
			ret = new Message(1);
			
		} else if (type == 66000) {
			String newPassword = m.getAsString(0);
			
			TechUser user = ServerConfig.get().getTechUserByUsername(tech.techUser.login);
			if (user == null) {
				ret = new Message(-1);
			} else {
				user.techPassword = newPassword;
				
				ServerConfig.get().saveToConfig(new File(ServerConfig.DEFAULT_FILENAME));

				ret = new Message(1);
			}
		} else if (type == 50000) {
			
			Invitation requestedInvitation = Invitation.fromMessage((Message)m.get(0));
			Invitation persistedInvitation = 
				InvitationHandler.INSTANCE.processInvitationRequest(requestedInvitation, tech.techUser, tech.loggedInContext);

			ret = new Message(1);
			ret.append(persistedInvitation.toMessage());
			
		} else if (type == 55000) {
			
			Invitation requestedInvitation = Invitation.fromMessage((Message)m.get(0));
			String toAddress = m.getAsString(1);
			String url = m.getAsString(2);
			boolean standalone = m.getAsBoolean(3);
			String fromAddress = tech.getTechUser().getFullEmailAddress();
			String techName = tech.getTechUser().getDefaultName();

			InvitationHandler.INSTANCE.sendInvitationEmail(requestedInvitation, toAddress, fromAddress, url, techName, standalone,tech.loggedInContext);
			
			ret = new Message(1);
		} else if (type == 56000) {
			
			String name = m.getAsString(0);
			String toAddress = m.getAsString(1);
			String url = m.getAsString(2);
			String fromAddress = tech.getTechUser().getFullEmailAddress();
			String techName = tech.getTechUser().getDefaultName();

			InvitationHandler.INSTANCE.sendQuickEmail(name, toAddress, fromAddress, url,techName);
			
			ret = new Message(1);
		} else if (type == 51000) {
			int count = m.getAsInt(0);
			
			for (int i = 0 ; i < count; i++) {
				Invitation toDeleteInvitation = Invitation.fromMessage((Message)m.get(i+1));
				InvitationHandler.INSTANCE.deleteInvitation(toDeleteInvitation);
			}
			
			ret = new Message(1);
		} else if (type == 74000) {
			openPortMapping();
			ret = new Message(1);
		} else if (type == 75000) {
			SimpleUPnP.removeMappings("SimpleHelpServer");
			ret = new Message(1);
		} else if (type == 76000) {
			ret = new Message(1);
			if (SimpleUPnP.mappingExists("SimpleHelpServer")) {
				ret.append(true);
			} else {
				ret.append(false);
			}
		} else if (type == 69000) {
			ret = new Message(1);
			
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
		} else if (type == 69001) {
			ret = new Message(1);
			
			TechGroup[] result;
			if (tech.techUser.equals(ServerConfig.get().serverAdmin)) {
				result = ServerConfig.get().groups;
			} else {
				result = tech.techUser.groups;
			}
			for (TechGroup g : result) {
				ret.append(TransientTechGroup.fromGroup(g).toMessage());
			}
		} else if (type == 66100) {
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
			ret = new Message(1);
		} else if (type == 81000) {
			Notification n = Notification.fromMessage(m);
			notificationRegistry.markRead(tech.techUser, n);
			ret = new Message(1);
		} else if (type == 82000) {
			Notification[] notifications = notificationRegistry.getAllNotificationsFor(tech.techUser);
			
			ret = new Message(1);
			if (notifications != null) {
				ret.append(notifications.length);
				for (Notification n : notifications) {
					ret.append(n.toMessage());
				}
			} else {
				ret.append(0);
			}
		} else if (type == 80000) {
			notificationRegistry.clearAll(tech.techUser);
			ret = new Message(1);
		} else if (type == 77000) {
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
			ret = new Message(1);
		} else if (type == 53000) {	

			ArrayList<Invitation> invitations = InvitationHandler.INSTANCE.getAllVisibleInvitations(tech.techUser,tech.loggedInContext);
			
			ret = new Message(1);
			ret.append(invitations.size());
			for (int i = 0; i < invitations.size(); i++) {
				Invitation invitaiton = invitations.get(i);
				ret.append(InvitationHandler.canTechnicianEditInvitation(invitaiton, tech.techUser));
				ret.append(invitaiton.toMessage());
			}
			
		} else if (type == 54000) {
			String emailContent = Templates.invitationEmailContent;
			
			ret = new Message(1) ;
			ret.append(emailContent);
			ret.append(ServerConfig.get().getDetailsAsXML());
		} else if (type == 52000) {
			Invitation requestedInvitation = Invitation.fromMessage((Message)m.get(0));
			InvitationHandler.INSTANCE.updateInvitation(requestedInvitation);
			ret = new Message(1);
		} else if (type == 46000) {
			ret = new Message(1);
			ret.append(LicenseConfig.get().getMaxSGateServices());
		} else if (type == 105000) {
			ret = new Message(1);
		} else if (type == 45000) {
			ret = new Message(1);
			ret.append(LicenseConfig.get().getMaxSDemoAttendees());
		} else if (type == 39000) {

			String demoName = (String) m.get(0);
			String demoDesc = (String) m.get(1);
			String demoPass = (String) m.get(2);
			boolean isSecure = (Boolean) m.get(3);
			boolean acceptDetails = (Boolean) m.get(4);
			boolean isPrivate = (Boolean) m.get(5);
			
			boolean createdOk = dhandler.addDummyDemoHandler(demoName, demoDesc, demoPass, isSecure, acceptDetails, isPrivate, tech.techUser);
			
			ret = new Message(1);
			ret.append(createdOk);
		} else if (type == 43000) {
			String demoName = (String) m.get(0);
			Message demoMessage = (Message)m.get(1);
			
			demoMessage = dhandler.handleProxiedControllerMessage(demoName, demoMessage);
			
			ret = new Message(1);
			ret.append(demoMessage);
		} else if (type == 29000) {
			
			String activity = (String) m.get(0);
			Message mmsg = (Message)m.get(1);
			MiniSessionProxy proxy = minis.getMiniSession(activity);
			if (proxy == null) {
				ret = new Message(-1);
				ret.append("MINI_SESSION_TIMED_OUT");
			} else {
				Message rmsg = proxy.doTransaction(mmsg);
				ret = new Message(1);
				ret.append(rmsg);
			}
		} else if (type == 1589706779) {
			int maxSessions = m.getNextInt();
			double maxRatePerMin = m.getNextDouble();
			
			long responseID = m.getNextLong();
			
			long sleep;
			if (maxRatePerMin == -1) {
				sleep = 1000;
			} else {
				sleep = (long) Math.max(100, (60000.0d / maxRatePerMin));
			}
			
			Message toProxy = m.getNextMessage();
			
			Message runRespond = new Message(1589706780);
			runRespond.append(toProxy);
			runRespond.append(responseID);
			runRespond.append(tech.getTechListenerID());
			
			Message machines = m.getNextMessage();
			new RunPusher(machines,sleep,runRespond,maxSessions).start();
			ret = new Message(1);
		} else if (type == 1589706768) {
			String machineID = m.getNextString();
			Message proxyMessage = m.getNextMessage();
			ret = monitoring.transactMessage(machineID, proxyMessage);
			if (ret != null){
				ret.setType(1);
			}
			else {
				ret = new Message(-1);
			}
		} else if (type == 66500) {
			
			boolean autoUpdate = m.getNextBoolean();
			for (int i = 1; i < m.length(); i ++) {
				String machineID = m.getNextString();
				
				machineRegistry.getMachineByID(machineID).setAutoUpdating(autoUpdate);
			}
			ret = new Message(1);
		} else if (type == 28000) {
			long start = System.currentTimeMillis();
			
			String machineID = (String) m.get(0);
			m.getAsLong(1);

			System.out.println("[ProxyServer] Attempting service session to "+machineID);

			long id = SecurityUtil.nextSecureID();
			String activity = "ACTIVITY_SERVICE_SESSION" + id;

			MiniSessionWait mw = new MiniSessionWait();
			mw.tech = tech;
			mw.machineID = machineID;
			
			System.out.println("[ProxyServer] Minisession registerwaiting ["+(System.currentTimeMillis() - start)+"ms]");
			minis.registerWaiting(activity, mw);
			
			System.out.println("[ProxyServer] Minisession requestMachineAutomatedActivity ["+(System.currentTimeMillis() - start)+"ms]");
			machineRegistry.requestMachineAutomatedActivity(machineID, activity);

			System.out.println("[ProxyServer] Minisession sending back activity ["+(System.currentTimeMillis() - start)+"ms]");
			ret = new Message(1);
			ret.append(activity);
		} else if (type == 23000) {
			for (int i = 0; i < m.length(); i++) {
				String sgname = (String) m.get(i);
				System.out.println("Attempting to update gateway service "+sgname);

				machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_UPDATE");
			}
			ret = new Message(1);
		} else if (type == 65000) {
			for (int i = 0; i < m.length(); i++) {
				String sgname = (String) m.get(i);
				System.out.println("Attempting to repair gateway service on "+sgname);

				machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_CLEAR_VERSION"+Version.getSsuiteFullBuildVersion());
			}
			ret = new Message(1);
		} else if (type == 24000) {
			for (int i = 0; i < m.length(); i++) {
				String sgname = (String) m.get(i);
				System.out.println("[ProxyServer] Attempting to stop and disable gateway service on "+sgname);

				if (ServerConfig.get().stopButDontRemoveServices) {
					machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_STOP_ONLY");
				} else {
					machineRegistry.requestMachineAutomatedActivity(sgname, "ACTIVITY_STOP_DISABLE");
				}
			}

			ret = new Message(1);
		} else if (type == 120001) {
			cleanupTechListener(tech.notifyOut);
			ret = new Message(1);
		} else if (type == 8100) {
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
				ret = new Message(-1);
			}
			else {
				System.out.println("Requested machine pre-connection of machine "+machineID);
				ret = new Message(1);
				ret.append(ID);
			}
		} else if (type == 8000) {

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
			Customer requestedCustomer = new Customer((byte) 1, ID);
			AccessSession session = new AccessSession(machine, ID);
			
			MachineInfo machineInfo = null;
			
			if (machine != null) {
				machineInfo = machineDB.getInfoFor(machineID);
				
				if (machineInfo.amTemporarilyUpdating_Transient()) {
					try {
						Message not = new Message(10024000);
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
			session.setIsTerminal(initialMode == 4);
			boolean accessDenied = false;
			
			if (machineAvailable) {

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
				ret = new Message(-1);
				ret.append("REQUEST_ACCESS_DENIED");
			} else if ((!machineAvailable) || (!retry && !customerRegistry.exists(requestedCustomer))) {
				ret = new Message(-1);
				ret.append("NO_MACHINE_ERROR");
			} else {
				if (!tech.techUser.canLoggedInTechUserSeeMachine(machine, tech.loggedInContext))
					ret = new Message(-1);
				else {
					boolean connectAllowed;
					
					String note;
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
								ret = new Message(-3);
								ret.append(note);
							} else {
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

									ret = new Message(1);
									
									ret.append(session.toMessage());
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
							ret = new Message(-1);
						}
					}
				}
			}
		} else if (type == 2000) {
			String connectToID = m.getNextString();
			// Fields not used for customer connections
			m.getNextBoolean();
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

			long queuedfor = System.currentTimeMillis() - customerRegistry.getConnectedTime(customer);

			NodeLink sock = null;
			BCUtil sessionBCU = null;
			CustomerLeaveLog clog = null;
			
			// Lock here.
			boolean connectAllowed;

			String note;
			synchronized (conc_LOCK) {
				String[] tmp = new String[1];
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
					sh_live_map.put(sessionType.getCustomer()
							.getCustomerID(), cpipe);
					sh_live_list.add(cpipe);
				}
				notifyCustomerLiveChanged();

				ret = new Message(1);
				ret.append(sessionType.toMessage());
				ret.append(sessionBCU.writeToBytes());
				ret.append(sock.getHumanReadableTransportSpecificRemoteIdentifier());
				ret.append(tech.sock.getHumanReadableTransportSpecificRemoteIdentifier());
			} else {
				ret = new Message(-3);
				ret.append(note);
			}
			
		} else if (type == 13200) {
			
			// Now subscribe to DATA
			while (m.hasNext()) {
				String machineID = m.getNextString();
				tech.subscribeTo(machineID);
			}
			ret = new Message(1);
		} else if (type == 13201) {
			
			tech.clearExpensiveMachineSubscriptions();
			while (m.hasNext()) {
				String machineID = m.getNextString();
				tech.subscribeToExpensive(machineID);
			}
			ret = new Message(1);
		} else if (type == 13800) {
			
			File license = new File("configuration/shlicense.txt");
			byte[] contents = FileUtil.readFile(license);

			String hexEncoded = HexData.byteArrayToHexString(contents);
			
			ret = new Message(1);
			ret.append(hexEncoded);
		} else if (type == 47000) {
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
			
			ret = new Message(1);
		} else if (type == 48000) {
			String id = m.getNextString();
			Message inner = m.getNextMessage();

			Message back;
			if (id.equals("SG_Server"))
				back = localFSHandler.handle(inner);
			else
				back = monitoring.transactMessage(id, inner);
			
			ret = new Message(1);
			ret.append(back);
		} else if (type == 13300) {
			
			// Now unsubscribe from DATA
			tech.clearMachineSubscription();
			ret = new Message(1);
		} else if (type == 13400) {
			String id = m.getNextString();
			MachineName name = MachineName.fromMessage(m);

			Machine machine = machineRegistry.getMachineByID(id);
			if (machine != null) {
				MachineInfo machineInfo = machineDB.getInfoFor(id);
				
				if (machineInfo != null) {
					//Check to see if the name is the same as what we have.
					MachineName oldName = machineInfo.getMachineName();
					if (!oldName.equals(name)) {
						machineInfo.setOverwriteName(name);
						machineDB.notifyInfoChanged(machineInfo);
						notifyMachineDataChanged(id);
					}
					new ServiceNameUpdateThread(machine,name);
				}
			}
			
			ret = new Message(1);
		} else if (type == 14100) {
		
			String filter = m.getNextString();
			
			boolean isMachine = m.getNextBoolean();
			
			System.out.println("[ProxyServer] Received filter request for "+filter+" "+isMachine);

			if (isMachine) {
				Machine machine = machineRegistry.getFirstMachineMatchingFilter(filter);
	
				
				ret = new Message(1);
				if (machine != null) {
					System.out.println("[ProxyServer] Matching machine found "+machine.getMachineName());
						ret.append(machine.getMachineID());
				} else {
					System.out.println("[ProxyServer] No machine was found for this filter");
					ret.append("No Machine Found");
				}
			} else {
				String customerID = customerRegistry.getFirstCustomerMatchingFilter(filter);
				ret = new Message(1);
				if (customerID != null) {
					ret.append(customerID);
				} else {
					System.out.println("[ProxyServer] No customer was found for this filter");
					ret.append("No Customer Found");
				}
			}
		} else if (type == 13900) {			
			
			int count = m.getNextInt();
			for (int i = 0; i < count; i++) {
				String id = m.getNextString();
				Machine machine = machineRegistry.getMachineByID(id);
				System.out.println("[ProxyServer] Processing block request for "+machine);

				ServerConfig.get().addBlockedMachine(machine);
			}
			ServerConfig.get().saveToDefaultFile();
			ret = new Message(1);
		} else if (type == 13600) {			
			
			for (int i = 0; i < m.length(); i++) {
				String machineID = m.getNextString();
				machineRegistry.removeOfflineMachine(machineID);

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
			ret = new Message(1);
		} else if (type == 13700) {			
			String id = m.getNextString();
			String notes = m.getNextString();

			MachineInfo info = machineDB.getInfoFor(id);
			if (info != null) {
				info.setNotes(notes);
				machineDB.notifyInfoChanged(info);
			}
			ret = new Message(1);
		} else if (type == 13701) {			
			String id = m.getNextString();
			String notes = m.getNextString();

			MachineInfo info = machineDB.getInfoFor(id);
			if (info != null) {
				info.setWarnings(notes);
				machineDB.notifyInfoChanged(info);
			}
			ret = new Message(1);
		} else if (type == 13500) {			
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
			ret = new Message(1);
		} else if (type == 110001) {			
			
			boolean on = m.getNextBoolean();
			while (m.hasNext()) {
				String machineID = m.getNextString();
				if (CentralDebugging.MUPLOAD_ALL)
					System.out.println("[Monitoring] Switching "+
							(on ? "on" : "off") +" monitoring for "+machineID);
				
				MachineInfo info = machineDB.getInfoFor(machineID);
				info.setIsMonitoring(on);
				machineDB.notifyInfoChanged(info);
				
				monitoring.switchMonitoring(on,machineID);
				machineRegistry.switchMonitoring(on,machineID);
				
				if (tech.isSubscribedToExpensiveThumbs(machineID)) {
					requestThumbInfoIfMonitoring("MSwitch",machineID);
				}
			}
			ret = new Message(1);
		} else if (type == 110002) {			
			
			String machineID = m.getNextString();
			monitoring.uploadDetails(machineID);
			ret = new Message(1);
		} else if (type == 110004) {			
			
			ret = new Message(1);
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
		} else if (type == 110006) {			
			ret = new Message(1);
			String machineID = m.getNextString();
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
				DDLog.log(machineID,"Asked to request big screenshot from "+machineID);
			}

			monitoring.uploadBigScreen(machineID);
		} else if (type == 110005) {			
			
			ret = new Message(1);
			String machineID = m.getNextString();
			
			if (CentralDebugging.DDEBUG_PROXYSERVER_MONITORING) {
				DDLog.log(machineID,"Asked to send back big screenshot from "+machineID);
			}
			
			MachineInfo info = machineDB.getInfoFor(machineID);
			if (info != null) {
				ret.append(info.getBigScreenJpeg());
			}
		} else {
			ret = new Message(-2);
		}
		
		} catch (Throwable t) {
			System.out.println("Transaction failed: "+type);
			t.printStackTrace();
			ret = new Message(-1);
			ret.append(t.getMessage());
		}
		return ret;
		
	}
	
}
