/*
 * Base for where an alert runs: on the server, or on the target machines resolved from the
 * registry at a given time.
 */
package com.syrorio.shelp.proxy.types;

import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

import utils.message.Message;

public abstract class AlertLocation extends VersionType {

	public abstract boolean isServerLocated();
	
	public abstract String [] getTargetMachines(MachineRegistryInterface machineRegistry, ArrayList<Machine> machines, long currentTime);
	public abstract String getMachineSummary();

	/**
	 * Reads nothing from m; only the version byte is serialised here, through toMessage and
	 * fromMessage.
	 */
	public AlertLocation(Message m) {}
	public AlertLocation() {};

	public void toMessage(Message m) {
		m.append(version);
	}

	public void fromMessage(Message m) {
		version = m.getNextByte();
	}

}
