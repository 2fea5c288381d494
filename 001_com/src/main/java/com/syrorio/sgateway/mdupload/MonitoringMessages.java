package com.syrorio.sgateway.mdupload;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import jwrapper.jwutils.JWGenericOS;

import utils.message.Message;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/**
 * The machine facts the service uploads, in the order the server reads them: the OS (base type,
 * variant, 64-bit, name), the host name with the "ip/mac/adapter" of each network address, and the user
 * at the console.
 */
public class MonitoringMessages {

	public static void appendOSInfo(Message m) {
		m.append(OS.base_type);
		m.append(OS.variant);
		m.append(System.getProperty("os.arch", "").indexOf("64") != -1);
		m.append(JWGenericOS.getInstance().getOSNameWithBitness());
	}

	public static void appendHostname(Message m) {
		m.append(JWGenericOS.getInstance().getHostname());
		Message ips = new Message();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback())
					continue;
				StringBuilder mac = new StringBuilder();
				byte[] hw = ni.getHardwareAddress();
				for (int i = 0; hw != null && i < hw.length; i++)
					mac.append(i == 0 ? "" : ":").append(String.format("%02x", hw[i] & 0xFF));
				for (InetAddress addr : Collections.list(ni.getInetAddresses()))
					ips.append(addr.getHostAddress() + "/" + mac + "/" + ni.getName());
			}
		} catch (Exception x) {
			System.out.println("[MonitoringMessages] Unable to list network addresses: " + x);
		}
		m.append(ips);
	}

	public static void appendUsername(Message m) {
		m.append(getUsername());
	}

	/**
	 * The user logged in at the machine: on Linux and macOS the first user that "who" lists,
	 * otherwise (or when nobody is listed) the user this program runs as.
	 */
	public static String getUsername() {
		if (!OS.isWindows()) {
			String out = RunCommandGetOutput.runCommandGetOutput(new String[] { "who" })[0].trim();
			if (out.length() > 0)
				return out.split("\\s+")[0];
		}
		return System.getProperty("user.name", "");
	}
}
