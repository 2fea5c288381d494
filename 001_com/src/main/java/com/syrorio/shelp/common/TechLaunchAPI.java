package com.syrorio.shelp.common;

import com.syrorio.nodelink.utils.ProxyUtil;
import com.syrorio.shelp.licence.OemBranding;
import com.syrorio.shelp.tech.TechHelpUIArguments;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import jwrapper.cmdline.JWCommandLineWrapper;
import jwrapper.updater.JWLaunchProperties;

import utils.files.FileUtil;
import utils.string.Base64;

/**
 * SimpleHelp Pulic Support Session API
 */
public class TechLaunchAPI {

	public static final String ON = "on", OFF = "off", OPTIONAL = "optional";
	public static final String MODE_SCREEN = "screen", MODE_FILE_TRANSFER = "file", MODE_DIAGNOSTICS = "diagnostics";

	/**
	 * Launch properties for the technician app. lang, requestAccess and viewOnly are held apart
	 * from them and reach only direct sessions, through buildTechHelpUIArguments.
	 */
	Properties lprops = new Properties();

	String lang;
	boolean requestAccess, viewOnly;

	public TechLaunchAPI() {
		lprops.setProperty("supported_langs", Language.getAllSupportedLanguages());
	}

	/**
	 * Unlike the no-argument constructor, this one sets supported_langs only when props asks for
	 * "alllangs". Query values from url are applied after props, so they win over entries of the
	 * same name.
	 */
	public TechLaunchAPI(final Properties props, final String url) {

		JWLaunchProperties.addAllProperties(lprops, props);

		// Special case for techs that want all languages.
		final String s = props.getProperty("supported_langs");
		if (s != null && s.equals("alllangs"))
			lprops.setProperty("supported_langs", Language.getAllSupportedLanguages());

		System.out.println("[TechLaunchAPI] Got URI config: '" + url + "'");
		if (url != null && url.length() > 0) {
			final Map<String, String> splitQuery = splitQuery(url);
			for (String key : splitQuery.keySet()) {
				final String value = splitQuery.get(key);
				// A "jw_" prefix in any case is dropped, so "JW_machine" and "machine" are treated
				// alike. The rest must match TECHNICIAN_PARAMETERS exactly, case included.
				if (key.toLowerCase().startsWith("jw_"))
					key = key.substring(3);
				if (!isTechnicianParameter(key)) {
					System.out.println("[TechLaunchAPI] [URIConfig] Ignoring " + key);
					continue;
				}
				System.out.println("[TechLaunchAPI] [URIConfig] Setting " + key + " to " + value);
				lprops.setProperty(key, value);
			}
		}
	}

	/**
	 * Prints the keys the constructor would derive from a sample URI, without the
	 * TECHNICIAN_PARAMETERS filter.
	 */
	public static void main(final String args[]) {
		String url = "simplehelp:///jw_machine_filter=SimpleHelp%20Test";
		System.out.println("[TechLaunchAPI] Got URI config: '" + url + "'");
		if (url != null && url.length() > 0) {
			final Map<String, String> splitQuery = splitQuery(url);
			for (String key : splitQuery.keySet()) {
				final String value = splitQuery.get(key);
				if (key.toLowerCase().startsWith("jw_"))
					key = key.substring(3);
				System.out.println("[TechLaunchAPI] [URIConfig] Setting " + key + " to " + value);
			}
		}
	}

	private static boolean isTechnicianParameter(final String key) {
		for (final String parameter : SHParameters.TECHNICIAN_PARAMETERS)
			if (parameter.equals(key))
				return true;
		return false;
	}

