/*
 * Maps installer parameters to sg_-prefixed launch properties and later copies those properties
 * into a SimpleGatewayConfig. setLaunchProperty normalises the name and stores the value either
 * hex-encoded or as given. The private getters read launch properties through JWSystem, decoding
 * hex or mapping flag words to Boolean. updateSGConfigWithLaunchProperties changes only settings
 * whose property is present and non-empty, and stripSGConfigLaunchProperties blanks the same keys.
 */
package com.syrorio.shelp.common;

import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.proxy.types.MachineName;

import java.util.Properties;

import jwrapper.jwutils.JWSystem;

import utils.string.HexData;

public class SGParameters {
	public static final String PROP_SILENT_INSTALL = "sg_silent_install",
			PROP_SILENT_UNINSTALL = "sg_silent_uninstall",
			PROP_SILENT_INSTALL_CONFIG_XML = "sg_silent_install_config_xml",
			ARG0_SILENT_INSTALL = "silent",
			PROP_INSTALL_SHORTCUTS = "sg_install_shortcuts",
			NAME = "sg_name", GROUP = "sg_group", SERVER = "sg_servers",
			PERMISSION_MONITOR = "sg_monitor", PERMISSION_SCRIPT = "sg_script",
			PERMISSION_REQUEST = "sg_confirm", PASSWORD = "sg_password",
			PROXY_SERVER = "sg_proxy";

	/**
	 * Values under these keys are stored hex-encoded and read back with getStringProperty, which
	 * decodes them.
	 */
	public static final String HEX_PARAMETERS[] = { NAME, GROUP, SERVER,
			PASSWORD, PROXY_SERVER };

	/**
	 * Values under these keys are stored as given; setLaunchProperty ignores keys in neither list,
	 * such as the uninstall and config XML ones.
	 */
	public static final String STRING_PARAMETERS[] = { PERMISSION_MONITOR,
			PERMISSION_SCRIPT, PERMISSION_REQUEST, PROP_SILENT_INSTALL,
			PROP_INSTALL_SHORTCUTS, };

	/**
	 * Keys already starting with sg_ pass through unchanged; the short forms silent and shortcuts
	 * map to their own keys, and anything else gains the prefix, so name becomes sg_name.
	 */
	private static String getLaunchPropertyForParam(String param) {
		if (!param.startsWith("sg_"))
			if (param.equals("silent"))
				param = PROP_SILENT_INSTALL;
			else if (param.equals("shortcuts"))
				param = PROP_INSTALL_SHORTCUTS;
			else
				param = "sg_" + param;
		return param;
	}

	public static void setLaunchProperty(final Properties lprops,
			final String param, final String value) {
		final String prop = getLaunchPropertyForParam(param);
		if (prop == null)
			return;

		for (final String parameter : HEX_PARAMETERS)
			if (parameter.equals(prop)) {
				final String hexValue = HexData.stringToHexString(value);
				lprops.put(prop, hexValue);
				// Password and proxy credentials are only hex encoded, so keep them out of the log
				System.out.println("[SGParameters] Set hex " + prop + "="
						+ (prop.equals(PASSWORD) || prop.equals(PROXY_SERVER) ? "***" : hexValue));
				return;
			}
		for (final String parameter : STRING_PARAMETERS)
			if (parameter.equals(prop)) {
				lprops.put(prop, value);
				System.out.println("[SGParameters] Set prop " + prop + "="
						+ value);
				if (prop.equals(PROP_SILENT_INSTALL)) {
					lprops.put("show_no_ui", "true");
					System.out.println("[SGParameters] Set silent");
				}

				return;
			}

	}

	/**
	 * Returns null when the property is missing or empty. Otherwise it returns true for true in
	 * any letter case (via parseBoolean) or for exactly yes or on, and false for anything else, so
	 * On gives false.
	 */
	private static final Boolean getBooleanProperty(final String property) {
		final String prop = JWSystem.getAppLaunchProperty(property);
		if ((prop != null) && (prop.length() > 0))
			return Boolean.valueOf(!Boolean.parseBoolean(prop)
					&& !prop.equals("yes") && !prop.equals("on") ? false
					: true);
		return null;
	}

