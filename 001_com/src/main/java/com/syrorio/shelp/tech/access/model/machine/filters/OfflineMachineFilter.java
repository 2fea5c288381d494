/*
 * Filters the machine tree, rooted at a group given at construction, down to machines whose
 * isAvailable returns false; it saves nothing to XML.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

public class OfflineMachineFilter extends  TreeNodeFilterProcessor<MachineGroup,Machine>{


	private MachineGroup rootGroup;

	public OfflineMachineFilter(MachineGroup rootGroup){
		this.rootGroup = rootGroup;
	}
	
	@Override
	public boolean includes(Machine m){
		// As the negation of isAvailable, this picks exactly the machines that OnlineMachineFilter
		// leaves out.
		return !m.isAvailable();
	}
	
	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}
	@Override
	public String getMetadata(){
		return "OFFLINE";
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
