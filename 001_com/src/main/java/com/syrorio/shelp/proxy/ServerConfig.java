/*
 * Holds the server's settings as public fields and moves them between those fields and an XML
 * configuration file. loadConfig parses the XML into fields, technician groups and technicians,
 * pushes the product flags into ServerManagement and loads translations. migrateSettings then
 * converts legacy settings and files and may rewrite the file. printConfig renders the fields back
 * to XML, which saveToConfig writes under a lock. One shared instance is reached through get() and
 * replaced through set(), and several methods read that shared instance rather than their own
 * object; lookup helpers find technicians and groups, hand out unused random IDs and keep a sorted
 * list of machines blocked from remote access.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.CentralDebugging;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.common.properties.ServerProperties;
import com.syrorio.shelp.common.toolbox.ToolBox;
import com.syrorio.shelp.common.toolbox.ToolBoxGroup;
import com.syrorio.shelp.common.toolbox.ToolBoxGroupRef;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.proxy.logging.EmailTemplateLoader;
import com.syrorio.shelp.proxy.logging.SimpleHelpEventRepository;
import com.syrorio.shelp.proxy.logging.SimpleHelpLogEvent;
import com.syrorio.shelp.proxy.logging.access.TechJoinAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.access.TechLeaveAccessSessionEvent;
import com.syrorio.shelp.proxy.logging.server.TechLoginEvent;
import com.syrorio.shelp.proxy.logging.server.TechLogoutEvent;
import com.syrorio.shelp.proxy.logging.support.CustJoinQueue;
import com.syrorio.shelp.proxy.logging.support.CustJoinSessionEvent;
import com.syrorio.shelp.proxy.logging.support.CustLeaveQueue;
import com.syrorio.shelp.proxy.logging.support.CustLeaveSessionEvent;
import com.syrorio.shelp.proxy.logging.support.TechJoinSupportSessionEvent;
import com.syrorio.shelp.proxy.logging.support.TechLeaveSupportSessionEvent;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineName;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.proxy.types.filters.CustomerFilter;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.shelp.util.PatternWrapper;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.FileCopyUtil;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.blowfish.Blowfish;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import utils.email.CommonEmailer;
import utils.email.HtmlEmailer;
import utils.files.FileUtil;
import utils.loggingframework.events.LogEvent;
import utils.loggingframework.logmapping.LogMapping;
import utils.loggingframework.logmapping.LogMappingImpl;
import utils.loggingframework.targets.email.EmailTarget;
import utils.loggingframework.targets.email.EventEmailTemplate;
import utils.loggingframework.targets.file.FileTarget;
import utils.message.Message;
import utils.string.HexData;
import utils.string.SimpleRegex;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.CUIFieldRepository;
import utils.swing.cui.types.fields.TextField;
import utils.xml.XML14Util;

public class ServerConfig {
	public static String LEGACY_FILENAME = "serverconfig.xml";
	/**
	 * Relative to the working directory; both migrateSettings and saveToDefaultFile write to this
	 * path.
	 */
	public static String DEFAULT_FILENAME = "configuration/serverconfig.xml";
	
	/**
	 * Serialises saveToConfig so two saves never interleave their writes to the file; code that
	 * changes the fields elsewhere does not take this lock.
	 */
	private Object SAVE_LOCK = new Object();

	/**
	 * Returns the process-wide instance. getAllTechUsersIncludingSimpleHelpAdmin,
	 * getGroupListAsString, getTechnicianByID and isTechAllowed read technicians, the admin or
	 * restrictions through this, not through their own object.
	 */
	public static ServerConfig get() {
		return CURRENT_INSTANCE;
	}
	
	/**
	 * Swaps the shared instance in one assignment; callers that already hold the old object keep
	 * using it, and the swap itself is not synchronised.
	 */
	public static void set(ServerConfig newVersion) {
		CURRENT_INSTANCE = newVersion;
	}
	
	/**
	 * Starts as an empty default configuration until set() installs a loaded one, so get() returns
	 * null only if null is passed to set().
	 */
	private static ServerConfig CURRENT_INSTANCE = new ServerConfig();
	
	/**
	 * If we don't get a comment, sets this to null. If we have, sets this to
	 * the entire comment before the document root tag (SimpleHelp,
	 * SimpleGateway or SimpleSuite tag)
	 */
	private String comment;

	/**
	 * Whether info level logging is on.
	 */
	public boolean logInfo = false;

	/**
	 * If simple help should be supported
	 */
	public boolean enabledRemoteSupport = true;

	/**
	 * If remote access should be supported
	 */
	public boolean enabledRemoteAccess = true;

	/**
	 * If presentations should be supported
	 */
	public boolean enabledPresentation = true;

	/**
	 * If mobile access should be supported.
	 */
	public boolean enabledMobileAccess = true;

	/**
	 * If service recovery should be supported
	 */
	public boolean enabledServiceRecovery = true;

	/**
	 * Set true by loadConfig whenever a StatusPage element exists; printConfig writes that element
	 * back only while this is true.
	 */
	public boolean statusPage = false;

	public boolean statusPageIncludeMachines = false;

	/**
	 * Allowed-network patterns for the status page; loadConfig stores null instead of an empty
	 * array when a StatusPage element lists no restrictions.
	 */
	public PatternWrapper[] statusPageRestrictions = new PatternWrapper[0];

	/**
	 * Turns true as soon as an EmailSettings element is found, even if a later SMTP tag fails to
	 * parse; it decides whether printConfig writes the email block at all.
	 */
	public boolean emailSettingsEnabled = false;

	public boolean smtpTLS, smtpSSL;

	public String smtpHost;

	public int smtpPort;

	/**
	 * smtpPassword is held decrypted in memory; printConfig writes it only as SecureSmtpPass,
	 * produced by encryptPass.
	 */
	public String smtpUser, smtpPassword;
	
	public String smtpFromEmail,smtpFromName;
	
	public boolean smtpAuthentication = false;

	/**
	 * Date pattern for email logs; loadConfig checks it through MasterLog.setDateFormat but keeps
	 * the value even when that check fails.
	 */
	public String dateFormat = null;

	/**
	 * Provides additional properties for the JavaMail Session
	 */
	public java.util.Properties emailProperties = null;
	

	/**
	 * Both are cleared at the start of each load and set only by a single TechnicianPresenceDialog
	 * element whose RemoteCustomers or RemoteMachines text is on, ignoring case.
	 */
	public boolean remoteMachinesTechPresence;
	public boolean remoteCustomersTechPresence;

	/**
	 * Filled from the single LDAPAuthentication element; ldapPassword is held decrypted and
	 * written back only as SecureLDAPPassword.
	 */
	public boolean ldapEnable;
	public boolean ldapEnableSSL;
	public String ldapTrustKeyStore;
	public String ldapHostname;
	public int ldapPort;
	public String ldapUsername;
	public String ldapPassword;
	public String ldapAuthentication;
	
	/**
	 * Only the tech comment, skip and customer email detail settings survive a save; the
	 * deprecated_ session summary fields are read by loadConfig but printConfig never writes them.
	 */
	public boolean sessionSummaryTechComment;
	public boolean sessionSummaryAllowSkip;
	private boolean deprecated_sessionSummaryChat;
	private boolean deprecated_sessionSummaryCustomer;
	private boolean deprecated_sessionSummaryEmailEnabled;
	private boolean deprecated_sessionSummaryEnabled;
	private boolean deprecated_sessionSummaryEmailTech;
	private boolean deprecated_sessionSummaryArbEmail;
	public boolean sessionSummaryCustEmail;
	public String sessionSummaryEmailCustDetail;
	private String deprecated_sessionSummaryArbEmailAddress;

	/**
	 * Replaced wholesale by loadConfig; both arrays start empty so the lookup loops need no null
	 * checks.
	 */
	public TechUser[] technicians = new TechUser[0];
	public TechGroup[] groups = new TechGroup[0];

	/**
	 * At most one is true after loadConfig, matching the root tag name case-insensitively;
	 * printConfig checks them in this order and uses the suite root tag when the first two are
	 * false.
	 */
	public boolean simplehelp;
	public boolean simplegateway;
	public boolean simplesuite;
	/**
	 * Null or empty means any address may connect as a technician, see isTechAllowed; each pattern
	 * must match the whole address.
	 */
	public PatternWrapper[] techRestrictions;
	/**
	 * portList is null when a Port tag says Auto, and ipList is null when binding to all
	 * addresses; recreateIpAndPortLists rebuilds both from ipPortPairsList.
	 */
	public int[] portList;
	public String[] ipList;
	/**
	 * Each entry has the form host:port, split at the first colon.
	 */
	public String[] ipPortPairsList;
	/**
	 * Held decrypted; when neither a Password nor a SecurePassword tag can be read, loadConfig
	 * logs an error and keeps the previous value.
	 */
	public String serverPassword;
	/**
	 * Text kept in a separate disclaimer file rather than in the XML; it travels as the second
	 * element in saveToMessage and fromMessage.
	 */
	public String disclaimer;

	/**
	 * Guards detailFields and detailFieldsXML so the field array and its cached XML are read and
	 * replaced together.
	 */
	private Object detailFieldsLock = new Object();
	/**
	 * Null after loadConfig when no DetailsList exists, which makes migrateSettings rebuild the
	 * fields from the legacy details file or a default.
	 */
	private CUIField[] detailFields;
	/**
	 * Cache filled by getDetailsAsXML; null means the XML must be regenerated on the next call.
	 */
	private String detailFieldsXML;

	/**
	 * Reset on each load: true only when CustomerAuthentication has a CustomerPassword child,
	 * whose trimmed text becomes queuePassword and is saved back as plain text.
	 */
	public boolean enabledQueuePassword;
	public String queuePassword;

	/**
	 * Zero means unset: loadConfig stores 0 when the tag is missing or not a number, and
	 * printConfig omits the tag while the value is 0.
	 */
	public long appearWaitMS;
	public long connectWaitMS;

	/**
	 * True when a StopRemoteServicesOnly element is present at all; its text is ignored.
	 */
	public boolean stopButDontRemoveServices=false;

	/**
	 * Held decrypted; printConfig writes the SslKeystore block only when both passwords are
	 * non-null.
	 */
	public String keystoreStorePassword;
	public String keystoreKeyPassword;
	/**
	 * One of the three KEYSTORE_ constants below; loadConfig derives it when the StoreType tag is
	 * missing.
	 */
	public String keystoreType = KEYSTORE_SELF_SIGNED;
	
	public final static String KEYSTORE_SELF_SIGNED = "SelfSigned";
	public final static String KEYSTORE_LETS_ENCRYPT = "LetsEncrypt";
	public final static String KEYSTORE_UPLOADED = "Uploaded";

	public final static boolean deprecated_forceSslForSessions = false;

	/**
	 * Starts true here, but loadConfig resets it to false and turns it on only for an
	 * UPnPPortForwarding tag reading on, so a loaded file without the tag turns forwarding off.
	 */
	public boolean uPnPPortForwardingEnabled = true;
	/**
	 * Written back on every save; a MachineTimeoutMS value that is not a number keeps the current
	 * value.
	 */
	public int defaultMachineTimeoutMS = 30000;
	public int secureMessengerRouteMapSize = 10000; // default size to use if not supplied
	
	/**
	 * Server-wide hostname; getHostname prefers a group's own non-empty hostname over this one.
	 */
	public String hostname = null;
	
	/**
	 * Copied verbatim from the FailOverCheckURL and CondenserForURL tags; appendXmlTag leaves them
	 * out of the saved file while they are null.
	 */
	public String failoverCheckURL = null;
	
	public String condenserForURL = null;
	
	// a remote machine that is blocked from remote access
	public static class BlockedRemoteMachine {
		/**
		 * addBlockedMachine calls compareTo on the stored IDs, so entries in the list need a
		 * non-null ID for insertion to work.
		 */
		public String machineID;
		public MachineName name;
		/**
		 * Needs name to be set; printConfig also calls name.toString() for every blocked entry.
		 */
		public String toString() {
			return this.name.toString();
		}
	}
	
	/**
	 * Kept sorted by machineID when entries come through addBlockedMachine; loadConfig replaces it
	 * with a new list in file order, empty when no BlockedRemoteMachine tags exist.
	 */
	public List<BlockedRemoteMachine> blockedRemoteAccessMachines = null;
	
	// custom HTTP header
	public class HTTPHeader {
		public String name;
		public String value;
		public HTTPHeader(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}
		
	}
	/**
	 * Replaced by loadConfig with the HTTPHeader tags in file order; printConfig writes each back
	 * as an empty element carrying name and value attributes.
	 */
	public List<HTTPHeader> httpHeaders = null;
	
	// blocked URLs as written in the configuration
	public List<String> blockedURLs = null;

	// blocked URLs as patterns
	public List<Pattern> blockedURLPatterns = null;
	
	/**
	 * Legacy logging settings read from TechnicianActivityLog and CustomerActivityLog;
	 * migrateSettings turns them into log mappings, and printConfig never writes them back.
	 */
	private boolean deprecated_logTechToFile = false;
	private boolean deprecated_logFilePerTech = false;
	private boolean deprecated_logTechEmail = false;
	private String deprecated_logTechEmailAddress = null;
	private boolean deprecated_logTechLogins = false;
	private boolean deprecated_logTechLogouts = false;
	private boolean deprecated_logTechJoins = false;
	private boolean deprecated_logTechLeaves = false;
	private boolean deprecated_logTechRemoteJoins = false;
	private boolean deprecated_logTechRemoteLeaves = false;

	private boolean deprecated_logCustToFile = false;
	private boolean deprecated_logFilePerCust = false;
	private boolean deprecated_logCustEmail = false;
	private String deprecated_logCustEmailAddress = null;
	private boolean deprecated_logCustJoinQueue = false;
	private boolean deprecated_logCustLeaveQueue = false;
	private boolean deprecated_logCustJoins = false;
	private boolean deprecated_logCustLeaves = false;
	
	/**
	 * Log mappings waiting to be moved into the alert registry; filled by loadConfig from
	 * LoggingConfiguration and extended by migrateSettings with converted legacy settings.
	 */
	private LogMappingImpl[] deprecated_logMappings = null;

	/**
	 * Built-in administrator with the reserved admin ID; it is never part of technicians, but
	 * getUserByID, getTechnicianByID and the all-users list return it.
	 */
	public final TechUser serverAdmin = new TechUser(TechUser.SIMPLEHELP_ADMIN_ID,OemBranding.OEM_ADMIN_USERNAME, OemBranding.OEM_ADMIN_USERNAME, null, null, false, true, true);

	public boolean redirectDefaultToWelcomePage = true;
	/**
	 * Null until a load; loadConfig defaults it to en, and getServerLanguage also reports en while
	 * it is null.
	 */
	private String serverLanguage = null;

	/**
	 * Stored decoded; in the file the body is the hex form of its UTF-8 bytes, so markup and line
	 * breaks survive the XML.
	 */
	public String adminTwoTierBody;
	public String adminTwoTierSubject;
	/**
	 * Eight unless AdminTwoTier gives a CodeLength; a CodeLength that is not a number turns
	 * adminTwoTierAuthentication back off.
	 */
	public int adminTwoTierCodeLength = 8;
	public boolean adminTwoTierAuthentication = false;
	public String adminTwoTierEmailAddress;
	public boolean adminTwoTierRememberMachine;

	/**
	 * Copied as raw text from the file and left out on save while null.
	 */
	public String endOfSessionOption = null;
	public String endOfSessionURL = null;
	/**
	 * True by default here, and loadConfig also gives true when the tag is absent.
	 */
	public boolean endOfSessionURLAccess = true;
	public boolean endOfSessionURLSupport = true;
	public boolean elevateSupportSessions = true;

	/**
	 * Filled from a single RadiusAuthentication element; unlike the LDAP and SMTP passwords, the
	 * secret is read and written as plain text.
	 */
	public boolean radiusEnable=false;
	public String radiusHostname=null;
	public String radiusSecret=null;
	/**
	 * Standard RADIUS authentication port; kept when RadiusPort is missing or not a number.
	 */
	public int radiusPort=1812;
	public String radiusAuthProtocol=null;

	/**
	 * Checked exception for configuration errors that should stop startup; loadConfig raises it
	 * for an invalid TechRestriction pattern.
	 */
	public static class ServerStartFailureException extends Exception {
		public ServerStartFailureException(String subServerInfo, Exception e) {
			super(subServerInfo,e);
		}
	}
	
	/**
	 * Trims and lowercases the child's text, so Yes, ON or true all give true and any other text
	 * gives false; the default applies only when the child element is missing. Example:
	 * WindowsElevation holding off gives false, while no WindowsElevation tag gives the default
	 * true.
	 */
	private static boolean getElementContentsAsBoolean(
			Element parentElement, 
			String childTagName,
			boolean defaultValue) {
		Element endOfSessionElement = XML14Util.getChildByName(parentElement,childTagName);
		if(endOfSessionElement != null) {
			String value = XML14Util.getTextContent(endOfSessionElement);
			value = value.toLowerCase().trim();
			if(value.equals("yes") || value.equals("on") || value.equals("true")) {
				return true;
			}
			return false;
		}
		return defaultValue;
	}

	/**
	 * Returns the child's text untrimmed, or null when the child is missing, which lets
	 * appendXmlTag skip the tag again on save.
	 */
	private static String getElementContentsAsString(
			Element parentElement, 
			String childTagName) {
		Element endOfSessionElement = XML14Util.getChildByName(parentElement,childTagName);
		if(endOfSessionElement != null) {
			return  XML14Util.getTextContent(endOfSessionElement);
		}
		return null;
	}

	/**
	 * Used only to put the failing element into an error message; the result is whatever the DOM
	 * implementation's toString returns.
	 */
	private static String elementToString(Element element, boolean recurse, boolean include_text) {
		return element.toString();
	}

	/**
	 * Encodes the password with the UnicodeBig charset, or the platform default if that fails,
	 * encrypts it with Blowfish under the same constant key decryptPass uses, and returns hex
	 * text. Changing the key or charset would leave every Secure value already written to disk
	 * unreadable.
	 */
	private static String encryptPass(String pword) {
		Blowfish bfish=new Blowfish();
		bfish.init("ADSijlsd709)&*))(*()(*)7ds8a9jkdlasjoa897*())(&*((((((((ujdjksakldnadj, nn   Jhjodsay8ads;''");
		byte[] dat;
		try {
			dat=pword.getBytes("UnicodeBig");
		}catch(Exception x) {
			dat=pword.getBytes();
		}
		dat=bfish.encryptSecure(dat,0,dat.length,false);
		return HexData.byteArrayToHexString(dat);
	}
	/**
	 * Reverses encryptPass: hex to bytes, Blowfish decryption under the shared key, then decoding
	 * as UnicodeBig. Any exception here is turned into null by getPlaintextOrEncryptedPassword.
	 */
	private static String decryptPass(String pword) {
		Blowfish bfish=new Blowfish();
		bfish.init("ADSijlsd709)&*))(*()(*)7ds8a9jkdlasjoa897*())(&*((((((((ujdjksakldnadj, nn   Jhjodsay8ads;''");
		byte[] dat=HexData.hexStringToByteArray(pword);
		dat=bfish.decryptSecure(dat,0,false);
		try {
			return new String(dat,"UnicodeBig");
		}catch(Exception x) {
			return new String(dat);
		}
	}

	/**
	 * Prefers the plain tag, such as Password, and returns its text untrimmed; only when it is
	 * absent does it decrypt the trimmed text of the Secure-prefixed tag. Returns null when
	 * neither tag exists or anything throws, so callers treat null as not configured.
	 */
	private String getPlaintextOrEncryptedPassword(Element root, String plainTagName) {
		try {
			String encTagName="Secure"+plainTagName;
			Element child=XML14Util.getChildByName(root, plainTagName);
			if (child==null) {
				child=XML14Util.getChildByName(root, encTagName);
				if(child==null) {
					return null;
				}
				String text=XML14Util.getTextContent(child); // encrypted form
				if(text!=null) text=text.trim();
				String plainText=decryptPass(text);
				return plainText;
			}
			return XML14Util.getTextContent(child);
		}catch(Exception x) {
			return null;
		}
	}
	
	/**
	 * Returns everything before the first occurrence of the start tag, trimmed, so printConfig can
	 * put the XML declaration and leading comments back. The match is exact text, so a root tag
	 * written with attributes or in other case yields null.
	 */
	private String getComment(String source, String startTagName) {
		int startIndex=source.indexOf(startTagName);
		if(startIndex==-1) return null;
		return source.substring(0,startIndex).trim();
	}

	/**
	 * Reads the whole file as UTF-8 and parses it, then loads the disclaimer and the language
	 * translations. Translations come from DEPLOY when that directory exists, otherwise from lib;
	 * a failure there is printed and does not stop the load.
	 */
	public void loadConfig(File file) throws IOException, ParserConfigurationException,SAXException, DOMException, ServerStartFailureException {

		InputStream fin=new BufferedInputStream(new FileInputStream(file));
		String allData;
		try {
			allData=new String(StreamUtils.readAll(fin),"UTF8");
		} finally {
			fin.close();
		}
		// Parse errors and ServerStartFailureException propagate from here before the disclaimer
		// or translations are touched.
		loadConfig(allData);
		disclaimer = loadDisclaimer();
		try {
			File serverDirectory = new File("DEPLOY");
			if(!serverDirectory.exists()) {
				serverDirectory = new File("lib");
			}
			if(serverLanguage != null) {
				Language.loadTranslationsFrom(serverDirectory, serverLanguage);
			}
			else {
				Language.loadTranslationsFrom(serverDirectory, "en");
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}

	}
	/**
	 * Falls back to en only while serverLanguage is null, that is before any load has run.
	 */
	public String getServerLanguage() {
		if(serverLanguage == null) {
			return "en";
		}
		return serverLanguage;
	}
	
	/**
	 * Using the templates configured in the log event class, get a default email template for the given event (with content)
	 */
	private EventEmailTemplate getDefaultEmailTemplate(SimpleHelpLogEvent event) {
		// Without a template file on disk the template is returned with no content set; with one,
		// the two strings from processTemplateFile are passed to setContent in their array order.
		File emailFile = event.getEmailTemplateFile();
		EventEmailTemplate template = new EventEmailTemplate(event);
		if(emailFile !=null && emailFile.exists()) {
			String[] result = EmailTemplateLoader.processTemplateFile(emailFile);
			template.setContent(result[0], result[1]);
		}
		return template;
	}
	
	/**
	 * Converts legacy settings after loadConfig: deprecated logging flags become log mappings, old
	 * template files and the licence move under configuration, groups and technicians without IDs
	 * get fresh ones, and missing detail fields are rebuilt. When any of that changed, the file is
	 * saved and the legacy details file deleted; then every pending log mapping becomes an active
	 * event in alertRegistry and the file is saved again. Toolbox files are migrated last, and
	 * failures in the registry and toolbox steps are printed rather than thrown.
	 */
	@SuppressWarnings("unchecked")
	public void migrateSettings(AlertRegistry alertRegistry) throws IOException {
		ArrayList<LogMapping> newLogMappings = new ArrayList<LogMapping>();
		boolean migratedSettings = false;
		// Any of the three legacy outputs triggers migration, but only LogToFile and a non-empty
		// LogToEmail produce mappings; a per-technician file setting on its own just marks the
		// settings as migrated.
		if (deprecated_logTechToFile || deprecated_logFilePerTech || (deprecated_logTechEmail && (deprecated_logTechEmailAddress!=null && deprecated_logTechEmailAddress.length()>0))) {
			migratedSettings=true;
			// Event IDs are looked up from the event classes so the file and email mappings cover
			// the same chosen events; with no WhatToLog flag on, both mappings get an empty event
			// list.
			ArrayList<String> eventIDs = new ArrayList<String>();
			if(this.deprecated_logTechLogins) {
				eventIDs.add(SimpleHelpEventRepository.INSTANCE.getEventIDForClass(TechLoginEvent.class));
			}
			if(this.deprecated_logTechLogouts) {
				eventIDs.add(SimpleHelpEventRepository.INSTANCE.getEventIDForClass(TechLogoutEvent.class));
			}
			if(this.deprecated_logTechJoins) {
				eventIDs.add(SimpleHelpEventRepository.INSTANCE.getEventIDForClass(TechJoinSupportSessionEvent.class));
			}
			if(this.deprecated_logTechLeaves) {
				eventIDs.add(SimpleHelpEventRepository.INSTANCE.getEventIDForClass(TechLeaveSupportSessionEvent.class));
			}
			if(this.deprecated_logTechRemoteJoins) {
				eventIDs.add(SimpleHelpEventRepository.INSTANCE.getEventIDForClass(TechJoinAccessSessionEvent.class));
			}
			if(this.deprecated_logTechRemoteLeaves) {
				eventIDs.add(SimpleHelpEventRepository.INSTANCE.getEventIDForClass(TechLeaveAccessSessionEvent.class));
			}
			// Legacy file logging becomes one timestamped TechnicianActivity.log in the working
			// directory.
			if(deprecated_logTechToFile) {
				FileTarget target = new FileTarget();
				target.logFileName = "TechnicianActivity.log";
				target.logFileLocation = "./";
				target.timestamp = true;
				newLogMappings.add(new LogMappingImpl("Technician Activity Log",eventIDs.toArray(new String[0]),target));
			}

			if(deprecated_logTechEmail && (deprecated_logTechEmailAddress!=null && deprecated_logTechEmailAddress.length()>0) ) {
				EmailTarget target = new EmailTarget();
				target.toEmailAddresses = new String[] {deprecated_logTechEmailAddress};
				// Each event class is instantiated only to find its email template file; if any
				// step throws, a message is printed and the target is still added, but without its
				// stored templates array set.
				try {
					ArrayList<EventEmailTemplate> templates = new ArrayList<EventEmailTemplate>();
					for(int i=0;i<eventIDs.size();i++) {
						Class<? extends LogEvent> c = SimpleHelpEventRepository.INSTANCE.getEventClass(eventIDs.get(i));
						templates.add(getDefaultEmailTemplate((SimpleHelpLogEvent)c.newInstance()));
					}
					target.storedEmailTemplates = new EventEmailTemplate[templates.size()];
					templates.toArray(target.storedEmailTemplates);
				}
				catch(Throwable t) {
					System.out.println("[ServerConfig] Unable to succesfully migrate email logging. Please verify new settings in the Logging tab of the Administration console.");
					t.printStackTrace();
				}
				newLogMappings.add(new LogMappingImpl("Technician Activity Email",eventIDs.toArray(new String[0]),target));
			}
		}

		// Same migration for customer queue events, with its own log file name and mapping
		// descriptions.
		if(deprecated_logCustToFile || deprecated_logFilePerCust || (deprecated_logCustEmail && (deprecated_logCustEmailAddress!=null && deprecated_logCustEmailAddress.length()>0))) {
			migratedSettings=true;
			ArrayList<String> eventIDs = new ArrayList<String>();
			if(this.deprecated_logCustJoinQueue) {
				eventIDs.add(SimpleHelpEventRepository.INSTANCE.getEventIDForClass(CustJoinQueue.class));
			}
			if(this.deprecated_logCustLeaveQueue) {
				eventIDs.add(SimpleHelpEventRepository.INSTANCE.getEventIDForClass(CustLeaveQueue.class));
			}
			if(this.deprecated_logCustJoins) {
				eventIDs.add(SimpleHelpEventRepository.INSTANCE.getEventIDForClass(CustJoinSessionEvent.class));
			}
			if(this.deprecated_logCustLeaves) {
				eventIDs.add(SimpleHelpEventRepository.INSTANCE.getEventIDForClass(CustLeaveSessionEvent.class));
			}

			if(deprecated_logCustToFile) {
				FileTarget target = new FileTarget();
				target.logFileName = "CustomerActivity.log";
				target.logFileLocation = "./";
				target.timestamp = true;
				newLogMappings.add(new LogMappingImpl("Customer Activity Log",eventIDs.toArray(new String[0]),target));
			}

			if(deprecated_logCustEmail && (deprecated_logCustEmailAddress!=null && deprecated_logCustEmailAddress.length()>0)) {
				EmailTarget target = new EmailTarget();
				target.toEmailAddresses = new String[] {deprecated_logCustEmailAddress};
				try {
					ArrayList<EventEmailTemplate> templates = new ArrayList<EventEmailTemplate>();
					for(int i=0;i<eventIDs.size();i++) {
						Class<? extends LogEvent> c = SimpleHelpEventRepository.INSTANCE.getEventClass(eventIDs.get(i));
						templates.add(getDefaultEmailTemplate((SimpleHelpLogEvent)c.newInstance()));
					}
					target.storedEmailTemplates = new EventEmailTemplate[templates.size()];
					templates.toArray(target.storedEmailTemplates);
				}
				catch(Throwable t) {
					System.out.println("[ServerConfig] Unable to succesfully migrate email logging. Please verify new settings in the Logging tab of the Administration console.");
					t.printStackTrace();
				}
				newLogMappings.add(new LogMappingImpl("Customer Activity Email",eventIDs.toArray(new String[0]),target));
			}

		}

		// migrate templates into the configuration directory
		migrateFile("templates/technician/tech_leave_customer", "configuration/templates/support/technician_leave");
		// Each legacy template is copied to its new path and the old file deleted; missing old
		// files are skipped, so running the migration again changes nothing.
		migrateFile("templates/technician/tech_joins_customer", "configuration/templates/support/technician_join");
		migrateFile("templates/customer/customer_leave_tech", "configuration/templates/support/customer_leave");
		migrateFile("templates/customer/customer_join_tech", "configuration/templates/support/customer_join");
		migrateFile("templates/customer/customer_logout", "configuration/templates/support/customer_logout");
		migrateFile("templates/customer/customer_login", "configuration/templates/support/customer_login");
		migrateFile("templates/technician/tech_logout", "configuration/templates/technician/logout");
		migrateFile("templates/technician/tech_login", "configuration/templates/technician/login");
		migrateFile("templates/technician/tech_join_remote", "configuration/templates/access/technician_join");
		migrateFile("templates/technician/tech_leave_remote", "configuration/templates/access/technician_leave");
		migrateFile("templates/session/customer", "configuration/templates/support/session_summary");
		migrateFile("templates/session/remoteaccess", "configuration/templates/access/session_summary");		

		// assign ids to groups and technicians that have none yet (id -1)
		for(int i=0;i<groups.length;i++) {
			// Groups draw IDs from 1000001 to 1999999 and technicians from 1 to 999999, each
			// checked against both arrays so no ID is reused; any new ID forces a save below.
			if(groups[i].uniqueID == -1) {
				groups[i].uniqueID = getTechnicianGroupID();
				migratedSettings = true;
			}
		}
		for(int i=0;i<technicians.length;i++) {
			if(technicians[i].uniqueID == -1) {
				technicians[i].uniqueID = getTechnicianID();
				migratedSettings = true;
			}
		}
		
		// migrate license to the new license location
		File oldLicense = new File("shlicense.txt");
		// renameTo can fail, for example across file systems, so the licence is then copied
		// instead and the old file stays in place.
		File newLicense = new File("configuration/shlicense.txt");
		if(oldLicense.exists() && !newLicense.exists()) {
			if(!oldLicense.renameTo(newLicense)) {
				FileUtil.copy(oldLicense, newLicense);
			}
		}
		
		// Null here means loadConfig found no DetailsList. The legacy details text, with Name
		// prepended, or the default Name and Company, becomes one text field per non-blank line.
		// Example: a legacy file holding Company and Phone gives the fields Name, Company and
		// Phone.
		if(detailFields == null) {
			migratedSettings = true;
			String oldDetails = loadDeprecatedDetails();
			if(oldDetails == null) {
				oldDetails = "Name\nCompany";
			}
			if(oldDetails != null) {
				System.out.println("[ServerConfig] Detected old style details.txt file. Migrating settings.");
				String[] oldDetailsSplit = oldDetails.split("\\n");
				ArrayList<CUIField> newFieldList = new ArrayList<CUIField>();
				for(int i=0;i<oldDetailsSplit.length;i++) {
					String oldDetail = oldDetailsSplit[i].trim();
					if(oldDetail != null && oldDetail.length() > 0) {
						newFieldList.add(new TextField(oldDetail,null));
					}
				}
				detailFields = new CUIField[newFieldList.size()];
				newFieldList.toArray(detailFields);
			}
		}
		
		// New mappings are appended after any loaded from LoggingConfiguration, and the file is
		// written before the legacy details file is deleted, so a failed save throws and leaves
		// the old details on disk.
		if(migratedSettings) {
			if(deprecated_logMappings == null) {
				deprecated_logMappings = new LogMappingImpl[0];
			}
			
					
			LogMappingImpl[] newMappingsArray = new LogMappingImpl[newLogMappings.size() + deprecated_logMappings.length];
			System.arraycopy(deprecated_logMappings, 0, newMappingsArray, 0, deprecated_logMappings.length);
			for(int i=0;i<newLogMappings.size();i++) {
				newMappingsArray[i+deprecated_logMappings.length] = (LogMappingImpl) newLogMappings.get(i);
			}
			deprecated_logMappings = newMappingsArray;
								

			// write the file
			saveToConfig(new File(DEFAULT_FILENAME));
			deleteDeprecatedDetails();
		}

		// printConfig writes no LoggingConfiguration element, so after this second save the
		// mappings live only as alert registry events, and the next load finds none to add again.
		try {
			if(deprecated_logMappings!=null && deprecated_logMappings.length > 0) {
				// migrate the legacy log mapping settings into the alert registry
				for(LogMappingImpl logMappingImpl : deprecated_logMappings) {
					ServerEvent newEvent = new ServerEvent();
					newEvent.setName(logMappingImpl.getLogMappingDescription());
					newEvent.setTarget(logMappingImpl.getTarget());
					newEvent.setLogEventIDs(logMappingImpl.getLogEventIDs());
					newEvent.setFilters(logMappingImpl.getFilters());
					newEvent.setActive(true);
					alertRegistry.add(newEvent);
				}
				alertRegistry.scheduleSaveInTenSeconds();
				saveToConfig(new File(DEFAULT_FILENAME));
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
		// Runs on every call; it acts only on per-user toolbox files that still exist and deletes
		// each one it reads.
		try {
			deprecated_migrateToolBoxes();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	/**
	 * Includes the SimpleHelp admin
	 */
	public TechUser[] getAllTechUsersIncludingSimpleHelpAdmin() {
		// Technicians come from the shared instance returned by get(), while the administrator
		// added last is this object's serverAdmin; a null technicians array yields just the
		// administrator.
		ArrayList<TechUser> users = new ArrayList<TechUser>();
		if(ServerConfig.get().technicians != null) {
			for(TechUser user : ServerConfig.get().technicians) {
				users.add(user);
			}
		}
		users.add(this.serverAdmin);
		return users.toArray(new TechUser[0]);
	}

	/**
	 * For each user, the administrator included, a legacy toolbox prefs file is parsed and handed
	 * to ToolBoxRegistry, then deleted in the finally block even when parsing fails. save is set
	 * before parsing, so a bad file still counts; a parse error ends the loop and propagates to
	 * migrateSettings, which prints it.
	 */
	private void deprecated_migrateToolBoxes() throws Exception {		
		boolean save = false;
		for(TechUser user : getAllTechUsersIncludingSimpleHelpAdmin()) {
			File loadFile = ProxyServer.getPrefsFileV2(user,"toolbox");
			if(loadFile.exists()) {
				byte[] dat = ProxyServer.readFile(loadFile);
				try {
					save = true;
					ToolBox toolBox = ToolBox.loadFromXML(new String(dat,"UTF-8"));
					ToolBoxRegistry.INSTANCE.setToolBoxFor(user, toolBox);
					ToolBoxRegistry.INSTANCE.registerToolBoxResources(toolBox);
					if(CentralDebugging.PX_TOOLBOX) {
						System.out.println("[ProxyServer] Deprecated Loaded toolbox: ");
						System.out.println(toolBox.toXML());
					}
				}
				finally {
					loadFile.delete();
				}
			}
		}
		if(save) {
			ToolBoxRegistry.INSTANCE.forceImmediateSave();
		}
	}

	/**
	 * Saves to the default filename
	 */
	public void saveToDefaultFile() throws IOException {
		saveToConfig(new File(DEFAULT_FILENAME));
	}
	/**
	 * Copies then deletes rather than renaming; if copying fails a warning is logged and the old
	 * file is kept for a later attempt.
	 */
	private void migrateFile(String oldFile, String newFile) {
		File oldFileHandle = new File(oldFile);
		if(!oldFileHandle.exists()) {
			return;
		}
		File newFileHandle = new File(newFile);
		try {
			FileCopyUtil.fastCopyFile(oldFileHandle, newFileHandle);
			oldFileHandle.delete();
		} catch (IOException e) {
			Debugger.warning("[ServerConfig] Unable to migrate old configuration file: " + oldFile);
		}
	}
	/**
	 * Given a string of the form IP:port, returns the IP portion
	 * @param ipport The IP:port combination 
	 * @return The IP portion of the specification
	 */
	public static String getHostFromIpAndPort(String ipport) {
		int split = ipport.indexOf(':');
		return ipport.substring(0, split);
	}
	/**
	 * Given a string of the form IP:port, returns the port portion
	 * @param ipport The IP:port combination 
	 * @return The port portion of the specification
	 */
	public static int getPortFromIpAndPort(String ipport) {
		int split = ipport.indexOf(':');
		return Integer.parseInt(ipport.substring(split+1));
	}   
	public void recreateIpAndPortLists() {
		if(ipPortPairsList != null) {
	        ArrayList<String> ipsOnly = new ArrayList<String>();
	        ArrayList<String> portsOnly = new ArrayList<String>();
	        Debugger.info("[Server Config] Listening on specific IP:Port combinations");
	        for(int i=0;i<ipPortPairsList.length;i++) {
	            try {
	                int split = ipPortPairsList[i].indexOf(':');
	                Debugger.info("[Server Config] IP:Port combo " + i + " = " + ipPortPairsList[i]);
	                String ip = ipPortPairsList[i].substring(0, split);
	                if(!ipsOnly.contains(ip)) {
	                	ipsOnly.add(ip);
	                }
	                String port = ipPortPairsList[i].substring(split+1);
	                if(!portsOnly.contains(port)) {
	                	portsOnly.add(port);
	                }
	            }
	            catch(Exception e) {
	                // A pair without a colon aborts the whole rebuild, leaving ipList and portList
	                // as they were.
	                Debugger.error("[Server Config] Invalid IpPort bind spec: " + ipPortPairsList[i]);
	                return;
	            }
	        }
	        this.ipList = new String[ipsOnly.size()];
	        ipsOnly.toArray(this.ipList);
	        portList = new int[portsOnly.size()];
	        for(int i=0;i<portList.length;i++) {
	        	// Ports are parsed outside the try, so a port that is not a number throws
	        	// NumberFormatException out of the method after ipList has already been replaced.
	        	portList[i] = Integer.parseInt(portsOnly.get(i)); 
	        }
			
		}
		else {
			ipList = null;
		}
	}

	/**
	 * Parses the XML and overwrites the fields section by section. Most sections catch and log
	 * their own errors, keeping earlier or default values, so one bad element does not stop the
	 * rest; XML parse errors and an invalid TechRestriction propagate. Groups are read before
	 * technicians because GroupMemberOf names are resolved against the groups just loaded. Besides
	 * this object it changes the ServerManagement product flags and Debugger.PRINT_INFO.
	 */
	public void loadConfig(String xmlData) throws IOException, ParserConfigurationException,SAXException, DOMException, ServerStartFailureException {

		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		try {
			// the configuration never needs external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException x) {
			// feature not supported by this parser
		}
		DocumentBuilder builder=factory.newDocumentBuilder();
		Document dom=builder.parse(new InputSource(new StringReader(xmlData)));
		Element root=dom.getDocumentElement();

		// All three flags are cleared first so a reload with a different root tag leaves only the
		// matching one set.
		simplehelp = false;
		simplegateway = false;
		simplesuite = false;
		if (root.getTagName().trim().equalsIgnoreCase("SimpleHelp")) simplehelp = true;
		if (root.getTagName().trim().equalsIgnoreCase("SimpleGateway")) simplegateway = true;
		if (root.getTagName().trim().equalsIgnoreCase("SimpleSuite")) simplesuite = true;

		// keep ServerManagement.SIMPLEHELP & ServerManagement.SIMPLEGATEWAY in line with the root tag
		if(simplehelp) {
			ServerManagement.SIMPLEGATEWAY = false;
			ServerManagement.SIMPLEHELP = true;
		}
		else if(simplegateway) {
			ServerManagement.SIMPLEGATEWAY = true;
			ServerManagement.SIMPLEHELP = false;
		}
		// The suite root tag turns both products on, overriding the branches above.
		if(simplesuite) {
			ServerManagement.SIMPLEGATEWAY = true;
			ServerManagement.SIMPLEHELP = true;
		}

		// Only the root tag chosen here is searched for, matching the one printConfig will write
		// back.
		if (simplehelp) comment = getComment(xmlData,"<SimpleHelp>");
		else if (simplegateway) comment = getComment(xmlData,"<SimpleGateway>");
		else comment = getComment(xmlData,"<SimpleSuite>");

		// Feature defaults come from the product flags just set, ServerFeatures may override them,
		// and the results are copied back into ServerManagement below. MobileAccess and
		// ServiceRecovery have no product default and keep their current values when their tags
		// are absent.
		enabledRemoteSupport = ServerManagement.SIMPLEHELP;
		enabledRemoteAccess = ServerManagement.SIMPLEGATEWAY;
		enabledPresentation = ServerManagement.SIMPLEDEMO;

		try {
			Element child = XML14Util.getChildByName(root, "ServerFeatures");
			if (child!=null) {
				Element remoteAccess = XML14Util.getChildByName(child, "RemoteAccess");
				Element remoteSupport = XML14Util.getChildByName(child, "RemoteSupport");
				Element presentation = XML14Util.getChildByName(child, "Presentation");
				Element mobileAccess = XML14Util.getChildByName(child, "MobileAccess");
				Element serviceRecovery = XML14Util.getChildByName(child, "ServiceRecovery");
				// Only on, ignoring case and without trimming, enables a feature; any other text,
				// yes included, disables it.
				if(remoteAccess!=null) {
					if(XML14Util.getTextContent(remoteAccess).equalsIgnoreCase("on")) {
						enabledRemoteAccess=true;
					}
					else {
						enabledRemoteAccess=false;
					}
				}
				if(remoteSupport!=null) {
					if(XML14Util.getTextContent(remoteSupport).equalsIgnoreCase("on")) {
						enabledRemoteSupport=true;
					}
					else {
						enabledRemoteSupport=false;
					}
				}
				if(presentation!=null) {
					if(XML14Util.getTextContent(presentation).equalsIgnoreCase("on")) {
						enabledPresentation=true;
					}
					else {
						enabledPresentation=false;
					}
				}
				if(mobileAccess!=null) {
					if(XML14Util.getTextContent(mobileAccess).equalsIgnoreCase("on")) {
						enabledMobileAccess=true;
					}
					else {
						enabledMobileAccess=false;
					}
				}
				if(serviceRecovery!=null) {
					if(XML14Util.getTextContent(serviceRecovery).equalsIgnoreCase("on")) {
						enabledServiceRecovery=true;
					}
					else {
						enabledServiceRecovery=false;
					}
				}
			}
		}catch(Exception x) {
			x.printStackTrace();
			Debugger.error("[Server Config] Unable to process server features.");
		}

		// Writes the final feature switches back, so ServerManagement agrees with what printConfig
		// will save.
		ServerManagement.SIMPLEHELP = enabledRemoteSupport;
		ServerManagement.SIMPLEGATEWAY = enabledRemoteAccess;
		ServerManagement.SIMPLEDEMO = enabledPresentation;

		try {
			// Null covers both a missing tag and an unreadable SecurePassword; either way
			// serverPassword keeps its previous value and an error is logged.
			String newPassword=getPlaintextOrEncryptedPassword(root, "Password");
			if (newPassword==null) throw new NullPointerException("");
			serverPassword=newPassword;
		} catch (Exception x) {
			Debugger.error("[Server Config] Invalid <Password> entry: the master <Password> tag is required, even when using LDAP authentication, please also note you should not set this password to blank.");
		}

		
		try {
			// Cleared first so a file without DetailsList leaves null, the signal migrateSettings
			// uses to rebuild the details.
			detailFields = null;
			Element parentElement = XML14Util.getChildByName(root, "DetailsList");
			if(parentElement != null) {
				detailFields = CUIFieldRepository.loadChildrenOfElement(parentElement,null);
			}
		}
		catch (Exception x) {
			x.printStackTrace();
			Debugger.error("[Server Config] Unable to load customer detail fields configuration.");
		}
		
		
		try {
			// If reading the Hostname throws, the exception is ignored and the previous hostname
			// stays.
			Element child=XML14Util.getChildByName(root, "Hostname");
			hostname=XML14Util.getTextContent(child);
			Debugger.info("[Server Config] Set hostname of the server to " + hostname);
	    } catch (Exception e) {
	    	// optional entry
	    }
		
		try {
			// DOM getAttribute returns an empty string for a missing attribute, so a header may be
			// stored with an empty name or value.
			ArrayList<Element> child = XML14Util.getChildren(root, "HTTPHeader");
			if(child!=null) {
				httpHeaders = new ArrayList<HTTPHeader>();
				for(Element httpHeader : child) {
					String name = httpHeader.getAttribute("name");
					String value = httpHeader.getAttribute("value");
					httpHeaders.add(new HTTPHeader(name,value));
					Debugger.info("[Server Config] Loaded custom HTTP header " + name + "=" + value);
				}
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		
		try {
			// A URL is added to both lists only after its pattern compiles, so blockedURLs and
			// blockedURLPatterns stay index-aligned and a bad entry is skipped with a stack trace.
			ArrayList<Element> child = XML14Util.getChildren(root, "BlockedURL");
			if(child!=null) {
				blockedURLs = new ArrayList<String>();
				blockedURLPatterns = new ArrayList<Pattern>();
				for(Element blockedURL : child) {
					String url = XML14Util.getTextContent(blockedURL);
					try {
						Pattern p = SimpleRegex.simpleToPattern(url,false);
						blockedURLs.add(url);
						blockedURLPatterns.add(p);
						Debugger.info("[Server Config] Loaded blocked URL: " + url);
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			else {
				blockedURLs = null;
				blockedURLPatterns = null;
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		try {
			// A missing element lands in the generic catch and quietly becomes 0, while text that
			// is not a number also logs an error; the connect timeout below behaves the same.
			Element child = XML14Util.getChildByName(root, "MachineAppearTimeoutMS");
			appearWaitMS=Long.parseLong(XML14Util.getTextContent(child));
			Debugger.info("[Server Config] Machine appear wait specified "+appearWaitMS+"ms");
		} catch (NumberFormatException x) {
			Debugger.error("[Server Config] Invalid <MachineAppearTimeoutMS> entry: not a valid number");
			appearWaitMS=0;
		} catch (Exception x) {
			appearWaitMS=0;
		}
		
		try {
			Element child = XML14Util.getChildByName(root, "MachineConnectTimeoutMS");
			connectWaitMS=Long.parseLong(XML14Util.getTextContent(child));
			Debugger.info("[Server Config] Machine connect wait specified "+connectWaitMS+"ms");
		} catch (NumberFormatException x) {
			Debugger.error("[Server Config] Invalid <MachineConnectTimeoutMS> entry: not a valid number");
			connectWaitMS=0;
		} catch (Exception x) {
			connectWaitMS=0;
		}
		
		try {
			// The passwords accept plain or Secure-prefixed tags. When StoreType is missing, a
			// keystore already loaded by SslToTcp that is not self-signed counts as Uploaded,
			// anything else as SelfSigned. Without the SslKeystore element all keystore fields
			// keep their previous values.
			Element child = XML14Util.getChildByName(root, "SslKeystore");
			if(child != null) {
				XML14Util.getChildByName(child, "KeystorePath");
				keystoreStorePassword=getPlaintextOrEncryptedPassword(child, "KeystoreStorePassword");
				keystoreKeyPassword=getPlaintextOrEncryptedPassword(child, "KeystoreKeyPassword");
				keystoreType = XML14Util.getChildText(child, "StoreType",null);
				if(keystoreType == null) {
					if(SslToTcp.KEYSTORE != null && !SslToTcp.KEYSTORE.isSelfSigned()) {
						keystoreType = KEYSTORE_UPLOADED;
					}
					else {
						keystoreType = KEYSTORE_SELF_SIGNED;
					}
				}
				Debugger.info("[Server Config] SSL Keystore specified.");
			}
			else {
				Debugger.info("[Server Config] No SSL keystore specified");
			}
		} catch (Exception x) {
			Debugger.error("[Server Config] Invalid <SslKeystore> entry, the child tags <KeystorePath>, <[Secure]KeystoreStorePassword> and <[Secure]KeystoreKeyPassword> must be specified and valid");
		}

		try {
			// Only the text no, ignoring case, turns the redirect off; a missing element turns it
			// on, but an exception turns it off.
			Element child = XML14Util.getChildByName(root, "RedirectDefaultUrlToWelcomePage");
			if(child != null) {
				String text = XML14Util.getTextContent(child);
				if(text != null && text.equalsIgnoreCase("no")) {
					redirectDefaultToWelcomePage = false;
				}
				else {
					redirectDefaultToWelcomePage = true;
				}
			}
			else {
				redirectDefaultToWelcomePage = true;
			}
		} catch (Exception x) {
			redirectDefaultToWelcomePage=false;
		}
		
		try {
			// A missing element sets en, so after a load serverLanguage is non-null and
			// printConfig always writes ServerLanguage.
			Element child = XML14Util.getChildByName(root, "ServerLanguage");
			if(child != null) {
				serverLanguage = XML14Util.getTextContent(child);
			}
			else {
				serverLanguage = "en";
			}
		} catch (Exception x) {
			serverLanguage = "en";
		}
		
		try {
			Element child = XML14Util.getChildByName(root, "StopRemoteServicesOnly");
			if(child != null) {
				stopButDontRemoveServices = true;
				Debugger.info("[Server Config] Remote services are stopped but not removed.");
			}
			else {
				stopButDontRemoveServices=false;
			}
		} catch (Exception x) {
			stopButDontRemoveServices=false;
		}

		// The AdminTwoTier element alone enables two-tier admin login, and when it is absent none
		// of these fields are reset. A CodeLength that is not a number disables it again.
		// EmailBody is hex text decoded as UTF-8, the reverse of what printConfig writes.
		Element twoTierChild = XML14Util.getChildByName(root,"AdminTwoTier");
		if(twoTierChild != null) {
			adminTwoTierAuthentication = true;
			Element codeLengthElement = XML14Util.getChildByName(twoTierChild,"CodeLength");
			if(codeLengthElement != null) {
				String codeLength =  XML14Util.getTextContent(codeLengthElement);
				try {
					adminTwoTierCodeLength = Integer.parseInt(codeLength);
				}
				catch(Throwable t) {
					t.printStackTrace();
					adminTwoTierAuthentication = false;
				}
			}
			Element subjectElement = XML14Util.getChildByName(twoTierChild,"EmailSubject");
			if(subjectElement != null) {
				adminTwoTierSubject = XML14Util.getTextContent(subjectElement);
			}
			Element emailElement = XML14Util.getChildByName(twoTierChild,"EmailAddress");
			if(emailElement != null) {
				adminTwoTierEmailAddress = XML14Util.getTextContent(emailElement);
			}
			Element bodyElement = XML14Util.getChildByName(twoTierChild,"EmailBody");
			if(bodyElement != null) {
				adminTwoTierBody = new String(
						HexData.hexStringToByteArray(XML14Util.getTextContent(bodyElement)),
						"UTF-8");
			}
			Element rememberElement = XML14Util.getChildByName(twoTierChild,"RememberMachine");
			if(rememberElement != null) {
				adminTwoTierRememberMachine = true;
			}
			else {
				adminTwoTierRememberMachine = false;
			}
		}
		
		try {
			// Per-group defaults: a missing ID becomes -1 for migrateSettings to replace,
			// concurrency and file size limits of -1 mean no limit, and the feature switches
			// default to allowed. An exception anywhere aborts the whole group section and leaves
			// the previous groups array.
			ArrayList<TechGroup> tmplist=new ArrayList<TechGroup>();
			ArrayList<Element> allGroups = XML14Util.getChildrenByName(root, "TechnicianGroup");
			for(int i=0;i<allGroups.size();i++) {
				Element groupElement = allGroups.get(i);
				String name=XML14Util.getTextContent(XML14Util.getChildByName(groupElement, "Name"));
				int id = -1;
				boolean isPassword = false;
				boolean isLDAP = false;
				boolean allowAnonymousLogins=true;
				boolean allowInstallPersistent=true;
				boolean allowManageSG = true;
				boolean isTwoTier = false;
				boolean isRadius = false;
				String password=null;
				int twoTierCodeLength = 0;
				String emailSubject = null;
				String emailBody = null;
				boolean twoTierRememberMachine=false;
				String baseDN = null;
				String searchFilter = null;
				boolean allowSH=true;
				boolean allowSG=true;
				String groupHostname = null;
				String defaultSGName = null;
				String defaultVideoPassword = null;
				int maxShGroupConcurrency = -1;
				int maxShUserConcurrency = -1;
				int maxSgGroupConcurrency = -1;
				int maxSgUserConcurrency = -1;
				long maxFileSize = -1;
				try {
					id = Integer.parseInt(XML14Util.getTextContent(XML14Util.getChildByName(groupElement, "ID")));
				}
				catch(Throwable t) {
					id = -1;
				}

				// A group counts as password protected exactly when a Password or SecurePassword
				// value can be read.
				password=getPlaintextOrEncryptedPassword(groupElement, "Password");
				if (password!=null) isPassword=true;

				Element hostnameChild=XML14Util.getChildByName(groupElement, "GroupHostname");
				if (hostnameChild!=null) {
					groupHostname=XML14Util.getTextContent(hostnameChild);
				}
				
				Element shNameChild=XML14Util.getChildByName(groupElement, "DefaultSimpleGatewayName");
				if (shNameChild!=null) {
					defaultSGName=XML14Util.getTextContent(shNameChild);
				}
				
				Element passwordChild=XML14Util.getChildByName(groupElement, "DefaultRecordingPassword");
				if (passwordChild!=null) {
					defaultVideoPassword=XML14Util.getTextContent(passwordChild);
				}
				
				// These switches are disabled only by the text off, ignoring case; a missing tag
				// or other text keeps them allowed.
				Element loginsChild=XML14Util.getChildByName(groupElement, "AnonymousLogins");
				if (loginsChild!=null) {
					String text=XML14Util.getTextContent(loginsChild);
					if(text!=null && text.equalsIgnoreCase("off")) allowAnonymousLogins=false;
				}else {
					allowAnonymousLogins=true;
				}
				
				Element sgChild=XML14Util.getChildByName(groupElement, "RemoteAccess");
				if (sgChild!=null) {
					String text=XML14Util.getTextContent(sgChild);
					if(text!=null && text.equalsIgnoreCase("off")) allowSG=false;
				}else {
					allowSG=true;
				}
				
				Element shChild=XML14Util.getChildByName(groupElement, "RemoteSupport");
				if (shChild!=null) {
					String text=XML14Util.getTextContent(shChild);
					if(text!=null && text.equalsIgnoreCase("off")) allowSH=false;
				}else {
					allowSH=true;
				}

				try {
					Element child = XML14Util.getChildByName(groupElement, "MaxShSessionsGroup");
					maxShGroupConcurrency = Integer.parseInt(XML14Util.getTextContent(child));
				} catch (NumberFormatException x) {
					maxShGroupConcurrency = -1;
				} catch (Exception x) {
					maxShGroupConcurrency = -1;
				}

				// A missing MaxFileSize yields the default text -1, so a missing tag and an
				// unparsable value both end at -1.
				try {
					String childText = XML14Util.getChildText(groupElement, "MaxFileSize","-1");
					maxFileSize = Long.parseLong(childText);
				} catch (Throwable t) {
					maxFileSize = -1;
				}				
				
				try {
					Element child = XML14Util.getChildByName(groupElement, "MaxShSessionsUser");
					maxShUserConcurrency = Integer.parseInt(XML14Util.getTextContent(child));
				} catch (NumberFormatException x) {
					maxShUserConcurrency = -1;
				} catch (Exception x) {
					maxShUserConcurrency = -1;
				}

				try {
					Element child = XML14Util.getChildByName(groupElement, "MaxSgSessionsGroup");
					maxSgGroupConcurrency = Integer.parseInt(XML14Util.getTextContent(child));
				} catch (NumberFormatException x) {
					maxSgGroupConcurrency = -1;
				} catch (Exception x) {
					maxSgGroupConcurrency = -1;
				}

				try {
					Element child = XML14Util.getChildByName(groupElement, "MaxSgSessionsUser");
					maxSgUserConcurrency = Integer.parseInt(XML14Util.getTextContent(child));
				} catch (NumberFormatException x) {
					maxSgUserConcurrency = -1;
				} catch (Exception x) {
					maxSgUserConcurrency = -1;
				}

				Element serviceChild=XML14Util.getChildByName(groupElement, "InstallServices");
				if (serviceChild!=null) {
					String text=XML14Util.getTextContent(serviceChild);
					if(text!=null && text.equalsIgnoreCase("off")) allowInstallPersistent=false;
				}else {
					allowInstallPersistent=true;
				}
				
				Element manageServices=XML14Util.getChildByName(groupElement, "ManageServices");
				if (manageServices!=null) {
					String text=XML14Util.getTextContent(manageServices);
					if(text!=null && text.equalsIgnoreCase("off")) allowManageSG=false;
				}else {
					allowManageSG=true;
				}
				
				// Group two-tier follows the AdminTwoTier rules: presence enables it, a CodeLength
				// that is not a number disables it, and EmailBody is hex-encoded UTF-8.
				Element twoTierChild1 = XML14Util.getChildByName(groupElement,"TwoTier");
				if(twoTierChild1 != null) {
					isTwoTier = true;
					Element codeLengthElement = XML14Util.getChildByName(twoTierChild1,"CodeLength");
					if(codeLengthElement != null) {
						String codeLength =  XML14Util.getTextContent(codeLengthElement);
						try {
							twoTierCodeLength = Integer.parseInt(codeLength);
						}
						catch(Throwable t) {
							t.printStackTrace();
							isTwoTier = false;
						}
					}
					Element subjectElement = XML14Util.getChildByName(twoTierChild1,"EmailSubject");
					if(subjectElement != null) {
						emailSubject = XML14Util.getTextContent(subjectElement);
					}
					Element bodyElement = XML14Util.getChildByName(twoTierChild1,"EmailBody");
					if(bodyElement != null) {
						emailBody = new String(
								HexData.hexStringToByteArray(XML14Util.getTextContent(bodyElement)),
								"UTF-8");
					}
					Element rememberElement = XML14Util.getChildByName(twoTierChild1,"RememberMachine");
					if(rememberElement != null) {
						twoTierRememberMachine = true;
					}
					else {
						twoTierRememberMachine = false;
					}
				}
				
				// RADIUS needs only the element; LDAP additionally reads optional SearchFilter and
				// BaseDN, which are stored on the group's LDAPProperties below.
				Element radiusChild = XML14Util.getChildByName(groupElement,"RADIUS");
				if(radiusChild != null) {
					isRadius = true;
				}
				
				Element ldapChild = XML14Util.getChildByName(groupElement,"LDAP");
				if (ldapChild!=null) {
					isLDAP=true;
					Element filterElement = XML14Util.getChildByName(ldapChild, "SearchFilter");
					if(filterElement != null) {
						searchFilter = XML14Util.getTextContent(filterElement);
					}
					Element baseElement = XML14Util.getChildByName(ldapChild, "BaseDN");
					if(baseElement != null) {
						baseDN = XML14Util.getTextContent(baseElement);
					}
				}
				
				TechGroup group = new TechGroup(id,name);
				// The four legacy switches are applied first so a TechGroupPermissions element,
				// when present, can override them.
				group.getPermissions().setCanInstallPersistentConnection(allowInstallPersistent);
				
				group.getPermissions().setCanManagePersistentConnections(allowManageSG);
				group.getPermissions().setCanRemoteSupport(allowSH);
				group.getPermissions().setCanRemoteAccess(allowSG);
				
				/* load configured technician group permissions (if any) */
				Element techGroupPermissionsChild = XML14Util.getChildByName(groupElement,"TechGroupPermissions");
				if(techGroupPermissionsChild != null) {
					TechGroupPermissions.parseXML(group.getPermissions(),techGroupPermissionsChild);
				}
				
				group.setAllowAnonymousLogins(allowAnonymousLogins);
				// The flag and the password text are set separately; printConfig writes
				// SecurePassword when both exist and an empty Password tag when only the flag is
				// set.
				group.setPassword(isPassword);
				group.setPassword(password);
				group.setLDAP(isLDAP);
				
				group.setHostname(groupHostname);
				group.setDefaultVideoPassword(defaultVideoPassword);
				group.setDefaultSGServiceName(defaultSGName);
				group.ldapProperties = new LDAPProperties();
				group.ldapProperties.baseDN = baseDN;
				group.ldapProperties.filter = searchFilter;
				
				group.setMaxShGroupConcurrency(maxShGroupConcurrency);
				group.setMaxShUserConcurrency(maxShUserConcurrency);
				group.setMaxSgGroupConcurrency(maxSgGroupConcurrency);
				group.setMaxSgUserConcurrency(maxSgUserConcurrency);
				group.setMaxFileTransferSize(maxFileSize);
				
				group.setTwoTier(isTwoTier);
				group.setTwoTierCodeLength(twoTierCodeLength);
				group.setTwoTierEmail(emailSubject, emailBody);
				group.setTwoTierRememberMachine(twoTierRememberMachine);
				group.setRadius(isRadius);
				
				Debugger.info("[Server Config] Loading group " + name);
				Debugger.info("[Server Config] \tCan Install Service = " + allowInstallPersistent);
				Debugger.info("[Server Config] \tAnonymous Login = " + allowAnonymousLogins);
				Debugger.info("[Server Config] \tPassword Authentication = " + isPassword);
				Debugger.info("[Server Config] \tLDAP Authentication = " + isLDAP);
				Debugger.info("[Server Config] \tRADIUS Authentication = " + isRadius);
				Debugger.info("[Server Config] \tGroup SimpleHelp session limit = " + (group.getMaxShGroupConcurrency() < 0 ? "(none)" : group.getMaxShGroupConcurrency()));
				Debugger.info("[Server Config] \tTech SimpleHelp session limit = " + (group.getMaxShUserConcurrency() < 0 ? "(none)" : group.getMaxShUserConcurrency()));
				Debugger.info("[Server Config] \tGroup SimpleGateway session limit = " + (group.getMaxSgGroupConcurrency() < 0 ? "(none)" : group.getMaxSgGroupConcurrency()));
				Debugger.info("[Server Config] \tTech SimpleGateway session limit = " + (group.getMaxSgUserConcurrency() < 0 ? "(none)" : group.getMaxSgUserConcurrency()));
				
				// Legacy ShowMatching and HideMatching tags take priority: when any exist they are
				// converted to filters and CustomerFilter elements are ignored. The same rule
				// applies separately to the machine variants.
				String[] deprecated_shows = null;
				String[] deprecated_hides = null;
				String[] deprecated_machineShows = null;
				String[] deprecated_machineHides = null;
				ArrayList<Element> filters = XML14Util.getChildrenByName(groupElement,"ShowMatching");
				deprecated_shows = new String[filters.size()];
				for(int k = 0; k < filters.size(); k++) {
					Element filter = filters.get(k);
					deprecated_shows[k] = XML14Util.getTextContent(filter).trim();
				}
				ArrayList<Element> filters1 = XML14Util.getChildrenByName(groupElement,"HideMatching");
				deprecated_hides = new String[filters1.size()];
				for(int k = 0; k < filters1.size(); k++) {
					Element filter = filters1.get(k);
					deprecated_hides[k] = XML14Util.getTextContent(filter).trim();
				}
				ArrayList<Element> filters2 = XML14Util.getChildrenByName(groupElement,"ShowMatchingMachines");
				deprecated_machineShows = new String[filters2.size()];
				for(int k = 0; k < filters2.size(); k++) {
					Element filter = filters2.get(k);
					deprecated_machineShows[k] = XML14Util.getTextContent(filter).trim();
				}
				ArrayList<Element> filters3 = XML14Util.getChildrenByName(groupElement,"HideMatchingMachines");
				deprecated_machineHides = new String[filters3.size()];
				for(int k = 0; k < filters3.size(); k++) {
					Element filter = filters3.get(k);
					deprecated_machineHides[k] = XML14Util.getTextContent(filter).trim();
				}
				if(deprecated_shows != null && deprecated_shows.length != 0 || deprecated_hides != null && deprecated_hides.length !=0) {
					// deprecated support filters	
					group.setCustomerFilters(migrateDeprecatedCustomerFilters(deprecated_shows, deprecated_hides));
				}
				else {
					ArrayList<Element> filters4 = XML14Util.getChildrenByName(groupElement, "CustomerFilter");
					CustomerFilter[] customerFilters = new CustomerFilter[filters4.size()];
					for(int k = 0; k < filters4.size(); k++) {
						Element filter = filters4.get(k);
						CustomerFilter customerFilter = new CustomerFilter();
						customerFilter.loadFromXML(filter);
						customerFilters[k] = customerFilter;
					}
					group.setCustomerFilters(customerFilters);
				}
				if(deprecated_machineShows != null && deprecated_machineShows.length != 0 || deprecated_machineHides != null && deprecated_machineHides.length !=0) {
					// deprecated access filters
					group.setMachineFilters(migrateDeprecatedMachineFilters(deprecated_machineShows, deprecated_machineHides));
				}
				else {
					ArrayList<Element> filters4 = XML14Util.getChildrenByName(groupElement, "MachineFilter");
					MachineFilter[] 
					                machineFilters = new MachineFilter[filters4.size()];
					for(int k = 0; k < filters4.size(); k++) {
						Element filter = filters4.get(k);
						MachineFilter machineFilter = new MachineFilter();
						machineFilter.loadFromXML(filter);
						machineFilters[k] = machineFilter;
					}
					group.setMachineFilters(machineFilters);
				}
				
				tmplist.add(group);
			}
			// Assigned only after every group has parsed, so a failure keeps the old array intact.
			groups=new TechGroup[tmplist.size()];
			tmplist.toArray(groups);
		}catch(Exception e) {
			Debugger.error("[Server Config] Error reading <TechnicianGroup> entries");
			e.printStackTrace();
		}

		try {
			// Each technician is parsed in its own try, so a bad entry is logged and skipped while
			// the rest still load.
			ArrayList<TechUser> tmplist=new ArrayList<TechUser>();
			TechUser serverAdminUser = null;
			ArrayList<Element> users= XML14Util.getChildrenByName(root, "Technician");
			for(int i=0;i<users.size();i++) {
				Element user=users.get(i);
				try {
					String name = XML14Util.getTextContent(XML14Util.getChildByName(user, "Name"));
					int id;
					try {
						// A missing or non-numeric ID becomes -1, which migrateSettings later
						// replaces.
						id = Integer.parseInt(XML14Util.getTextContent(XML14Util.getChildByName(user, "ID")));
					}
					catch(Throwable t) {
						id = -1;
					}
					
					String login=XML14Util.getTextContent(XML14Util.getChildByName(user, "Login"));
					String pword=null;
					String email=null;
					boolean allowLocalLogins = true;
					boolean accountEnabled = true;
					Element emailChild=XML14Util.getChildByName(user, "Email");
					if(emailChild != null) {
						email = XML14Util.getTextContent(emailChild);
					}
					// on and off, ignoring case, set the flag, and other text keeps the default of
					// allowed; a technician without a readable password then has local logins
					// forced off regardless.
					Element allowLocalLogin = XML14Util.getChildByName(user,"AllowLocallyAuthenticatedLogin");
					if(allowLocalLogin!=null) {
						String value=XML14Util.getTextContent(allowLocalLogin);
						if(value!=null) {
							if(value.equalsIgnoreCase("on")) allowLocalLogins=true;
							else if(value.equalsIgnoreCase("off")) allowLocalLogins=false;
						}
					}
					pword=getPlaintextOrEncryptedPassword(user, "Password");
					if(pword == null) {
						allowLocalLogins = false;
						Debugger.info("[ServerConfig] Technician " + login + " has no password specific. Local logins have been disabled."); 
					}
					Element accountEnabledElement = XML14Util.getChildByName(user,"Enabled");
					if(accountEnabledElement!=null) {
						String value=XML14Util.getTextContent(accountEnabledElement);
						if(value!=null) {
							if(value.equalsIgnoreCase("on")) accountEnabled=true;
							else if(value.equalsIgnoreCase("off")) accountEnabled=false;
						}
					}

					// An empty login is logged but still accepted; an empty name falls back to the
					// login.
					login=login.trim();
					if(login.length()==0) 
						Debugger.error("[Server Config] Invalid <Technician> entry: <Login> cannot be empty");
					name=name.trim();
					if(name.length()==0) name=login;
					
					TechUser techuser = new TechUser(id, name, login, pword, email, false, allowLocalLogins, accountEnabled);
					
					// Memberships are resolved by exact group name against the groups loaded
					// above; unknown names are dropped and repeated names collapse into one entry.
					ArrayList<Element> groupList =XML14Util.getChildrenByName(user, "GroupMemberOf");
					ArrayList<TechGroup> tempList = new ArrayList<TechGroup>();
					for(int k=0;k<groupList.size();k++) {
						Element filter=groupList.get(k);
						String groupName = XML14Util.getTextContent(filter).trim();
						TechGroup group = getGroupByName(groupName);

						if(group!=null && !tempList.contains(group)) tempList.add(group);
					}
					TechGroup[] groups=new TechGroup[tempList.size()];
					tempList.toArray(groups);
					techuser.setGroups(groups);
					
					String[] deprecated_shows = null;
					String[] deprecated_hides = null;
					String[] deprecated_machineShows = null;
					String[] deprecated_machineHides = null;
					ArrayList<Element> filters = XML14Util.getChildrenByName(user,"ShowMatching");
					deprecated_shows = new String[filters.size()];
					for(int k = 0; k < filters.size(); k++) {
						Element filter = filters.get(k);
						deprecated_shows[k] = XML14Util.getTextContent(filter).trim();
					}
					ArrayList<Element> filters1 = XML14Util.getChildrenByName(user,"HideMatching");
					deprecated_hides = new String[filters1.size()];
					for(int k = 0; k < filters1.size(); k++) {
						Element filter = filters1.get(k);
						deprecated_hides[k] = XML14Util.getTextContent(filter).trim();
					}
					ArrayList<Element> filters2 = XML14Util.getChildrenByName(user,"ShowMatchingMachines");
					deprecated_machineShows = new String[filters2.size()];
					for(int k = 0; k < filters2.size(); k++) {
						Element filter = filters2.get(k);
						deprecated_machineShows[k] = XML14Util.getTextContent(filter).trim();
					}
					ArrayList<Element> filters3 = XML14Util.getChildrenByName(user,"HideMatchingMachines");
					deprecated_machineHides = new String[filters3.size()];
					for(int k = 0; k < filters3.size(); k++) {
						Element filter = filters3.get(k);
						deprecated_machineHides[k] = XML14Util.getTextContent(filter).trim();
					}
					if(deprecated_shows != null && deprecated_shows.length != 0 || deprecated_hides != null && deprecated_hides.length !=0) {
						// deprecated support filters	
						techuser.setCustomerFilters(migrateDeprecatedCustomerFilters(deprecated_shows, deprecated_hides));
					}
					else {
						ArrayList<Element> filters4 = XML14Util.getChildrenByName(user, "CustomerFilter");
						CustomerFilter[] customerFilters = new CustomerFilter[filters4.size()];
						for(int k = 0; k < filters4.size(); k++) {
							Element filter = filters4.get(k);
							CustomerFilter customerFilter = new CustomerFilter();
							customerFilter.loadFromXML(filter);
							customerFilters[k] = customerFilter;
						}
						techuser.setCustomerFilters(customerFilters);
					}
					if(deprecated_machineShows != null && deprecated_machineShows.length != 0 || deprecated_machineHides != null && deprecated_machineHides.length !=0) {
						// deprecated access filters
						techuser.setMachineFilters(migrateDeprecatedMachineFilters(deprecated_machineShows, deprecated_machineHides));
					}
					else {
						ArrayList<Element> filters4 = XML14Util.getChildrenByName(user, "MachineFilter");
						MachineFilter[] 
						                machineFilters = new MachineFilter[filters4.size()];
						for(int k = 0; k < filters4.size(); k++) {
							Element filter = filters4.get(k);
							MachineFilter machineFilter = new MachineFilter();
							machineFilter.loadFromXML(filter);
							machineFilters[k] = machineFilter;
						}
						techuser.setMachineFilters(machineFilters);
					}

					tmplist.add(techuser);
					Debugger.info("[Server Config] Technician User: \"" + techuser.getDefaultName()+ "\" (" + techuser.getLogin() + ")");
				}catch(Exception e) {
					Debugger.error("[Server Config] Invalid <Technician> entry: " + ServerConfig.elementToString(user,true,true));
				}
			}
			// Assigned only after the loop, so an error outside the per-technician try keeps the
			// previous array.
			technicians=new TechUser[tmplist.size()];
			tmplist.toArray(technicians);
		}catch(Exception e) {
			Debugger.error("[Server Config] Error reading <Technician> entries");
		}
		
		remoteCustomersTechPresence=false;
		remoteMachinesTechPresence=false;
		// error records which sub-tag was being read so the catch can name it in the log.
		String error="";
		try {
			ArrayList<Element> pres = XML14Util.getChildrenByName(root, "TechnicianPresenceDialog");
			if(pres.size()>1) {
				Debugger.error("[Server Config] Error reading <TechnicianPresenceDialog> entry - only one <TechnicianPresenceDialog> entry allowed");
			}else if(pres.size()==1){
				Element settings=pres.get(0);
				ArrayList<Element> custChildren = XML14Util.getChildrenByName(settings,"RemoteCustomers");
				if(custChildren.size()>1) {
					Debugger.error("[Server Config] Error reading <RemoteCustomers> entry - only one <RemoteCustomers> entry allowed");
				}else if(custChildren.size()==1) {
					error=" (invalid <RemoteCustomers> tag)";
					String rcust=XML14Util.getTextContent(custChildren.get(0));
					remoteCustomersTechPresence=rcust.equalsIgnoreCase("on");
				}
				ArrayList<Element> techChildren = XML14Util.getChildrenByName(settings,"RemoteMachines");
				if(techChildren.size()>1) {
					Debugger.error("[Server Config] Error reading <RemoteMachines> entry - only one <RemoteMachines> entry allowed");
				}else if(techChildren.size()==1) {
					error=" (invalid <RemoteMachines> tag)";
					String rmach=XML14Util.getTextContent(techChildren.get(0));
					remoteMachinesTechPresence=rmach.equalsIgnoreCase("on");
				}
			}
		}catch(Exception e) {
			Debugger.error("[Server Config] Error reading <TechnicianPresenceDialog> entry"+error);
		}


		// error1 is updated before each required SMTP tag is read, so the catch names the tag that
		// failed; fields read before the failure keep their new values, and emailSettingsEnabled
		// stays true.
		String error1="";
		try {
			ArrayList<Element> email = XML14Util.getChildrenByName(root, "EmailSettings");
			if(email.size()>1) {
				Debugger.error("[Server Config] Error reading <EmailSettings> entry - only one <EmailSettings> entry allowed");
			}else if(email.size()==1){
				emailSettingsEnabled = true;
				Element settings=email.get(0);
				try {
					// DateFormat is optional: a missing tag throws inside this try and is ignored,
					// and an invalid pattern is logged but still stored.
					dateFormat = XML14Util.getTextContent(XML14Util.getChildrenByName(settings, "DateFormat").get(0));
					try {
						String example=MasterLog.setDateFormat(dateFormat);
						Debugger.info("[Server Config] Email log date format: (sample) "+example);
					} catch (Exception e) {
						Debugger.error("[Server Config] Email log date format invalid: " + dateFormat + " (" + e.getMessage() + ")");
					}
				}catch(Throwable e) {
				}
				
				error1=" (invalid or missing <SmtpHost> tag)";
				smtpHost = XML14Util.getTextContent(XML14Util.getChildByName(settings, "SmtpHost"));
				error1=" (invalid or missing <SmtpPort> tag)";
				String porty = XML14Util.getTextContent(XML14Util.getChildByName(settings, "SmtpPort"));
				smtpPort=Integer.parseInt(porty);
				
				// Authentication is reset on each load and turned on only by an SmtpUser element;
				// the password may come from SmtpPass or SecureSmtpPass.
				this.smtpUser = "";
				this.smtpPassword = "";
				this.smtpAuthentication = false;
				
				if (XML14Util.getChildByName(settings, "SmtpUser")!=null) {
					this.smtpAuthentication = true;
					error1=" (invalid or missing <SmtpUser> tag)";
					this.smtpUser = XML14Util.getTextContent(XML14Util.getChildByName(settings, "SmtpUser"));
					error1=" (invalid or missing <SmtpPass> tag)";
					this.smtpPassword = getPlaintextOrEncryptedPassword(settings, "SmtpPass");
				}
				
				error1=" (invalid or missing <SmtpFromEmail> tag)";
				this.smtpFromEmail = XML14Util.getTextContent(XML14Util.getChildByName(settings, "SmtpFromEmail"));
				error1=" (invalid or missing <SmtpFromName> tag)";
				this.smtpFromName = XML14Util.getTextContent(XML14Util.getChildByName(settings, "SmtpFromName"));
				error1=" (invalid or missing <SmtpTLS> tag)";
				// Only on, ignoring case, enables TLS or SSL; any other text disables it.
				smtpTLS=XML14Util.getTextContent(XML14Util.getChildByName(settings, "SmtpTLS")).equalsIgnoreCase("on");
				error1=" (invalid or missing <SmtpSSL> tag)";
				smtpSSL=XML14Util.getTextContent(XML14Util.getChildByName(settings, "SmtpSSL")).equalsIgnoreCase("on");
				
				/**
				 * New emails properties can be set as follows: <EmailProperty>
				 * <Key>mail.sender</Key> <Value>support@example.com</Value>
				 * </EmailProperty>
				 */
				this.emailProperties = new java.util.Properties();
				// Each EmailProperty with both Key and Value becomes an extra mail session
				// property, and entries missing either are skipped. The local list shadows the
				// emailProperties field, which is why the field is reached through this.
				ArrayList<Element> emailProperties = XML14Util.getChildrenByName(settings, "EmailProperty");
				if(emailProperties!=null) {
					for(int i=0;i<emailProperties.size();i++) {
					    Element element = emailProperties.get(i);
					    String key = XML14Util.getTextContent(XML14Util.getChildByName(element, "Key"));
					    String value = XML14Util.getTextContent(XML14Util.getChildByName(element, "Value"));
					    if(key != null && value != null) {
					    	this.emailProperties.put(key, value);
					    }
					}
				}

				error1="";
				Debugger.info("[Server Config] Email Settings: " + smtpHost + ":" + smtpPort + " ("+(smtpAuthentication?"authenticated":"not authenticated")+") (" + (smtpSSL?"SSL":"no SSL")+") ("+(smtpTLS?"TLS":"no TLS")+")");
			}
		}catch(Exception e) {
			Debugger.error("[Server Config] Error reading <EmailSettings> entry"+error1);
		}
		
		
		try {
			// Templates are reloaded on every configuration load; a failure is logged and the rest
			// of the file still loads.
			Templates.loadTemplates();
		}catch(Exception e) {
			Debugger.error("[Server Config] Error reading Email Templates "+e);
		}

		// An absent element turns every legacy technician logging flag off. A present one without
		// WhatToLog turns all six event types on, unlike the customer log below, where a missing
		// WhatToLog turns them off.
		try {
			ArrayList<Element> email = XML14Util.getChildrenByName(root, "TechnicianActivityLog");
			if(email.size()>1) {
				Debugger.error("[Server Config] Error reading <TechnicianActivityLog> entry - only one <TechnicianActivityLog> entry allowed");
			}else if(email.size()==0){
				deprecated_logTechEmail=false;
				deprecated_logTechEmailAddress=null;
				deprecated_logFilePerTech=false;
				deprecated_logTechToFile=false;
				deprecated_logTechLogins=false;
				deprecated_logTechLogouts=false;
				deprecated_logTechJoins=false;
				deprecated_logTechLeaves=false;
				deprecated_logTechRemoteJoins=false;
				deprecated_logTechRemoteLeaves=false;
			}else if(email.size()==1){
				Element settings=email.get(0);
				Element child = XML14Util.getChildByName(settings, "LogToFile");
				if(child!=null && XML14Util.getTextContent(child).equalsIgnoreCase("on")) {
    				deprecated_logTechToFile = true;
					Debugger.info("[Server Config] Logging technician activity to one file");
				}else {
					deprecated_logTechToFile = false;
				}

				child = XML14Util.getChildByName(settings, "LogToFilePerTechnician");
				if(child!=null && XML14Util.getTextContent(child).equalsIgnoreCase("on")) {
					deprecated_logFilePerTech = true;
					Debugger.info("[Server Config] Logging technician activity to file per technician");
				}else {
					deprecated_logFilePerTech = false;
				}

				// A LogToEmail element enables email even with empty text; migrateSettings
				// converts it only when the address is non-empty.
				child = XML14Util.getChildByName(settings, "LogToEmail");
				if(child!=null) {
					deprecated_logTechEmail = true;
					deprecated_logTechEmailAddress = XML14Util.getTextContent(child);
					Debugger.info("[Server Config] Logging technician activity to email address "+ deprecated_logTechEmailAddress);
				}else {
					deprecated_logTechEmail = false;
					deprecated_logTechEmailAddress = "";
				}
				
				child = XML14Util.getChildByName(settings, "WhatToLog");
				if(child!=null) {
					Element childchild = XML14Util.getChildByName(child, "Logins");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
        				deprecated_logTechLogins = true;
    					Debugger.info("[Server Config] Logging technician login activity");
					}else {
						deprecated_logTechLogins = false;
					}

					childchild = XML14Util.getChildByName(child, "Logouts");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
        				deprecated_logTechLogouts = true;
    					Debugger.info("[Server Config] Logging technician logout activity");
					}else {
						deprecated_logTechLogouts = false;
					}

					childchild = XML14Util.getChildByName(child, "JoinCustomer");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
        				deprecated_logTechJoins = true;
    					Debugger.info("[Server Config] Logging technician join customer activity");
					}else {
						deprecated_logTechJoins = false;
					}

					childchild = XML14Util.getChildByName(child, "LeaveCustomer");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
        				deprecated_logTechLeaves = true;
    					Debugger.info("[Server Config] Logging technician leave customer activity");
					}else {
						deprecated_logTechLeaves = false;
					}
					
					childchild = XML14Util.getChildByName(child, "JoinRemote");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
        				deprecated_logTechRemoteJoins = true;
    					Debugger.info("[Server Config] Logging technician join remote activity");
					}else {
						deprecated_logTechRemoteJoins = false;
					}
					
					childchild = XML14Util.getChildByName(child, "LeaveRemote");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
        				deprecated_logTechRemoteLeaves = true;
    					Debugger.info("[Server Config] Logging technician leave remote activity");
					}else {
						deprecated_logTechRemoteLeaves = false;
					}
				}else {
					deprecated_logTechLogins=true;
					deprecated_logTechLogouts=true;
					deprecated_logTechJoins=true;
					deprecated_logTechLeaves=true;
					deprecated_logTechRemoteJoins=true;
					deprecated_logTechRemoteLeaves=true;
				}
			}
		}catch(Exception e) {
			Debugger.error("[Server Config] Error reading <TechnicianActivityLog> entry");
		}
		
		try {
			// The customer log mirrors the technician one and reuses the LogToFilePerTechnician
			// tag name for its per-file flag; a missing LogToEmail here leaves the previous
			// address untouched.
			ArrayList<Element> email = XML14Util.getChildrenByName(root, "CustomerActivityLog");
			if(email.size()>1) {
				Debugger.error("[Server Config] Error reading <CustomerActivityLog> entry - only one <CustomerActivityLog> entry allowed");
			}else if(email.size()==0){
				deprecated_logCustEmail=false;
				deprecated_logCustEmailAddress=null;
				deprecated_logFilePerCust=false;
				deprecated_logCustToFile=false;
				deprecated_logCustJoinQueue=false;
				deprecated_logCustLeaveQueue=false;
				deprecated_logCustJoins=false;
				deprecated_logCustLeaves=false;
			}else if(email.size()==1){
				Element settings=email.get(0);
				Element child = XML14Util.getChildByName(settings, "LogToFile");
				if(child!=null && XML14Util.getTextContent(child).equalsIgnoreCase("on")) {
    				deprecated_logCustToFile = true;
					Debugger.info("[Server Config] Logging queue activity to one file");
				}else {
					deprecated_logCustToFile = false;
				}

				child = XML14Util.getChildByName(settings, "LogToFilePerTechnician");
				if(child!=null && XML14Util.getTextContent(child).equalsIgnoreCase("on")) {
					deprecated_logFilePerCust = true;
					Debugger.info("[Server Config] Logging queue activity to file per technician");
				}else {
					deprecated_logFilePerCust = false;
				}

				child = XML14Util.getChildByName(settings, "LogToEmail");
				if(child!=null) {
					deprecated_logCustEmail = true;
					deprecated_logCustEmailAddress = XML14Util.getTextContent(child);
					Debugger.info("[Server Config] Logging queue activity to email address "+ deprecated_logCustEmailAddress);
				}else {
					deprecated_logCustEmail = false;
				}

				child = XML14Util.getChildByName(settings, "WhatToLog");
				if(child!=null) {
					Element childchild = XML14Util.getChildByName(child, "JoinQueue");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
        				deprecated_logCustJoinQueue = true;
    					Debugger.info("[Server Config] Logging queue join activity");
					}else {
						deprecated_logCustJoinQueue = false;
					}

					childchild = XML14Util.getChildByName(child, "LeaveQueue");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
        				deprecated_logCustLeaveQueue = true;
    					Debugger.info("[Server Config] Logging queue leave activity");
					}else {
						deprecated_logCustLeaveQueue = false;
					}

					childchild = XML14Util.getChildByName(child, "JoinTechnician");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
        				deprecated_logCustJoins = true;
    					Debugger.info("[Server Config] Logging queue technician join activity");
					}else {
						deprecated_logCustJoins = false;
					}

					childchild = XML14Util.getChildByName(child, "LeaveTechnician");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
        				deprecated_logCustLeaves = true;
    					Debugger.info("[Server Config] Logging queue leave technician activity");
					}else {
						deprecated_logCustLeaves = false;
					}
				}else {
					deprecated_logCustJoinQueue=false;
					deprecated_logCustLeaveQueue=false;
					deprecated_logCustJoins=false;
					deprecated_logCustLeaves=false;
				}
			}
		}catch(Exception e) {
			Debugger.error("[Server Config] Error reading <CustomerActivityLog> entry");
		}
		
		try {
			// A StatusPage element enables the page, and IncludeMachines must read on or machines
			// are excluded. An invalid restriction throws ServerStartFailureException, which the
			// enclosing catch turns into a logged error, and an empty restriction list is stored
			// as null.
			ArrayList<Element> status = XML14Util.getChildrenByName(root, "StatusPage");
			if(status.size()>1) {
				Debugger.error("[Server Config] Error reading <StatusPage> entry - only one <StatusPage> entry allowed");
			}else if(status.size()==1){
				Element settings=status.get(0);
				statusPage = true;
				statusPageIncludeMachines = true;
				Element childchild = XML14Util.getChildByName(settings, "IncludeMachines");
				if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
    				statusPageIncludeMachines = true;
					Debugger.info("[Server Config] Including machines in status pages");
				}else {
					statusPageIncludeMachines = false;
				}
				ArrayList<Element> restrictions = XML14Util.getChildrenByName(settings, "StatusPageRestriction");
				statusPageRestrictions = new PatternWrapper[restrictions.size()];
				StringBuffer sb=new StringBuffer();
				int k=0;
				while(k < restrictions.size()) {
					Element restrict=restrictions.get(k);
					try {
						statusPageRestrictions[k] = new PatternWrapper(XML14Util.getTextContent(restrict).trim(), false);
						sb.append("\t(Allowed Network) " + XML14Util.getTextContent(restrict).trim() +"\n");
					}catch(Exception e) {
						throw new ServerStartFailureException("Invalid StatusPageRestriction: "+XML14Util.getTextContent(restrict),e);
					}
					k++;
				}
				if(statusPageRestrictions.length==0) {
					statusPageRestrictions=null;
				}else {
					Debugger.info("[Server Config] Status Page Restrictions:\n"+sb);
				}
			}
		}catch(Exception e) {
			Debugger.error("[Server Config] Error reading <StatusPage> entry");
		}
		
    // A RadiusPort that is missing or not a number prints a stack trace and keeps the current
    // port; the other values are null when their tags are absent.
    try {
      ArrayList<Element> radius = XML14Util.getChildrenByName(root, "RadiusAuthentication");
      if(radius.size()>1) {
        Debugger.error("[Server Config] Error reading <RadiusAuthentication> entry - only one <RadiusAuthentication> entry allowed");
      }else if(radius.size()==1){
        Element settings=radius.get(0);

        radiusEnable=true;
        radiusHostname=XML14Util.getChildText(settings,"RadiusHostname",null);
        radiusAuthProtocol=XML14Util.getChildText(settings,"RadiusAuthenticationProtocol",null);
        try { radiusPort=Integer.parseInt(XML14Util.getChildText(settings,"RadiusPort",null)); } catch(Throwable t) { t.printStackTrace(); }
        radiusSecret=XML14Util.getChildText(settings,"RadiusSecret",null);
      }
    }catch(Exception e) {
      Debugger.error("[Server Config] Error reading <RadiusAuthentication> entry");
    }

    // LDAPHostname and LDAPPort must each appear exactly once, and other counts log an error and
    // keep the previous value. UseSSL without TrustKeyStore only logs an error; SSL stays enabled.
    try {
      ArrayList<Element> ldap = XML14Util.getChildrenByName(root, "LDAPAuthentication");
			if(ldap.size()>1) {
				Debugger.error("[Server Config] Error reading <LDAPAuthentication> entry - only one <LDAPAuthentication> entry allowed");
			}else if(ldap.size()==1){
				Element settings=ldap.get(0);

				ldapEnable=true;

				ArrayList<Element> hostname = XML14Util.getChildrenByName(settings, "LDAPHostname");
				ArrayList<Element> port = XML14Util.getChildrenByName(settings, "LDAPPort");
			        ArrayList<Element> authenticationMechanism = XML14Util.getChildrenByName(settings, "AuthenticationMechanism");
				ArrayList<Element> useSSL = XML14Util.getChildrenByName(settings, "UseSSL");
				ArrayList<Element> trustStore = XML14Util.getChildrenByName(settings, "TrustKeyStore");
				Element childchild = XML14Util.getChildByName(settings, "LDAPUsername");
				if (childchild!=null) ldapUsername=XML14Util.getTextContent(childchild);
				ldapPassword=getPlaintextOrEncryptedPassword(settings, "LDAPPassword");

				if(hostname.size()==0) 
					Debugger.error("[Server Config] Invalid <LDAPAuthentication> entry: <LDAPHostname> cannot be empty");
				else if(hostname.size()>1) 
					Debugger.error("[Server Config] Invalid <LDAPAuthentication> entry: only one <LDAPHostname> entry allowed");
				else {
					ldapHostname = XML14Util.getTextContent(hostname.get(0));
					Debugger.info("[Server Config] LDAP Authentication Server = "+ldapHostname);
				}
				if(port.size()==0) 
					Debugger.error("[Server Config] Invalid <LDAPAuthentication> entry: <LDAPPort> cannot be empty");
				else if(port.size()>1) 
					Debugger.error("[Server Config] Invalid <LDAPAuthentication> entry: only one <LDAPPort> entry allowed");
				else {
					String portString = XML14Util.getTextContent(port.get(0));
					try {
						ldapPort=Integer.parseInt(portString);
					}catch(Throwable t) {
						Debugger.error("[Server Config] Invalid <LDAPAuthentication> entry: <LDAPPort> must be a valid integer");
					}
					Debugger.info("[Server Config] LDAP Authentication Port = "+ldapPort);
				}
				if(authenticationMechanism.size()>0) {
				    this.ldapAuthentication = XML14Util.getTextContent(authenticationMechanism.get(0));
				    if(ldapAuthentication!=null) {
					ldapAuthentication=ldapAuthentication.trim();
				    }
				}
				if(useSSL.size()>0) {
					this.ldapEnableSSL = true;
					if(trustStore.size()>0) {
						ldapTrustKeyStore = XML14Util.getTextContent(trustStore.get(0));
						if(ldapTrustKeyStore!=null) {
							ldapTrustKeyStore=ldapTrustKeyStore.trim();
						}
					}
					else {
						Debugger.error("[Server Config] Invalid <LDAPAuthentication> entry: <TrustKeyStore> must be specified if SSL is used");
					}
				}
				Debugger.info("[Server Config] LDAP Server Configured: " + (ldapAuthentication != null ? "'" + ldapAuthentication + "' " : "")+ "LDAP Authentication on " + ldapHostname + ":" + ldapPort + (ldapEnableSSL ? " using SSL with keystore location " + ldapTrustKeyStore : ""));
			}
		}catch(Exception e) {
			Debugger.error("[Server Config] Error reading <LDAPAuthentication> entry");
		}

		// Legacy IP tags are gathered first; they are used only when the Port tags also yield a
		// port list.
		ArrayList<Element> children=XML14Util.getChildrenByName(root, "IP");
		String[] oldIPs = new String[children.size()];
		for(int i=0;i<children.size();i++) {
			Element child = children.get(i);
			oldIPs[i]=XML14Util.getTextContent(child).trim();
		}
		if(oldIPs.length==0) {
			oldIPs=null;
		}
        children=XML14Util.getChildrenByName(root, "IpPort");
        ipPortPairsList=new String[children.size()];
        for(int i=0;i<children.size();i++) {
            Element child = children.get(i);
            ipPortPairsList[i]=XML14Util.getTextContent(child).trim();
        }
        if(ipPortPairsList.length==0) {
            ipPortPairsList=null;
        }

		// An Auto port sets portList to null and stops reading Port tags; an invalid number is
		// logged and leaves 0 in that slot.
		children=XML14Util.getChildrenByName(root, "Port");
		portList=new int[children.size()];
		for(int i=0;i<children.size();i++) {
			Element child = children.get(i);
			try {
			    if(XML14Util.getTextContent(child).trim().equalsIgnoreCase("Auto")) {
			        portList=null;
			        break;
			    }
				portList[i] = Integer.parseInt(XML14Util.getTextContent(child).trim());
			}catch(Exception e) {
				Debugger.error("[Server Config] Invalid TechServer port: " + XML14Util.getTextContent(child));
			}
		}
		if(oldIPs != null && portList != null) {
            ArrayList<String> list = new ArrayList<String>();
		    Arrays.sort(oldIPs);
		    Arrays.sort(portList);
		    Debugger.info("[Server Config] Found old-style IP tags, converting...");
		    for(int i=0;i<oldIPs.length;i++) {
	            for(int p=0;p<portList.length;p++) {
		            String ipPort = oldIPs[i] + ":" + portList[p];
		            list.add(ipPort);
		            Debugger.info("[Server Config] Conversion added " + ipPort);			        
			    }
		    }
            ipPortPairsList = new String[list.size()];
            list.toArray(ipPortPairsList);
            ipList = null;
		}
        // When pairs exist, the lists rebuilt here replace the Port-tag ports; with no pairs,
        // ipList becomes null.
        recreateIpAndPortLists();
        
		if(ipList != null) {
    		for(int i=0;i<ipList.length;i++) {
    			Debugger.info("[Server Config] IP Used "+(1+i)+"/"+ipList.length+" = " + ipList[i]);
    		}
  		} else {
            Debugger.info("[Server Config] No specific IP:Port combinations used, will bind to all IPs");
		}
		if(portList!=null) for(int i=0;i<portList.length;i++) {
			Debugger.info("[Server Config] Port Used "+(1+i)+"/"+portList.length+" = " + portList[i]);
		}

		try {
			// Only the tech comment, skip and customer email detail settings are saved again; the
			// other session summary flags go into deprecated fields only.
			ArrayList<Element> sessionSummaryChildren = XML14Util.getChildrenByName(root, "SessionSummary");
			if(sessionSummaryChildren.size()>1) {
				Debugger.error("[Server Config] Error reading <SessionSummary> entry - only one <SessionSummary> entry allowed");
			}else if(sessionSummaryChildren.size()==1){
				Element settings=sessionSummaryChildren.get(0);
				deprecated_sessionSummaryEnabled = true;
				Element childchild = XML14Util.getChildByName(settings, "IncludeTechComments");
				if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
    				sessionSummaryTechComment = true;
					Debugger.info("[Server Config] Technician Comments Enabled");
				}else {
					sessionSummaryTechComment = false;
				}
				childchild = XML14Util.getChildByName(settings, "SkipAllowed");
				if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
    				sessionSummaryAllowSkip = true;
					Debugger.info("[Server Config] Session Summary Skip Allowed");
				}else {
					sessionSummaryAllowSkip = false;
				}
				childchild = XML14Util.getChildByName(settings, "IncludeChat");
				if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
    				deprecated_sessionSummaryChat = true;
					Debugger.info("[Server Config] Session Chat Summary Enabled");
				}else {
					deprecated_sessionSummaryChat = false;
				}
				childchild = XML14Util.getChildByName(settings, "IncludeCustomerDetails");
				if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
    				deprecated_sessionSummaryCustomer = true;
					Debugger.info("[Server Config] Session Customer Details Summary Enabled");
				}else {
					deprecated_sessionSummaryCustomer = false;
				}
				
				ArrayList<Element> emailList = XML14Util.getChildrenByName(settings, "EmailSummary");
				if(emailList.size()>0) {
					Element email = emailList.get(0);
					deprecated_sessionSummaryEmailEnabled = true;
					childchild = XML14Util.getChildByName(email, "Email");
					if(childchild!=null) {
	    				deprecated_sessionSummaryArbEmail = true;
						deprecated_sessionSummaryArbEmailAddress = XML14Util.getTextContent(childchild);
						Debugger.info("[Server Config] Session Summary Email Enabled: '" + deprecated_sessionSummaryArbEmailAddress+"'");
					}else {
						deprecated_sessionSummaryArbEmail = false;
					}
					childchild = XML14Util.getChildByName(email, "TechnicianEmail");
					if(childchild!=null && XML14Util.getTextContent(childchild).equalsIgnoreCase("on")) {
	    				deprecated_sessionSummaryEmailTech = true;
						Debugger.info("[Server Config] Session Technician Email Enabled.");
					}else {
						deprecated_sessionSummaryEmailTech = false;
					}
					childchild = XML14Util.getChildByName(email, "CustomerEmailDetail");
					if(childchild!=null) {
	    				sessionSummaryCustEmail = true;
	    				sessionSummaryEmailCustDetail =  XML14Util.getTextContent(childchild);
						Debugger.info("[Server Config] Session Customer Email Enabled: Detail '"+ sessionSummaryEmailCustDetail +"'");
					}else {
						sessionSummaryCustEmail = false;
					}		    						    				
				}else {
					deprecated_sessionSummaryEmailEnabled = false;
				}
			}else {
				deprecated_sessionSummaryEnabled = false;
			}
		}catch(Exception e) {
			Debugger.error("[Server Config] Invalid SessionSummary Entry");
		}
		
		// Absent tags give null strings, which appendXmlTag omits on save, and true for the three
		// booleans.
		endOfSessionOption = getElementContentsAsString(root,"EndOfSessionOption");
		endOfSessionURL = getElementContentsAsString(root,"EndOfSessionURL");
		endOfSessionURLSupport = getElementContentsAsBoolean(root,"EndOfSessionURLSupport",true);
		endOfSessionURLAccess = getElementContentsAsBoolean(root,"EndOfSessionURLAccess",true);
		elevateSupportSessions = getElementContentsAsBoolean(root,"WindowsElevation",true);
		
		StringBuffer sb=new StringBuffer();
		// Unlike the status page restrictions, an invalid pattern here is not caught, so
		// ServerStartFailureException leaves loadConfig before the remaining sections run.
		ArrayList<Element> children3 = XML14Util.getChildrenByName(root, "TechRestriction");
		techRestrictions = new PatternWrapper[children3.size()];
		int i=0;
		while(i<children3.size()) {
			Element child=children3.get(i);
			try {
				techRestrictions[i] = new PatternWrapper(XML14Util.getTextContent(child).trim(), false);
				sb.append("\t(Allowed Network) " + XML14Util.getTextContent(child).trim() +"\n");
			}catch(Exception e) {
				throw new ServerStartFailureException("Invalid TechRestriction: "+XML14Util.getTextContent(child),e);
			}
			i++;
		}
		if(techRestrictions.length==0) {
			techRestrictions=null;
		}else {
			Debugger.info("[Server Config] Technician Client Network Restrictions:\n"+sb);
		}
			
		// Text other than on disables info output for the whole process through
		// Debugger.PRINT_INFO; on sets logInfo but does not turn PRINT_INFO back on, and a missing
		// tag changes neither.
		ArrayList<Element> children4 = XML14Util.getChildrenByName(root, "LogInfo");
		if (children4.size()>0) {
		    Element node = children4.get(0);
			if (XML14Util.getTextContent(node).trim().equalsIgnoreCase("on")) {
				logInfo=true;
			} else {
				Debugger.info("[Server Config] INFO level logging disabled");
				Debugger.PRINT_INFO = false;	
		        logInfo=false;
			}
		}
		// The customer password is trimmed and kept as plain text; printConfig writes it back
		// unencrypted.
		children4 = XML14Util.getChildrenByName(root, "CustomerAuthentication");
		if (children4.size()>0) {
			Element node = children4.get(0);
		    
            ArrayList<Element> children5=XML14Util.getChildrenByName(node, "CustomerPassword");
            if (children5.size()>0) {
                Element passwordNode = children5.get(0);
                String password = XML14Util.getTextContent(passwordNode).trim();

                Debugger.info("[Server Config] Customer authentication password enabled");
                enabledQueuePassword = true;
                queuePassword = password;
            } else {
                enabledQueuePassword = false;
            }

		}
		else {
		    enabledQueuePassword = false;
		}

		// Always a fresh list, so machines blocked through addBlockedMachine but not saved are
		// dropped on reload; entries follow file order.
		blockedRemoteAccessMachines = new ArrayList<ServerConfig.BlockedRemoteMachine>();
		ArrayList<Element> children6 = XML14Util.getChildrenByName(root, "BlockedRemoteMachine");
		if(children6.size()>0) {
			for(Element e : children6){
				BlockedRemoteMachine blockedMachine = new BlockedRemoteMachine();
				blockedMachine.machineID = getElementContentsAsString(e,"ID");
				blockedMachine.name = MachineName.extractFromNameWithGroup(getElementContentsAsString(e,"Name"));
				blockedRemoteAccessMachines.add(blockedMachine);
			}
		}
		
		/* load configured messenger route map (if any) */
		Element messengerRouteMapElement = XML14Util.getChildByName(root,"SecureMessengerRouteMapSize");
		// A parse failure only prints a message and keeps the current value, 10000 on a fresh
		// object; MachineTimeoutMS below behaves the same with its 30000 default.
		if(messengerRouteMapElement != null) {
			String textContent = XML14Util.getTextContent(messengerRouteMapElement);
			try {
				this.secureMessengerRouteMapSize = Integer.parseInt(textContent);
			}
			catch(Throwable t) {
				System.out.println("[ServerConfig] Unable to parse SecureMessengerRouteMapSize from " + textContent);
			}
		}
		Element machineTimeoutParent = XML14Util.getChildByName(root,"MachineTimeoutMS");
		if(machineTimeoutParent != null) {
			String textContent = XML14Util.getTextContent(machineTimeoutParent);
			try {
				defaultMachineTimeoutMS = Integer.parseInt(textContent);
			}
			catch(Throwable t) {
				System.out.println("[ServerConfig] Unable to parse MachineTimeoutMS setting of " + textContent);
			}
		}
		this.failoverCheckURL = XML14Util.getChildText(root,"FailOverCheckURL",null);
		this.condenserForURL = XML14Util.getChildText(root,"CondenserForURL",null);
		
		{
			this.uPnPPortForwardingEnabled = false; // default disabled
			// Only the first UPnPPortForwarding element counts, and its trimmed text must be on,
			// ignoring case.
			ArrayList<Element> portForwardChildren = XML14Util.getChildrenByName(root, "UPnPPortForwarding");
			if(portForwardChildren.size()>0) {
				Element node = portForwardChildren.get(0);
				if (XML14Util.getTextContent(node).trim().equalsIgnoreCase("on")) {
					this.uPnPPortForwardingEnabled =true;
				}
			}
		}

		// Each LogMapping that loads is queued in deprecated_logMappings, and failures are logged
		// at info level and skipped; migrateSettings later moves the queue into the alert
		// registry.
		Element loggingConfigParent = XML14Util.getChildByName(root,"LoggingConfiguration");
		if(loggingConfigParent != null) {
			ArrayList<Element> loggingChildren = XML14Util.getChildrenByName(loggingConfigParent, "LogMapping");
			ArrayList<LogMapping> mappings = new ArrayList<LogMapping>();
			for(int i1=0;i1<loggingChildren.size();i1++) {
				Element child = loggingChildren.get(i1);
				try {
					LogMapping logMapping = LogMappingImpl.loadFromXML(child,Language.DEFLANG);
					mappings.add(logMapping);
				}
				catch(Throwable t) {
					Debugger.info("[ServerConfig] Unable to load log mapping.");
					t.printStackTrace();
				}
			}

			LogMappingImpl[] result = new LogMappingImpl[mappings.size()];
			mappings.toArray(result);
			deprecated_logMappings = result;
		}
				
	}

	/**
	 * Hide filters come first, then show filters, with every asterisk removed from the text.
	 * Example: shows *acme* and hides test give a hide filter for test followed by a show filter
	 * for acme.
	 */
	private MachineFilter[] migrateDeprecatedMachineFilters(String[] deprecated_machineShows, String[] deprecated_machineHides) {
		MachineFilter[] 
		                filters = new MachineFilter[deprecated_machineShows.length+deprecated_machineHides.length];
		int index=0;
		for(String f : deprecated_machineHides) {
			f=f.replace("*","");
			filters[index++] = new MachineFilter(false,"Filter_Details",2,f);
		}
		for(String f : deprecated_machineShows) {
			f=f.replace("*","");
			filters[index++] = new MachineFilter(true,"Filter_Details",2,f);
		}
		return filters;
	}

	/**
	 * Same conversion as migrateDeprecatedMachineFilters, producing customer filters; both arrays
	 * must be non-null.
	 */
	private CustomerFilter[] migrateDeprecatedCustomerFilters(String[] deprecated_shows, String[] deprecated_hides) {
		CustomerFilter[] filters = new CustomerFilter[deprecated_shows.length+deprecated_hides.length];
		int index=0;
		for(String f : deprecated_hides) {
			f=f.replace("*","");
			filters[index++] = new CustomerFilter(false,"Filter_Details",2,f);
		}
		for(String f : deprecated_shows) {
			f=f.replace("*","");
			filters[index++] = new CustomerFilter(true,"Filter_Details",2,f);
		}
		return filters;
	}

	/**
	 * Renders first, then truncates and rewrites the whole file as UTF-8; an exception while
	 * opening or writing propagates, and the stream is closed in every case.
	 */
	public void saveToConfig(File file) throws IOException {
		synchronized(SAVE_LOCK) {
			String config = printConfig();
			FileOutputStream fout=new FileOutputStream(file);
			try {
				fout.write(config.getBytes("UTF8"));
				fout.flush();
			} finally {
				fout.close();
			}
		}
	}
	
	/**
	 * Defaults to one tab of indentation and no attributes.
	 */
	private void appendXmlTag(StringBuffer sb, String tag, String contents) {
		appendXmlTag(sb,tag,contents,1,null,null);
	}
	
	private void appendXmlTag(StringBuffer sb, String tag, String contents, int tabs) {
		appendXmlTag(sb,tag,contents,tabs,null,null);
	}
	
	/**
	 * Writes nothing for null contents, a self-closing tag for empty contents, and otherwise
	 * escapes the five XML special characters. An attribute with a null value is written as a bare
	 * name. Example: tag Port with contents 80 and one tab gives a tab, then Port 80 wrapped in
	 * open and close tags, then a newline.
	 */
	private void appendXmlTag(StringBuffer sb, String tag, String contents, int tabs, String[] attNames, String[] attValues) {
		if(contents==null) return;
		for(int i=0;i<tabs;i++) sb.append('\t');
		sb.append("<").append(tag);
		if(attNames!=null) {
			for(int i=0;i<attNames.length;i++) {
				String attName = attNames[i];
				String attValue = attValues[i];
				if(attValue!=null) {
					sb.append(" ").append(attName).append("=\"").append(XML14Util.escape(attValue)).append("\"");
				}
				else {
					sb.append(" ").append(attName);
				}
			}
		}
		if(contents==null || contents.length()==0) {
			sb.append("/>\n");
		} else {
			sb.append(">");
			for(char c : contents.toCharArray()) {
				if(c=='&') sb.append("&amp;");
				else if(c=='<') sb.append("&lt;");
				else if(c=='>') sb.append("&gt;");
				else if(c=='"') sb.append("&quot;");
				else if(c=='\'') sb.append("&apos;");
				else sb.append(c);
			}
			sb.append("</").append(tag).append(">\n");
		}
	}

	/**
	 * Writes the saved header comment, one root tag and then the sections in a fixed order.
	 * Server, keystore, group, technician, SMTP and LDAP passwords are written only in encrypted
	 * Secure form. Legacy logging settings, log mappings and the deprecated session summary flags
	 * are not written, so loadConfig reads them only from older files.
	 */
	public String printConfig() {
		StringBuffer buffer = new StringBuffer();
		if(comment!=null) buffer.append(comment).append("\n");
		if (simplehelp) buffer.append("<SimpleHelp>\n");
		else if (simplegateway) buffer.append("<SimpleGateway>\n");
		else buffer.append("<SimpleSuite>\n");
		buffer.append("\t<ServerFeatures>\n");
		if(enabledRemoteAccess) {
			appendXmlTag(buffer, "RemoteAccess", "on", 2);
		}
		else{
			appendXmlTag(buffer, "RemoteAccess", "off", 2);
		}
		if(enabledRemoteSupport) {
			appendXmlTag(buffer, "RemoteSupport", "on", 2);
		}
		else{
			appendXmlTag(buffer, "RemoteSupport", "off", 2);
		}
		if(enabledPresentation) {
			appendXmlTag(buffer, "Presentation", "on", 2);
		}
		else{
			appendXmlTag(buffer, "Presentation", "off", 2);
		}
		if(enabledMobileAccess) {
			appendXmlTag(buffer, "MobileAccess", "on", 2);
		}
		else{
			appendXmlTag(buffer, "MobileAccess", "off", 2);
		}
		if(enabledServiceRecovery) {
			appendXmlTag(buffer, "ServiceRecovery", "on", 2);
		}
		else{
			appendXmlTag(buffer, "ServiceRecovery", "off", 2);
		}
		buffer.append("\t</ServerFeatures>\n");
		// Detail fields are written only when set, so a null keeps DetailsList out of the file and
		// migrateSettings rebuilds them on the next start.
		if(this.detailFields != null) {
			buffer.append(CUIFieldRepository.fieldsToXML(detailFields,1));
		}
		if (logInfo) appendXmlTag(buffer, "LogInfo", "On");

		if (serverPassword!=null) {
			appendXmlTag(buffer, "SecurePassword", encryptPass(serverPassword));
		}
		// The keystore block is skipped unless both passwords exist; StoreType inside it is then
		// written only when keystoreType is non-null.
		if (keystoreStorePassword!=null && keystoreKeyPassword!=null) {
			buffer.append("\t<SslKeystore>\n");
			appendXmlTag(buffer, "SecureKeystoreStorePassword", encryptPass(keystoreStorePassword), 2);
			appendXmlTag(buffer, "SecureKeystoreKeyPassword", encryptPass(keystoreKeyPassword), 2);
			appendXmlTag(buffer, "StoreType", keystoreType, 2);
			buffer.append("\t</SslKeystore>\n");
		}

		if(portList!=null) {
			for(int i=0;i<portList.length;i++) {
				appendXmlTag(buffer, "Port", portList[i]+"");
			}
		}

        if(ipPortPairsList!=null) {
            for(int i=0;i<ipPortPairsList.length;i++) {
                appendXmlTag(buffer, "IpPort", ipPortPairsList[i]+"");
            }
        }

        if(hostname!=null) {
        	appendXmlTag(buffer, "Hostname", hostname);
        }
        
		if(appearWaitMS!=0) {
			appendXmlTag(buffer, "MachineAppearTimeoutMS", appearWaitMS+"");
		}
		// Headers become empty elements with attributes, which loadConfig reads back through
		// getAttribute.
		if(httpHeaders!=null) {
			for(HTTPHeader header : httpHeaders) {
				appendXmlTag(buffer, "HTTPHeader", "", 1, new String[] {"name", "value"}, new String[] {header.name, header.value});				
			}
		}
		if(blockedURLs!=null) {
			for(String url : blockedURLs) {
				appendXmlTag(buffer, "BlockedURL", url);				
			}
		}
		if(connectWaitMS!=0) {
			appendXmlTag(buffer, "MachineConnectTimeoutMS", connectWaitMS+"");
		}
		if(stopButDontRemoveServices) {
			buffer.append("\t<StopRemoteServicesOnly/>\n");
		}
		if(this.redirectDefaultToWelcomePage) {
			buffer.append("\t<RedirectDefaultUrlToWelcomePage>yes</RedirectDefaultUrlToWelcomePage>\n");
		}
		else {
			buffer.append("\t<RedirectDefaultUrlToWelcomePage>no</RedirectDefaultUrlToWelcomePage>\n");			
		}
		// The language is written directly, without the escaping appendXmlTag applies.
		if(serverLanguage!=null) {
			buffer.append("\t<ServerLanguage>" + serverLanguage + "</ServerLanguage>\n");
		}
		
		for(int i=0;i<groups.length;i++) {
			TechGroup group = groups[i];
			buffer.append("\t<TechnicianGroup>\n");
			
			// IDs are written so migrateSettings does not assign new ones on the next load.
			appendXmlTag(buffer,"ID",group.uniqueID+"",2);
			appendXmlTag(buffer,"Name",group.getName(),2);

			if (group.getHostname()!=null && group.getHostname().length()>0) {
				appendXmlTag(buffer,"GroupHostname",group.getHostname(),2);
			}
			if (group.getDefaultSGServiceName()!=null && group.getDefaultSGServiceName().length()>0) {
				appendXmlTag(buffer,"DefaultSimpleGatewayName",group.getDefaultSGServiceName(),2);
			}
			if (group.getDefaultVideoPassword()!=null && group.getDefaultVideoPassword().length()>0) {
				appendXmlTag(buffer,"DefaultRecordingPassword",group.getDefaultVideoPassword(),2);
			}

			if(group.allowAnonymousLogins) {
				appendXmlTag(buffer,"AnonymousLogins","on",2);
			}
			else {
				appendXmlTag(buffer,"AnonymousLogins","off",2);
			}
			
			buffer.append(group.getPermissions().toXML(2));			
			
			if(group.isMaxFileTransferSizeLimited()) {
				appendXmlTag(buffer, "MaxFileSize", group.getMaxFileTransferSize()+"",2);
			}

			if (group.isShConcurrencyLimited()) {
				appendXmlTag(buffer,"MaxShSessionsGroup",group.getMaxShGroupConcurrency()+"",2);
				appendXmlTag(buffer,"MaxShSessionsUser",group.getMaxShUserConcurrency()+"",2);
			}

			if (group.isSgConcurrencyLimited()) {
				appendXmlTag(buffer,"MaxSgSessionsGroup",group.getMaxSgGroupConcurrency()+"",2);
				appendXmlTag(buffer,"MaxSgSessionsUser",group.getMaxSgUserConcurrency()+"",2);
			}

			// A password-protected group with no password text is written as an empty Password
			// tag; a present password is trimmed before encryption.
			if (group.isPassword) {
				if (group.getPassword()!=null) {
					appendXmlTag(buffer, "SecurePassword", encryptPass(group.getPassword().trim()),2);
				} else {
					appendXmlTag(buffer, "Password","",2);
				}
			}
			if(group.isTwoTier) {
				buffer.append("\t\t<TwoTier>\n");
				appendXmlTag(buffer,"CodeLength",Integer.toString(group.twoTierCodeLength),3);
				if(group.twoTierSubject != null) {
					appendXmlTag(buffer,"EmailSubject",group.twoTierSubject,3);
				}
				if(group.twoTierRememberMachine) {
					appendXmlTag(buffer,"RememberMachine","",3);
				}
				try {
					if(group.twoTierBody != null) {
						// The body is hex encoded so its text, line breaks included, passes
						// through the XML unchanged.
						appendXmlTag(buffer,"EmailBody",HexData.byteArrayToHexString(group.twoTierBody.getBytes("UTF-8")),3);
					}
				} catch (UnsupportedEncodingException e) {
				}
				buffer.append("\t\t</TwoTier>\n");
			}
			if(group.isLDAP) {
				buffer.append("\t\t<LDAP>\n");
				if(group.ldapProperties!=null && group.ldapProperties.baseDN!=null) appendXmlTag(buffer,"BaseDN",group.ldapProperties.baseDN,3);
				if(group.ldapProperties!=null && group.ldapProperties.filter!=null) appendXmlTag(buffer,"SearchFilter",group.ldapProperties.filter,3);
				buffer.append("\t\t</LDAP>\n");
			}
			if (group.isRadius()) {
				buffer.append("\t\t<RADIUS>yes</RADIUS>\n");
			}
			
			CustomerFilter[] customerFilters = group.getCustomerFilters();
			if(customerFilters != null) {
				for(CustomerFilter filter : customerFilters) {
					filter.saveToXML(buffer,2);
				}
			}
			
			MachineFilter[] machineFilters = group.getMachineFilters();
			if(machineFilters != null) {
				for(MachineFilter filter : machineFilters) {
					filter.saveToXML(buffer, 2);
				}
			}

			buffer.append("\t</TechnicianGroup>\n");
		}

		for(int i=0;i<technicians.length;i++) {
			TechUser tech = technicians[i];
			buffer.append("\t<Technician>\n");
			appendXmlTag(buffer,"ID",tech.uniqueID+"",2);
			appendXmlTag(buffer,"Name",tech.getDefaultName(),2);
			appendXmlTag(buffer,"Login",tech.getLogin(),2);
			// A null password yields null contents, which appendXmlTag skips, so the technician is
			// saved without a password tag and reloads with local logins off.
			appendXmlTag(buffer,"SecurePassword",tech.getPassword()!=null ? encryptPass(tech.getPassword()) : null,2);
			if(tech.allowLocallyAuthenticatedLogins()) {
				appendXmlTag(buffer,"AllowLocallyAuthenticatedLogin","on",2);
			}else {
				appendXmlTag(buffer,"AllowLocallyAuthenticatedLogin","off",2);
			}
			if(tech.isAccountEnabled()) {
				appendXmlTag(buffer,"Enabled","on",2);
			}else {
				appendXmlTag(buffer,"Enabled","off",2);
			}
			String email=tech.getEmail();
			if (email!=null && email.trim().length()>0) {
				appendXmlTag(buffer,"Email",email,2);
			}
			
			CustomerFilter[] customerFilters = tech.getCustomerFilters();
			if(customerFilters != null) {
				for(CustomerFilter filter : customerFilters) {
					filter.saveToXML(buffer, 2);
				}
			}
			
			MachineFilter[] machineFilters = tech.getMachineFilters();
			if(machineFilters != null) {
				for(MachineFilter filter : machineFilters) {
					filter.saveToXML(buffer, 2);
				}
			}
			
			// Memberships are saved by group name, matching how loadConfig resolves GroupMemberOf.
			for(int j=0;j<tech.groups.length;j++) {
				appendXmlTag(buffer, "GroupMemberOf", tech.groups[j].getName(),2);
			}
			buffer.append("\t</Technician>\n");
		}

		appendXmlTag(buffer,"EndOfSessionOption",endOfSessionOption,1);
		appendXmlTag(buffer,"EndOfSessionURL",endOfSessionURL,1);
		appendXmlTag(buffer,"EndOfSessionURLSupport",endOfSessionURLSupport?"true":"false",1);
		appendXmlTag(buffer,"EndOfSessionURLAccess",endOfSessionURLAccess?"true":"false",1);
		if(elevateSupportSessions) {
			appendXmlTag(buffer,"WindowsElevation","true",1);
		}
		else {
			appendXmlTag(buffer,"WindowsElevation","false",1);
		}
		
		//Restrictions go at the end
		if(techRestrictions!=null && techRestrictions.length>0) {
			buffer.append("\n");
			for(int i=0;i<techRestrictions.length;i++) {
				appendXmlTag(buffer, "TechRestriction", techRestrictions[i].getRegularExpression());
			}
		}
		if(statusPage) {
			buffer.append("\n\t<StatusPage>\n");
			if(this.statusPageIncludeMachines) {
				appendXmlTag(buffer,"IncludeMachines","on",2);
			}
			else {
				appendXmlTag(buffer,"IncludeMachines","off",2);				
			}
			if(statusPageRestrictions!=null) {
				for(int i=0;i<statusPageRestrictions.length;i++) {
					appendXmlTag(buffer, "StatusPageRestriction", statusPageRestrictions[i]+"",2);
				}
			}
			buffer.append("\t</StatusPage>\n");
		}
		
		if(adminTwoTierAuthentication) {
			buffer.append("\n\t<AdminTwoTier>\n");
			appendXmlTag(buffer,"CodeLength",Integer.toString(adminTwoTierCodeLength),3);
			if(adminTwoTierEmailAddress != null) {
				appendXmlTag(buffer,"EmailAddress",adminTwoTierEmailAddress,3);
			}
			if(adminTwoTierSubject != null) {
				appendXmlTag(buffer,"EmailSubject",adminTwoTierSubject,3);
			}
			if(adminTwoTierRememberMachine) {
				appendXmlTag(buffer,"RememberMachine","",3);
			}
			try {
				if(adminTwoTierBody != null) {
					appendXmlTag(buffer,"EmailBody",HexData.byteArrayToHexString(adminTwoTierBody.getBytes("UTF-8")),3);
				}
			} catch (UnsupportedEncodingException e1) {
			}
			buffer.append("\t</AdminTwoTier>\n");
		}
		
		// SmtpUser and its encrypted password are written only for a non-blank user, matching how
		// loadConfig enables authentication when SmtpUser exists.
		if(emailSettingsEnabled) {
			buffer.append("\n\t<EmailSettings>\n");
			appendXmlTag(buffer, "SmtpHost", smtpHost, 2);
			appendXmlTag(buffer, "SmtpPort", smtpPort + "", 2);
			if (smtpUser != null && smtpUser.trim().length()!=0) {
				appendXmlTag(buffer, "SmtpUser", smtpUser, 2);
				appendXmlTag(buffer, "SecureSmtpPass", encryptPass(smtpPassword), 2);
			}
			appendXmlTag(buffer, "SmtpFromEmail", smtpFromEmail, 2);
			appendXmlTag(buffer, "SmtpFromName", smtpFromName, 2);
			if (smtpSSL) {
				appendXmlTag(buffer, "SmtpSSL", "On", 2);
			} else {
				appendXmlTag(buffer, "SmtpSSL", "Off", 2);
			}
			if (smtpTLS) {
				appendXmlTag(buffer, "SmtpTLS", "On", 2);
			} else {
				appendXmlTag(buffer, "SmtpTLS", "Off", 2);
			}
			
			if(dateFormat != null) {
				appendXmlTag(buffer, "DateFormat", this.dateFormat, 2);
			}
			
			if(emailProperties != null) {
				// Properties.getProperty returns null for non-String values, and such entries are
				// skipped.
				Iterator it = this.emailProperties.keySet().iterator();
				while(it.hasNext()) {
					String key = (String)it.next();
					if(key==null) {
						continue;
					}
					String value = this.emailProperties.getProperty(key);
					if(value==null) {
						continue;
					}
					buffer.append("\t\t<EmailProperty>\n");
					appendXmlTag(buffer, "Key",key,3);
					appendXmlTag(buffer, "Value",value,3);
					buffer.append("\t\t</EmailProperty>\n");
				}
			}
			
			buffer.append("\t</EmailSettings>\n");
		}
		
		if(remoteCustomersTechPresence || remoteMachinesTechPresence) {
			buffer.append("\n\t<TechnicianPresenceDialog>\n");
			if(remoteCustomersTechPresence)appendXmlTag(buffer, "RemoteCustomers", "On", 2);
			if(remoteMachinesTechPresence)appendXmlTag(buffer, "RemoteMachines", "On", 2);
			buffer.append("\t</TechnicianPresenceDialog>\n");
		}
		
    // The RADIUS secret is written as plain text, as loadConfig reads it.
    if (radiusEnable) {
      buffer.append("\n");
      buffer.append("\t<"+"RadiusAuthentication"+">\n");
      appendXmlTag(buffer, "RadiusHostname", radiusHostname, 2);
      appendXmlTag(buffer, "RadiusSecret", radiusSecret, 2);
      appendXmlTag(buffer, "RadiusPort", Integer.toString(radiusPort), 2);
      appendXmlTag(buffer, "RadiusAuthenticationProtocol", radiusAuthProtocol, 2);
      buffer.append("\t</"+"RadiusAuthentication"+">\n");
    }

		if (ldapEnable) {
			buffer.append("\n");
			buffer.append("\t<"+"LDAPAuthentication"+">\n");
			appendXmlTag(buffer, "LDAPHostname", ldapHostname, 2);
			appendXmlTag(buffer, "LDAPPort", ldapPort+"", 2);
			if (ldapUsername!=null) {
				appendXmlTag(buffer, "LDAPUsername", ldapUsername, 2);
			}
			if (ldapPassword!=null) {
				appendXmlTag(buffer, "SecureLDAPPassword", encryptPass(ldapPassword), 2);
			}
			if (ldapAuthentication!=null) {
			    appendXmlTag(buffer, "AuthenticationMechanism", ldapAuthentication,2);
			}
			if(this.ldapEnableSSL) {
				appendXmlTag(buffer, "UseSSL", "", 2);
				appendXmlTag(buffer, "TrustKeyStore",this.ldapTrustKeyStore, 2);
			}
			buffer.append("\t</"+"LDAPAuthentication"+">\n");
		}

		// SessionSummary and CustomerAuthentication are always written, possibly as empty
		// wrappers.
		buffer.append("\n");
		buffer.append("\t<SessionSummary>\n");
		if(sessionSummaryTechComment)appendXmlTag(buffer, "IncludeTechComments", "On", 2);
		if(sessionSummaryAllowSkip)appendXmlTag(buffer, "SkipAllowed", "On", 2);
		buffer.append("\t\t<EmailSummary>\n");
		if(sessionSummaryCustEmail && sessionSummaryEmailCustDetail!=null)appendXmlTag(buffer, "CustomerEmailDetail", sessionSummaryEmailCustDetail, 3);
		buffer.append("\t\t</EmailSummary>\n");
		buffer.append("\t</SessionSummary>\n");
		
		buffer.append("\t<CustomerAuthentication>\n");
		if (enabledQueuePassword) appendXmlTag(buffer, "CustomerPassword", queuePassword, 2);
		buffer.append("\t</CustomerAuthentication>\n");
		
		// Written only when enabled; because loadConfig resets the flag first, an absent tag
		// reloads as disabled.
		if(uPnPPortForwardingEnabled) {
			appendXmlTag(buffer, "UPnPPortForwarding", "On", 1);
		}
	    appendXmlTag(buffer, "FailOverCheckURL", this.failoverCheckURL);
	    appendXmlTag(buffer, "CondenserForURL", this.condenserForURL);

		appendXmlTag(buffer, "MachineTimeoutMS",Integer.toString(this.defaultMachineTimeoutMS),1);
		appendXmlTag(buffer, "SecureMessengerRouteMapSize",Integer.toString(this.secureMessengerRouteMapSize),1);
		
		// Each entry needs a non-null name, since name.toString() is called for it.
		if(blockedRemoteAccessMachines != null) {
			for(BlockedRemoteMachine m : blockedRemoteAccessMachines) {
				buffer.append("\t<BlockedRemoteMachine>\n");
				appendXmlTag(buffer, "ID",m.machineID,2);
				appendXmlTag(buffer, "Name",m.name.toString(),2);
				buffer.append("\t</BlockedRemoteMachine>\n");
			}
		}
		
		if (simplehelp) buffer.append("</SimpleHelp>\n");
		else if (simplegateway) buffer.append("</SimpleGateway>\n");
		else buffer.append("</SimpleSuite>\n");
		return buffer.toString();
	}

	/**
	 * Puts the XML in the first message element and the disclaimer in the second, read fresh from
	 * disk when readConfigFiles is true; fromMessage expects this layout.
	 */
	public void saveToMessage(Message ret, boolean readConfigFiles) {
		ret.append(printConfig());
		if(readConfigFiles) {
			ret.append(loadDisclaimer());			
		}
		else {
			ret.append(this.disclaimer);
		}
	}

	/**
	 * Loads the XML from element 0 and takes the disclaimer from element 1 when present, otherwise
	 * keeping the current one; saveConfigFiles writes only the disclaimer file, not the XML.
	 */
	public void fromMessage(Message m, boolean saveConfigFiles) throws DOMException, IOException, ParserConfigurationException, SAXException, ServerStartFailureException {
		String configuration = (String) m.get(0);
		loadConfig(configuration);
		if(m.length()>1) {
			disclaimer = (String) m.get(1);
		}
		if(saveConfigFiles) {
			saveDisclaimer(disclaimer);
		}
	}

	/**
	 * Moves a legacy disclaimer from DEPLOY when the new one is missing, creates the file with the
	 * default disclaimer when neither exists, and returns an empty string if anything fails.
	 */
	private static String loadDisclaimer() {
		try {
			File file = new File("configuration/simplehelpdisclaimer.txt");
			File oldFile = new File("DEPLOY/simplehelpdisclaimer.txt");
			if(oldFile.exists() && !file.exists()) {
				System.out.println("[ServerConfig] Found legacy disclaimer in DEPLOY. Moving to configuration folder.");
				oldFile.renameTo(file);
			}
			if(!file.exists()) {
				FileOutputStream fout = new FileOutputStream(file);
				fout.write(DefaultConfiguration.DEFAULT_DISCLAIMER.getBytes("UTF-8"));
				fout.close();
				return DefaultConfiguration.DEFAULT_DISCLAIMER;
			}
			FileInputStream fin = new FileInputStream(file);
			String result = StreamUtils.readAllAsStringUTF8(fin);
			fin.close();
			return result;
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Returns the legacy details text with a Name line prepended, or null when no file exists or
	 * reading fails; a DEPLOY copy is moved into configuration first.
	 */
	private static String loadDeprecatedDetails() {
		try {
			File file = new File("configuration/simplehelpdetails.txt");
			File oldFile = new File("DEPLOY/simplehelpdetails.txt");
			if(oldFile.exists() && !file.exists()) {
				System.out.println("[ServerConfig] Found legacy details in DEPLOY. Moving to configuration folder.");
				oldFile.renameTo(file);
			}
			if(!file.exists()) {
				return null;
			}
			FileInputStream fin = new FileInputStream(file);
			String result = StreamUtils.readAllAsStringUTF8(fin);
			fin.close();
			/*
			 * Prepend the name field
			 */
			result = "Name" + "\n" + result;
			return result;
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Deletes both legacy locations; the finally makes sure the DEPLOY copy is tried even if the
	 * first delete throws.
	 */
	private static void deleteDeprecatedDetails() {
		try {
			File file = new File("configuration/simplehelpdetails.txt");
			if(file.exists()) {
				file.delete();
			}
		}
		finally {
			File oldFile = new File("DEPLOY/simplehelpdetails.txt");
			if(oldFile.exists()) {
				oldFile.delete();
			}
		}
	}

	/**
	 * Overwrites the disclaimer file; a null disclaimer or an I/O error only prints a stack trace.
	 */
	private static void saveDisclaimer(String disclaimer2) {
		try {
			File file = new File("configuration/simplehelpdisclaimer.txt");
			FileOutputStream fout = new FileOutputStream(file);
			fout.write(disclaimer2.getBytes("UTF8"));
			fout.flush();
			fout.close();
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Builds the session summary settings technicians need as Properties, each key carrying a
	 * fixed prefix, and returns them GZIP-compressed in Properties text format. The enable flag
	 * mirrors the tech comment setting, and a missing customer detail is sent as an empty string.
	 */
	public byte[] getCommonTechnicianProps() throws IOException {
		java.util.Properties props = new java.util.Properties();
		
		boolean isAdvancedSessionSummaryRequired = this.sessionSummaryTechComment;
		
		props.put("simplesuite_" + ServerProperties.PROP_SS_ENABLE, isAdvancedSessionSummaryRequired ? "true" : "false");
		props.put("simplesuite_" + ServerProperties.PROP_SS_TECH_COMMENT, this.sessionSummaryTechComment ? "true" : "false");
		props.put("simplesuite_" + ServerProperties.PROP_SS_ALLOW_SKIP, this.sessionSummaryAllowSkip ? "true" : "false");
		props.put("simplesuite_" + ServerProperties.PROP_SS_CUSTOM_EMAIL, this.sessionSummaryCustEmail ? "true" : "false");
		if(this.sessionSummaryEmailCustDetail!=null) {
			props.put("simplesuite_" + ServerProperties.PROP_SS_CUSTOM_EMAIL_DETAIL, this.sessionSummaryEmailCustDetail);
		}
		else {
			props.put("simplesuite_" + ServerProperties.PROP_SS_CUSTOM_EMAIL_DETAIL, "");
		}
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			GZIPOutputStream gout = new GZIPOutputStream(bout);
			props.store(gout, "SimpleSuite Properties");
			// finish writes the GZIP trailer before the bytes are taken; without it the compressed
			// data would be incomplete.
			gout.finish();
			gout.close();	
			return bout.toByteArray();			
		}
	}

	/**
	 * Null, empty, or the word password in any case all count as the default password.
	 */
	public boolean isDefaultPassword() {
		if(serverPassword==null || serverPassword.length()==0 || "password".equalsIgnoreCase(serverPassword)) {
			return true;
		}
		return false;
	}
	
	public static boolean isDefaultPassword(String password) {
		if(password==null || password.length()==0 || "password".equalsIgnoreCase(password)) {
			return true;
		}
		return false;
	}

	/**
	 * Exact, case-sensitive match; the first group with that name wins.
	 */
	public TechGroup getGroupByName(String name) {
		if(groups==null) return null;
		for(int i=0;i<groups.length;i++) {
			if(groups[i].getName().equals(name)) return groups[i];
		}
		return null;
	}

	/**
	 * Splits on commas not preceded by a backslash, then turns each backslash-comma back into a
	 * comma. Example: A\,B,C gives A,B and C. A comma at index 0 never splits, and null gives an
	 * empty array.
	 */
	public static String[] parseGroupList(String groupList) {
		if(groupList==null) return new String[0];
		int startIndex=0;
		ArrayList<String> list = new ArrayList<String>();
		for(int i=0;i<groupList.length();i++) {
			if(groupList.charAt(i)==',' && i>0 && groupList.charAt(i-1)!='\\') {
				String name=groupList.substring(startIndex,i).replaceAll("\\\\,", ",");
				list.add(name);
				startIndex=i+1;
			}
		}
		String name=groupList.substring(startIndex).replaceAll("\\\\,", ",");
		list.add(name);
		String result[] = new String[list.size()];
		list.toArray(result);
		return result;
	}
	
	/**
	 * Counts the names in getGroupListAsString after removing escaped commas. Example: A\,B,C
	 * becomes AB,C and counts 2; an empty list counts 0.
	 */
	public int getRelevantGroupCount() {
		String groups = getGroupListAsString();
		if(groups==null || groups.length()==0) return 0;
		groups=groups.replaceAll("\\\\,", "");
		return groups.split(",").length;
	}
	
	/**
	 * Lists every group name, escaped and comma separated, only when some technician belongs to
	 * two or more groups, or some group allows anonymous logins while using LDAP or a password;
	 * otherwise the result is empty. Technicians come from the shared instance, groups from this
	 * one.
	 */
	public String getGroupListAsString() {
		boolean include = false;
		StringBuffer buffer=new StringBuffer();
		outer:for(int i=0;i<groups.length;i++) {
			// list all groups if one tech is in multiple groups, or if a group with anonymous logins needs authentication
			for(TechUser tech : get().technicians) {
				if(tech.isInGroup(groups[i])) {
					if(tech.groups.length>=2) {
						include=true;
						break outer;
					}
				}
			}
			if(!include) {
				if(groups[i].allowAnonymousLogins) {
					if(groups[i].isLDAP || groups[i].isPassword) {
						include = true;
						// This break ends the outer loop, since the list is all-or-nothing once
						// include is true.
						break;
					}
				}
			}
		}
		if(include) {
			for(int i=0;i<groups.length;i++) {
				if(buffer.length()>0) {
					buffer.append(",");
				}
				buffer.append(groups[i].getName().replace(",","\\,"));
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Draws up to 49 numbers from 65 to 84 and appends them as decimal text, so the result is a
	 * digit string of 0 to 98 characters. Example: draws 70 and 81 give 7081.
	 */
	private static String randomString() {
		Random random = new Random();
		int i=random.nextInt(50);
		StringBuffer buffer=new StringBuffer();
		for(int ii=0;ii<i;ii++) {
			buffer.append(random.nextInt(20)+65);
		}
		return buffer.toString();
	}
	
	/**
	 * Saves randomised settings and checks that they load back unchanged
	 */
	@SuppressWarnings("rawtypes")
	private static void selfTest() throws IllegalArgumentException, IllegalAccessException, IOException, DOMException, ParserConfigurationException, SAXException, ServerStartFailureException, SecurityException, NoSuchFieldException {
		// Fills every public field reflectively by type: strings from randomString, arrays of zero
		// to two elements, ints below 10 and booleans true; fields of other types are reported and
		// left out of the comparison. The config is saved to SelfTest.xml in the working
		// directory, reloaded into a fresh object, and each mismatch is printed rather than
		// thrown.
		ServerConfig config = new ServerConfig();
		Random random = new Random();
		ArrayList<Field> unknownfields = new ArrayList<Field>();
		Field[] fields = config.getClass().getFields();
		for(int i=0;i<fields.length;i++) {
			Field field = fields[i];
			Class type = field.getType();
			if(type==String.class) {
				field.set(config,randomString());
			}
			else if(type==String[].class) {
				int size = random.nextInt(3);
				String[] arr = new String[size];
				for(int ii=0;ii<arr.length;ii++) {
					arr[ii]=randomString();
				}
				field.set(config,arr);
			}
			else if(type==int[].class) {
				int size = random.nextInt(3);
				int[] arr = new int[size];
				for(int ii=0;ii<arr.length;ii++) {
					arr[ii]=random.nextInt(5);
				}
				field.set(config,arr);
			}
			else if(type==int.class) {
				field.set(config,new Integer(random.nextInt(10)));
			}
			else if(type==boolean.class) {
				field.set(config,Boolean.TRUE);
			}
			else {
				System.out.println("Unknown type: " + field.getName() + " of type "+ field.getType());
				unknownfields.add(field);
			}
		}
		
		File savefile = new File("SelfTest.xml");
		config.saveToConfig(savefile);
		
		ServerConfig config2 = new ServerConfig();
		config2.loadConfig(savefile);
		
		fields = config2.getClass().getFields();
		for(int i=0;i<fields.length;i++) {
			Field field2 = fields[i];
			Field field1 = config.getClass().getField(field2.getName());
			if(unknownfields.contains(field1)) continue;
			Object value2 = field2.get(config2);
			Object value1 = field1.get(config);
			if((value1==null) != (value2==null)) {
				System.out.println("Failed check for field "+field2.getName());
				System.out.println(value1 + " != " + value2);
			}
			else if(value1!=null) {
				if(value1 instanceof String[]) {
					String[] s1 = (String[])value1;
					String[] s2 = (String[])value2;
					if(!Arrays.equals(s1, s2)) {
						System.out.println("Failed check for field "+field2.getName());
						System.out.println(value1 + " != " + value2);
					}
				}
				else if(value1 instanceof int[]) {
					int[] s1 = (int[])value1;
					int[] s2 = (int[])value2;
					if(!Arrays.equals(s1, s2)) {
						System.out.println("Failed check for field "+field2.getName());
						System.out.println(value1 + " != " + value2);
					}
				}
				else if(!value1.equals(value2)) {
					System.out.println("Failed check for field "+field2.getName());
					System.out.println(value1 + " != " + value2);
				}
			}
		}
	}

	/**
	 * The reserved admin ID returns the shared instance's administrator; other IDs are matched
	 * against getUserID, and unknown ones give null.
	 */
	public TechUser getTechnicianByID(int techUserID) {
		if(techUserID==TechUser.SIMPLEHELP_ADMIN_ID) return get().serverAdmin;
		for(int i=0;i<technicians.length;i++) {
			if(technicians[i].getUserID()==techUserID) return technicians[i];
		}
		return null;
	}

	
	/**
	 * Exact, case-sensitive login match; the administrator is not searched.
	 */
	public TechUser getTechUserByUsername(String username) {
		for(int i=0;i<technicians.length;i++) {
			if(technicians[i].getLogin().equals(username)) return technicians[i];
		}
		return null;
	}
	
	public TechUser getTechUserByID(long id) {
		for(int i=0;i<technicians.length;i++) {
			if(technicians[i].getUserID() == id) {
				return technicians[i];
			}
		}
		return null;
	}
	
	/**
	 * nextInt(999999) gives 0 to 999998, plus 1, so technician IDs run from 1 to 999999.
	 */
	public int getTechnicianID() {
		return getUniqueID(1,1000000);
	}
	
	/**
	 * IDs run from 1000001 to 1999999, a range disjoint from technician IDs.
	 */
	public int getTechnicianGroupID() {
		return getUniqueID(1000001,2000000);
	}
	
	/**
	 * Accepts 0 to 1000000, slightly wider than getTechnicianID produces, while every ID from
	 * getTechnicianGroupID falls outside it.
	 */
	public static boolean isTechnicianID(int id) {
		if(id>=0 && id<=1000000) {
			return true;
		}
		return false;
	}
	
	/**
	 * Shared by all instances; getUniqueID also locks on it so concurrent callers draw IDs one at
	 * a time.
	 */
	public static final Random random = new Random();
	
	/**
	 * Draws from min inclusive to max exclusive and retries until the value matches no technician
	 * or group uniqueID; -1 marks a rejected draw.
	 */
	private int getUniqueID(int min, int max) {
		synchronized(random) {
			int next = -1;
			while(next==-1) {
				next = Math.abs(random.nextInt(max-min))+min;
				for(int i=0;i<technicians.length && next!=-1;i++) {
					if(technicians[i].uniqueID == next) {
						next = -1;
					}
				}
				for(int i=0;i<groups.length && next!=-1;i++) {
					if(groups[i].uniqueID == next) {
						next = -1;
					}
				}
			}
			return next;
		}
	}

	/**
	 * Any ID of zero or below maps to the administrator, unlike getTechnicianByID, which checks
	 * only the reserved ID; other IDs are matched by uniqueID.
	 */
	public TechUser getUserByID(int id) {
		if(id<=0) {
			return this.serverAdmin;
		}
		for(int i=0;i<technicians.length;i++) {
			if(technicians[i].uniqueID == id) {
				return technicians[i];
			}
		}
		return null;
	}
	
	public TechGroup getGroupByID(int id) {
		if(groups==null) return null;
		for(int i=0;i<groups.length;i++) {
			if(groups[i].uniqueID == id) {
				return groups[i];
			}
		}
		return null;
	}

	/**
	 * Returns the hostname for the group (if supplied), otherwise the server hostname
	 * @param loggedInContext
	 */
	public String getHostname(TechGroup loggedInContext) {
		if(loggedInContext==null) return hostname;
		// An empty group hostname counts as unset, so the server hostname is used instead.
		if(loggedInContext.groupSpecificHostname==null || loggedInContext.groupSpecificHostname.length()==0) {
			return hostname;
		}
		return loggedInContext.groupSpecificHostname;
	}

	/**
	 * Returns a common emailer (general email utility class)
	 */
	public CommonEmailer getCommonEmailerUsingSettings(String fromAddress) {
		// The port is passed as text and the password as held in memory, decrypted; mail is
		// encoded as UTF-8.
		CommonEmailer.Settings settings =  
			new CommonEmailer.Settings(smtpHost, smtpPort+"", smtpAuthentication, smtpTLS, smtpSSL, emailProperties);
		return new HtmlEmailer(settings, smtpUser, smtpPassword, fromAddress, "UTF-8");
	}
	
	/**
	 * Returns a common emailer (general email utility class) using the configured from name and address
	 */
	public CommonEmailer getCommonEmailerUsingSettings() {
		// Builds the sender as the quoted name followed by the address in angle brackets; a null
		// name or address appears as the word null.
		return this.getCommonEmailerUsingSettings("\"" + this.smtpFromName + "\" <"+ this.smtpFromEmail+ ">");		
	}

	public CUIField[] getDetails() {
		synchronized(detailFieldsLock) {
			return detailFields;
		}
	}

	/**
	 * Clears the cached XML so the next getDetailsAsXML call regenerates it from the new fields.
	 */
	public void setDetails(CUIField[] fields) {
		synchronized(detailFieldsLock) {
			detailFields = fields;
			detailFieldsXML = null;
		}
	}

	/**
	 * Renders lazily without indentation and caches the result until setDetails runs.
	 */
	public String getDetailsAsXML() {
		synchronized(detailFieldsLock) {
			if(detailFieldsXML == null) {
				detailFieldsXML = CUIFieldRepository.fieldsToXML(detailFields,0);
			}
			return detailFieldsXML;
		}
	}

	/**
	 * Uses the shared instance's restrictions, and each pattern must match the whole address
	 * through matches(), so a pattern written only for a prefix of the address does not match it.
	 */
	public boolean isTechAllowed(String incomingIp) {
		PatternWrapper techIps[] = get().techRestrictions;
		if(techIps==null || techIps.length==0) {
			return true; // no restriction in place
		}
		for(int i=0;i<techIps.length;i++) {
			if(techIps[i].getPattern().matcher(incomingIp).matches()) {
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Keeps the list sorted by machineID with one entry per ID: it inserts before the first larger
	 * ID, returns early on an equal one, or appends at the end. Example: a and c plus b gives a,
	 * b, c. The list is created when null; nothing is written to disk here.
	 */
	public void addBlockedMachine(Machine machine) {
		synchronized(this) {
			String id = machine.getMachineID();
			BlockedRemoteMachine newBlockedMachine = new BlockedRemoteMachine();
			newBlockedMachine.machineID = id;
			newBlockedMachine.name = machine.getMachineName();
			if(this.blockedRemoteAccessMachines!=null) {
				for(int i=0; i<this.blockedRemoteAccessMachines.size(); i++) {
					BlockedRemoteMachine existing = this.blockedRemoteAccessMachines.get(i);
					if(existing.machineID.compareTo(id)==0) {
						return; // already exists
					}
					if(existing.machineID.compareTo(id) > 0) {
						this.blockedRemoteAccessMachines.add(i, newBlockedMachine);
						return;
					}
				}
				this.blockedRemoteAccessMachines.add(newBlockedMachine);
				return;
			}
			else {
				this.blockedRemoteAccessMachines = new ArrayList<BlockedRemoteMachine>();
				this.blockedRemoteAccessMachines.add(newBlockedMachine);
				return;
			}
		}
	}

	/**
	 * Linear scan under the same lock as addBlockedMachine; a null ID never matches.
	 */
	public boolean isMachineBlocked(String machineID) {
		synchronized(this){
			if(this.blockedRemoteAccessMachines!=null && machineID!=null) {
				for(BlockedRemoteMachine blockedMachine : this.blockedRemoteAccessMachines) {
					if(blockedMachine.machineID!=null && blockedMachine.machineID.equals(machineID)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Requires a positive code length and a non-empty address and body; the subject is optional.
	 */
	public boolean isValidTwoTierAdminConfiguration() {
		if(this.adminTwoTierCodeLength>0 && 
			this.adminTwoTierEmailAddress!=null && this.adminTwoTierEmailAddress.length()>0 &&
			this.adminTwoTierBody!=null && this.adminTwoTierBody.length()>0) {
			return true;
		}
		return false;
	}

  public boolean isValidTechID(int intValue) {
    TechUser user = getTechnicianByID(intValue);
    if(user==null) return false;
    return true;
  }

	/**
	 * groupID must name an existing group, since the group found is dereferenced without a null
	 * check.
	 */
	public TechUser[] getUsersInGroup(int groupID) {
		ArrayList<TechUser> users = new ArrayList<TechUser>();
		TechGroup group = this.getGroupByID(groupID);
		for(TechUser tech : technicians) {
			if(tech.isInGroup(group.uniqueID)) {
				users.add(tech);
			}
		}
		return users.toArray(new TechUser[0]);
	}

	/**
	 * Looks up the owning technician by ID, then the group in that technician's toolbox, and tags
	 * the group with the owner's name and ID before returning it; any missing link gives null, and
	 * a missing group is also printed.
	 */
	public ToolBoxGroup getToolBoxGroupFor(ToolBoxGroupRef groupRef) {
		TechUser user = getTechnicianByID(groupRef.techUserID);
		if(user==null) return null;
		ToolBox toolBoxFor = ToolBoxRegistry.INSTANCE.getToolBoxFor(user);
		if(toolBoxFor != null) {
			ToolBoxGroup group = toolBoxFor.getGroupByID(groupRef.groupID);
			if(group!=null) {
				group.setSharedToolboxOwnerID(user.getDefaultName(),user.uniqueID);
				return group;
			}
			else {
				System.out.println("[ServerConfig] Cannot find toolbox group " + groupRef.groupID);
			}
		}
		return null;
	}
}
