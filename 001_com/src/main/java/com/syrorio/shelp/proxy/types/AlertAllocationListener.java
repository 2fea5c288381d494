/*
 * Operations for pushing alert lists and alert state to machines, tracking each machine's alert
 * modification time, and reaching the machine registry.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

public interface AlertAllocationListener {
	public void resetAlertModtimeForMachine(String machineID);
	public long getAlertModtimeForMachine(String machineID);
	public void pushAlertsToMachine(String mustReportClient, boolean updateModtime, long alertModtime, long machineAlertModtime, ArrayList<Alert> alerts);
	public MachineRegistryInterface getMachineRegistry();
	
	public void pushUpdatedAlertState(LocatedAlert alert);
	public void pushUpdatedMachineAlertState(String clientID);
}