	private static final String getStringProperty(final String property) {
		final String hexProp = JWSystem.getAppLaunchProperty(property);
		if ((hexProp != null) && (hexProp.length() > 0))
			return HexData.hexStringToString(hexProp);

		return null;
	}

	/**
	 * Keys are overwritten with empty strings rather than removed, and silent install is set to
	 * false; an empty value is what the getters here treat as unset.
	 */
	public static void stripSGConfigLaunchProperties(final Properties lprops) {

		// Strip out all fields with the relevant prefix
		lprops.setProperty(NAME, "");
		lprops.setProperty(GROUP, "");
		lprops.setProperty(SERVER, "");

		lprops.setProperty(PERMISSION_MONITOR, "");
		lprops.setProperty(PERMISSION_SCRIPT, "");
		lprops.setProperty(PERMISSION_REQUEST, "");

		lprops.setProperty(PASSWORD, "");
		lprops.setProperty(PROXY_SERVER, "");

		lprops.setProperty(PROP_SILENT_INSTALL, "false");
		lprops.setProperty(PROP_SILENT_INSTALL_CONFIG_XML, "");
		lprops.setProperty(PROP_INSTALL_SHORTCUTS, "");
	}

	public static void updateSGConfigWithLaunchProperties(
			final SimpleGatewayConfig config) {

		final String name = getStringProperty(NAME), group = getStringProperty(GROUP), servers = getStringProperty(SERVER), password = getStringProperty(PASSWORD), proxy = getStringProperty(PROXY_SERVER);

		final Boolean canMonitor = getBooleanProperty(PERMISSION_MONITOR), canScript = getBooleanProperty(PERMISSION_SCRIPT), mustRequest = getBooleanProperty(PERMISSION_REQUEST);

		// Starts from the config's current name so a launch property can replace just the name or
		// just the group; for example, group Sales/EU is split into the levels Sales and EU.
		final MachineName newName = MachineName
				.extractFromNameWithGroup(config.getName());
		if ((name != null) && (name.length() > 0))
			newName.setName(name);
		if ((group != null) && (group.length() > 0))
			newName.setGroup(group.split("\\/"));
		config.setName(newName.toString());

		if ((servers != null) && (servers.length() > 0))
			config.setURLs(servers.split(","));

		if ((password != null) && (password.length() > 0))
			config.setPassword(password);

		if (canMonitor != null)
			config.setAllowMonitoring(canMonitor.booleanValue());
		if (mustRequest != null)
			config.setRequireSessionConfirmation(mustRequest.booleanValue());
		if (canScript != null)
			config.setAllowScripting(canScript.booleanValue());

		if ((proxy != null) && (proxy.length() > 0)) {
			// User credentials and server
			String userBit = null, serverBit = null;

			// User credentials
			final int atIndex = proxy.indexOf('@');

			// No user credentials
			if (atIndex == -1)
				serverBit = proxy;

			// User credentials
			else {
				userBit = proxy.substring(0, atIndex);
				serverBit = proxy.substring(atIndex + 1);
			}

			// User credentials
			if (userBit != null) {

				// User no password
				final int colonIndex = userBit.indexOf(':');
				if (colonIndex == -1)
					config.setProxyUser(userBit);

				// User and password
				else {
					// The user part splits at its first colon, so bob:pw sets user bob and
					// password pw; without a colon only the user is set.
					config.setProxyUser(userBit.substring(0, colonIndex));
					config.setProxyPass(userBit.substring(colonIndex + 1));
				}
			}

			// Proxy server
			if (serverBit != null) {

				// No port
				final int colonIndex = serverBit.indexOf(':');
				if (colonIndex == -1)
					config.setProxyHost(serverBit);

				// Host and port
				else {
					config.setProxyHost(serverBit.substring(0, colonIndex));
					try {
						// A non-numeric port prints a stack trace and leaves the port unchanged,
						// while the host set just above is kept.
						config.setProxyPort(Integer.parseInt(serverBit
								.substring(colonIndex + 1)));
					} catch (final NumberFormatException x) {
						x.printStackTrace();
					}
				}
			}
		}
	}
}
