/*
 * Filters the machine tree, rooted at a group given at construction, down to machines whose
 * isAvailable returns true; it keeps no other state and saves nothing to XML.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

public class OnlineMachineFilter extends  TreeNodeFilterProcessor<MachineGroup,Machine>{


	private MachineGroup rootGroup;

	public OnlineMachineFilter(MachineGroup rootGroup){
		this.rootGroup = rootGroup;
	}
	
	@Override
	public boolean includes(Machine m){
		return m.isAvailable();
	}
	
	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}
	@Override
	public String getMetadata(){
		// A fixed tag shared by every instance.
		return "ONLINE";
	}

	@Override
	public void saveToXML(StringBuffer xml){}
	@Override
	public boolean removeIfEmpty() {
		return true;
	}
	@Override
	public String getXMLIdentifier() {
		return null;
	}
}
