package com.syrorio.shelp.proxy;

import com.syrorio.shelp.proxy.types.AccessSession;
import com.syrorio.shelp.proxy.types.Machine;

/**
 * Where machines and their info report their changes; the server sets itself as INSTANCE when it
 * starts. Outside the server there is none, and nothing is reported.
 */
public class MachineChange {

	public static MachineChangeListener INSTANCE;

	public static boolean exists() {
		return INSTANCE != null;
	}

	public static void machineOnline(String id, Machine machine) {
		MachineChangeListener l = INSTANCE;
		if (l != null) l.notifyOnline(id, machine);
	}

	public static void machineOffline(String id, Machine machine) {
		MachineChangeListener l = INSTANCE;
		if (l != null) l.notifyOffline(id, machine);
	}

	public static void machineDataChanged(String id) {
		MachineChangeListener l = INSTANCE;
		if (l != null) l.notifyMachineDataChanged(id);
	}

	public static void machineFilterableInfoChanged(String id) {
		MachineChangeListener l = INSTANCE;
		if (l != null) l.notifyBasicFilterableInfoChanged(id);
	}

	public static void sessionAdded(String id, AccessSession session) {
		MachineChangeListener l = INSTANCE;
		if (l != null) l.notifySessionAdded(id, session);
	}

	public static void sessionRemoved(String id, AccessSession session) {
		MachineChangeListener l = INSTANCE;
		if (l != null) l.notifySessionRemoved(id, session);
	}
}
