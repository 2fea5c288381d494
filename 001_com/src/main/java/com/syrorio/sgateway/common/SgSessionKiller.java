package com.syrorio.sgateway.common;

import com.syrorio.sgateway.AutomaticCustomer;
import com.syrorio.sgateway.SimpleGatewayServiceStop;

import java.io.File;

import utils.files.FileLockUtil;

/**
 * Clears the way for a service installation: a background thread keeps asking every running
 * remote access service (through its sgport control port) to shut down until stopKillingSessions
 * is called or the given time is up. "Killed" means that no service holds its sgport lock and no
 * session holds the session tracker lock any more.
 */
public class SgSessionKiller {

	private static final Object LOCK = new Object();
	private static KillerThread killer;
	private static boolean hasKilled = false;

	/**
	 * @param maxTimeMS how long the thread keeps trying
	 * @param alsoV4Services whether the services of v4 installations (shared folder) are stopped
	 *        too, besides the v3 ones beside the working folder
	 */
	public static void startKillingAllSessionsMMoveAndSgServices(long maxTimeMS, boolean alsoV4Services) {
		synchronized (LOCK) {
			stopKillingSessions();
			hasKilled = false;
			killer = new KillerThread(System.currentTimeMillis() + maxTimeMS, alsoV4Services);
			killer.start();
		}
	}

	/** Blocks until everything is gone, or the killer has stopped (time up or stopped). */
	public static void waitUntilHasKilled() {
		synchronized (LOCK) {
			while (!hasKilled && killer != null && killer.isAlive()) {
				try {
					LOCK.wait(1000L);
				} catch (InterruptedException x) {
					return;
				}
			}
		}
	}

	public static void stopKillingSessions() {
		synchronized (LOCK) {
			if (killer != null) {
				killer.stopped = true;
				killer.interrupt();
				killer = null;
			}
			LOCK.notifyAll();
		}
	}

	static boolean anythingRunning(boolean alsoV4Services) {
		if (FileLockUtil.isFileCurrentlyLocked(AutomaticCustomer.getSessionTrackerLockFile()))
			return true;
		for (int v = 0; v < (alsoV4Services ? 2 : 1); v++) {
			for (File portFile : SGPortUtil.getSGPortFiles(v == 1)) {
				if (SGPortUtil.isSGPortFileLocked(portFile))
					return true;
			}
		}
		return false;
	}

	static class KillerThread extends Thread {
		final long until;
		final boolean alsoV4Services;
		volatile boolean stopped = false;

		KillerThread(long until, boolean alsoV4Services) {
			super("SgSessionKiller");
			setDaemon(true);
			this.until = until;
			this.alsoV4Services = alsoV4Services;
		}

		public void run() {
			try {
				while (!stopped && System.currentTimeMillis() < until) {
					SimpleGatewayServiceStop.stopService(false, true);
					if (alsoV4Services)
						SimpleGatewayServiceStop.stopService(true, true);
					if (!anythingRunning(alsoV4Services)) {
						synchronized (LOCK) {
							hasKilled = true;
							LOCK.notifyAll();
						}
						return;
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException x) {
						return;
					}
				}
			} finally {
				synchronized (LOCK) {
					LOCK.notifyAll();
				}
			}
		}
	}
}
