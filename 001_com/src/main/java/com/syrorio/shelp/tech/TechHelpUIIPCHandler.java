/*
 * Connects the technician UI to its parent process over JWSockIPC and exposes request/reply calls
 * on one message channel. The constructor records itself in INSTANCE and starts the thread at
 * once. run then connects as the child, sets up the channels and pings, and publishes a
 * BasicSTTransactionClient in the volatile field. Until run has done that, and again after
 * ipcClosed clears it, the field is null. If the connection fails, run prints the error and the
 * field is never set.
 */
package com.syrorio.shelp.tech;

import com.syrorio.shelp.common.IPC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jwrapper.jwutils.JWSockIPC;
import jwrapper.jwutils.JWSockIPCListener;

import utils.message.BasicSTTransactionClient;
import utils.message.Message;

public class TechHelpUIIPCHandler extends Thread implements JWSockIPCListener {

	/**
	 * Volatile so the client created on this thread, and its clearing on closure, are seen by
	 * callers on other threads.
	 */
	private volatile BasicSTTransactionClient transactionClient;
	/**
	 * Holds the most recently constructed handler; each constructor call overwrites it.
	 */
	public static TechHelpUIIPCHandler INSTANCE;
	/**
	 * Notified after this handler's own closure handling, in the order they were added.
	 */
	private ArrayList<JWSockIPCListener> additionalListeners = new ArrayList<JWSockIPCListener>();

	public TechHelpUIIPCHandler() {
		super("TechHelpUIIPCHandler");
		INSTANCE = this;
		start();
	}

	public void addAdditionalSockIPCListener(JWSockIPCListener listener) {
		additionalListeners.add(listener);
	}

	/**
	 * Reads the field once into a local, so a concurrent ipcClosed cannot null it between the
	 * check and the call. Without a connection the properties are dropped silently, and the reply
	 * is not inspected.
	 */
	public void sendNewSessionProperties(byte[] sessionProperties) throws IOException {
		Message m = new Message(IPC.SEND_SESSION_PROPERTIES);
		m.append(sessionProperties);
		BasicSTTransactionClient client = transactionClient;
		if (client != null)
			client.doTransaction(m);
	}

	/**
	 * Needs an open connection, because the field is used directly. The reply's length gives the
	 * number of string arrays, which are then read one per row in the order sent.
	 */
	public String[][] getGroupList() throws IOException {
		Message m = new Message(IPC.GET_GROUP_LIST);
		m = transactionClient.doTransaction(m);

		int length = m.length();
		String[][] result = new String[length][];

		for (int i = 0; i < length; i++) {
			result[i] = m.getNextStringArray();
		}

		return result;
	}

	@Override
	public void run() {

		JWSockIPC ipc;
		try {
			ipc = JWSockIPC.connectChild();
			ipc.setupMultipleChannels();
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		// Registers this handler to receive ipcClosed when the link ends; the short and the 20000
		// are passed as they stand to the ping setup.
		ipc.setupPingsAndReportClosure(this, (short) 999, 20000);

		OutputStream outChannel = ipc.getOutChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		InputStream inChannel = ipc.getInChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);

		// Assigned last, so callers see a client only once both channel streams exist.
		transactionClient = new BasicSTTransactionClient(inChannel, outChannel);
	}

	/**
	 * Clears the client first, so sends made during or after the listener calls are skipped rather
	 * than written to a closed link.
	 */
	public void ipcClosed() {
		System.out.println("[TechHelpUIIPCHandler] IPC Closed.");
		die();
		for (JWSockIPCListener listener : additionalListeners)
			listener.ipcClosed();
	}

	private void die() {
		transactionClient = null;
	}

}
