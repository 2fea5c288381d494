/*
 * Holds the address of a UDP peer plus per-endpoint settings: bind IP, connect timeout, an
 * existing socket to reuse, a forwarding ID, a local port and an alternate packet handler.
 * newTransport builds a UdpTransport with the current timeout, so setUdpConnectTimeout only
 * affects transports created after it is called.
 */
package com.syrorio.nodelink.udp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpEndpoint implements Endpoint {

  String stringval, host;
  int port;
  InetAddress inetaddr;
  boolean isServerEndpoint = false;
  long udpConnectTimeout = 10000L;
  long lastReceivedData = 0L;
  String bindIp = null;
  UdpPacketHandler alt;
  short forwardingID = 0;
  DatagramSocket useSock;
  Object sendBuffer;
  long discardAllUntil = 0l;
  /**
   * Stays -1 until setLocalPort is called.
   */
  int lport = -1;

  /**
   * Destination host and port to use
   * 
   * @param host
   * @param port
   */
  public UdpEndpoint(String host, int port) {
    this.host = host;
    this.port = port;
    // The name is resolved once, here; on failure the stack trace is printed, inetaddr stays null,
    // and host and stringval are still set.
    try {
      this.inetaddr = InetAddress.getByName(host);
    }
    catch (Exception x) {
      x.printStackTrace();
    }
    this.stringval = host + ":" + port;
  }

  /**
   * Return IP and port
   * 
   * @param returnhost
   * @param port
   */
  public UdpEndpoint(InetAddress returnhost, int port) {
    // host stays null in this form.
    this.inetaddr = returnhost; 
    this.port = port;
    // InetAddress.toString gives hostname/literal, so the text reads like that followed by a colon
    // and the port.
    this.stringval = returnhost + ":" + port;
  }
  
  public DatagramSocket getExistingDatagramSocket() {
	return this.useSock;   
  }
  
  public void setExistingDatagramSocket(DatagramSocket dsock) {
    this.useSock = dsock;	  
  }
  
  public boolean hasForwardingID() {
	// Zero means no forwarding ID, so setForwardingID(0) clears it.
	if (this.forwardingID != 0) {
	  return true;		
	}
	return false;
  }
  
  public void setForwardingID(short id) {
	this.forwardingID = id;  
  }
  
  public void setLocalPort(int port) {
	this.lport = port;  
  }
  
  // sets the return host which represents ourself, the ip datagrams should be sent to
  public void setReturnHost(InetAddress addr) {
	// Replaces the address from the constructor, but stringval keeps the old text.
	inetaddr = addr;  
  }
  
  public void setUdpConnectTimeout(long millis) {
	udpConnectTimeout = millis;  
  }
  
  public void setBindIp(String ip) {
	bindIp = ip;
  }
  
  public String toString() {
    return stringval;
  }
  
  public Transport newTransport(Node node) {
    return new UdpTransport(node, udpConnectTimeout);
  }

  public void setIsServerEndpoint(boolean isServer) {
    this.isServerEndpoint = isServer;
  }

  public boolean isServerEndpoint() {
    return isServerEndpoint;
  }

  public void setAlternateSocketHandler(UdpPacketHandler handler) {
    this.alt = handler;
  }

  public UdpPacketHandler getAlternateSocketHandler() {
    return this.alt;
  }
  
}
