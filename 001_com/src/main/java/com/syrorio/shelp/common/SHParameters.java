/*
 * Holds the launch property names accepted by the technician and customer launchers, grouped into
 * per-role lists built from a shared common set, plus names for values supplied by the server.
 * getAllParameters merges both role lists without duplicates and caches the result.
 */
package com.syrorio.shelp.common;

import java.util.HashSet;

import utils.progtools.arrays.ArrayUtils;

public class SHParameters {
	/**
	 * Common to both customer and technician
	 */
	public static final String LAUNCH_API = "launchapi", LAUNCH_URL = "serverurl",
			LANGUAGE = "language", WIDTH = "width", HEIGHT = "height";

	/**
	 * Technician parameters
	 */
	public static final String TECHNICIAN_USERNAME = "technician",
			PASSWORD = "password", GROUP = "group", SESSION_ID = "sid",
			MACHINE = "machine", MACHINE_FILTER = "machine_filter",
			CUSTOMER_FILTER = "customer_filter", MACHINE_PASSWORD = "machinepwd",
			MODE = "mode", DETAILS_WIDTH = "details_width",
			DETAILS_HEIGHT = "details_height", DISCLAIMER_WIDTH = "disclaimer_width",
			DISCLAIMER_HEIGHT = "disclaimer_height";

	/**
	 * Customer parameters
	 */
	public static final String CONNECTNOW = "connectnow",
			INVITATION = "invite", REQUEST_ELEVATION = "requestelevation",
			DELETE_LAUNCHER = "delete", FILETRANSFER = "filetransfer",
			REMOTEDESKTOP = "remotedesktop", CHAT = "chat",
			FILTER_TECHNICIANGROUP = "techniciangroup",
			FILTER_TECHNICIAN = "technician", TECHNICIAN_HRNAME="techname";

	/**
	 * Filled lazily by getAllParameters; null until its first call.
	 */
	private static String ALL_PARAMETERS[] = null;
	public static String[] getAllParameters() {
		if (ALL_PARAMETERS != null)
			return ALL_PARAMETERS;
		// The set drops names present in both lists, such as the common ones and technician, so
		// each appears once; the array's order follows the HashSet, not the declaration order.
		final HashSet<String> uniqueSet = new HashSet<>();
		for (int i = 0; i < TECHNICIAN_PARAMETERS.length; i++)
			uniqueSet.add(TECHNICIAN_PARAMETERS[i]);
		for (int i = 0; i < CUSTOMER_PARAMETERS.length; i++)
			uniqueSet.add(CUSTOMER_PARAMETERS[i]);

		final String result[] = new String[uniqueSet.size()];
		uniqueSet.toArray(result);
		ALL_PARAMETERS = result;
		return ALL_PARAMETERS;

	}

	/**
	 * Must stay declared above the two role lists: static fields initialise in textual order, so
	 * concat would otherwise receive null.
	 */
	private static final String COMMON_PARAMETERS[] = { WIDTH, HEIGHT, LANGUAGE,
			"debug_logging",
			"show_no_ui",
			"logging_mute" };

	public static final String TECHNICIAN_PARAMETERS[] = ArrayUtils.concat(
			COMMON_PARAMETERS, new String[] { TECHNICIAN_USERNAME, PASSWORD,
					GROUP, MACHINE, MACHINE_PASSWORD, MODE, MACHINE_FILTER,
					CUSTOMER_FILTER });

	/**
	 * TECHNICIAN_USERNAME shares its value technician with FILTER_TECHNICIAN, so that name also
	 * stands for the technician filter; techname is in neither role list.
	 */
	public static final String CUSTOMER_PARAMETERS[] = ArrayUtils.concat(
			COMMON_PARAMETERS, new String[] { CONNECTNOW, FILETRANSFER,
					REMOTEDESKTOP, CHAT, TECHNICIAN_USERNAME,
					FILTER_TECHNICIANGROUP, INVITATION, REQUEST_ELEVATION,
					DETAILS_WIDTH, DETAILS_HEIGHT, DISCLAIMER_WIDTH,
					DISCLAIMER_HEIGHT, DELETE_LAUNCHER });

	public static final String PASSWORD_REQUIRED = "password_required",
			SERVER_VERSION = "server_version",
			SERVER_HAS_DEFAULT_PASSWORD = "default_password",
			TECHNICIAN_GROUP_LIST = "tech_groups",
			REUSE_CUSTOMER_ID = "reuse_cust_id",
			FAILOVER_SO_MUSTWAIT = "fover_so_mustwait",
			NO_PRECONNECTION = "no_preconnection";

	public static final String SH_SERVER_PUBKEY = "shpkhash";
}
