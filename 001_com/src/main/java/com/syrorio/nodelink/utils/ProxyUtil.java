/*
 * Finds an HTTP proxy host and port for a URL by trying several lookups in turn. detectProxy picks
 * a reflective plug-in lookup from the java.runtime.version prefix, then falls back to parsing the
 * plug-in proxy list property, then asks java.net.ProxySelector. If an exception escapes, it reads
 * the proxyHost or http.proxyHost system properties instead. Each helper returns null when it
 * could not decide, the shared NO_PROXY_HOST array when it found no proxy, or a {host, port}
 * array.
 */
package com.syrorio.nodelink.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Properties;

/**
 * This class employs inside-knowledge of Plug-In and Java to
 * auto detect proxy settings.
 */

public class ProxyUtil {

	/**
	 * Gates the diagnostic printing in detectProxy and the plug-in helpers; the ProxySelector
	 * helper prints whatever its value.
	 */
	static boolean VERBOSE= false;
	/**
	 * Sentinel meaning "detected, no proxy". detectProxy compares it by reference, so helpers
	 * return this very array rather than an equal copy.
	 */
	private static final String[] NO_PROXY_HOST = new String[]{"", "80"};
	private static final String PLUGIN_PROXY_CONFIG_PROP = "javaplugin.proxy.config.list";

	/**
	 * Detects proxy settings for a given java runtime.
	 * @param sampleURL Sample URL to locate proxy server for
	 * @return Null if no proxy server detected. Otherwise
	 * a two element String array where the first element is the
	 * proxy server's host name and the second element is the proxy
	 * server port number as a String.
	 */
	public static String[] detectProxy(URL sampleURL) {
		String[] result = null;
		try {
			// If this property is unset, javaVers is null and the startsWith call below throws,
			// which sends control to the system-property fallback in the catch block.
			String javaVers = System.getProperty("java.runtime.version");

			if (VERBOSE)  System.out.println("About to attempt auto proxy detection under Java version:" + javaVers);

			boolean invokeFailover = false;

			// The version prefix picks the lookup: "1.3..." uses the old plug-in handler, "1.4" to
			// "1.9" use ProxyService, and anything else, such as "11.0.2", goes straight to
			// failover.
			if (javaVers.startsWith("1.3"))
				{
				result = detectProxySettingsJDK13(sampleURL);
				if (result == null) invokeFailover = true;
				}
			else if (javaVers.startsWith("1.4") || javaVers.startsWith("1.5") || javaVers.startsWith("1.6") || javaVers.startsWith("1.7") || javaVers.startsWith("1.8") || javaVers.startsWith("1.9"))
				{
				result = detectProxySettingsJDK14_JDK15_JDK16(sampleURL);
				if (result == null) invokeFailover = true;
				}
			else
				{
				if (VERBOSE)  System.out.println("Sun Plugin reported java version not 1.3.X, 1.4.X, 1.5.X, 1.6.X or 1.7.X - trying failover detection...");
				invokeFailover = true;
				}


			// Failover runs only when the version-specific lookup returned null (could not
			// decide); a NO_PROXY_HOST result skips it.
			if (invokeFailover)
				{
				// failover: read the plugin proxy config system property
				if (VERBOSE)  System.out.println("Using failover proxy detection...");
				result= getPluginProxyConfigSettings();
				}

			// Array equals is identity here, which matches because the helpers return
			// NO_PROXY_HOST itself. Turning "no proxy" into null lets the ProxySelector lookup
			// still run.
			if (NO_PROXY_HOST.equals(result)) {   //No proxy
				result =null;
			}

			if (result == null) {
				//Try a generic lookup
				result = detectProxySettingsAnyJreUsingReflectiveProxySelector(sampleURL);
			}

			return result;


		}
		catch (Exception e) {
			//Catchall - fall back to the proxy system properties
			result = null;
			if (result == null && System.getProperty("proxyHost") != null) {
				result = new String[]{System.getProperty("proxyHost"), System.getProperty("proxyPort")};
			}
			if (result == null && System.getProperty("http.proxyHost") != null) {
					result = new String[]{System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};
			}

			// A port of "0" is replaced with the HTTP default, so {"host", "0"} becomes {"host",
			// "80"}.
			if (result != null && result[1].trim().equals("0")) {
				result[1] = "80";
			}
			return result;

		}
	}


