package utils.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wake-on-LAN: a magic packet (6 bytes 0xFF, then the MAC address 16 times) sent to UDP port 9,
 * both to the machine's last address and to the broadcast address of the local network.
 */
public class WakeOnLan
{
	public static final int PORT = 9;

	public static byte[] getAddrBytes(String ip) throws IOException
	{
		return InetAddress.getByName(ip).getAddress();
	}

	/** "00:11:22:aa:bb:cc" or "00-11-22-AA-BB-CC" to 6 bytes. */
	public static byte[] getMacBytes(String mac)
	{
		String[] hex = mac.trim().split("[:\\-]");
		if (hex.length != 6) throw new IllegalArgumentException("Invalid MAC address " + mac);
		byte[] bytes = new byte[6];
		for (int i = 0; i < 6; i++)
			bytes[i] = (byte) Integer.parseInt(hex[i], 16);
		return bytes;
	}

	public static void doWOL(DatagramSocket ds, byte[] ip, byte[] mac) throws IOException
	{
		if (mac.length != 6) throw new IllegalArgumentException("Invalid MAC address length " + mac.length);
		byte[] packet = new byte[6 + 16 * 6];
		for (int i = 0; i < 6; i++) packet[i] = (byte) 0xFF;
		for (int i = 6; i < packet.length; i += 6) System.arraycopy(mac, 0, packet, i, 6);

		ds.setBroadcast(true);
		ds.send(new DatagramPacket(packet, packet.length, InetAddress.getByAddress(ip), PORT));
		ds.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("255.255.255.255"), PORT));
	}
}
