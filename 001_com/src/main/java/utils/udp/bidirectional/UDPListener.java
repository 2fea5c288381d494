package utils.udp.bidirectional;

/**
 * Receives each message a UDP reader unwraps. uid names the sender for the responder, which sends
 * the reply; remoteIPAddress is the sender's address as text.
 */
public interface UDPListener
{
	public void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteIPAddress);
}
