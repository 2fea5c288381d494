/*
 * Delivers lossy messages to one machine through a MachineRegistry instead of a network socket.
 * The message is queued for the machine ID, and then the registry is asked to process that
 * machine's lossy messages. The registry decides, per machine, whether delivery is guaranteed.
 */
package com.syrorio.shelp.mdupload.transports;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.MessageTooLargeException;
import com.syrorio.shelp.proxy.MachineRegistry;

import utils.ddebug.DDLog;
import utils.message.Message;

public class MachineRegistryLossyTransport implements LossyTransport {

	MachineRegistry registry;
	String machineID;
	
	public MachineRegistryLossyTransport(MachineRegistry registry, String machineID){
		this.registry = registry;
		this.machineID = machineID;
	}
	
	public String toString(){
		return "MachineResponder["+machineID+"]";
	}
	
	public boolean providesGuaranteedDelivery(){
		return registry.canProvideGuaranteedDelivery(machineID);
	}
	
	@Override
	public void sendMessage(LossyClient client, Message message) throws MessageTooLargeException {
		if (CentralDebugging.DDEBUG_PROXYSERVER_SECMSG){
			DDLog.log(machineID, "Lossy sending message to "+machineID+" via registry transport");
		}
		// Queueing comes before the processing request so the message is already present when
		// processing runs.
		registry.passMachineLossyMessage(machineID, message);
		registry.requestMachineProcessLossyMessages(machineID);
	}

	@Override
	public String getUnderlyingProtocolDescription() {
		return "MRegistry";
	}

	Object largeSendLOCK = new Object();

	@Override
	public Object getLargeSendLock() {
		return largeSendLOCK;
	}
	
}
