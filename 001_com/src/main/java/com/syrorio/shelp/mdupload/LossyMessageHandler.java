package com.syrorio.shelp.mdupload;

/**
 * Gets the messages a LossyClient receives that answer no waiting transaction; replies go back
 * through the transport they came on, on the given conversation.
 */
public interface LossyMessageHandler {

	public void handleAsyncMessage(byte[] data, LossyTransport respond, Long respondConversation);
}
