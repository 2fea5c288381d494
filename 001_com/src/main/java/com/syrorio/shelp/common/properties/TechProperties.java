/*
 * Binds the shared properties store to the "techui" prefix, so these settings are kept apart from
 * session and simplesuite settings within the same saved file and remote snapshots.
 */
package com.syrorio.shelp.common.properties;

/**
 * Properties stored under the techui prefix
 */
public class TechProperties extends AbstractProperties {

	/**
	 * On save a key such as "show_chat" becomes "techui_show_chat"; reinitFrom keeps only keys
	 * starting with "techui" and strips the first seven characters.
	 */
	public static final String PROPS_PREFIX_TECHUI = "techui";
		
	/**
	 * WindowBoundsUtil reads PROP_WINDOW_SIZE as an option number from 0 to 6.
	 */
	public static String PROP_SHOW_CHAT = "show_chat",
			PROP_SHOW_MENU = "show_menu", PROP_SHOW_STATUS = "show_status",
			PROP_ENABLE_TEXT_ECHO = "enable_echo",
			PROP_SHOW_RECORDING = "show_rec",
			ACCESS_PANEL_CONFIG = "access",
			ALERT_PANEL_CONFIG = "alerts",
			ACCESS_PANEL_FAVOURITES = "access_favs",
			PROP_WINDOW_SIZE = "window_size",
			PROP_ACCESS_HIERARCHY = "access_hierarchy",
			PROP_ALERT_HIERARCHY = "alert_hierarchy",
			ACCESS_PANEL_DETAILS_VISIBLE = "details_vis",
			ALERT_PANEL_DETAILS_VISIBLE = "alert_details_vis",
			PROP_ZOOM = "zoom",
			PROP_UDP = "udp",
			PROP_DIRECT = "udp_direct",
			PROP_SHOW_VISALARM = "show_visalarm";
	
	/**
	 * The shared instance of this class.
	 */
	public static TechProperties INSTANCE = new TechProperties();
	
	
	@Override
	protected String getPrefix() {
		return PROPS_PREFIX_TECHUI;
	}


}
