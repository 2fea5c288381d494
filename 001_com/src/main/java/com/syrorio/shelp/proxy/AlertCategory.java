/*
 * Fixed set of alert categories, each pairing an icon image path with a name string, exposed
 * through public constants and the ALL array.
 */
package com.syrorio.shelp.proxy;

public class AlertCategory {
	public static final AlertCategory MACHINE_RESOURCES = new AlertCategory("images/48/computer/screen.png", "ALERT_CAT_RESOURCES");
	public static final AlertCategory MACHINE_PROCESSES = new AlertCategory("images/48/general/desktop_layout.png", "ALERT_CAT_PROCESSES");
	public static final AlertCategory NETWORK = new AlertCategory("images/48/general/internet.png", "ALERT_CAT_NETWORK");
	public static final AlertCategory FILE = new AlertCategory("images/48/general/database.png", "ALERT_CAT_FILE");
	public static final AlertCategory SCHEDULE = new AlertCategory("images/48/general/clock.png", "ALERT_CAT_SCHEDULE");
	/**
	 * NONE is a plain null rather than an instance, so calling getName or getIcon on it throws
	 * NullPointerException.
	 */
	public static final AlertCategory NONE = null;
	
	/**
	 * Holds the five non-null constants, leaving out NONE; FILE comes before NETWORK here, unlike
	 * their declaration order.
	 */
	public static AlertCategory[] ALL = {MACHINE_RESOURCES, MACHINE_PROCESSES, FILE, NETWORK, SCHEDULE};
	
	String name;
	String icon;
	
	/**
	 * Takes the icon first and the name second.
	 */
	public AlertCategory(String icon, String name) {
		this.name = name;
		this.icon = icon;
	}
	
	public String getName() {return name;}
	public String getIcon() {return icon;}
}
