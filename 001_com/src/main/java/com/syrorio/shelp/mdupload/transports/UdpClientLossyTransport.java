/*
 * Sends lossy messages through a bidirectional UDP client and, as its UDPListener, receives the
 * responses to them. Outgoing messages are wrapped in a UDP_LOSSY Message and limited to 512 bytes
 * unless they are guaranteed-message parts. Incoming UDP_LOSSY_RESPONSE messages are unwrapped and
 * passed to the LossyClient together with a responder transport for replies. Until init supplies
 * the UDPClient, sends fail and are only logged.
 */
package com.syrorio.shelp.mdupload.transports;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.LossyTransport;
import com.syrorio.shelp.mdupload.MessageTooLargeException;

import java.io.IOException;

import utils.message.Message;
import utils.message.MessageUtils;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

public class UdpClientLossyTransport implements LossyTransport, UDPListener {

	LossyClient lossy;	
	UDPClient udp;
	
	long lastGoodResponse = SafeClock.currentTimeMillis();
	public void resetNonResponseCounter(){
		lastGoodResponse = SafeClock.currentTimeMillis();
	}
	
	/**
	 * Compares elapsed time rather than counting calls. For example, with the last good response
	 * at 0 s, a call at 200 s exceeds 180 s and switches sockets. It also resets the timer, so
	 * another switch needs three more minutes without a response.
	 */
	public void incrementNonResponseCounter(){
		long secs = 3 * 60;
		long millis = secs * 1000;
		if ((SafeClock.currentTimeMillis() - lastGoodResponse) > millis){
			System.out.println("[UdpClient] Switching UDP sockets");
			lastGoodResponse = SafeClock.currentTimeMillis();
			this.switchUdpSocket();
		}
	}
	
	private void switchUdpSocket(){
		// Shares LOCK with sendMessage so the socket is never switched during a send.
		synchronized(LOCK){
			udp.switchUdpSocket();
		}
	}
	
	public UdpClientLossyTransport(LossyClient client){
		lossy = client;
	}
	
	public void init(UDPClient client){
		this.udp = client;
	}
	
	public boolean providesGuaranteedDelivery(){
		return false;
	}
	
	Object LOCK = new Object();
	
	@Override
	public void sendMessage(LossyClient lsclient, Message message) throws MessageTooLargeException {
		try {
			Message wrap = new Message(PC.UDP_LOSSY);
			wrap.append(message);
			byte[] tosend = MessageUtils.messageToBytes(wrap);
			// Messages of type LOSSY_GUARANTEED_MESSAGE_PART_X are sent at any size. Any other
			// message whose wrapped form exceeds 512 bytes is rejected; for example, a 600-byte
			// result throws MessageTooLargeException(600).
			if (tosend.length > 512 && !(  Message.INCLUDE_CREATION_STACKS  && message.getType() == LossyClient.LOSSY_GUARANTEED_MESSAGE_PART_X  ) && !(message.getType() == LossyClient.LOSSY_GUARANTEED_MESSAGE_PART_X)){
				throw new MessageTooLargeException(tosend.length);
			}
			synchronized(LOCK){
				udp.send(tosend);
			}
		} catch (MessageTooLargeException x){
			throw x;
		} catch (IOException x){
			// lastPrintout is set 10 s ahead and compared with a further 10 s added, so after one
			// printout the next can appear only about 20 s later. Failures in between are dropped
			// silently.
			if ((SafeClock.currentTimeMillis() > lastPrintout+10000L)){
				System.out.println("[UdpClient] (no further printouts for 10s) Unable to send to "+udp.getRemoteAddr()+" "+x);
				lastPrintout = SafeClock.currentTimeMillis() + 10000L;
			}
		} catch (Exception x){
			if ((SafeClock.currentTimeMillis() > lastPrintout+10000L)){
				if (udp != null){
					System.out.println("[UdpClient] (no further printouts for 10s) Unable to send to "+udp.getRemoteAddr()+" "+x);
				} else {
					System.out.println("[UdpClient] (no further printouts for 10s) Unable to send to null "+x);
				}
				x.printStackTrace();
				lastPrintout = SafeClock.currentTimeMillis() + 10000L;
			}
		}
	}

	long lastPrintout = 0;
	
	@Override
	public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteIPAddress) {
		Message m = MessageUtils.bytesToMessage(dat);
		// Other message types are ignored. The responder and uid are bound into a new transport so
		// the client can reply to that sender.
		if (m.getType() == PC.UDP_LOSSY_RESPONSE){
			Message rec = (Message) m.get(0);
			lossy.lossyMessageReceived(new UdpResponderLossyTransport(respond, uid), rec);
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
	
	public String toString(){
		if (udp != null){
			return "UdpClientLossyTransport("+udp.getRemoteAddr()+")";	
		} else {
			return "UdpClientLossyTransport(null)";
		}
	}
}