	/**
	 * Reads the text after the first '?', splits it on '&' and then at the first '=', so a value
	 * may itself contain '='. For example, "x?a=1&b=c%20d" gives {a=1, b="c d"}. Pairs without '='
	 * are skipped, and a repeated key keeps its first position but takes its last value.
	 * URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed %
	 * escape.
	 */
	public static Map<String, String> splitQuery(final String url) {
		final Map<String, String> query_pairs = new LinkedHashMap<>();
		if (url.indexOf('?') == -1)
			return query_pairs;
		final String query = url.substring(url.indexOf('?') + 1);
		final String[] pairs = query.split("&");
		for (final String pair : pairs) {
			final int idx = pair.indexOf("=");
			// Skip empty or malformed pairs without a value
			if (idx == -1)
				continue;
			try {
				query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
						URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			} catch (final UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}
		return query_pairs;
	}

	public void setForceSingleLanguage(final String langcode) {
		lprops.setProperty("supported_langs", langcode);
	}

	/**
	 * Set the technician session mode.
	 * @param mode One of {@link #MODE_SCREEN}, {@link #MODE_FILE_TRANSFER} or {@link #MODE_DIAGNOSTICS}.
	 */
	public void setSessionMode(String mode) {
		lprops.setProperty("mode", mode);
	}

	public void setDirectMachine(String machine) {
		lprops.setProperty("machine", machine);
	}

	public void setDirectMachine(String machine, String password) {
		lprops.setProperty("machine", machine);
		lprops.setProperty("machinepwd", password);
	}

	public void setDirectMachineByFilter(String machineFilter, final String password) {
		lprops.setProperty("machine_filter", machineFilter);
		lprops.setProperty("machinepwd", password);
	}

	public void setDirectMachineByFilter(String machineFilter) {
		lprops.setProperty("machine_filter", machineFilter);
	}

	public void setDirectCustomerByFilter(String customerFilter) {
		lprops.setProperty("customer_filter", customerFilter);
	}

	/**
	 * Set the Technician login and password.
	 * 
	 * @param username Technician username
	 * @param password Technician password
	 */
	public void setTechLogin(String username, String password) {
		lprops.setProperty("technician", username);
		lprops.setProperty("password", password);
	}

	/**
	 * Set technician name as visible by other technicians (eg "chat with 'name'")
	 *
	 * @param tech Technician name.
	 */
	public void setTechVisibleName(String tech) {
		lprops.setProperty("techname", tech);
	}

	/**
	 * Set the Technician login, password and a default group to see.
	 * 
	 * @param username Technician username
	 * @param password Technician password
	 * @param group Group to filter for in search.
	 */
	public void setTechLogin(String username, String password, String group) {
		lprops.setProperty("technician", username);
		lprops.setProperty("password", password);
		lprops.setProperty("group", group);
	}

	/**
	 * Launch a support session with SimpleHelp Server running on a known host:port pair.
	 * 
	 * @param serverHost
	 *            SimpleHelp Server hostname
	 * @param serverPort
	 *            SimpleHelp Server port number
	 */
	public void launch(String serverHost, final int serverPort) throws MalformedURLException {
		launch("http://" + serverHost + ":" + serverPort + "/");
	}

	/**
	 * Set a custom splash image for the technician connection window, replacing the default SimpleHelp image.<br/>
	 * This only works if branding is allowed for your subscription.
	 * 
	 * @param PNG
	 *            The image to use
	 * @throws IOException
	 *             If the image can't be read
	 */
	public void setSplashImagePNG(final File PNG) throws IOException {
		lprops.setProperty("splash_image", Base64.byteArrayToBase64(FileUtil.readFile(PNG.getAbsolutePath())));
	}

	/**
	 * Set a custom splash image for the technician connection window, replacing the default SimpleHelp image.<br/>
	 * This only works if branding is allowed for your subscription.
	 * 
	 * @param PNG
	 *            The image to use
	 */
	public void setSplashImagePNG(final byte PNG[]) {
		lprops.setProperty("splash_image", Base64.byteArrayToBase64(PNG));
	}

	/**
	 * Set the language code to use.
	 *
	 * @param lang The language code to set.
	 */
	public void setLanguage(String lang) {
		// Used only by buildTechHelpUIArguments, so it has no effect unless a machine or filter
		// makes the launch a direct session.
		this.lang = lang;
	}

	/**
	 * If the permission to connect is requested or not.
	 * @param request 
	 */
	public void setRequestAccess(boolean request) {
		// Like lang, this takes effect only in direct sessions.
		this.requestAccess = request;
	}

	public void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}

