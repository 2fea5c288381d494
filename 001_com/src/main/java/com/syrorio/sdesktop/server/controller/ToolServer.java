package com.syrorio.sdesktop.server.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import utils.message.Message;

/**
 * Applies the technician's tool states (Message {tool id, on}) on this side. The states sent at
 * connect come before the session exists, so they are kept and applied once it is set. Only the
 * grab style and num lock tools act here; the others change Windows settings, and the technician-side
 * tools (capture keys, send hotkeys, record) have nothing to do on this side.
 */
public class ToolServer {
	boolean sdemo;
	SDesktopServerInstance instance;
	Map<Integer, Boolean> states = new LinkedHashMap<Integer, Boolean>();

	public ToolServer(boolean sdemo) {
		this.sdemo = sdemo;
	}

	public synchronized void processToolMessage(Message m) {
		int id = m.getAsInt(0);
		boolean on = m.getAsBoolean(1);
		states.put(id, on);
		if (instance != null) {
			apply(id, on);
		}
	}

	public synchronized void setServerInstance(SDesktopServerInstance instance) {
		this.instance = instance;
		for (Map.Entry<Integer, Boolean> e : states.entrySet()) {
			apply(e.getKey(), e.getValue());
		}
	}

	void apply(int id, boolean on) {
		if (id == 0x00F00002) {
			// on means old-style grabs
			instance.screenserver.setUseHardwareAcceleratedScreenGrab(!on);
		} else if (id == 0x00F00005) {
			instance.inputserver.alterNumLock = !on;
		} else if (id == 0x00F00001 || id == 0x00F00004 || id == 0x00F00006 || id == 0x00F00009) {
			if (on && !sdemo) System.out.println("[ToolServer] Tool " + Integer.toHexString(id) + " is not supported on this system");
		}
	}
}
