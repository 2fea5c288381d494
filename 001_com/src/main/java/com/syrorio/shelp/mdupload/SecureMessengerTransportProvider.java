package com.syrorio.shelp.mdupload;

/**
 * What SecureMessengerDB needs to bring a stored messenger back to life on the server: the lossy
 * client, a transport that reaches the remote party, and the listener for its messages.
 */
public interface SecureMessengerTransportProvider {

	public LossyTransport getLossyTransportFor(String messengerID);

	public LossyClient getLossyClient();

	public SecureMessengerListener getListener();
}
