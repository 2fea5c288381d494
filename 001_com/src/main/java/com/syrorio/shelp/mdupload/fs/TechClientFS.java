/*
 * Routes file-system request Messages to one remote machine through a TechClient: sendMessage
 * passes a message on, transactMessage returns the reply, both addressed with the stored machine
 * ID.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.proxy.techclient.TechClient;

import utils.message.Message;

public class TechClientFS extends AbstractTechFS {
	
	TechClient tc;
	String machineID;
	
	public TechClientFS(TechClient tc,String machineID){
		this.tc=tc;
		this.machineID=machineID;
	}
	protected void sendMessage(Message m) throws Exception {
		tc.doSyncSend(this.machineID, m);
	}

	protected Message transactMessage(Message m) throws Exception {
		return tc.doSyncTransaction(this.machineID, m);
	}

}
