/*
 * Runs an uninstall in phases, using forked copies of the same app that are told apart by launch
 * properties. A normal launch forks a copy carrying ELEVATED_ALREADY_SO_REMOVE_BITS, which may ask
 * for elevation. It waits through log polling for the copy to launch and then report success or
 * error, and finally tells the uninstaller to continue or cancel. That copy runs
 * removeElevatedBits and writes result codes 4 then 1, or 2 on failure. A copy launched with
 * ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL removes the same parts and then deletes the whole bundle.
 */
package com.syrorio.sgateway;

import java.util.Properties;

import jwrapper.jwutils.JWLauncher;
import jwrapper.jwutils.JWLogging;
import jwrapper.jwutils.JWSystem;
import jwrapper.jwutils.JWUninstallApp;
import jwrapper.logging.LogPoller;
import jwrapper.logging.ProcessResult;

public class UninstallRemoteAccessService {
	
	public static final String ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL = "ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL";	
	public static final String ELEVATED_ALREADY_SO_REMOVE_BITS = "ELEVATED_ALREADY_SO_REMOVE_BITS";

	public static int LAUNCHED_OK;
	
	/**
	 * When true, the uninstall is cancelled even after the elevated parts were removed.
	 */
	public static boolean TESTING_NOUNINSTALL = false;

	/**
	 * A null elev_pass skips automatic root elevation; this waits only until the forked copy
	 * launches, not until it finishes, and returns that result to the caller.
	 */
	public static ProcessResult elevateProcessToRequestUninstall(String elev_pass) throws Exception {
		Properties lprops = new Properties();
		lprops.setProperty(ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL, "true");
		lprops.setProperty("show_no_ui", "true");
		if(elev_pass != null) {
			JWLauncher.setElevateToRootAutomatically(lprops, elev_pass);
		}
		// Debug logs are kept for five minutes from now (5*60*1000 = 300000 ms).
		JWLauncher.setCreateDebugLogsUntil(lprops, System.currentTimeMillis()+5*60*1000L);

		System.out.println("[MiniController] Forking uninstall request (may auto-elevate)");

		long time = System.currentTimeMillis()-1L; // makes sure we never miss the app's log
		final LogPoller lp = JWLogging.newLogPoller();
		lp.returnResultsAfter(time);

		JWSystem.forkVirtualApp("JWrapperPostUninstallApp", lprops, null, true, false);

		lp.addReturnOnLaunchedOkCase("JWrapperPostUninstallApp");

		// After 90 seconds without a launch report, a null result becomes an exception.
		ProcessResult result = lp.waitForResult(90L*1000L);
		if(result == null) {
			throw new Exception("Timed out waiting for the elevated uninstallation process to launch");
		}
		
		return(result);
	}

	public static void elevateProcessToRemoveBitsAndWait() throws Exception {
		Properties lprops = new Properties();
		lprops.setProperty(ELEVATED_ALREADY_SO_REMOVE_BITS, "true");
		lprops.setProperty("show_no_ui", "true");
		JWLauncher.setElevateToAdminOrRootViaDialog(lprops);
		JWLauncher.setCreateDebugLogsUntil(lprops, System.currentTimeMillis()+5*60*1000L);

		System.out.println("[UninstallRemoteAccessService] Forking uninstall request (may request elevation via dialog)");

		long time = System.currentTimeMillis()-1L; // makes sure we never miss the app's log
		LogPoller lp = JWLogging.newLogPoller();
		
		System.out.println("[UninstallRemoteAccessService] Waiting for result after " + time);
		lp.returnResultsAfter(time);

		JWSystem.forkVirtualApp("JWrapperPostUninstallApp", lprops, null, true, false);

		lp.addReturnOnLaunchedOkCase("JWrapperPostUninstallApp");

		ProcessResult result = lp.waitForResult(90L*1000L);
		if(result == null) {
			throw new Exception("Timed out waiting for the elevated uninstallation process to launch");
		}
		
		// Second stage: a fresh poller from the same start time waits up to five minutes for the
		// forked copy's success or error code.
		if(result.isLaunchedOK()) {
			// now wait for the forked process to report success or failure
			lp = JWLogging.newLogPoller();
			lp.returnResultsAfter(time);
			
			lp.addReturnOnErrorCase("JWrapperPostUninstallApp");
			lp.addReturnOnSuccessCase("JWrapperPostUninstallApp");

			result = lp.waitForResult(5L*60*1000L);
			if(result == null) {
				throw new Exception("Timed out waiting for a result from the elevated uninstallation process");
			} else if(result.isError()) {
				throw new Exception("Elevated uninstallation process failed");
			}
		} else {
			throw new Exception("Elevated uninstallation process did not launch");
		}
	}


