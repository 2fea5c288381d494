package com.syrorio.sgateway;

import com.syrorio.shelp.proxy.types.MachineName;

/**
 * Splits a remote access service's name as it is registered ("Group/Subgroup/Name") into the
 * machine name and its group path, for the server's event logging.
 */
public class SGGroupUtil {

	/** "a/b/pc1" gives "pc1"; null gives null. */
	public static String getMachineName(String nameWithGroup) {
		MachineName name = MachineName.extractFromNameWithGroup(nameWithGroup);
		return name == null ? null : name.getName();
	}

	/** "a/b/pc1" gives "a/b"; a name without a group, or null, gives null. */
	public static String getGroupsString(String nameWithGroup) {
		MachineName name = MachineName.extractFromNameWithGroup(nameWithGroup);
		return name == null ? null : name.getGroupString();
	}
}
