package com.syrorio.shelp.util;

import java.awt.GraphicsEnvironment;
import java.awt.Point;

/**
 * Watches whether someone is using the machine: it is in use while the mouse has moved within the
 * last idleMs. Not available without a display or pointer.
 */
public class MachineInUseMonitor {

	private final long idleMs;
	private volatile long lastActivity = 0;
	private Point lastPoint;

	public MachineInUseMonitor(long idleMs) {
		this.idleMs = idleMs;
		Thread t = new Thread("MachineInUseMonitor") {
			public void run() {
				while (true) {
					poll();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException x) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	void poll() {
		Point p = MousePositionUtil.get().getLocation();
		if (p != null && lastPoint != null && !p.equals(lastPoint)) lastActivity = System.currentTimeMillis();
		lastPoint = p;
	}

	public boolean checkIfHeadless() {
		return GraphicsEnvironment.isHeadless();
	}

	public boolean isAvailable() {
		return MousePositionUtil.get().isAvailable();
	}

	public boolean isInUse() {
		return System.currentTimeMillis() - lastActivity < idleMs;
	}
}
