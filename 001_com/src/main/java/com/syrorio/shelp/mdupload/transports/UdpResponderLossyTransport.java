/*
 * Replies over UDP to one peer, identified by uid, using the responder that came with a received
 * message. Outgoing messages are wrapped in a UDP_LOSSY_RESPONSE Message, which
 * UdpClientLossyTransport.handleMessage unwraps on the receiving side.
 */
package com.syrorio.shelp.mdupload.transports;

import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.MessageTooLargeException;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.udp.bidirectional.UDPResponder;

public class UdpResponderLossyTransport implements LossyTransport {

	UDPResponder responder;
	Object uid;
	
	public UdpResponderLossyTransport(UDPResponder responder, Object uid){
		this.responder = responder;
		this.uid = uid;
	}
	
	public String toString(){
		return "UDPResponder["+uid+"]";
	}
	
	public boolean providesGuaranteedDelivery(){
		return false;
	}
	
	@Override
	public void sendMessage(LossyClient client, Message message) throws MessageTooLargeException {
		Message res = new Message(PC.UDP_LOSSY_RESPONSE);
		res.append(message);
		byte[] dat = MessageUtils.messageToBytes(res);
		// Applies the same size rule as the client: only PART_X messages may exceed 512 encoded
		// bytes. The check runs before sending, so a rejected message never reaches the network.
		if (dat.length > 512 && !(  Message.INCLUDE_CREATION_STACKS  && message.getType() == LossyClient.LOSSY_GUARANTEED_MESSAGE_PART_X  ) && !(message.getType() == LossyClient.LOSSY_GUARANTEED_MESSAGE_PART_X)){
			throw new MessageTooLargeException(dat.length);
		}
		try {
			// Send failures are printed and are not reported to the caller.
			responder.send(dat, uid);
		} catch (Exception x){
			x.printStackTrace();
		}
	}
	
	@Override
	public String getUnderlyingProtocolDescription() {
		return "UDP";
	}

	Object largeSendLOCK = new Object();
	@Override
	public Object getLargeSendLock() {
		return largeSendLOCK;
	}
}
