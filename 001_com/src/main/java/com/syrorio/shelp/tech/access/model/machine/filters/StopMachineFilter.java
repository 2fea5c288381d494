/*
 * Limits the machine tree to the list of machines passed in, and as soon as it is built it starts
 * a StopSGServiceUI action over an array copy of that list. Unlike the update and run-tool
 * filters, it does not register itself with the listener and has no method for removing machines.
 */
package com.syrorio.shelp.tech.access.model.machine.filters;

import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.access.service.ServiceUIListener;
import com.syrorio.shelp.tech.access.service.StopSGServiceUI;
import com.syrorio.shelp.tech.hierarchy.model.TreeNodeFilterProcessor;

import java.util.ArrayList;

public class StopMachineFilter extends  TreeNodeFilterProcessor<MachineGroup,Machine>{


	private MachineGroup rootGroup;
	private ArrayList<Machine> machinesToStop;
	private StopSGServiceUI ui;

	//--------------------------------------------------------------------
	public StopSGServiceUI getUi() {
		return ui;
	}

	//--------------------------------------------------------------------
	public StopMachineFilter(TechClient client,
			ArrayList<Machine> machines,
			MachineGroup rootGroup, 
			ServiceUIListener listener){
		// The list is kept by reference, so includes follows any later change the caller makes to
		// it.
		this.machinesToStop = machines;
		this.rootGroup = rootGroup;
		this.ui = new StopSGServiceUI(client, machines.toArray(new Machine[0]), listener);
		// The action is started inside the constructor, so getUi returns a UI whose action has
		// already been started.
		ui.startAction();
	}
	
	//--------------------------------------------------------------------
	@Override
	public boolean includes(Machine m){
		return machinesToStop.contains(m);
	}
		
	//--------------------------------------------------------------------
	@Override
	public MachineGroup getRoot() {
		return rootGroup;
	}
	
	//--------------------------------------------------------------------
	@Override
	public String getMetadata(){
		return "STOP";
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
