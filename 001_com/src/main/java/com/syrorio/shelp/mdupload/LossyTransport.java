package com.syrorio.shelp.mdupload;

import utils.message.Message;

/**
 * One way of getting a LossyClient's messages to the other end (UDP, HTTP, or the server's
 * registry of connected machines). A transport that cannot take a message whole throws
 * MessageTooLargeException, and the client then sends it in parts.
 */
public interface LossyTransport {

	public void sendMessage(LossyClient client, Message message) throws MessageTooLargeException;

	/** True when the transport itself delivers reliably, so the client sends no acks. */
	public boolean providesGuaranteedDelivery();

	public String getUnderlyingProtocolDescription();

	/** Held while a large message goes out in parts, so that parts of two messages do not mix. */
	public Object getLargeSendLock();
}
