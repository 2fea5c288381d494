package utils.udp.bidirectional;

/** Receives datagrams that do not unwrap as messages; only the first len bytes of dat are the packet. */
public interface UnrecognisedPacketHandler
{
	public void unrecognisedUdpPacket(byte[] dat, int len, Object uid, UDPResponder respond);
}
