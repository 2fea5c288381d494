package utils.udp.bidirectional;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import utils.stream.IpQuery;
import utils.udp.util.UDPTTLUtil;
import utils.udp.util.UDPWrapUtil;

/**
 * The client version of the bidirectional UDP classes.
 * A single reader thread is started by the constructor.
 */
public class UDPClient implements UDPResponder
{
  DatagramSocket dsock;
  InetAddress addr;
  int port;
  UDPReader reader;
  UDPWrapUtil util = new UDPWrapUtil();
  UDPListener listener;
  
  // ------------------------------------------------------------
  // UDPResponder
  // ------------------------------------------------------------

  public String getHostFor(Object uid)
  { return addr.getHostAddress(); }

  public int getPortFor(Object uid)
  { return port; }

  public DatagramSocket getUnderlyingSocket()
  { return dsock; }

  public String getSocketInfo()
  {
    return ""+dsock.getLocalPort();
  }

  /**
   * May be called if the underlying socket hits problems. Binds a new
   * socket on a random port and starts a new reader instance, issuing a die
   * against the existing reader, and closing the old datagram socket.
   */
  public void switchUdpSocket()
  {
    System.out.println("[UDPClient] Trying to bind new replacement socket");

    try
    {
      // Create a new socket. Try the wildcard address first.

      DatagramSocket nsock; 
      try 
      { 
	// Port 0 on the wildcard address picks any free port; a BindException falls back to one LAN
	// address.
	nsock = new DatagramSocket();
      }
      catch (BindException x)
      {
	System.out.println("[UDPClient] Unable to bind to wildcard address, trying LAN IP");
	nsock = new DatagramSocket
	  (0, // random port 
	   IpQuery.getOneLanIP()); 
      }

      // The old reader is only flagged here; it leaves receive when the old socket is closed
      // below, sees isClosed and returns.
      reader.die();
      initReader(nsock);
     
      // Kill old socket 

      DatagramSocket doldsock = dsock;
      // Swapped after the new reader is running, so sends made before this line still go out on
      // the old socket.
      dsock = nsock;
      doldsock.close();
    }
    catch (IOException x)
    { x.printStackTrace(); }
  }

  /** Currently only one target */
  public void setTargetAddress(String addr, int port)
    throws UnknownHostException
  {
    // Every send goes to this one address; the uid argument of send is ignored.
    InetAddress naddr = InetAddress.getByName(addr);
    synchronized( util )
      {
	this.addr = naddr;
	this.port = port;
      }
  }
  
  /** Uses a single reader thread */
  public UDPClient
    (String host, int port, UDPListener listener)
    throws IOException
  {
    this.addr = InetAddress.getByName(host);

    // Try the wildcard address first.

    try 
    { this.dsock = new DatagramSocket(); }
    catch (BindException x)
    {
      System.out.println
	("[UDPClient] Unable to bind to wildcard address, trying LAN IP");
      this.dsock = new DatagramSocket
	(0, // random port 
	 IpQuery.getOneLanIP()); 
    }

    this.listener = listener;
    this.port = port;
    
    initReader(dsock);
  }

  /** Pool size will be 1 */
  private void initReader(DatagramSocket dgsock)
  {
    // A fresh lock per reader, since each client socket has exactly one reader.
    final Object LOCK = new Object();
    reader = new UDPReader(LOCK, dgsock, 4*1024, listener, this);
    reader.setPriority(Thread.MAX_PRIORITY);

    reader.start();
  }

  public String toString()
  { return "UDPClient(" + getRemoteAddr() + ")"; }
  public String getRemoteAddr()
  { return "" + addr + ":" + port; }

  public int getLocalPort()
  { return dsock.getLocalPort(); }


  /** gentle kill - stops the reader but leaves the socket open */
  public void dieButLeaveSocket()
  {
    // Only sets the flag; the reader stops once its current receive returns.
    try { reader.die(); } catch (Throwable ignored) {}
  }

  /** kill dsock and thread */
  public void die()
  {
    // Closing first makes a blocked receive throw SocketException, so the reader exits at once
    // instead of waiting for another packet.
    try{ dsock.close(); } catch (Throwable ignored) {}
    dieButLeaveSocket();
  }
  

  public void setTTL(int ttl)
  {
    UDPTTLUtil.setTTL(dsock, ttl);
  }
  
  public void send(byte[] dat)
    throws IOException
  { send(dat, null); }

  public void send(byte[] dat, Object uid)
    throws IOException
  { send(dat, 0, dat.length, uid); }

  public void send(byte[] dat, int off, int len, Object uid)
    throws IOException
  { 
    // Serialises senders so each wrap and its send complete before another thread's, and the
    // target is read as one pair.
    synchronized( util )
      {
	DatagramPacket dp = util.wrap(dat, off, len);
	dp.setAddress(addr);
	dp.setPort(port);
	dsock.send(dp);
      }
  }

  public void sendUnwrapped(byte[] dat, int off, int len, Object uid)
    throws IOException
  { 
    synchronized( util )
      {
	DatagramPacket dp = new DatagramPacket(dat, off, len);
	dp.setAddress(addr);
	dp.setPort(port);
	dsock.send(dp);
      }
  }
}
