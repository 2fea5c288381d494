package com.syrorio.shelp.common.properties;

/**
 * Properties stored under the simplesuite prefix
 */
public class ServerProperties extends AbstractProperties {

	public static final ServerProperties INSTANCE = new ServerProperties();
	
	/**
	 * The String returned by getPrefix()
	 */
	public static final String prefix = "simplesuite";
	
	
	public static String PROP_SS_ENABLE = "PROP_SS_ENABLE",
			PROP_SS_TECH_COMMENT = "PROP_SS_TECH_COMMENT", // for simplesuite
			PROP_SS_ALLOW_SKIP = "PROP_SS_ALLOW_SKIP", // for simplesuite
			PROP_SS_CUSTOM_EMAIL = "PROP_SS_CUSTOM_EMAIL", // for simplesuite
			PROP_SS_CUSTOM_EMAIL_DETAIL = "PROP_SS_CUSTOM_EMAIL_DETAIL"; // for simplesuite
	
	/**
	 * Saved keys take the form "simplesuite_" plus the key, for example
	 * "simplesuite_PROP_SS_ENABLE".
	 */
	protected String getPrefix() {
		return prefix;
	}
}
