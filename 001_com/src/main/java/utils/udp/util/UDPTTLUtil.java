package utils.udp.util;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.MulticastSocket;

/**
 * Sets the IP time-to-live of outgoing datagrams. The JDK exposes it only on multicast sockets; on
 * any other socket the request is reported as unsupported and packets keep the default TTL.
 */
public class UDPTTLUtil
{
	public static boolean setTTL(DatagramSocket sock, int ttl)
	{
		if (sock instanceof MulticastSocket) {
			try {
				((MulticastSocket) sock).setTimeToLive(ttl);
				return true;
			} catch (IOException x) {
				System.out.println("[UDPTTLUtil] Unable to set TTL " + ttl + ": " + x);
				return false;
			}
		}
		System.out.println("[UDPTTLUtil] TTL " + ttl + " unsupported on this socket, default TTL kept");
		return false;
	}
}