	public static void main(String[] args) {
		// The launch property decides the role of this process; an empty value means it was not
		// set.
		if(JWSystem.getAppLaunchProperty(ELEVATED_ALREADY_SO_DO_FULL_UNINSTALL).length()>0) {
			System.out.println("[MiniController] Elevated and asked to remove the entire bundle");
			try {
				// Code 4 is written before any removal, and the sleep of three poll periods gives
				// the parent's poller time to read it before the bundle is deleted.
				JWLogging.writeProcessResult(4);
				Thread.sleep(LogPoller.POLL_FREQ*3);
				
				removeElevatedBits();
				// after removing elevated bits, remove the entire bundle
				JWUninstallApp.doUninstallOfEntireBundle(false);
				System.exit(0);
			} catch(Exception x) {
				x.printStackTrace();
			}
		} else if(JWSystem.getAppLaunchProperty(ELEVATED_ALREADY_SO_REMOVE_BITS).length()>0) {
			System.out.println("[MiniController] Elevated and asked to remove just the non-standard parts of the bundle (uninstall service etc)");
			try {
				JWLogging.writeProcessResult(4);
				removeElevatedBits();
				// Success code after removal; the parent's second poller returns on this or on the
				// failure code below.
				JWLogging.writeProcessResult(1);
				System.exit(0);
			} catch(Exception x) {
				x.printStackTrace();
				JWLogging.appendProcessTrace(x);
				JWLogging.writeProcessResult(2); // tell the launcher jvm that it failed
			}
		}
		else {
			// Any exception from elevation or removal cancels the uninstall rather than deleting
			// the bundle.
			System.out.println("[MiniController] GU requesting that we uninstall, will elevate to remove difficult bits");
			try {
				elevateProcessToRemoveBitsAndWait();
				System.out.println("[MiniController] Difficult bits removed, will tell GU to continue with full bundle delete");
				if(TESTING_NOUNINSTALL) {
					JWUninstallApp.exitJvm_CancelUninstall();
				} else {
					JWUninstallApp.exitJvm_DoUninstall();
				}
			} catch(Exception x) {
				x.printStackTrace();
				System.out.println("[MiniController] Difficult bits were not removed, will tell GU to cancel the uninstall");
				JWUninstallApp.exitJvm_CancelUninstall();
			}
		}
	}
	
	/**
	 * Service uninstall and shortcut removal failures propagate and fail the phase; stopping
	 * still-running services comes last and its failures are only printed.
	 */
	private static void removeElevatedBits() throws Exception {
		System.out.println("[UninstallRemoteAccessService] Uninstalling the SG service");
		SimpleGatewayServiceConfigure.silentlyUninstallService();
		
		System.out.println("[UninstallRemoteAccessService] Removing the shortcuts / launchers");
		SimpleGatewayServiceConfigure.silentlyDeleteShortcuts();
		
		try {
			System.out.println("[UninstallRemoteAccessService] Stopping the SG service (if it is still running)");
			SimpleGatewayServiceStop.stopService(true, false);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}
}
