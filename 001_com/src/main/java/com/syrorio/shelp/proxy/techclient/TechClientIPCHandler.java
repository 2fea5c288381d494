/*
 * Runs on its own thread from construction. It connects to the parent process over JWSockIPC using
 * the given properties, then serves request/reply transactions on the session UI message channel.
 * doTransaction handles two message types: it stores session properties, or it returns the
 * TechClient's group list. Any other type gets a reply of type -1. When the IPC link closes or the
 * transaction server ends, die is called, which closes the connection and drops it.
 */
package com.syrorio.shelp.proxy.techclient;

import com.syrorio.shelp.common.IPC;
import com.syrorio.shelp.common.properties.SessionProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jwrapper.jwutils.JWSockIPC;
import jwrapper.jwutils.JWSockIPCListener;

import utils.message.BasicSTTransactionServer;
import utils.message.MTTransactionServer;
import utils.message.Message;
import utils.message.TransactionListener;
import utils.message.TransactionServerListener;

/**
 * This is a sever-class to handle comms over IPC with techhelpui.
 */
public class TechClientIPCHandler extends Thread implements JWSockIPCListener, TransactionListener, TransactionServerListener {
	private Properties populatedProperties;
	private JWSockIPC ipc;
	private TechClient tc;

	public TechClientIPCHandler(TechClient tc, Properties populatedProperties) throws IOException {
		super("TechClientIPCHandler");
		this.populatedProperties = populatedProperties;
		this.tc = tc;
		start();
	}

	public void run() {

		try {
			System.out.println("[TechClientIPCHandler] Starting up IPC to TechHelpUI");
			ipc = JWSockIPC.connectParent(populatedProperties);
			ipc.setupMultipleChannels();
		} catch (Throwable t) {
			System.out.println("[TechClientIPCHandler] Unable to start up IPC comms.");
			t.printStackTrace();
			// On failure ipc stays null and no transaction server is started.
			return;
		}

		// Registers this handler for closure reports, so ipcClosed runs when the link drops.
		ipc.setupPingsAndReportClosure(this, (short)999, 20*1000);
		InputStream sockIn = ipc.getInChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);
		OutputStream sockOut = ipc.getOutChannel(IPC.SESSION_UI_IPC_MESSAGE_CHANNEL);

		new BasicSTTransactionServer(sockIn, sockOut,  this);
	}

	public void ipcClosed() {
		System.out.println("[TechClientIPCHandler] IPC Closed.");
		die();
	}

	private void die() {
		try { 
			// The null check and the finally block make repeat calls harmless, since both closure
			// paths can call this.
			if (ipc != null) ipc.close(); 
		} catch (Throwable e) { 
		} finally { 
			ipc = null; 
		}
	}

	public Message doTransaction(Message m) {
		Message ret;
		if (m.getType() == IPC.SEND_SESSION_PROPERTIES) {
			ret = new Message(1);
			
			System.out.println("[TechClientIPCHandler] Got session properties over IPC.");
			byte []session = m.getNextByteArray();
			// A null or empty byte array leaves the current session properties in place; the type
			// 1 reply is sent either way.
			if (session != null && session.length > 0)
				SessionProperties.INSTANCE.reinitFrom(session);	
			
		} else if (m.getType() == IPC.GET_GROUP_LIST) {
			try {
				ret = tc.getProxyEntireMachineGroupList();
				ret.setType(IPC.GET_GROUP_LIST);
			} catch (Exception e) {
				// Any failure while building the group list is answered with type -1 instead of
				// being thrown to the server.
				ret = new Message(-1);
				e.printStackTrace();
			}
		} else {
			ret = new Message(-1);
		}	
		return ret;
	}

	public void serverEnding(MTTransactionServer server, TransactionListener tl) {
		die();
	}
}
