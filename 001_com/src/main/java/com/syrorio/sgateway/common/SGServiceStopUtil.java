/*
 * Stops a remote machine's gateway service and reports the outcome as a result code. Machines
 * whose needsUpgrading flag is set are stopped and disabled through a single TechClient call.
 * Other machines go through a mini session that logs in with the machine password if asked,
 * elevates with the given credentials if not already elevated, and then runs the v4 uninstall.
 * Each failure stores a localized message in error for getErrorExplanation and returns a code
 * naming the step that failed.
 */
package com.syrorio.sgateway.common;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.MiniClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

public class SGServiceStopUtil extends AbstractServiceUtil {

	public SGServiceStopUtil(TechClient client, Machine machine) {
		super();
		this.client = client;
		this.machine = machine;
		// Captured once at construction, so the stop path is fixed for the life of this object.
		this.v3 = machine.needsUpgrading();
	}

	TechClient client;
	Machine machine;
	
	String error;
	boolean v3;

	@Override
	public int doUpdate(String machinePassword, String username, String password) {
		// This path opens no session, so the password and credentials are not used.
		if(v3) {
			try {
				client.stopAndDisableV3Machine(new String[] { machine.getMachineName().toString() });
				return RESULT_OK;
			} catch (Exception x) {
				x.printStackTrace();
				error = Language.get("SERVICE_UI_ERROR_GENERAL");
				System.out.println("[SGServiceStopUtil] Stopping V3 " + machine + " failed: " + error);
				return RESULT_ERROR;
			}
		}

		try {

			System.out.println("[SGServiceStopUtil] Attempting to stop " + machine);
			
			MiniClient mc;
	
			try {
				mc = client.startMiniSession(machine.getMachineID());				
			} catch (Exception x) {
				error = Language.get("SERVICE_UI_ERROR_CONNECT");
				System.out.println("[SGServiceStopUtil] Stopping " + machine + " failed: " + error);
				return RESULT_ERROR;								
			}
	
			// The machine password, when the service asks for one, logs in before elevation and uninstall.
			if(mc.isLoginRequired() && !mc.doLogin(machinePassword)) {
				error = Language.get("SERVICE_UI_ERROR_MACHINE_PASSWORD");
				System.out.println("[SGServiceStopUtil] Stopping " + machine + " failed: " + error);
				try {
					mc.close();
				} catch (Throwable x2) { }
				return RESULT_MACHINE_PASSWORD;
			}
	
			// Elevation failure is signalled by an exception, not a return value, and maps to
			// RESULT_CREDENTIALS.
			if(!mc.isElevated()) {
				try {
					mc.doElevate(username, password);
				} catch (Exception x) {
					error = Language.get("SERVICE_UI_ERROR_CREDENTIALS");
					System.out.println("[SGServiceStopUtil] Stopping " + machine + " failed: " + error);
					
					try {
						System.out.println("[SGServiceStopUtil] Closing mini session to " + machine);
						mc.close();
					} catch (Throwable x2) { }
					
					return RESULT_CREDENTIALS;
				}
			}
	
			try {
				mc.doSGv4Uninstall();
				System.out.println("[SGServiceStopUtil] Stopping " + machine + " was successful");
				
				// A failure while closing is ignored, so it never turns a finished uninstall into
				// an error.
				try {
					System.out.println("[SGServiceStopUtil] Closing mini session to " + machine);
					mc.close();
				} catch (Throwable x2) { }

				return RESULT_OK;
			} catch (Exception x) {
				x.printStackTrace();
				error = Language.get("SERVICE_UI_ERROR_GENERAL");
				System.out.println("[SGServiceStopUtil] Stopping (V4 Uninstall) of " + machine + " failed: " + error + " - " + x);
				
				try {
					System.out.println("[SGServiceStopUtil] Closing mini session to " + machine);
					mc.close();
				} catch (Throwable x2) { }

				return RESULT_ERROR;
			}
				
		} catch (Exception x) {
			x.printStackTrace();
			error = Language.get("SERVICE_UI_ERROR_GENERAL");
			System.out.println("[SGServiceStopUtil] Update of " + machine + " failed: " + error + " - " + x);
			return RESULT_ERROR;			
		}
		
		
	}

	@Override
	public String getErrorExplanation() {
		// Returns the message from the latest failed call, or null if no call has failed.
		return error;
	}

}
