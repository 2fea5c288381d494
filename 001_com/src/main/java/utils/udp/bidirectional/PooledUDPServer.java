/*
 * Serves UDP on one bound socket and replies to peers through that same socket, acting as the
 * UDPResponder that readers pass along with every packet. A start method must be called after
 * construction. It builds a processing pool and an unrecognised-packet pool, then starts reader
 * threads that share one lock around receive. Readers pass good payloads to HandlerPool, which
 * queues them on the processing pool where the listener runs; payloads that fail to unwrap go to
 * FailHandlerPool, which queues them only while a fail handler is set.
 */
package utils.udp.bidirectional;

import com.syrorio.nodelink.utils.ThreadPool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;

import utils.udp.util.UDPWrapUtil;

/**
 * Fancy client/server version which uses a pool
 */
public class PooledUDPServer implements UDPResponder
{
  /**
   * Requested socket receive buffer, 2 * 1024 * 1000 = 2,048,000 bytes; the operating system may
   * grant a different size, so the constructors print the value read back.
   */
  public static int UDP_RECEIVE_BUFSIZE = 2 * 1024 * 1000;

  UDPListener handler;
  private DatagramSocket dsock;
  boolean die = false;
  ArrayList pool = new ArrayList();
  /**
   * Shared by every reader of this server, so only one of them is inside receive on the socket at
   * a time.
   */
  Object readLOCK = new Object();
  UDPWrapUtil send = new UDPWrapUtil();
  
  HandlerPool hpool;
  FailHandlerPool fpool;
  
  /** For debug info */
  public String getSocketInfo()
  {
    return ""+dsock.getLocalPort();
  }

  /**
   * Listen on the given local address
   */
  public PooledUDPServer(int port, InetAddress addr, UDPListener handler) 
    throws IOException
  {
    this.dsock = new DatagramSocket(port, addr);
    dsock.setReceiveBufferSize(UDP_RECEIVE_BUFSIZE);
    System.out.println("[UDP Server] Buffer size "+dsock.getReceiveBufferSize());
    
    this.handler = handler;
  }
  
  /**
   * Listen on all interfaces
   */
  public PooledUDPServer(int port, UDPListener handler) 
    throws IOException
  {
    this.dsock = new DatagramSocket(port);
    dsock.setReceiveBufferSize(UDP_RECEIVE_BUFSIZE);
    System.out.println("[UDP Server] Buffer size "+dsock.getReceiveBufferSize());
    
    this.handler = handler;
  }

  /** kill reader threads */
  public void die()
  {
    // Flags the readers, then closes the socket so a reader blocked in receive is released.
    for(int i=0;i<pool.size();i++)
      ((UDPReader)pool.get(i)).die();

    pool.clear();
    dsock.close();
  }


  /**
   Clients are expected to call start.
   They get the thread pools for free.
   */
  public void startWithDefaultPoolSize()
  {
    // Two readers, ten processing threads and one unrecognised-packet thread, with priorities 10
    // and 5 taken from the three-argument overload.
    startWithPoolSize(2, 10,  1);
  }
  public void startWithShPoolSettings()
  {
    // One reader, ten processing threads at priority 10, and one unrecognised-packet thread at
    // priority 10.
    startWithPoolSize(1, 10, 10, 1, 10); 
  }
  /** the 3 int are the pool sizes */
  public void startWithPoolSize
    (int reading, int processing, int unrecognised)
  {
    startWithPoolSize(reading, processing, 10, unrecognised, 5);
  }
  /** pool sizes and thread priorities for the processing and unrecognised pools */
  public void startWithPoolSize
    (
     int reading, 
     int processing, 
     int processingPriority, 
     int unrecognised, 
     int unrecognisedPriority )
  {
    System.out.println("[Pooled UDP Server] Starting "+processing+" handlers with pri "+
                       processingPriority);
    // Both pools must exist before the readers start, since each reader is given them when it is
    // constructed.
    hpool = new HandlerPool(new ThreadPool("UdpProcessing", processing, 100, processingPriority));

    System.out.println("[Pooled UDP Server] Starting "+unrecognised+
                       " fail handlers with pri "+unrecognisedPriority);
    fpool = new FailHandlerPool(new ThreadPool("UdpUnrecognised", unrecognised, 100, unrecognisedPriority));
    
    for(int i=0;i<reading;i++)
    {
      // Readers hand each packet to the pools, so handling runs on the pool threads.
      UDPReader r = new UDPReader
       (readLOCK, dsock, 4*1024, hpool, this);
      // Each reader sends unwrap failures to fpool even while no fail handler is set; fpool then
      // drops them.
      r.setUnrecognisedPacketHandler(fpool);
      
      r.start();
      pool.add(r);
    }
  }