	/**
	 * Proxy detection through the Java 1.3 Sun Plug-in.
	 * @param sampleURL URL to lookup proxy settings for
	 * @return Null if the proxy settings could not be determined,
	 * NO_PROXY_HOST if no proxy is used, otherwise host and port.
	 */
	private static String[] detectProxySettingsJDK13(URL sampleURL) throws Exception {
		String[] result = null;

		try {

			// get proxy manager singleton...
			Class pluginProxyHandler = Class.forName("sun.plugin.protocol.PluginProxyHandler");
			// getDefaultProxyHandler is static, so it is invoked with a null target, and the null
			// argument arrays stand for no parameters.
			Method getDefaultProxyHandlerMethod = pluginProxyHandler.getDeclaredMethod("getDefaultProxyHandler",null);
			Object proxyHandlerObj = getDefaultProxyHandlerMethod.invoke(null,null);

			if (proxyHandlerObj == null) {
				throw new Exception("Sun Plugin 1.3.X failed to provide a default proxy handler");
			}

			Class proxyHandlerClass = proxyHandlerObj.getClass();
			Method getProxyInfoMethod = proxyHandlerClass.getDeclaredMethod("getProxyInfo",new Class[]{URL.class});
			Object proxyInfoObject = getProxyInfoMethod.invoke(proxyHandlerObj, new Object[]{sampleURL});

			if (proxyInfoObject != null) {
					Class proxyInfoClass = proxyInfoObject.getClass();
					Method getProxyMethod = proxyInfoClass.getDeclaredMethod("getProxy",null);
					boolean useProxy = getProxyMethod.invoke(proxyInfoObject,null) != null;

					if (useProxy) {
						String proxyIP = (String) getProxyMethod.invoke(proxyInfoObject,null);

						Method getProxyPortMethod = proxyInfoClass.getDeclaredMethod("getPort",null);
						Integer portInteger = (Integer)getProxyPortMethod.invoke(proxyInfoObject,null);

						int proxyPort = portInteger.intValue();

						if (VERBOSE) {
							System.out.println("1.3.X: proxy="+proxyIP + " port=" + proxyPort);
						}

						result = new String[]{proxyIP, proxyPort+""};
					}
					else {
						if (VERBOSE) {
							System.out.println("1.3.X reported NULL for proxyInfo.getProxy (no proxy assumed)");
						}
						// Returning the shared sentinel tells detectProxy that no proxy is used,
						// so failover is skipped.
						result = NO_PROXY_HOST;
					}

				}
			else {
				if (VERBOSE) {
					System.out.println("NULL proxyInfo in 1.3.X auto proxy detection, (no proxy assumed)");
				}
				result= NO_PROXY_HOST;
			}
		}

		catch (Exception e) {
				// Any reflection failure, including a missing plug-in class or the null-handler
				// exception thrown above, leaves result null so detectProxy tries failover.
				if (VERBOSE) {
					System.out.println("Sun Plugin 1.3.X proxy detection class not found, will try failover detection, e:" + e);
				}
				if (VERBOSE) {
					e.printStackTrace();
				}
		}

		return result;
	}



	/**
	 * Reflective detector using java.net.ProxySelector
	 */
	private static String[] detectProxySettingsAnyJreUsingReflectiveProxySelector(URL sampleURL) {

		try {

			System.out.println("Attempting ProxySelector proxy detection");

			Class pselC = Class.forName("java.net.ProxySelector");
			Class proxyC = Class.forName("java.net.Proxy");

			Object pselO = pselC.getDeclaredMethod("getDefault").invoke(null);
			// select takes a URI, so the URL is converted first; a URL that is not a valid URI
			// throws and is caught below, giving null.
			List proxies = (List) pselC.getDeclaredMethod("select", URI.class).invoke(pselO, sampleURL.toURI());

			System.out.println(proxies.size() + " proxies listed by ProxySelector");

			for (int i=0; i<proxies.size(); i++) {
				Object proxyO = proxies.get(i);
				System.out.println(proxyO);
				// The enum returned by Proxy.type() is compared through its toString. DIRECT and
				// SOCKS entries are skipped, and only the first HTTP entry is used.
				String proxyType = proxyC.getDeclaredMethod("type").invoke(proxyO).toString();
				if (proxyType != null && proxyType.equalsIgnoreCase("HTTP")) {
					System.out.println("HTTP Proxy found");
					SocketAddress proxyAddr = (SocketAddress)proxyC.getDeclaredMethod("address").invoke(proxyO);
					System.out.println("Detected HTTP proxy via ProxySelector - " + proxyAddr + " (" + proxyAddr.getClass() + ")");
					// A proxy address that is not an InetSocketAddress makes this cast throw, and
					// the Throwable handler turns that into a null result.
					InetSocketAddress inetAddr = (InetSocketAddress)proxyAddr; //may throw a class cast exception
					return new String[] {inetAddr.getHostName(), inetAddr.getPort()+""};
				}
			}
		}
		catch (ClassNotFoundException x) {
			System.out.println("Unable to determinte proxy based on ProxySelector - JRE too old");
		}
		catch (Throwable x) {
			System.out.println("Unable to determinte proxy based on ProxySelector...");
			x.printStackTrace();
		}

		return null;
	}



