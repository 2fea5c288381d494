package com.syrorio.shelp.proxy.types;

/** One local network adapter of a machine: its IP and MAC addresses and its name. */
public class NetAdapter {

	public String ip;
	public String mac;
	public String name;

	public NetAdapter(String ip, String mac, String name) {
		this.ip = ip;
		this.mac = mac;
		this.name = name;
	}
}
