/*
 * Installs v4 on a remote machine through a TechClient mini session. Connection, login with the
 * machine password when required, and elevation with the given credentials run in that order. Each
 * failure closes the session and returns its own result code, with a localized message kept for
 * getErrorExplanation. Only a v3 installation triggers doSGv4Install; anything else counts as
 * already done and returns RESULT_OK.
 */
package com.syrorio.sgateway.common;

import com.syrorio.shelp.common.Language;
import com.syrorio.shelp.proxy.MiniClient;
import com.syrorio.shelp.proxy.techclient.TechClient;
import com.syrorio.shelp.proxy.types.Machine;

public class SGServiceUpdateUtil extends AbstractServiceUtil {
	
	TechClient client;
	Machine machine;
	
	String error;

	public SGServiceUpdateUtil(TechClient client, Machine machine) {
		super();
		this.client = client;
		this.machine = machine;
	}

	@Override
	public int doUpdate(String machinePassword, String username, String password) {
		
		try {
			
			System.out.println("[SGServiceUpdateUtil] Attempting to update " + machine);
			
			MiniClient mc;
	
			try {
				mc = client.startMiniSession(machine.getMachineID());				
			} catch (Exception x) {
				error = Language.get("SERVICE_UI_ERROR_CONNECT");
				System.out.println("[SGServiceUpdateUtil] Update of " + machine + " failed: " + error);
				return RESULT_ERROR;				
			}
	
			
			if(mc.isLoginRequired()) {
				System.out.println("[SGServiceUpdateUtil] Login required...");
				try {
					// A false return is turned into an exception, so a rejected password and a
					// failed login call share the RESULT_MACHINE_PASSWORD path.
					if(mc.doLogin(machinePassword)) {
						
					} else { throw new Exception(); }
				} catch (Exception x) {
					error = Language.get("SERVICE_UI_ERROR_MACHINE_PASSWORD");
					System.out.println("[SGServiceUpdateUtil] Update of " + machine + " failed: " + error + " (login)");
					closeQuietly(mc);
					return RESULT_MACHINE_PASSWORD;
				}
			}
			System.out.println("[SGServiceUpdateUtil] Login NOT required");
	
			if(!mc.isElevated()) {
				try {
					mc.doElevate(username, password);
				} catch (Exception x) {
					error = Language.get("SERVICE_UI_ERROR_CREDENTIALS");
					System.out.println("[SGServiceUpdateUtil] Update of " + machine + " failed: " + error + " (elevate)");
					closeQuietly(mc);
					return RESULT_CREDENTIALS;
				}
			}
	
			if(mc.isSGv3Installation()) {
				try {
					mc.doSGv4Install();
					
					try {
						mc.close();
					} catch (Throwable t) { }
					
					System.out.println("[SGServiceUpdateUtil] Update of " + machine + " was successful");
					return RESULT_OK;
				} catch (Exception x) {
					
					closeQuietly(mc);
					
					// A bind error in the message is treated as a v4 service already running, so
					// the install counts as done; error stays unset in this case.
					if(x.getMessage().contains("java.net.BindException: Address already in use: JVM_Bind")) {
						System.out.println("[SGServiceUpdateUtil] NOTE: a v4 service is already running.");
						x.printStackTrace();
						return RESULT_OK;
					}
					
					x.printStackTrace();
					error = Language.get("SERVICE_UI_ERROR_GENERAL");
					System.out.println("[SGServiceUpdateUtil] Update of " + machine + " failed: " + error + " - " + x);
					return RESULT_ERROR;
				}
			} else {
				// Upgrade not necessary - continue.
				closeQuietly(mc);
				return RESULT_OK;
			}
			
		} catch (Exception x) {
			x.printStackTrace();
			error = Language.get("SERVICE_UI_ERROR_GENERAL");
			System.out.println("[SGServiceUpdateUtil] Update of " + machine + " failed: " + error + " - " + x);
			return RESULT_ERROR;			
		}
		
	}

	/**
	 * Swallows any Throwable from close, so cleanup never changes the result being returned.
	 */
	private static void closeQuietly(MiniClient mc) {
		try {
			mc.close();
		} catch (Throwable t) { }
	}

	@Override
	public String getErrorExplanation() {
		return error;
	}

}
