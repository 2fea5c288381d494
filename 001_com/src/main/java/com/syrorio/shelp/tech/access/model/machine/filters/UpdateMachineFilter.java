/*
 * Limits the machine tree to a list of machines to update, supplied by the caller, and drives an
 * UpdateSGServiceUI over them. The constructor registers the filter with the ServiceUIListener,
 * builds the UI from an array copy of the list and starts its action at once. After that,
 * removeMachine drops machines from the list that includes reads.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.service.ServiceUIListener;
import com.syrorio.shelp.tech.access.service.UpdateSGServiceUI;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;
import java.util.List;

public class UpdateMachineFilter extends  TreeNodeFilterProcessor<MachineGroup,Machine>{


	private MachineGroup rootGroup;
	/**
	 * This is the same list object as the constructor argument, so removals through removeMachine
	 * also change the caller's list.
	 */
	private List<Machine> machinesToUpdate;
	private UpdateSGServiceUI ui;

	//--------------------------------------------------------------------
	public UpdateSGServiceUI getUi() {
		return ui;
	}
	
	//--------------------------------------------------------------------
	public UpdateMachineFilter(TechClient client,
			ArrayList<Machine> machines,
			MachineGroup rootGroup, 
			ServiceUIListener listener){
		this.machinesToUpdate = machines;
		this.rootGroup = rootGroup;
		// Registered before the UI is created and started, so the listener already holds this
		// filter when startAction runs.
		listener.setFilterProcessor(this);
		ui = new UpdateSGServiceUI(client, machines.toArray(new Machine[0]), listener);
		ui.startAction();
	}
	
	
	//--------------------------------------------------------------------
	public void removeMachine(Machine m){
		// List.remove drops only the first equal element and does nothing if the machine is not in
		// the list.
		machinesToUpdate.remove(m);
	}
	
	
	//--------------------------------------------------------------------
	@Override
	public boolean includes(Machine m){
		return machinesToUpdate.contains(m);
	}
		
	//--------------------------------------------------------------------
	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}
	
	//--------------------------------------------------------------------
	@Override
	public String getMetadata(){
		return "UPDATE";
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
