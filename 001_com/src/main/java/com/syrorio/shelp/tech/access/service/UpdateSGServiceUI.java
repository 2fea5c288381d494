/*
 * Supplies the localized texts and per-machine worker for the action that updates the SG service
 * on the selected machines, plugging them into the flow inherited from AbstractSGServiceUI. Unlike
 * the stop UI, it asks for a machine password. In simulation mode it borrows the stop UI's test
 * util.
 */
package com.syrorio.shelp.tech.access.service;

import com.syrorio.sgateway.common.AbstractServiceUtil;
import com.syrorio.sgateway.common.SGServiceUpdateUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

public class UpdateSGServiceUI extends AbstractSGServiceUI {

	public UpdateSGServiceUI(TechClient client,Machine[] selectedMachines,ServiceUIListener listener){
		super(client, selectedMachines, listener);
	}
	
	@Override
	public String getActionButtonText() {
		 return Language.get("UPDATE_SG_UPDATE");
	}
	
	@Override
	public String getDialogTitle() {
		return Language.get("UPDATE_SG_UI_TITLE");
	}
	
	@Override
	public String getDescriptionText() {
		return Language.get("UPDATE_UI_DESCRIPTION");
	}

	@Override
	public String getStatusText() {
		return Language.get("UPDATE_SG_UPDATING");
	}
	
	@Override
	public AbstractServiceUtil getUpdateUtilFor(TechClient client, Machine m) {
		if(SIMULATE_SG_SERVICE_ACTIONS){
			// Reuses StopSGServiceUI's package-visible simulated util, so a simulated update also
			// waits one second and returns a random code from 0 to 3.
			return new StopSGServiceUI.TestServiceUtil(client, m);
		}
		return new  SGServiceUpdateUtil(client,m);
	}

	@Override
	public String getMessageError() {
		return Language.get("UPDATE_UI_ERROR");
	}
	
	@Override
	public String getMessageBusy() {
		return Language.get("UPDATE_UI_BUSY");
	}
	
	@Override
	public String getMessageDone() {
		return Language.get("UPDATE_UI_DONE");
	}

	@Override
	protected boolean askForMachinePassword() {
		// Returning true makes the base class flow ask for the machine password; the stop action
		// skips this.
		return true;
	}
	
}
