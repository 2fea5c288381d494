package com.syrorio.sgateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jwrapper.jwutils.JWGenericOS;
import jwrapper.jwutils.JWSystem;

import org.w3c.dom.Element;

import utils.xml.XML14Util;

/**
 * The remote access service's configuration, kept as serviceconfig.xml in the shared folder: the
 * machine's name ("Group/Subgroup/Name"), its password, the server URLs with the public key hash
 * and recovery key learnt for each, the HTTP proxy, and what the owner allows (monitoring,
 * scripting, recovery, and whether sessions must be confirmed).
 *
 * Empty strings count as unset: the getters of name, password and proxy settings give null for
 * them. The per-URL keys are held under the URL's safe form (see getSafeURLs), so "host:80" and
 * "http://host:80" share them. A new config is named HOSTNAME_MACRO, which subsituteMacros
 * turns into the machine's host name where the service runs.
 */
public class SimpleGatewayConfig {

	public static final String FILE_NAME = "serviceconfig.xml";
	public static final String HOSTNAME_MACRO = "%HOSTNAME%";

	private String name = HOSTNAME_MACRO;
	private String password;
	private String[] urls = new String[0];
	private final Map<String, String> urlPublicKeyHashes = new HashMap<String, String>();
	private final Map<String, String> urlRecoveryKeys = new HashMap<String, String>();
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPass;

	public boolean allowMonitoring = true;
	public boolean allowScripting = true;
	public boolean allowRecovery = true;
	public boolean sessionsRequirePermission = false;

	private long lastModified = 0;

	public SimpleGatewayConfig() {
	}

