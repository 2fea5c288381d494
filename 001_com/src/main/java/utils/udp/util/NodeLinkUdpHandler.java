/*
 * Bridges a socket that delivers datagrams through callbacks to a UDPListener. Each incoming
 * datagram has its framing header removed by UDPWrapUtil and is handed to the listener with the
 * sender's address, this object as the responder for replies, and the sender's host string.
 * Replies go out through the socket taken from the latest incoming packet, so the send methods
 * need at least one packet to have arrived first. The sender's SocketAddress is the opaque uid
 * that the responder methods cast back.
 */
package utils.udp.util;

import com.syrorio.nodelink.udp.UdpPacketHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

public class NodeLinkUdpHandler implements UdpPacketHandler, UDPResponder {
	
	/**
	 * Framing helper; it is also the lock that makes concurrent sends on the shared socket run one
	 * at a time.
	 */
	UDPWrapUtil send = new UDPWrapUtil();
	
	UDPListener listener;
	/**
	 * Replaced on every incoming packet and null until the first one arrives.
	 */
	DatagramSocket dsock;
	
	public NodeLinkUdpHandler(UDPListener listener) {
		this.listener = listener;
	}
	
	public String getSocketInfo() {
		return ""+dsock;
	}
	
	public void incomingPacket(DatagramSocket socket, DatagramPacket packet) {
		try {
			dsock = socket;
			SocketAddress remoteSocketAddress = packet.getSocketAddress();
			// The sender's address serves both as the reply uid and as the source of the host
			// string; if unwrap rejects the header, the catch below prints the error and the
			// packet is dropped.
			listener.handleMessage(send.unwrap(packet), remoteSocketAddress, this, this.getHostFor(remoteSocketAddress));
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}

	/**
	 * uid must be an InetSocketAddress, as incomingPacket supplies; any other type throws
	 * ClassCastException.
	 */
	public String getHostFor(Object uid) {
		return ((InetSocketAddress)uid).getAddress().getHostAddress();
	}

	public int getPortFor(Object uid) {
		return ((InetSocketAddress)uid).getPort();
	}

	public void send(byte[] dat, Object uid) throws IOException {
		send(dat, 0, dat.length, uid);
	}
	
	public void send(byte[] dat, int off, int len, Object uid) throws IOException {
		synchronized (send) {
			DatagramPacket dp = send.wrap(dat, off, len);
			dp.setSocketAddress((SocketAddress)uid);
			dsock.send(dp);
		}
	}

	/**
	 * Sends the bytes without the header, so a receiver that calls unwrap on them will reject the
	 * packet.
	 */
	public void sendUnwrapped(byte[] dat, int off, int len, Object uid) throws IOException {
		synchronized (send) {
			DatagramPacket dp = new DatagramPacket(dat, off, len);
			dp.setSocketAddress((SocketAddress)uid);
			dsock.send(dp);
		}
	}
	
}
