package utils.udp.bidirectional;

/**
 * Keeps the latest message received, for a caller that sends a request and polls for the reply.
 */
public class StatelessUDPListener implements UDPListener
{
	private byte[] data;

	public synchronized void handleMessage(byte[] dat, Object uid, UDPResponder respond, String remoteIPAddress)
	{
		data = dat;
	}

	public synchronized boolean hasData()
	{
		return data != null;
	}

	/** The latest message, or null if none came since the last call. */
	public synchronized byte[] getAndClearData()
	{
		byte[] d = data;
		data = null;
		return d;
	}
}
