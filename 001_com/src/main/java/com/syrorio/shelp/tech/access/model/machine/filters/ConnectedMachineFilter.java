/*
 * Filters the machine tree, rooted at a group given at construction, down to machines with at
 * least one active session; it keeps no other state and writes nothing to XML.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

public class ConnectedMachineFilter extends  TreeNodeFilterProcessor<MachineGroup,Machine>{


	private MachineGroup rootGroup;

	//--------------------------------------------------------------------
	public ConnectedMachineFilter(MachineGroup rootGroup){
		this.rootGroup = rootGroup;
	}
	
	
	//--------------------------------------------------------------------
	@Override
	public boolean includes(Machine m){
		// A session count of zero or below excludes the machine, and any count of one or more
		// includes it.
		if (m.getActiveSessionCount() > 0)
			return true;
		return false;
	}
		
	//--------------------------------------------------------------------
	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}
	
	//--------------------------------------------------------------------
	@Override
	public String getMetadata(){
		// Returns the same fixed tag for every instance, unlike TextMachineFilter, whose tag
		// differs per instance.
		return "CONNECTED";
	}

	//--------------------------------------------------------------------
	@Override
	public void saveToXML(StringBuffer xml){}

	//--------------------------------------------------------------------
	@Override
	public boolean removeIfEmpty() {
		return true;
	}

	//--------------------------------------------------------------------
	@Override
	public String getXMLIdentifier() {
		return null;
	}
}
