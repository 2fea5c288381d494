package com.syrorio.shelp.common.properties;

import java.awt.Rectangle;
import java.util.Properties;

/**
 * Properties stored under the session prefix. When saved, their keys begin with session_
 *
 */
public class SessionProperties extends AbstractProperties {

	/**
	 * This value also decides which property type RemoteUpdate forwards to the TechUI over IPC.
	 */
	public static final String PROPS_PREFIX_SESSION = "session";

	public static String PROP_FILTERING = "filtering", // colour filtering is on
			PROP_COLOUR = "colour", // colour is on
			PROP_COLDEPTH = "colour_depth",
			PROP_UPDATEDELAY = "update_delay", // default update delay (sensitivity)
			PROP_TEXTECHO = "typing_echo",
			PROP_HIGHPRIORITY = "session_high_priority",
			PROP_BLANK_DISPLAY_TITLE = "bd_title",
			PROP_BLANK_DISPLAY_MESSAGE = "bd_message",
			VNC_HOSTNAME = "vnc_hostname",
			VNC_PORT = "vnc_port";
	
	public static String PROP_LAST_WINDOW_SIZE = "last_size";
	
	public static SessionProperties INSTANCE = new SessionProperties();
	
	public static Rectangle getPreviousWindowSize(Properties properties) {
		try {
			String size = properties.getProperty(PROP_LAST_WINDOW_SIZE);
			if (size == null)
				return null;
			// Expects "x,y,width,height", for example "10,20,800,600". A missing value, fewer than
			// four parts or a non-integer part gives null.
			String bounds[] = size.split("\\,");
			Rectangle ret = new Rectangle(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]));
			return ret;
		} catch (Throwable t) {
			return null;
		}
	}


	/**
	 * Used for forcing a reboot
	 */
	public static final String PROP_FORCE_REBOOT = "f_rbt";

	protected String getPrefix() {
		return PROPS_PREFIX_SESSION;
	}
}
