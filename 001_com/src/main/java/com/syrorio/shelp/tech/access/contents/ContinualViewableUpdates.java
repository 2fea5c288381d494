/*
 * Runs a background loop that periodically hands the painted machines of the most recently
 * registered group list to the access panel listener, which subscribes them for expensive
 * thumbnails. register stores the listener and the list, then schedules a send one second later.
 * It wakes the loop early only when that deadline is sooner than the pending one. After each pass
 * the next send is pushed out by 110 seconds. LOCK guards nextUpdateTime and both references, but
 * the listener call itself runs outside the lock.
 */
package com.syrorio.shelp.tech.access.contents;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.access.AccessPanelListener;
import com.syrorio.shelp.tech.access.model.machine.MachineGroup;
import com.syrorio.shelp.tech.hierarchy.ui.AbstractGroupsList;

import java.util.ArrayList;

public class ContinualViewableUpdates extends Thread {

	/**
	 * Creating this shared instance at class load starts the thread at once, before any list is
	 * registered.
	 */
	public static ContinualViewableUpdates INSTANCE = new ContinualViewableUpdates();

	/**
	 * 110,000 ms between automatic resends when nothing registers in the meantime.
	 */
	private static final int	AUTO_RESEND_PERIOD	= 1000 * 110;

	private static final int WAIT_TILL_SEND_TIME = 1000;

	private AbstractGroupsList<MachineGroup, Machine> sourceList;

	private AccessPanelListener accessPanelListener;

	private long nextUpdateTime = 0;

	private final Object LOCK = new Object();

	public ContinualViewableUpdates() {
		start();
	}

	public void register(AccessPanelListener accessPanelListener, AbstractGroupsList<MachineGroup, Machine> sourceList) {
		synchronized (LOCK) {
			this.accessPanelListener = accessPanelListener;
			this.sourceList = sourceList;
			long oldUpdateTime = nextUpdateTime;
			nextUpdateTime = System.currentTimeMillis() + WAIT_TILL_SEND_TIME;
			// Notify only when the deadline moved earlier. A later deadline needs no wake-up: the
			// loop wakes at the old time, sees the new deadline has not passed, and sleeps again
			// for the rest. The first register after a 110 s wait is the case that notifies.
			if (nextUpdateTime < oldUpdateTime) {
				LOCK.notify();
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			ArrayList<Machine> paintedMachines = null;
			synchronized (LOCK) {
				// The deadline is reset even when no list is registered yet. So on the first pass,
				// with nextUpdateTime at 0, the loop just sleeps for the full period until
				// register wakes it.
				if (nextUpdateTime < System.currentTimeMillis()) {
					try {
						if (sourceList != null) {
							paintedMachines = sourceList.getPaintedElements();

							System.out.println("[Access] (New expensive thumbs subscription...) [" + paintedMachines.size() + "]");
							for (int i = 0; i < paintedMachines.size(); i++) {
								System.out.println("[Access] Subscribing to expensive thumbs for " + paintedMachines.get(i).getMachineName());
							}

						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
					// Reset even after a failure, so a throwing list is retried only after the
					// period or on the next register.
					nextUpdateTime = System.currentTimeMillis() + AUTO_RESEND_PERIOD;
				}

			}

			// The subscription call happens after leaving the lock, so register calls made
			// meanwhile are not blocked by it.
			if (paintedMachines != null) {
				try {
					accessPanelListener.subscribeToExpensiveThumbs(paintedMachines);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			synchronized (LOCK) {
				try {
					long sleepTime = nextUpdateTime - System.currentTimeMillis();
					// Clamps to at least 100 ms. A passed deadline gives a negative or zero value,
					// and LOCK.wait(0) would wait with no timeout.
					sleepTime = Math.max(100, sleepTime);
					System.out.println("[Access] Thumbs subscription sleeping for " + sleepTime);
					LOCK.wait(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
