/*
 * Lists the addresses of all local network interfaces, filtered by IPv4 or IPv6. From that list it
 * derives the non-loopback addresses, the first non-loopback IPv4 address and that address's
 * canonical host name. Lists are raw ArrayLists holding InetAddress objects.
 */
package utils.stream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public class IpQuery
{
	public static ArrayList getAllIPAddresses(boolean inclIPv4, boolean inclIPv6)
	throws IOException
	{
		ArrayList list = new ArrayList();
		Enumeration en = NetworkInterface.getNetworkInterfaces();
		while(en.hasMoreElements())
		{
			NetworkInterface ni = (NetworkInterface)en.nextElement();
			Enumeration ips=ni.getInetAddresses();
			while (ips.hasMoreElements())
			{
				InetAddress addr = (InetAddress)ips.nextElement();
				// A 4-byte raw address counts as IPv4; every other length is treated as IPv6.
				if (addr.getAddress().length == 4) {
					if (inclIPv4)
						list.add(addr);
				} else {
					if (inclIPv6)
						list.add(addr);
				}
			}
		}
		return list;
	}

	public static ArrayList getAllLanIPs(boolean inclIPv4, boolean inclIPv6)
	throws IOException
	{
		ArrayList list = getAllIPAddresses(inclIPv4, inclIPv6);

		for (int i = 0; i < list.size(); i++) {
			InetAddress addr = (InetAddress) list.get(i);
			if (addr.isLoopbackAddress()) {
				// i-- undoes the coming increment, so the element shifted into slot i by the
				// removal is also checked.
				list.remove(i--);
			}
		}

		return list;
	}

	// Picks the first one
	public static InetAddress getOneLanIP()
	throws IOException
	{
		ArrayList list = getAllLanIPs(true, false);
		// With no non-loopback IPv4 address this returns null, and getHostnameForOneLanIP passes
		// that null on.
		if (list.size() == 0) return null;

		return (InetAddress) list.get(0);
	}

	public static String getHostnameForOneLanIP()
	throws IOException
	{
		InetAddress addr = getOneLanIP();
		if (addr == null) return null;
		return addr.getCanonicalHostName();
	}

	public static InetAddress getLoopback()
	throws IOException
	{
		// A null name makes InetAddress return the loopback address.
		return InetAddress.getByName(null);
	}

	public static void main(String[] args)
	throws Exception
	{
		ArrayList ips = getAllLanIPs(true, false);
		for (int i = 0; i < ips.size(); i++) {
			System.out.println(ips.get(i));
		}

		System.out.println("getLocalHost: "+InetAddress.getLocalHost());
	}
}
