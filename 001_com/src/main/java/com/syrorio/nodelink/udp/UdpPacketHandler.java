package com.syrorio.nodelink.udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Takes the datagrams on a NodeLink UDP port that are not NodeLink packets.
 */
public interface UdpPacketHandler {

	void incomingPacket(DatagramSocket socket, DatagramPacket packet) throws Exception;
}
