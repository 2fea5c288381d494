package utils.osstats.ip;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The machine's IPv4 addresses with the hardware address of their interface. */
public class IpStats {

	/** Entries "ip/mac", e.g. "192.168.1.5/00:11:22:33:44:55"; loopback left out. */
	public static String[] getIpMacPairs() throws java.net.SocketException {
		List<String> out = new ArrayList<String>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isLoopback() || !ni.isUp()) continue;
			byte[] hw = ni.getHardwareAddress();
			StringBuilder mac = new StringBuilder();
			for (int i = 0; hw != null && i < hw.length; i++) mac.append(i == 0 ? "" : ":").append(String.format("%02X", hw[i] & 0xFF));
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (a instanceof java.net.Inet4Address) out.add(a.getHostAddress() + "/" + mac);
			}
		}
		return out.toArray(new String[out.size()]);
	}
}
