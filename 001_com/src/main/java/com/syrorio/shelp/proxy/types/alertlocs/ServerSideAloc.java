/*
 * Marks an alert as run on the server rather than on machines. It names no target machines and
 * adds nothing to its message beyond what the base class writes and reads.
 */
package com.syrorio.shelp.proxy.types.alertlocs;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

import utils.message.Message;

public class ServerSideAloc  extends AlertLocation {

	public static final Object ID = "ServerSideAloc";
	
	@Override
	public boolean isServerLocated() {
		return true;
	}

	@Override
	public String[] getTargetMachines(MachineRegistryInterface macreg, ArrayList<Machine> machines, long round) {
		// Returns an empty array rather than null, so callers can loop over the result without a
		// check.
		return new String[0];
	}

	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
	}

	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
	}
	
	@Override
	public String getMachineSummary() {
		return Language.get("SERVER_SIDE_ALERT_LOCATION");
	}

}
