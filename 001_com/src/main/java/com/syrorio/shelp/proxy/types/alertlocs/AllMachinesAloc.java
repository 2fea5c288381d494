/*
 * Targets every machine in the list passed in, not the server. It caches their ids per round, so
 * repeated calls in one round reuse one array.
 */
package com.syrorio.shelp.proxy.types.alertlocs;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

public class AllMachinesAloc  extends AlertLocation {

	@Override
	public boolean isServerLocated() {
		return false;
	}

	/**
	 * Starts at -1 so the first call rebuilds, given any round other than -1; until then ids stays
	 * null.
	 */
	long ids_round = -1;
	String[] ids;
	
	@Override
	public String[] getTargetMachines(MachineRegistryInterface macreg, ArrayList<Machine> allMachines, long round) {
		// rebuild the cached id list only once per round
		if(ids_round != round) {
			ids_round = round;
			ids = new String[allMachines.size()];
			for(int i = 0; i < allMachines.size(); i++) {
				ids[i] = allMachines.get(i).getID();
			}
		}
		// Every call with the same round returns the same array instance.
		return ids;
	}

	@Override
	public String getMachineSummary() {
		return Language.get("MACHINE_PICKER_ALL_MACHINES");
	}

	public static final Object ID = "AllMachinesAloc";
	
}