  class HandlerPool implements UDPListener
  {
    ThreadPool tp;
    public HandlerPool(ThreadPool tp)
    { this.tp = tp; }
    
    public void handleMessage
       (byte[] dat, Object uid, UDPResponder respond, String remoteIPAddress)
    {
      Instance i = new Instance();
      i.dat = dat;
      i.uid = uid;
      i.respond = respond;
      i.remoteIPAddress = remoteIPAddress;
      // The listener runs on a pool thread, so with ten processing threads it can be called by
      // several threads at once.
      tp.runAsync(i);
    }
    
    class Instance implements Runnable
    {
      byte[] dat;
      Object uid;
      UDPResponder respond;
      String remoteIPAddress;
      public void run()
      { handler.handleMessage(dat, uid, respond, remoteIPAddress); }
    }
  }

  class FailHandlerPool implements UnrecognisedPacketHandler
  {
    ThreadPool tp;
    public FailHandlerPool(ThreadPool tp)
    { this.tp = tp; }
    public void unrecognisedUdpPacket
      (byte[] dat, int len, Object uid, UDPResponder respond)
    {
      if( failHandler == null )
        return;

      Instance i = new Instance();
      i.dat = java.util.Arrays.copyOf(dat, len); // the reader reuses dat for its next receive
      i.len = len;
      i.uid = uid;
      i.respond = respond;
      tp.runAsync(i);
    }
    
    class Instance implements Runnable
    {
      byte[] dat;
      int len;
      Object uid;
      UDPResponder respond;
      public void run()
      { 
        // Read once into a local, so a concurrent setUnrecognisedPacketHandler(null) between the
        // check and the call cannot cause a null dereference.
        UnrecognisedPacketHandler fail = failHandler;
        if( fail != null )
          fail.unrecognisedUdpPacket(dat, len, uid, respond);
      }
    }
  }
  
  /**
   * Read both at dispatch and when the queued task runs, so it may be set before or after start;
   * packets that arrive while it is null are discarded.
   */
  UnrecognisedPacketHandler failHandler;
  public void setUnrecognisedPacketHandler(UnrecognisedPacketHandler failHandler)
  { this.failHandler = failHandler; }
  
  // ------------------------------------------------------------
  // UDPResponder
  // ------------------------------------------------------------

  public String getHostFor(Object uid)
  { return ((InetSocketAddress)uid).getAddress().getHostAddress(); }

  public int getPortFor(Object uid)
  { return ((InetSocketAddress)uid).getPort(); }
  
  public void send(byte[] dat, Object uid)
    throws IOException
  { send(dat, 0, dat.length, uid); }

  public void send(byte[] dat, int off, int len, Object uid)
    throws IOException
  {
    DatagramPacket dp = send.wrap(dat, off, len);
    // The uid is the sender address the reader took from the received packet, so the reply goes
    // back to the requester; getHostFor and getPortFor rely on it being an InetSocketAddress.
    dp.setSocketAddress(((SocketAddress)uid));
    dsock.send(dp);
  }
  public void sendUnwrapped(byte[] dat, int off, int len, Object uid)
    throws IOException
  {
    // Sends the bytes as given, skipping the wrap step that send applies.
    DatagramPacket dp = new DatagramPacket(dat, off, len);
    dp.setSocketAddress(((SocketAddress)uid));
    dsock.send(dp);
  }
}
