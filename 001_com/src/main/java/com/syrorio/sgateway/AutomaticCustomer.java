package com.syrorio.sgateway;

import java.io.File;

import jwrapper.jwutils.JWSystem;

/**
 * The customer side of a remote access session, as the service sees it: a running session holds
 * a lock on the session tracker file in the shared folder, and the service's SessionsTracker
 * checks that lock to know whether any session is still running.
 */
public class AutomaticCustomer {

	public static File getSessionTrackerLockFile() {
		return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgsessiontracker.lock");
	}
}
