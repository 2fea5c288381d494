/*
 * Keeps running per-group counters of machine states that are updated step by step rather than
 * recomputed. add and remove adjust the counters from a machine's current flags, updateWith and
 * descendentUpdated apply signed deltas from a MachineChanges, and the descendent hooks adjust the
 * session total. An available machine can feed every state counter and the session total, while an
 * unavailable one only touches offlineCount.
 */
package com.syrorio.shelp.tech.access.model.machine;

import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.tech.hierarchy.model.stats.DescendentTreeStats;

import java.util.ArrayList;

public class MachineGroupStats extends DescendentTreeStats<Machine> {

	public int offlineCount = 0;
	public int availableCount = 0;
	public int needRestartCount = 0;
	public int supportsAutoUpdateCount = 0;
	public int needUpgradeCount = 0;
	public int monitored = 0;
	public int autoUpdating = 0;
	public int allowMonitoring = 0;
	public int activeSessionCount = 0;

	@Override
	public void copyFrom(DescendentTreeStats<Machine> treeStats) {
		super.copyFrom(treeStats);
		MachineGroupStats stats = (MachineGroupStats) treeStats;
		offlineCount = stats.offlineCount;
		availableCount = stats.availableCount;
		needRestartCount = stats.needRestartCount;
		supportsAutoUpdateCount = stats.supportsAutoUpdateCount;
		needUpgradeCount = stats.needUpgradeCount;
		monitored = stats.monitored;
		autoUpdating = stats.autoUpdating;
		allowMonitoring = stats.allowMonitoring;
		activeSessionCount = stats.activeSessionCount;
	}

	@Override
	public void remove(Machine machine) {
		// remove reverses add using the machine's flags at removal time, so those flags must match
		// what they were when it was added or the counters drift.
		super.remove(machine);

		if (machine.isAvailable()) {
			availableCount--;
			if (machine.needsRestarting())
				needRestartCount--;
			if (machine.supportsAutoUpdating())
				supportsAutoUpdateCount--;
			if (machine.needsUpgrading())
				needUpgradeCount--;
			if (machine.isMonitored())
				monitored--;
			if (machine.isAutoUpdating())
				autoUpdating--;
			if (machine.allowMonitoring())
				allowMonitoring--;
			// Example: an available machine with 3 active sessions that needs restarting lowers
			// availableCount and needRestartCount by 1 and activeSessionCount by 3.
			activeSessionCount -= machine.getActiveSessionCount();
		} else {
			offlineCount--;
		}
	}

	@Override
	public void add(Machine machine) {
		super.add(machine);

		if (machine.isAvailable()) {
			availableCount++;
			if (machine.needsRestarting())
				needRestartCount++;
			if (machine.supportsAutoUpdating())
				supportsAutoUpdateCount++;
			if (machine.needsUpgrading())
				needUpgradeCount++;
			if (machine.isMonitored())
				monitored++;
			if (machine.isAutoUpdating())
				autoUpdating++;
			if (machine.allowMonitoring())
				allowMonitoring++;
			activeSessionCount += machine.getActiveSessionCount();
		} else
			offlineCount++;
	}

	public void updateWith(Machine.MachineChanges stats) {
		// A null change set leaves every counter, including the inherited ones, untouched, because
		// the super call is skipped.
		if (stats == null)
			return;

		super.updateWith(stats);
		// Values are added as given, so a negative field lowers its counter; for example,
		// availableCount -1 together with offlineCount +1 moves one machine between the two.
		offlineCount += stats.offlineCount;
		availableCount += stats.availableCount;
		needRestartCount += stats.needRestartCount;
		supportsAutoUpdateCount += stats.supportsAutoUpdateCount;
		needUpgradeCount += stats.needUpgradeCount;
		monitored += stats.monitored;
		autoUpdating += stats.autoUpdating;
		allowMonitoring += stats.allowMonitoring;
		activeSessionCount += stats.activeSessionCount;
	}

	@Override
	public void descendentsRemoved(ArrayList<Machine> removedItems) {
		super.descendentsRemoved(removedItems);
		// Beyond the inherited handling, only the session total is adjusted here; the other state
		// counters stay as they are.
		for (Machine m : removedItems) {
			activeSessionCount -= m.getActiveSessionCount();
		}
	}

	@Override
	public void descendentsAdded(ArrayList<Machine> addedMachines) {
		super.descendentsAdded(addedMachines);
		for (Machine m : addedMachines) {
			activeSessionCount += m.getActiveSessionCount();
		}
	}

	@Override
	public void descendentUpdated(Machine.MachineChanges copyStateFrom) {
		if (copyStateFrom == null)
			return;
		super.descendentUpdated(copyStateFrom);
		// Unlike updateWith, only the session delta is applied here on top of the inherited
		// handling.
		activeSessionCount += copyStateFrom.activeSessionCount;
	}

}
