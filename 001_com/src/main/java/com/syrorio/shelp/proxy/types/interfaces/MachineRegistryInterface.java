package com.syrorio.shelp.proxy.types.interfaces;

import com.syrorio.shelp.proxy.TechGroup;
import com.syrorio.shelp.proxy.TechUser;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;

/** What the alert allocation reads from the server's machine registry. */
public interface MachineRegistryInterface {

	MachineInfo getMachineInfo(String machineID);

	Machine[] getMachineNamesAdvanced();

	void switchMonitoring(boolean on, String machineID);

	void removeOfflineMachine(String machineID);

	String[][] getMachineGroupList(TechUser techUser, TechGroup loggedInContext);
}