	/**
	 * Builds the session UI arguments for a direct connection from lprops and the fields above.
	 */
	TechHelpUIArguments buildTechHelpUIArguments(String serverURL) throws MalformedURLException {
		
		// An empty URL is left as is; any other URL gets a trailing slash before the host and port
		// are extracted.
		if (serverURL.length() > 0 && !serverURL.endsWith("/"))
			serverURL = serverURL + "/";

		final TechHelpUIArguments args = new TechHelpUIArguments();
		args.setLanguage(lang);
		args.setIsMachine(true);
		args.setHostAndPortFromURL(serverURL);

		final String pulledHost = args.getPopulatedProperties().getProperty("TechHelpUiHost");
		// parseInt throws NumberFormatException if setHostAndPortFromURL left TechHelpUiPort unset
		// or non-numeric.
		final int pulledPort = Integer.parseInt(args.getPopulatedProperties().getProperty("TechHelpUiPort"));

		args.setUsername(lprops.getProperty("technician"));
		args.setPassword(lprops.getProperty("password"));

		args.setConnectCustomerOrMachineByID(lprops.getProperty("machine"));
		args.setConnectMachineFilter(lprops.getProperty("machine_filter"));
		args.setConnectCustomerFilter(lprops.getProperty("customer_filter"));
		args.setMachinePassword(lprops.getProperty("machinepwd"));
		// The visible name falls back to the login name.
		if (JWLaunchProperties.isNonEmpty(lprops.getProperty("techname")))
			args.setTechName(lprops.getProperty("techname"));
		else
			args.setTechName(lprops.getProperty("technician"));
		args.setSHRetry(true);
		args.setGroup(lprops.getProperty("group"));

		// An empty, missing or unrecognised mode opens the screen session.
		if (JWLaunchProperties.isNonEmpty(lprops.getProperty("mode"))) {
			final String mode = lprops.getProperty("mode");
			if (mode.equals(MODE_SCREEN))
				args.setInitialSessionScreen();
			else if (mode.equals(MODE_FILE_TRANSFER))
				args.setInitialSessionFiles();
			else if (mode.equals(MODE_DIAGNOSTICS))
				args.setInitialSessionDiagnostics();
			else
				args.setInitialSessionScreen();
		} else
			args.setInitialSessionScreen();
		args.setRequestAccess(this.requestAccess);
		args.setViewOnly(this.viewOnly);
		args.setTTSessionID(0L);
		// If detectProxy returns null, reading proxyInfo[0] throws NullPointerException, which is
		// reported as no proxy. proxyInfo is still null at that point, so no proxy is set. Any
		// other failure is logged, and the arguments are returned without a proxy.
		String[] proxyInfo = null;
		try {
			proxyInfo = ProxyUtil.detectProxy(new URL("http://" + pulledHost + ":" + pulledPort + "/"));
			System.out.println("Proxy Host: " + proxyInfo[0]);
			System.out.println("Proxy Port: " + proxyInfo[1]);
		} catch (final NullPointerException t) {
			System.out.println("No proxy detected");
		} catch (final Throwable t) {
			System.out.println("Failed to detect proxy: " + t);
			t.printStackTrace();
		}
		if (proxyInfo != null) {
			args.setProxyHost(proxyInfo[0]);
			args.setProxyPort(proxyInfo[1]);
		}
		return args;
	}

	/**
	 * Launch a support session with the SimpleHelp Server from which the session request can be made.
	 * 
	 * @param serverURL
	 *            SimpleHelp Server URL
	 */
	public void launch(String serverURL) throws MalformedURLException {
		// As in launch above, the trailing slash keeps "technician/" a path segment.
		final JWCommandLineWrapper jwc = new JWCommandLineWrapper();
		// Override Tech launcher server
		if (!serverURL.endsWith("/"))
			serverURL = serverURL + "/";
		// lprops is copied so the splash removal and the direct-session entries never change it. A
		// later launch to another server therefore starts from the same settings.
		final Properties mprops = new Properties();

		// Add the information from the end user
		JWLaunchProperties.addAllProperties(mprops, lprops);

		// Any one of machine, machine_filter or customer_filter makes this a direct session. A
		// direct session adds the built arguments and sets gu_virt_app to SessionUI.
		final boolean isDirectSGSession = JWLaunchProperties.isNonEmpty(lprops.getProperty("machine"))
				|| JWLaunchProperties.isNonEmpty(lprops.getProperty("machine_filter"))
				|| JWLaunchProperties.isNonEmpty(lprops.getProperty("customer_filter"));

		// Direct sg connection with direct session launcher
		if (isDirectSGSession) {
			System.out.println("[TechLaunchAPI] Direct connection");
			final TechHelpUIArguments args = buildTechHelpUIArguments(serverURL);
			JWLaunchProperties.addAllProperties(mprops, args.getPopulatedProperties());
			mprops.setProperty("gu_virt_app", "SessionUI");
		}

		// Check if we're allowed to show a splash
		// The splash address can only come from the sg server we are connecting to.
		boolean splashAllowed = false;
		// The splash is kept only if the server's branding.properties has
		// HOSTED_RESALE_BRANDING=yes, in any case. A missing key throws inside the inner try, and
		// an unreachable file throws here; both leave splashAllowed false.
		try {
			final URL burl = new URL(serverURL + "branding/branding.properties");
			final Properties branding = new Properties();
			final InputStream in = burl.openStream();
			try {
				branding.load(in);
				try {
					splashAllowed = branding.getProperty("HOSTED_RESALE_BRANDING").equalsIgnoreCase("yes");
				} catch (final Exception x) {
				}
			} finally {
				in.close();
			}
		} catch (final Throwable t) {
			System.err.println("Unable to load branding.properties - " + t);
			t.printStackTrace();
		}
		if (!splashAllowed)
			mprops.remove("splash_image");

		// And launch
		jwc.overrideUpdateURL(serverURL + "technician/");
		jwc.overrideApp(OemBranding.OEM_TECHNICIAN_APP_NAME, true, "perm_user");
		jwc.setLaunchProperties(mprops);
		jwc.updateAndLaunchAppNow();
	}
}
