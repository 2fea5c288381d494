/*
 * Carries the launch options of the technician UI as string key/value pairs. Each setter turns its
 * value into text and writes it into the Properties object held by the instance, which
 * getPopulatedProperties hands out. Each getter instead reads the same key through
 * JWLaunchProperties and turns a missing or empty value into a default. A value set on an instance
 * is therefore not read back through that instance's getters, only through whatever
 * JWLaunchProperties returns for that key. Setters that take an object skip null, and nothing here
 * ever removes a key.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.properties.WindowBoundsUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import jwrapper.updater.JWLaunchProperties;

import utils.string.HexData;

public class TechHelpUIArguments {

	/**
	 * Receives every setter's output; no getter reads from it.
	 */
	private Properties properties;

	/**
	 * Key names shared by the setters here and the getters, which read them back through
	 * JWLaunchProperties; renaming one changes which stored value a getter finds.
	 */
	public static final String KEY_LANGUAGE = "TechHelpUiLanguage";
	public static final String KEY_ISMACHINE = "TechHelpUiIsMachine";
	public static final String KEY_HOST = "TechHelpUiHost";
	public static final String KEY_PORT = "TechHelpUiPort";
	public static final String KEY_USERNAME = "TechHelpUiUsername";
	public static final String KEY_PASSWORD = "TechHelpUiPassword";
	public static final String KEY_MACHINE_PASSWORD = "TechHelpMachPassword";
	public static final String KEY_CONNECT_TO_ID = "TechHelpUiId";
	public static final String KEY_CONNECT_MACHINE_FILTER = "TechHelpUiMFilter";
	public static final String KEY_CONNECT_CUSTOMER_FILTER = "TechHelpUiCFilter";
	public static final String KEY_TECHNAME = "TechHelpUiTechName";
	public static final String KEY_TECHNAMEHEX = "TechHelpUiHexTechName";
	public static final String KEY_SH_RETRY = "TechHelpUiRetry";
	public static final String KEY_GROUP = "TechHelpUiGroup";
	public static final String KEY_INIT_SESSION_TYPE = "TechHelpUiSessionType";
	public static final String KEY_REQUEST_ACCESS = "TechHelpUiRequestAccess";
	public static final String KEY_VIEW_ONLY = "TechHelpUiViewOnly";
	public static final String KEY_TT_SESSION_ID = "TechHelpUiTTSessionID";
	public static final String KEY_PRE_CONNECTED_ID = "TechHelpUiPreConnectedID";
	public static final String KEY_PROXYHOST = "TechHelpUiProxyHost";
	public static final String KEY_PROXYPORT = "TechHelpUiProxyPort";
	public static final String KEY_USE_CACHED_TRANSLATIONS = "TechHelpUiCachedTrans";
	public static final String KEY_WINDOW_BOUNDS = "TechHelpUiWindowBounds";
	public static final String KEY_REQUESTED_WINDOWS_SESSION = "TechHelpUiWinSession";

	/**
	 * Wraps the given Properties as it is, so later setters add their keys to the caller's object.
	 */
	public TechHelpUIArguments(Properties properties) {
		this.properties = properties;
	}

	public TechHelpUIArguments() {
		this(new Properties());
	}

	/**
	 * Returns the live object the setters have filled, not a copy.
	 */
	public Properties getPopulatedProperties() {
		return properties;
	}

	/**
	 * Missing or empty gives 0; any other text must parse as a long, or Long.parseLong throws
	 * NumberFormatException.
	 */
	public long getTTSessionID() {
		String val = JWLaunchProperties.getProperty(KEY_TT_SESSION_ID);
		if (val != null && val.length() > 0)
			return Long.parseLong(val);
		else
			return 0L;
	}
	
	/**
	 * Properties.setProperty rejects null values, so a missing bounds object or a null string form
	 * leaves any earlier value in place.
	 */
	public void setWindowBounds(WindowBoundsUtil.DesiredWindowBounds windowBounds) {
		if (windowBounds != null && windowBounds.getStringRepresentation() != null)
			properties.setProperty(KEY_WINDOW_BOUNDS, windowBounds.getStringRepresentation());
	}

	/**
	 * Returns null when the key is absent or empty; otherwise DesiredWindowBounds parses the
	 * stored string form.
	 */
	public WindowBoundsUtil.DesiredWindowBounds getWindowBounds() {
		String val = JWLaunchProperties.getProperty(KEY_WINDOW_BOUNDS);
		System.out.println("[TechClient] Retrieving window bounds as " + val);
		if (val == null || val.length() == 0)
			return null;
		else
			return WindowBoundsUtil.DesiredWindowBounds.fromStringRepresentation(val);
	}

	public void setTTSessionID(long sessionID) {
		properties.setProperty(KEY_TT_SESSION_ID, Long.toString(sessionID));
	}

	/**
	 * The three shortcuts store 0, 1 and 2 under the session-type key; getInitialSessionType
	 * reports -1 when none was stored.
	 */
	public void setInitialSessionScreen() {
		setInitialSessionType(0);
	}

	public void setInitialSessionFiles() {
		setInitialSessionType(1);
	}

	public void setInitialSessionDiagnostics() {
		setInitialSessionType(2);
	}

	public void setInitialSessionType(int t) {
		properties.setProperty(KEY_INIT_SESSION_TYPE, Integer.toString(t));
	}

	/**
	 * A stored "1" returns 1; absent or empty returns -1, and non-numeric text throws
	 * NumberFormatException.
	 */
	public int getInitialSessionType() {
		String val = JWLaunchProperties.getProperty(KEY_INIT_SESSION_TYPE);
		if (val != null && val.length() > 0)
			return Integer.parseInt(val);
		else
			return -1;
	}

	public void setUseCachedTranslations(boolean b) {
		properties.setProperty(KEY_USE_CACHED_TRANSLATIONS, Boolean.toString(b));
	}

	/**
	 * Unlike the other flags here, this one defaults to true when unset; once set, only text equal
	 * to "true" in any case gives true.
	 */
	public boolean isUseCachedTranslations() {
		String val = JWLaunchProperties.getProperty(KEY_USE_CACHED_TRANSLATIONS);
		if (val != null && val.length() > 0)
			return Boolean.parseBoolean(val);
		else
			return true;
	}

	public static void main(String[] args) {

	}

	public void setViewOnly(boolean b) {
		properties.setProperty(KEY_VIEW_ONLY, Boolean.toString(b));
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so a stored "yes" reads
	 * as false, the same as an absent key.
	 */
	public boolean isViewOnly() {
		String val = JWLaunchProperties.getProperty(KEY_VIEW_ONLY);
		if (val != null && val.length() > 0)
			return Boolean.parseBoolean(val);
		else
			return false;
	}

	public void setRequestAccess(boolean b) {
		properties.setProperty(KEY_REQUEST_ACCESS, Boolean.toString(b));
	}

	public boolean isRequestAccess() {
		String val = JWLaunchProperties.getProperty(KEY_REQUEST_ACCESS);
		if (val != null && val.length() > 0)
			return Boolean.parseBoolean(val);
		else
			return false;
	}

	public void setSHRetry(boolean b) {
		properties.setProperty(KEY_SH_RETRY, Boolean.toString(b));
	}

	public boolean isSHRetry() {
		String val = JWLaunchProperties.getProperty(KEY_SH_RETRY);
		if (val != null && val.length() > 0)
			return Boolean.parseBoolean(val);
		else
			return false;
	}

	/**
	 * Stores the name only under the hex key, as its UTF-8 bytes run through HexData, so any
	 * characters survive as plain ASCII; a null name stores nothing.
	 */
	public void setTechName(String techname) {
		if (techname != null) {
			try {
				String hexEncodedVersion = HexData.byteArrayToHexString(techname.getBytes("UTF-8"));
				properties.setProperty(KEY_TECHNAMEHEX, hexEncodedVersion);
			} catch (UnsupportedEncodingException e) {
				// won't ever happen
				e.printStackTrace();
			}
		}
	}

	public String getTechName() {
		// The hex key wins when present; the plain key is read only when the hex one is absent.
		String hexName = JWLaunchProperties.getPropertyPossiblyNull(KEY_TECHNAMEHEX);
		String val;
		if (hexName == null) {
			val = JWLaunchProperties.getProperty(KEY_TECHNAME);
		} else {
			try {
				// Reverses setTechName: HexData turns the hex text back into bytes, which are
				// decoded as UTF-8; any failure is printed and leads to the "" result below.
				val = new String(HexData.hexStringToByteArray(hexName), "UTF-8");
			} catch (Throwable t) {
				t.printStackTrace();
				val = null;
			}
		}
		// Absent, empty or undecodable names all return "", never null.
		if (val != null && val.length() > 0)
			return val;
		else
			return "";
	}

	public void setConnectCustomerOrMachineByID(String id) {
		if (id != null) {
			properties.setProperty(KEY_CONNECT_TO_ID, id);
		}
	}

	public String getConnectCustomerOrMachineID() {
		return JWLaunchProperties.getProperty(KEY_CONNECT_TO_ID);
	}

	public void setConnectMachineFilter(String filter) {
		if (filter != null) {
			properties.setProperty(KEY_CONNECT_MACHINE_FILTER, filter);
		}
	}

	public void setConnectCustomerFilter(String filter) {
		if (filter != null) {
			properties.setProperty(KEY_CONNECT_CUSTOMER_FILTER, filter);
		}
	}

	public String getMachineFilter() {
		return JWLaunchProperties.getProperty(KEY_CONNECT_MACHINE_FILTER);
	}

	public String getCustomerFilter() {
		return JWLaunchProperties.getProperty(KEY_CONNECT_CUSTOMER_FILTER);
	}

	/**
	 * Empty is treated like absent and returns null, unlike getUsername, which returns "".
	 */
	public String getMachinePassword() {
		String val = JWLaunchProperties.getProperty(KEY_MACHINE_PASSWORD);
		if (val != null && val.length() > 0)
			return val;
		else
			return null;
	}

	public void setMachinePassword(String password) {
		if (password != null) {
			properties.setProperty(KEY_MACHINE_PASSWORD, password);
		}
	}

	public void setUsername(String username) {
		if (username != null) {
			properties.setProperty(KEY_USERNAME, username);
		}
	}

	/**
	 * Returns "" rather than null when no username is stored.
	 */
	public String getUsername() {
		String val = JWLaunchProperties.getProperty(KEY_USERNAME);
		if (val != null && val.length() > 0)
			return val;
		else
			return "";
	}

	public void setPassword(String password) {
		if (password != null) {
			properties.setProperty(KEY_PASSWORD, password);
		}
	}

	/**
	 * Returns whatever JWLaunchProperties gives, with no empty-to-default step.
	 */
	public String getPassword() {
		return JWLaunchProperties.getProperty(KEY_PASSWORD);
	}

	public void setGroup(String group) {
		if (group != null) {
			properties.setProperty(KEY_GROUP, group);
		}
	}

	/**
	 * An empty stored group is reported as null.
	 */
	public String getGroup() {
		String val = JWLaunchProperties.getProperty(KEY_GROUP);
		if (val != null && val.length() > 0)
			return val;
		else
			return null;
	}

	public void setPort(int port) {
		properties.setProperty(KEY_PORT, Integer.toString(port));
	}

	/**
	 * Returns -1 when no port is stored; non-numeric text throws NumberFormatException.
	 */
	public int getPort() {
		String val = JWLaunchProperties.getProperty(KEY_PORT);
		if (val != null && val.length() > 0)
			return Integer.parseInt(val);
		else
			return -1;
	}

	/**
	 * Splits a server address into host and port and stores both through setHost and setPort; a
	 * text the URL class cannot parse throws MalformedURLException and stores neither.
	 */
	public void setHostAndPortFromURL(String serverURL) throws MalformedURLException {

		// A null or empty address changes nothing; the log line shows the host and port already
		// available through the getters.
		if (serverURL == null || serverURL.length() == 0)
			System.out.println("[TechHelpUiArguments] Skipping host and port setting given '" + serverURL + "'. Defaulting to " + getHost() + ":" + getPort() + ".");
		else {
			// Set the server URL as host and port.
			System.out.println("[TechHelpUiArguments] (setHostAndPortFromURL) Server URL is '" + serverURL + "'");

			if (!serverURL.startsWith("http"))
				serverURL = "http://" + serverURL;

			URL zurl = new URL(serverURL);
			String host = zurl.getHost();
			int port;
			if (zurl.getPort() == -1) {
				if (zurl.getProtocol().equalsIgnoreCase("https"))
					port = 443;
				else
					port = 80;
			} else {
				port = zurl.getPort();
			}

			// The host is stored only when URL returns one that is not null, while the port is
			// always stored.
			setHost(host);
			setPort(port);
		}

	}

	public void setHost(String host) {
		if (host != null) {
			properties.setProperty(KEY_HOST, host);
		}
	}

	public String getHost() {
		return JWLaunchProperties.getProperty(KEY_HOST);
	}

	public void setIsMachine(boolean isMachine) {
		properties.setProperty(KEY_ISMACHINE, Boolean.toString(isMachine));
	}

	/**
	 * Defaults to false when unset or empty.
	 */
	public boolean isMachine() {
		String val = JWLaunchProperties.getProperty(KEY_ISMACHINE);
		if (val != null && val.length() > 0)
			return Boolean.parseBoolean(val);
		else
			return false;
	}

	public void setLanguage(String language) {
		if (language != null)
			properties.setProperty(KEY_LANGUAGE, language);
	}

	public String getLanguage() {
		return JWLaunchProperties.getProperty(KEY_LANGUAGE);
	}
	
	public void setPreConnectedID(String ID) {
		if (ID != null)
			properties.setProperty(KEY_PRE_CONNECTED_ID, ID);
	}
	
	public String getPreConnectedID() {
		return JWLaunchProperties.getProperty(KEY_PRE_CONNECTED_ID);
	}

	public void setProxyHost(String proxyHost) {
		if (proxyHost != null) {
			properties.setProperty(KEY_PROXYHOST, proxyHost);
		}
	}

	public String getProxyHost() {
		return JWLaunchProperties.getProperty(KEY_PROXYHOST);
	}
	
	public void setProxyPort(String proxyPort) {
		if (proxyPort != null) {
			properties.setProperty(KEY_PROXYPORT, proxyPort);
		}
	}

	public String getProxyPort() {
		return JWLaunchProperties.getProperty(KEY_PROXYPORT);
	}
	
	public void setRequestedWindowsSessionID(String requestedWindowsSessionID) {
		if (requestedWindowsSessionID != null) {
			properties.setProperty(KEY_REQUESTED_WINDOWS_SESSION, requestedWindowsSessionID);
		}
	}

	public String getRequestedWindowsSessionID() {
		return JWLaunchProperties.getProperty(KEY_REQUESTED_WINDOWS_SESSION);
	}
}
