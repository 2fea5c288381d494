package com.syrorio.shelp.proxy;

import utils.udp.bidirectional.PooledUDPServer;

/** The TCP and UDP servers the server runs on one address and port (udp is null if UDP is off or failed). */
public class IpPortServers {

	public final PortServer tcp;
	public final PooledUDPServer udp;

	public IpPortServers(PortServer tcp, PooledUDPServer udp) {
		this.tcp = tcp;
		this.udp = udp;
	}

	/** The address, or null for all of them. */
	public String getIP() {
		return tcp.getIP();
	}

	public int getPort() {
		return tcp.getPort();
	}

	public void shutdown() {
		tcp.shutdown();
		if (udp != null) udp.die();
	}
}
