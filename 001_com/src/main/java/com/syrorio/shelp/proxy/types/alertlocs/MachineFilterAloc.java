/*
 * Targets the machines that the stored filters let through, not the server. It carries those
 * filters in its message form after the base class's fields, so filtering can be rebuilt on the
 * other side.
 */
package com.syrorio.shelp.proxy.types.alertlocs;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.filters.MachineFilter;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;
import com.syrorio.shelp.tech.utils.FilterLogicUtil;

import java.util.ArrayList;

import utils.message.Message;

public class MachineFilterAloc  extends AlertLocation {

	/**
	 * Starts as an empty array so toMessage and getTargetMachines have filters before setFilters
	 * or fromMessage runs; setFilters stores the array it is given, not a copy.
	 */
	MachineFilter[] filters = new MachineFilter[0];
	public void setFilters(MachineFilter[] filters) {
		this.filters = filters;
	}
	public MachineFilter[] getFilters() {
		return filters;
	}
	
	@Override
	public boolean isServerLocated() {
		return false;
	}

	@Override
	public String[] getTargetMachines(MachineRegistryInterface macreg, ArrayList<Machine> allMachines, long round) {
		// A new id array is built on every call, with no per-round caching, and its order follows
		// the list that FilterLogicUtil returns.
		ArrayList<Machine> shown = FilterLogicUtil.getShownMachines(filters, allMachines);
		String[] ids = new String[shown.size()];
		for(int i = 0; i < ids.length; i++) {
			ids[i] = shown.get(i).getMachineID();
		}
		return ids;
	}

	@Override
	public void toMessage(Message m) {
		super.toMessage(m);
		// The filters go out as one nested message after the base fields; fromMessage reads them
		// back in the same order with getNextMessage.
		m.append(MachineFilter.toMessage(filters));
	}

	@Override
	public void fromMessage(Message m) {
		super.fromMessage(m);
		filters = MachineFilter.filtersFromMessage(m.getNextMessage());
	}
	
	@Override
	public String getMachineSummary() {
		return Language.get("MACHINE_PICKER_FILTER");
	}
	
	public static final Object ID = "MachineFilterAloc";
	
}