	/**
	 * Proxy detection through the Sun Plug-in ProxyService (Java 1.4 and later).
	 * @param sampleURL URL to lookup proxy settings for
	 * @return Null if the proxy settings could not be determined,
	 * NO_PROXY_HOST if no proxy is used, otherwise host and port.
	 */
	private static String[] detectProxySettingsJDK14_JDK15_JDK16(URL sampleURL) {
		String[] result = null;

		try {
			Class ProxyServiceClass = Class.forName("com.sun.java.browser.net.ProxyService");
			Method getProxyInfoMethod = ProxyServiceClass.getDeclaredMethod("getProxyInfo",new Class[]{URL.class});
					Object proxyInfoArrayObj = getProxyInfoMethod.invoke(null,new Object[]{sampleURL});

			// A null array and an empty array both count as no proxy.
			if (proxyInfoArrayObj == null || Array.getLength(proxyInfoArrayObj) == 0) {
				if (VERBOSE) {
					System.out.println("1.4.X reported NULL proxy (no proxy assumed)");
				}
				result = NO_PROXY_HOST;
			}
			else {
					Object proxyInfoObject = Array.get(proxyInfoArrayObj, 0);
					Class proxyInfoClass = proxyInfoObject.getClass();
					Method getHostMethod = proxyInfoClass.getDeclaredMethod("getHost",null);
					String proxyIP = (String)getHostMethod.invoke(proxyInfoObject,null);

					Method getPortMethod = proxyInfoClass.getDeclaredMethod("getPort",null);
					Integer portInteger = (Integer)getPortMethod.invoke(proxyInfoObject,null);

					// A null Integer from getPort throws here and lands in the catch below,
					// leaving result null.
					int proxyPort = portInteger.intValue();

					if (VERBOSE) {
						System.out.println("1.4.X Proxy info geProxy:"+proxyIP + " get Port:" + proxyPort);
					}
					result = new String[]{proxyIP, proxyPort+""};
			}
		}
		catch (Exception e) {
				if (VERBOSE) {
					System.out.println("Sun Plugin 1.4.X proxy detection class not found, will try failover detection, e:" + e);
				}
				if (VERBOSE) {
					e.printStackTrace();
				}
		}
		return result;
	}

	/**
	 * Parses the plug-in proxy list system property; an unset property yields NO_PROXY_HOST. The
	 * text is uppercased, so the returned host is uppercase too. With "HTTP=" present,
	 * "HTTP=HOST:8080,HTTPS=X:443" gives {"HOST","8080"}; otherwise "HOST:3128" gives
	 * {"HOST","3128"}. Text without a colon, or with a non-numeric port, throws, is caught, and
	 * returns null.
	 */
	private static String[] getPluginProxyConfigSettings() throws Exception {
		String[] result = null;

		try {

			// Nice and simple, no reflection required
				Properties properties = System.getProperties();
				String proxyList = properties.getProperty(PLUGIN_PROXY_CONFIG_PROP);

				if (VERBOSE) {
					System.out.println("Plugin Proxy Config List Property:" + proxyList);
				}

				boolean useProxy = proxyList != null;

				if (useProxy) {

						proxyList = proxyList.toUpperCase();
						String proxyIP = "";
						int startOfHost = 0;
						if (proxyList.indexOf("HTTP=") > -1) {
							startOfHost = proxyList.indexOf("HTTP=")+5;
							proxyIP = proxyList.substring(startOfHost,proxyList.indexOf(":", startOfHost));
						}
						else {
							proxyIP = proxyList.substring(0,proxyList.indexOf(":"));
						}


						int endOfPort = proxyList.indexOf(",", startOfHost);
						// A result below 1 covers a missing comma (-1), and the port then runs to
						// the end of the string.
						if (endOfPort < 1) {
							endOfPort =proxyList.length();
						}

						String portString = proxyList.substring(proxyList.indexOf(":", startOfHost)+1,endOfPort);
						// Parsing the port and turning it back into a string drops leading zeros,
						// so "0080" comes back as "80".
						int proxyPort = Integer.parseInt(portString);

						if (VERBOSE) {
							System.out.println("proxy " + proxyIP + " port " + proxyPort);
						}

						result = new String[]{proxyIP, proxyPort+""};
				}
				else {
						if (VERBOSE) {
							System.out.println("No configured plugin proxy list");
						}
						result = NO_PROXY_HOST;
				}
		}
		catch (Exception e) {
				if (VERBOSE) {
					System.out.println("Exception during failover auto proxy detection, , e:" + e);
				}
				if (VERBOSE) {
					e.printStackTrace();
				}
		}
		return result;
	}


}
