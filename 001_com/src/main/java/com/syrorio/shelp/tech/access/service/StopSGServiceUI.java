/*
 * Supplies the localized texts and per-machine worker for the action that stops the SG service on
 * the selected machines, plugging them into the flow inherited from AbstractSGServiceUI.
 * getUpdateUtilFor picks the real SGServiceStopUtil or, when SIMULATE_SG_SERVICE_ACTIONS is set,
 * the nested TestServiceUtil. UpdateSGServiceUI also uses that nested simulated util.
 */
package com.syrorio.shelp.tech.access.service;

import com.syrorio.sgateway.common.AbstractServiceUtil;
import com.syrorio.sgateway.common.SGServiceStopUtil;
import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

import java.util.Random;

public class StopSGServiceUI extends AbstractSGServiceUI {

	public StopSGServiceUI(TechClient client,Machine[] selectedMachines,ServiceUIListener listener){
		super(client, selectedMachines, listener);
	}
	
	@Override
	public String getActionButtonText() {
		 return Language.get("STOP_SG_STOP_SERVICES");
	}
	
	@Override
	public String getDialogTitle() {
		return Language.get("STOP_SG_UI_TITLE");
	}
	
	@Override
	public String getDescriptionText() {
		return Language.get("STOP_SG_UI_DESCRIPTION");
	}
	
	@Override
	public String getStatusText() {
		return Language.get("STOP_SG_STOPPING");
	}
	
	@Override
	public AbstractServiceUtil getUpdateUtilFor(TechClient client, Machine m) {
		// When the simulation flag inherited from the base class is set, the fake util is returned
		// instead of SGServiceStopUtil.
		if(SIMULATE_SG_SERVICE_ACTIONS){
			return new TestServiceUtil(client, m);
		}
		return new SGServiceStopUtil(client, m);
	}

	@Override
	public String getMessageError() {
		return Language.get("STOP_UI_ERROR");
	}

	@Override
	public String getMessageBusy() {
		return Language.get("STOP_UI_BUSY");
	}
	
	
	@Override
	public String getMessageDone() {
		return Language.get("STOP_UI_DONE");
	}
	
	/**
	 * Simulated service action: waits a second and returns a random result code.
	 */
	static class TestServiceUtil extends AbstractServiceUtil{
	
		/**
		 * Each simulated util has its own Random. The constructor ignores the client and machine
		 * it is given.
		 */
		Random random;

		public TestServiceUtil(TechClient techClient, Machine machine) {
			random = new Random();
		}
	
		@Override
		public int doUpdate(String machineServicePassword,String adminPassword, String machineDemonPassword) {
			try {
				// An interrupt only prints a stack trace, so a result code is still returned.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
					e.printStackTrace();
			}
			// Yields a code from 0 to 3 inclusive.
			return random.nextInt(4);
		}
	
		@Override
		public String getErrorExplanation() {
			return "WOOOT";
		}
		
	
	}

	@Override
	protected boolean askForMachinePassword() {
		return false;
	}
	
}
