/*
 * Targets a fixed list of machine ids, given at construction or read from a message, not the
 * server. The message holds a count and then each id, and fromMessage reads that same layout.
 */
package com.syrorio.shelp.proxy.types.alertlocs;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.interfaces.MachineRegistryInterface;

import java.util.ArrayList;

import utils.message.Message;

public class StaticListAloc extends AlertLocation {
	
	public void toMessage(Message m) {
		super.toMessage(m);
		if(ids != null) {
			m.append(ids.length);
			for(int i = 0; i < ids.length; i++) {
				m.append(ids[i]);
			}
		}else {
			// A null list goes out as a count of zero, so it comes back as an empty array.
			m.append(0);
		}
	}
	
	public void fromMessage(Message m) {
		super.fromMessage(m);
		int count = m.getNextInt();
		// Negative counts are rejected before any id is read.
		if(count < 0) {
			throw new IllegalArgumentException("Invalid id count: " + count);
		}
		ArrayList<String> read = new ArrayList<String>();
		for(int i = 0; i < count; i++) {
			read.add(m.getNextString());
		}
		ids = read.toArray(new String[read.size()]);
	}
	
	String[] ids;
	public StaticListAloc(String[] ids) {
		this.ids = ids;
	}
	public StaticListAloc() {}
	
	@Override
	public boolean isServerLocated() {
		return false;
	}

	@Override
	public String[] getTargetMachines(MachineRegistryInterface macreg, ArrayList<Machine> allMachines, long round) {
		// May be null if built with the no-argument constructor and never read from a message.
		return ids;
	}
	
	@Override
	public String getMachineSummary() {
		if(ids == null) {			
			return Language.get("STATIC_LIST_ALERT_LOCATION", new Object[]{"0"});
		}else {			
			return Language.get("STATIC_LIST_ALERT_LOCATION", new Object[]{Integer.valueOf(ids.length)});
		}
	}

	public static final Object ID = "StaticListAloc";
	
}
