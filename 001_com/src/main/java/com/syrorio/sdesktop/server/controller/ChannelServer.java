package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;

import java.io.IOException;

import utils.message.Message;
import utils.message.MessageReader;
import utils.message.MessageWriter;

/**
 * One channel of a technician's session on the shared side: reads the channel's messages on its own
 * thread until the stream ends, as the technician's controller of the same channel does.
 */
abstract class ChannelServer extends Thread implements GC, MSG, ServerPart {
	SDesktopServerInstance instance;
	MessageReader min;
	MessageWriter mout;
	boolean die = false;

	ChannelServer(String name, SDesktopServerInstance instance, MessageReader min, MessageWriter mout) {
		super(name);
		setDaemon(true);
		this.instance = instance;
		this.min = min;
		this.mout = mout;
	}

	public void run() {
		Message m = null;
		try {
			while (!die) {
				m = min.read();
				handleMessage(m);
			}
		} catch (IOException e) {
			if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
				System.out.println("(" + getName() + ") LAST MESSAGE:" + m);
				e.printStackTrace();
			} else {
				System.out.println("[" + getName() + "] " + e);
			}
		} catch (Throwable t) {
			System.out.println("(" + getName() + ") LAST MESSAGE:" + m);
			t.printStackTrace();
		}
		die = true;
	}

	abstract void handleMessage(Message m) throws IOException;

	public void die() {
		die = true;
	}

	public void cleanUp(boolean lastConnectionAlive) {
	}
}