	public SimpleGatewayConfig(File file) throws Exception {
		long modified = file.lastModified();
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;)
				bout.write(buf, 0, n);
			load(bout.toByteArray());
		} finally {
			in.close();
		}
		lastModified = modified;
	}

	public SimpleGatewayConfig(byte[] xml) throws Exception {
		load(xml);
	}

	/** serviceconfig.xml in the folder shared by all versions of the service. */
	public static File getConfigLocation() {
		return new File(JWSystem.getAllAppVersionsSharedFolder(), FILE_NAME);
	}

	/**
	 * Points this JVM's URL connections at the config's proxy (http and https system properties,
	 * and an authenticator that answers proxy challenges with its user), or at no proxy when it
	 * has none.
	 */
	public static void setJavaUrlProxyFromConfig(SimpleGatewayConfig config) {
		final String host = config == null ? null : config.getProxyHost();
		String[] schemes = { "http", "https" };
		for (String scheme : schemes) {
			if (host == null) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			} else {
				System.setProperty(scheme + ".proxyHost", host);
				System.setProperty(scheme + ".proxyPort", "" + (config.getProxyPort() > 0 ? config.getProxyPort() : 80));
			}
		}
		final String user = host == null ? null : config.getProxyUser();
		if (user == null) {
			System.clearProperty("http.proxyUser");
			System.clearProperty("http.proxyPassword");
			Authenticator.setDefault(null);
		} else {
			final String pass = config.getProxyPass() == null ? "" : config.getProxyPass();
			System.setProperty("http.proxyUser", user);
			System.setProperty("http.proxyPassword", pass);
			Authenticator.setDefault(new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() != RequestorType.PROXY)
						return null;
					return new PasswordAuthentication(user, pass.toCharArray());
				}
			});
		}
	}

	/** Replaces the macros in the name with this machine's values; true when the name changed. */
	public boolean subsituteMacros() {
		if (name == null || name.indexOf(HOSTNAME_MACRO) == -1)
			return false;
		name = name.replace(HOSTNAME_MACRO, JWGenericOS.getInstance().getHostname());
		return true;
	}

	/** The file's modification time when this config was read from it or saved to it, else 0. */
	public long getLastModified() {
		return lastModified;
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}

	public String getName() {
		return emptyToNull(name);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return emptyToNull(password);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The URLs as they were set. */
	public String[] getRawURLs() {
		return urls.clone();
	}

	/**
	 * The URLs the service can poll: trimmed, empty ones left out, and "http://" put before any
	 * that has no scheme (as the configure panel reads them).
	 */
	public String[] getSafeURLs() {
		ArrayList<String> list = new ArrayList<String>();
		for (String url : urls) {
			String safe = toSafeURL(url);
			if (safe != null)
				list.add(safe);
		}
		return list.toArray(new String[0]);
	}

	private static String toSafeURL(String url) {
		if (url == null || url.trim().length() == 0)
			return null;
		url = url.trim();
		return url.indexOf("://") == -1 ? "http://" + url : url;
	}

	public void setURLs(String[] urls) {
		this.urls = urls == null ? new String[0] : urls.clone();
	}

	public String getUrlPublicKeyHash(String url) {
		return urlPublicKeyHashes.get(toSafeURL(url));
	}

	public void setUrlPublicKeyHash(String url, String hash) {
		setKey(urlPublicKeyHashes, url, hash);
	}

	public String getUrlRecoveryKey(String url) {
		return urlRecoveryKeys.get(toSafeURL(url));
	}

	public void setUrlRecoveryKey(String url, String key) {
		setKey(urlRecoveryKeys, url, key);
	}

	private static void setKey(Map<String, String> map, String url, String value) {
		String key = toSafeURL(url);
		if (key == null)
			return;
		if (value == null || value.length() == 0)
			map.remove(key);
		else
			map.put(key, value);
	}

	/** Forgets the public key hash and recovery key learnt for a URL. */
	public void removeUrlHashes(String url) {
		urlPublicKeyHashes.remove(toSafeURL(url));
		urlRecoveryKeys.remove(toSafeURL(url));
	}

	public String getProxyHost() {
		return emptyToNull(proxyHost);
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return emptyToNull(proxyUser);
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPass() {
		return emptyToNull(proxyPass);
	}

	public void setProxyPass(String proxyPass) {
		this.proxyPass = proxyPass;
	}

	public boolean getAllowMonitoring() {
		return allowMonitoring;
	}

	public void setAllowMonitoring(boolean allowMonitoring) {
		this.allowMonitoring = allowMonitoring;
	}

	public boolean getAllowScripting() {
		return allowScripting;
	}

	public void setAllowScripting(boolean allowScripting) {
		this.allowScripting = allowScripting;
	}

	public boolean getRequireSessionConfirmation() {
		return sessionsRequirePermission;
	}

	public void setRequireSessionConfirmation(boolean require) {
		this.sessionsRequirePermission = require;
	}

	/** Writes save(humanReadable) to the file and remembers the file's new modification time. */
	public void save(File file, boolean humanReadable) throws Exception {
		byte[] data = save(humanReadable);
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
			out.flush();
		} finally {
			out.close();
		}
		lastModified = file.lastModified();
	}

	/**
	 * The config as UTF-8 XML, the form the constructors read; humanReadable puts one element on
	 * a line, indented.
	 */
	public byte[] save(boolean humanReadable) throws Exception {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<SimpleGatewayConfig>\n");
		text(sb, "Name", name);
		text(sb, "Password", password);
		sb.append("\t<URLs>\n");
		for (String url : urls)
			text(sb, "URL", url);
		sb.append("\t</URLs>\n");
		keys(sb, "PublicKeyHash", urlPublicKeyHashes);
		keys(sb, "RecoveryKey", urlRecoveryKeys);
		sb.append("\t<Proxy>\n");
		text(sb, 2, "Host", proxyHost);
		text(sb, 2, "Port", "" + proxyPort);
		text(sb, 2, "User", proxyUser);
		text(sb, 2, "Pass", proxyPass);
		sb.append("\t</Proxy>\n");
		text(sb, "AllowMonitoring", "" + allowMonitoring);
		text(sb, "AllowScripting", "" + allowScripting);
		text(sb, "AllowRecovery", "" + allowRecovery);
		text(sb, "SessionsRequirePermission", "" + sessionsRequirePermission);
		sb.append("</SimpleGatewayConfig>\n");
		String xml = sb.toString();
		if (!humanReadable)
			xml = xml.replaceAll(">\\s*\\n\\s*", ">");
		return xml.getBytes("UTF-8");
	}

	private static void text(StringBuffer sb, String tag, String value) {
		text(sb, 1, tag, value);
	}

	private static void text(StringBuffer sb, int indent, String tag, String value) {
		if (value != null)
			XML14Util.appendTextNode(sb, indent, tag, value);
	}

	private static void keys(StringBuffer sb, String tag, Map<String, String> map) {
		for (Map.Entry<String, String> e : map.entrySet()) {
			sb.append("\t<").append(tag).append(" url=\"").append(XML14Util.escape(e.getKey())).append("\">");
			sb.append(XML14Util.escape(e.getValue())).append("</").append(tag).append(">\n");
		}
	}

	private void load(byte[] xml) throws Exception {
		Element root = XML14Util.parseXML(new String(xml, "UTF-8"));
		name = XML14Util.getChildText(root, "Name", "");
		password = XML14Util.getChildText(root, "Password", null);
		ArrayList<String> list = new ArrayList<String>();
		Element urlsElement = XML14Util.getChild(root, "URLs");
		if (urlsElement != null) {
			for (Element url : XML14Util.getChildren(urlsElement, "URL"))
				list.add(XML14Util.getTextContent(url).trim());
		}
		urls = list.toArray(new String[0]);
		for (Element e : XML14Util.getChildren(root, "PublicKeyHash"))
			setUrlPublicKeyHash(e.getAttribute("url"), XML14Util.getTextContent(e).trim());
		for (Element e : XML14Util.getChildren(root, "RecoveryKey"))
			setUrlRecoveryKey(e.getAttribute("url"), XML14Util.getTextContent(e).trim());
		Element proxy = XML14Util.getChild(root, "Proxy");
		if (proxy != null) {
			proxyHost = XML14Util.getChildText(proxy, "Host", null);
			proxyPort = Integer.parseInt(XML14Util.getChildText(proxy, "Port", "0").trim());
			proxyUser = XML14Util.getChildText(proxy, "User", null);
			proxyPass = XML14Util.getChildText(proxy, "Pass", null);
		}
		allowMonitoring = flag(root, "AllowMonitoring", allowMonitoring);
		allowScripting = flag(root, "AllowScripting", allowScripting);
		allowRecovery = flag(root, "AllowRecovery", allowRecovery);
		sessionsRequirePermission = flag(root, "SessionsRequirePermission", sessionsRequirePermission);
	}

	private static boolean flag(Element root, String tag, boolean def) {
		String s = XML14Util.getChildText(root, tag, null);
		return s == null ? def : Boolean.parseBoolean(s.trim());
	}
}
