/*
 * Callbacks an alert receives: timer ticks, machine and security statistics, and other alerts
 * triggering or resetting.
 */
package com.syrorio.shelp.proxy.types;

import java.util.ArrayList;

import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;

public interface AlertInput {
	public void timePassed();
	public void machineStats(Stats stats);
	public void securityStats(ArrayList<SecurityProduct> stats);
	public void alertTriggered(Alert alert);
	public void alertReset(Alert alert);
}
