/*
 * Carries node packets over HTTP in both directions using long-lived POST streams per endpoint. On
 * the client side, sendPacketTo queues framed packets in a shared buffer and starts Poller
 * threads: a pusher streams that buffer up as one very long POST body, and a puller holds a POST
 * open and reads the packets the server writes back. On the server side, processHttpRequest reads
 * an identifying header, then either passes incoming packets to the local node or forwarder, or
 * writes out packets that sendPacketTo queued for that client node. All queues live in one map
 * guarded by buffers_LOCK, and stale queues are closed when a lookup runs. The dead flag stops the
 * pollers and blocks new poller creation.
 */
package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.http.extend.HttpRequestPoster;
import com.syrorio.nodelink.http.extend.HttpRequestProcessor;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.SocketRestrictor;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;

import utils.switches.Switches;

public class FullDuplexHttpTransport implements Transport, HttpRequestProcessor 
  {
  /**
   * Decimal megabyte, 1,000,000 bytes.
   */
  static int MB = 1000000;
  
  /**
   * Chosen once per class load as a whole number of MB from 845 to 889, because
   * (int)(Math.random()*45) falls in 0..44.
   */
  static int STREAM_LEN_NORMAL = (845+(int) (Math.random()*45)) * MB;
  static int STREAM_LEN_TESTING = 20 * MB;
  /**
   * Declared length of the pusher's upload. Setting it to STREAM_LEN_TESTING also skips the
   * SocketRestrictor check in Poller.run.
   */
  static int STREAM_LEN = STREAM_LEN_NORMAL;
  
  static boolean DEBUG = false;
  static boolean DEBUG_SIMULATE_POLLER_QUITS = false;
  static boolean VERSBOSE_ENTRY_EXIT = false;
  static boolean VERBOSE = false;


  /**
   * Sizes each endpoint's Poller array. Slots 0..PUSHER_COUNT-1 hold pushers and the rest hold
   * pullers.
   */
  public static int PUSHER_COUNT = 1;
  public static int PULLER_COUNT = 1;
  
  
  
  /**
   * Fixed keys for the client's outgoing and pulling queues. They share the buffer map with
   * node-string keys.
   */
  String CLIENT_PUSHING = "clientout";
  String CLIENT_PULLING = "clientin";
  
  
  
  /**
   * Set by cleanup or by any poller exiting, and never cleared in this class.
   */
  boolean dead = false;


  HttpEndpoint server;
  
  Node mynode;
  /**
   * Extra node whose packets the server should also send down this client's puller. Null means
   * only the sender's own packets.
   */
  Node alsoFetch;
  
  
  
  /**
   * Maps an endpoint string to its array of Poller threads.
   */
  Object pollers_LOCK = new Object();
  HashMap pollers = new HashMap();
  
  Object buffers_LOCK = new Object();
  HashMap buffers = new HashMap();
  
  
  
  
  InetAddress from;
  /**
   * Last non-null sender passed to makeHttpRequest.
   */
  private Node lastSentFrom;
  
  
  /**
   * Returns the address the target's last inbound request came from. A client that receives no
   * requests has nothing cached, so it gets the loopback string.
   */
  public String getHumanReadableTransportIdentifierFor(Node target) throws Exception
    {
    InetAddress addr = (InetAddress) fromAddresses.getFromCache(target.toString());
    
    if(addr==null)
      return "127.0.0.1";
    
    return addr.getHostAddress();
    }
  
  
  public void clearOldBuffers()
    {
    // Cleanup runs only when this switch is on. Otherwise no entry is ever removed here.
    if(!Switches.SH_1468_clearHttpBuffersOnTimeouts) return;
    
    synchronized(buffers_LOCK)
      {
      // Iterates over a copy of the keys, so entries can be removed from the HashMap inside the
      // loop without a ConcurrentModificationException.
      for(Object key : buffers.keySet().toArray())
        {
        BlockingObjectInputStream bin = (BlockingObjectInputStream)buffers.get(key);
        
        
        // A buffer idle longer than NodeLink.DEFAULT_ERROR_TIMEOUT is closed with an IOException
        // and its key dropped. The minutes figure in the message uses integer division, so a 90000
        // ms timeout reads as 1m.
        if(SafeClock.currentTimeMillis()-bin.getLastUsedSC()>NodeLink.DEFAULT_ERROR_TIMEOUT)
          {
          long age = SafeClock.currentTimeMillis()-bin.getLastUsedSC();
          
          if(Switches.SH_1468_debugging) System.out.println("[SH-1468] Closing FullDuplexHttp buffer now, should terminate thread");
          
          bin.setClosed(new IOException("FullDuplexHttpStream ("+key+") shut down >"+
                NodeLink.DEFAULT_ERROR_TIMEOUT/60000+"m ("+age+"ms)"));
          buffers.remove(key);
          
          if(Switches.SH_1468_beepOnHttpShutdown)
            try { Runtime.getRuntime().exec("say 'HTTP Duplex Shutdown'"); } catch(Exception ex) {}
          }
        }
      }
    }
  
  /**
   * Looks up the client's outgoing queue under CLIENT_PUSHING. Stale entries are purged first, so
   * when canCreate is true a queue idle past the timeout is replaced by a fresh empty one.
   */
  private BlockingObjectInputStream getBufferToServer(String end, boolean canCreate)
    {
    synchronized(buffers_LOCK)
      {
      clearOldBuffers();
      
      BlockingObjectInputStream list = (BlockingObjectInputStream)buffers.get(end);
      
      if(list==null && canCreate)
        {
        list = new BlockingObjectInputStream();
        buffers.put(end, list);
        }
      
      return list;
      }
    }
  
  
  /**
   * Pullers get their queue through the client-side lookup under the CLIENT_PULLING key, which
   * prints the creation warning when the entry is new.
   */
  private BlockingObjectInputStream getBufferFromServer(String end, boolean canCreate)
    {
    return getBufferToClient(end, canCreate);
    }
  
  
  private BlockingObjectInputStream getBufferToClient(Node node, boolean canCreate)
    {
    return getBufferToClient(node.toString(), canCreate);
    }
  
  
  /**
   * Returns the queue of packets waiting for a client node, creating it if absent and allowed.
   * equaliseBuffer also creates entries when a puller connects; creating one here prints a warning
   * instead.
   */
  private BlockingObjectInputStream getBufferToClient(String node, boolean canCreate)
    {
    synchronized(buffers_LOCK)
      {
      clearOldBuffers();
      
      BlockingObjectInputStream list = (BlockingObjectInputStream)buffers.get(node);
      
      if(list==null && canCreate)
        {
        System.out.println("[HttpTransport] ***WARNING Creating buffer on get for "+node+" without equalising");
        list = new BlockingObjectInputStream();
        buffers.put(node, list);
        }
      
      return list;
      }
    }
  
  /**
   * Makes node and node2 (a client and its extra fetch target) share one queue, so packets
   * addressed to either go down the same puller connection. A queue under node wins over one under
   * node2. For example, if only B has a queue when A connects asking also for B, A's key is
   * pointed at B's queue. The nested getBufferToClient re-enters buffers_LOCK, which Java monitors
   * allow.
   */
  private void equaliseBuffer(String node, String node2, boolean canCreate)
    {
    synchronized(buffers_LOCK)
      {
      BlockingObjectInputStream bin = (BlockingObjectInputStream)buffers.get(node);
      
      if(bin==null)
        bin = (BlockingObjectInputStream)buffers.get(node2);
      
      if(bin==null && canCreate)
        {
        System.out.println("[HttpTransport] Creating buffer for "+node+" / "+node2);
        bin = getBufferToClient(node,canCreate);
        }

      if(bin!=null)
        {
        System.out.println("[HttpTransport] Equalising buffers for "+node+" / "+node2);
        buffers.put(node, bin);
        buffers.put(node2, bin);
        }
      }
    }

  
  /**
   * mynode serves as the default sender, for address registration and for delivering packets.
   * setMyNode can replace it.
   */
  public FullDuplexHttpTransport(Node node)
    {
    this.mynode = node;
    }
  
  
  
  
  /**
   * Creates the sentinel endpoint that sendPacketTo compares by identity to tell server-side sends
   * from client-side ones. It then routes requests for the given endpoint's URL to this object.
   * The Robustness flag makes binding fail after the sentinel is set but before any redirect.
   */
  public void ensureAcceptingOn(Endpoint ee) throws Exception
    {
    HttpEndpoint e = (HttpEndpoint) ee;
    
    server = new HttpEndpoint(new URL("http://SERVER/"));
    
    if(Robustness.ALL_HTTP_BINDS_FAIL)
      throw new Exception("Robustness forcing all HTTP binds (server creates) to fail");
    
    e.factory.redirectUrlRequests(e.url, this);
    }

  
  
  
  /**
   * Blocks the sender while the queue holds more than 5 entries, checking every 30 ms. With the
   * timeout switch on, it throws after NodeLink.DEFAULT_ERROR_TIMEOUT. With it off, it waits until
   * something drains the queue.
   */
  void waitForBufferSpace(BlockingObjectInputStream buffer) throws IOException
    {
    long tquit = SafeClock.currentTimeMillis()+NodeLink.DEFAULT_ERROR_TIMEOUT;
    
    while(buffer.size()>5)
      {
      try {
        Thread.sleep(30);
        }
      catch(Exception ex) {}
      
      if(Switches.SH_1468_fullDuplexSpaceWaitTimeout && SafeClock.currentTimeMillis()>tquit)
        throw new IOException("FullDuplexHttpTransport timed out waiting for space");
      }
    }
  
  /**
   * Send the given packet to the endpoint.
   *
   * @param data the packet to send
   */
  public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception
    {
    sendPacketTo(mynode,target,ep,data,rarelyVerifyLiveness);
    }
  
  /**
   * Send the given packet to the endpoint.
   *
   * @param data the packet to send
   */
  public void sendPacketTo(Node sentFrom, Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception
    {
    // While dropping, outgoing packets are discarded silently.
    if(dropAll) return;
    
    // Identity comparison with the sentinel. True means this process is the HTTP server and the
    // target is a client reached through its puller connection.
    if(ep == server)
      {
      if(VERSBOSE_ENTRY_EXIT) System.out.println("[HttpTransport] sent packet "+data.length+" from "+sentFrom+" to "+target);
      
      if(DEBUG) System.out.println("PACKET - server sending packet to "+target);
      
      BlockingObjectInputStream buffer = getBufferToClient(target, true);
      
      if(buffer != null) 
        {
        // The packet keeps its sender, so the server's puller loop can write the sender UID before
        // the data.
        waitForBufferSpace(buffer);
        
        
        buffer.add(new DestinedPacket(sentFrom, data));
        if(DEBUG) System.out.println("PACKET - server added packet to buffer");        
        }
      else
        System.out.println("UNEXPECTED ERROR server making HTTP request? "+data.length);        
      }
    else
      {
      if(DEBUG) System.out.println("PACKET - client sending packet");        
      // Client side: every outgoing packet, whatever its endpoint, goes into the single
      // CLIENT_PUSHING queue that pushers upload.
      BlockingObjectInputStream buffer = getBufferToServer(CLIENT_PUSHING, true);
      
      byte packet[] = new byte[4+data.length];
      ByteArrayUtils.writeInt(packet, 0,data.length);
      System.arraycopy(data, 0, packet, 4, data.length);
      
      // Each frame holds the sender UID, then the UID the server should also deliver for
      // (alsoFetch, or the sender again), then the data. The server's pusher loop reads the fields
      // in this order, with UTF-8 strings.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataUtils.writeStringUTF8(bout, sentFrom.getUID());
      if(alsoFetch==null)
        DataUtils.writeStringUTF8(bout, sentFrom.getUID());
      else
        DataUtils.writeStringUTF8(bout, alsoFetch.getUID());
      DataUtils.writeBytes(bout, data);
      
      waitForBufferSpace(buffer);
      buffer.add(bout.toByteArray());
      
      HttpEndpoint e = (HttpEndpoint) ep;
      
      
        
      // One set of threads is created per endpoint string on the first send, and none while dead.
      // With the default counts that is one pusher and one puller.
      synchronized(pollers_LOCK)
        {
        Poller[] poller = (Poller[]) pollers.get(e.toString());
        
        if(poller==null && !dead)
          {
          poller = new Poller[PUSHER_COUNT+PULLER_COUNT];
          
          for(int i=0;i<PUSHER_COUNT;i++)
            {
            poller[i] = new Poller(e, target, true);
            poller[i].start();
            }
          pollers.put(e.toString(), poller);
          
          for(int i=PUSHER_COUNT;i<PUSHER_COUNT+PULLER_COUNT;i++)
            {
            poller[i] = new Poller(e, target, false);
            poller[i].start();
            }
          pollers.put(e.toString(), poller);
          }
        }
      }
    }
  
  
  private int consecutiveQueryFails = 0;
  
  /**
   * Runs one long-lived POST for a Poller and returns or throws when it ends. Both roles first
   * send a header of sender UID, extra fetch UID and the puller flag, written with writeString to
   * match the server's readNString. IOExceptions are printed and swallowed, so the Poller treats
   * that round as successful. Other exceptions reach the Poller's backoff.
   */
  private void makeHttpRequest(Node sentFrom, HttpEndpoint e, BlockingObjectInputStream boon, Node target, boolean puller) throws Exception
    {
    if(dead) return;
    
    // Pollers always pass null, so the sender becomes the last explicit sender if there was one,
    // else the local node.
    if(sentFrom==null)
      {
      if(lastSentFrom !=null)
        sentFrom = lastSentFrom;
      else
        sentFrom = mynode;
      }
    else
      lastSentFrom = sentFrom;
    
    HttpRequestPoster poster = e.cfactory.newClient();
    
    try {
      
    try
      {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataUtils.writeString(bout, sentFrom.getUID());
      
      if(alsoFetch==null)
        DataUtils.writeString(bout, sentFrom.getUID());
      else
        DataUtils.writeString(bout, alsoFetch.getUID());
      
      DataUtils.writeBoolean(bout, puller);
      
      
      
      if(DEBUG) System.out.println("Wrote identifying info into POST");
      

      // Puller: posts only the header and reads (sender UID, packet) pairs from the response until
      // an empty packet or a read error.
      if(puller)
        {
        // input buffering
        BufferedInputStream bbin = new BufferedInputStream(poster.doPost(e.url, bout.toByteArray(),0, null));
        bout = null;
        
        System.out.println("Puller - got inputstream to pull from");
        
        try
          {
          while(true)
            {
            String sendingNode = DataUtils.readNStringUTF8(bbin, 10000);
           
            // Each pulled packet refreshes the route to its sender through this endpoint and
            // transport.
            mynode.setRemoteNodeAddress(new Node(sendingNode), e, this);
            
            
            byte packet[] = DataUtils.readNBytes(bbin, 10000000);
            if(packet.length==0) throw new IOException("HTTP connection ended");
            
            if(DEBUG) System.out.println("Pulled packet "+packet.length);
            
            if(dropAll) continue;
            
            // Forwarded packets go on unchanged. Otherwise they are delivered with the poller's
            // target as the source label, not the sender read above.
            if(areForwarding())
              fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, packet, false);
            
            else
              mynode.processPacket(packet, target.toString());
            }
          }
        finally 
          {
          // Streams are closed here and the exception propagates, so the puller never reaches the
          // upload below.
          try { bbin.close(); } catch(Throwable t2) {}
          try { poster.close(); } catch(Throwable t2) {}
          }
        }
      
      // Pusher: the POST body is declared as STREAM_LEN bytes and fed from the CLIENT_PUSHING
      // queue, so one request carries many packets.
      if(DEBUG) System.out.println("Pusher - setting up outputstream to push to");
      
      // UPLOAD!
      poster.doPost(e.url, bout.toByteArray(), STREAM_LEN, 
          getBufferToServer(CLIENT_PUSHING, true));
      
      
      // POST finished - request another...
      
      }
    catch(IOException ex)
      {
      ex.printStackTrace();
      }
    }
  finally {
    // The poster is closed again here in both roles, with any error ignored.
    try {
      if(puller) 
        System.out.println("HttpTransport Puller Closing");
      else
        System.out.println("HttpTransport Pusher Closing");
      poster.close();
      } 
    catch(Throwable ex) {}
    }
  }
  
  /**
   * Maps node strings to the address of their last inbound request. processHttpRequest fills it
   * and getHumanReadableTransportIdentifierFor reads it.
   */
  Cache fromAddresses = new Cache("HttpTransport", 1000);
  
  /**
   * Declared content length for streamed requests, fixed at class load.
   */
  public int getStreamContentLength()
    {
    return STREAM_LEN;
    }
  
  public boolean isStreamProcessor()
    {
    return true;
    }
  
  /**
   * Only the streaming form does any work; this whole-buffer form always throws.
   */
  public byte[] processHttpRequest(byte data[], boolean isSslConnection, InetAddress fromAddr) throws Exception
    {
    throw new Exception("Unsupported HTTP processing method");
    }

  
  
  /**
   * Server entry for one HTTP connection. The header names the client, an extra node to fetch for,
   * and the role, and the connection then stays open for the life of the stream.
   */
  public void processHttpRequest(InputStream in, OutputStream out, boolean isSslConnection, InetAddress fromAddr) throws Exception
    {
    System.out.println("[HttpTransport] Processing new HTTP request...");
    
    // In SSL-only mode, a plain connection is refused before any data is read.
    if(SslToTcp.ACCEPT_ONLY_SSL_CONNECTIONS && !isSslConnection)
      throw new Exception("Refusing non-SSL session connections");
    
    String fromnode = DataUtils.readNString(in, 100000);
    String fetchnode = DataUtils.readNString(in, 10000);
    
    // Records where this client connected from and routes replies to it through the server
    // sentinel.
    fromAddresses.addToCache(fromnode, fromAddr);
    
    mynode.setRemoteNodeAddress(new Node(fromnode), server,this);
    
    boolean puller = DataUtils.readBoolean(in);
    
    if(puller)
      {
      System.out.println("[HttpTransport] Server got connection to puller for "+fromnode+" / "+fetchnode);
      
      // Shares one queue between the client and its extra fetch node before taking the client's
      // queue, so packets sent to either node reach this connection.
      equaliseBuffer(fromnode, fetchnode, true);
      
      BlockingObjectInputStream buffer = getBufferToClient(fromnode, true);
      buffer.setOwner(Thread.currentThread());
      
      System.out.println("[HttpTransport] Puller for "+fromnode+" set up OK");
      
      try
        {
        boolean first = true;
        
        // Writes each queued packet as sender UID then data, flushing after each one so the client
        // gets it without waiting for more.
        while(true)
          {
          if(DEBUG || first) System.out.println("Server waiting for packet on "+buffer+ "...");
          
          DestinedPacket dp = (DestinedPacket) buffer.next();
          
          if(DEBUG || first) System.out.println("SEND server dumping packet into stream "+dp.getData().length);
          
          if(VERSBOSE_ENTRY_EXIT || first) System.out.println("[HttpTransport] writing packet "+dp.getData().length+" from "+dp.getNode()+" to "+fromnode+"/"+fetchnode);
          
          DataUtils.writeStringUTF8(out, dp.getNode().getUID());
          DataUtils.writeBytes(out, dp.getData());
      
          out.flush();
          
          if(first) System.out.println("Packet sent to "+fromnode);
          first = false;
          }
        }
      catch(Exception ex)
        {
        // Any failure from the queue or the socket closes both streams and ends the request with
        // an exception.
        try { in.close(); } catch(Exception ex2) {}
        try { out.close(); } catch(Exception ex2) {}
        
        ex.printStackTrace();
        
        throw new Exception("HTTP connection ended");
        }
      }
    else
      {
      System.out.println("[HttpTransport] Server got connection to pusher for "+fromnode);

      boolean first = true;
     
      try
        {
        while(true)
          {
          // Each packet carries its own sender and fetch UIDs, so the address and route are
          // refreshed per packet, not just once per connection.
          fromnode = DataUtils.readNStringUTF8(in, 100000);
          fetchnode = DataUtils.readNStringUTF8(in, 10000);    
          
          fromAddresses.addToCache(fromnode, fromAddr);
          
          mynode.setRemoteNodeAddress(new Node(fromnode), server,this);
          
          int len = DataUtils.readInt(in);
          
          if(DEBUG || first) System.out.println("RECEIVE server got len "+len);
          
          // A length outside 0..10,000,000 bytes ends the connection. For example, 10,000,001
          // throws before any bytes are read.
          if(len < 0 || len > 10000000)
            throw new IOException("Packet length out of range: "+len);
          
          byte packet[] = DataUtils.readBytes(in, len);
          
          if(DEBUG || first) System.out.println("RECEIVE server got "+packet);
          
          // A zero-length packet marks the end of the client's stream.
          if(packet.length==0)
            {
            if(DEBUG || first) System.out.println("Packet empty, HTTP connection ended");
            throw new IOException("HTTP connection ended");
            }
          
          // Dropped packets are still read in full, so framing stays aligned.
          if(!dropAll)
            {
            if(areForwarding())
              {
              if(VERSBOSE_ENTRY_EXIT || first) System.out.println("[HttpTransport] forwarding packet "+packet.length+" from "+fromnode);
              fwdTransport.sendPacketTo(fwdNode, fwdEndpoint, packet, false);
              }
            else
              {
              if(VERSBOSE_ENTRY_EXIT || first) System.out.println("[HttpTransport] processing packet "+packet.length+" from "+fromnode);
              mynode.processPacket(packet, fromnode);
              }
            }
          
          if(first) System.out.println("Packet read from "+fromnode);
          
          first = false;
          }
        }
      catch(IOException ex)
        {      
        // End of stream or a read error ends this request normally rather than with an exception.
        return;
        }
      }
    }
  
  
  
  
  /**
   * Thread driving one role for one endpoint. It repeats makeHttpRequest until dead is set, the
   * restrictor asks it to quit, or it fails too often. Exiting by any path sets dead, which stops
   * every other poller and blocks new poller creation.
   */
  class Poller extends Thread
    {
    HttpEndpoint e;
    Node target;
    Node orig;
    byte empty[] = new byte[0];
    
    boolean pusher;
    String type;
    
    public Poller(HttpEndpoint e, Node target, boolean pusher)
      {
      // Pullers are labelled "Poller" in thread names and logs.
      this.type = pusher ? "Pusher" : "Poller";
      
      setName("HttpTransport$"+type);
      
      this.e = e;
      this.target = target;
      this.orig = target;
      this.pusher = pusher;
      // Runs at Thread.MAX_PRIORITY and as a daemon, so it does not keep the JVM alive.
      setPriority(10);
      setDaemon(true);
      
      System.out.println("[HttpTransport] "+type+" created for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
      }
    
    
    public void run()
      {
      int errors = 0;
      
      
      SocketRestrictor sres = new SocketRestrictor();
      
      long maxFreq = 10000;
      long tlaq = SafeClock.currentTimeMillis();
      int nPerMins = 0;
      long since = SafeClock.currentTimeMillis();
      
      try
        {
        while(!dead)
          {
          try
            {
            // simulate an artificial FLAT CONNECTION error at time intervals
            if(DEBUG_SIMULATE_POLLER_QUITS && SafeClock.currentTimeMillis()-since > 20000)
              {
              System.out.println("[HttpTransport] Debug: Simulating Poller QUIT");
              since = SafeClock.currentTimeMillis();
              return;
              }
            
            
            // With the testing stream length this check is skipped. Otherwise a true answer from
            // the restrictor makes the thread quit.
            if(STREAM_LEN != STREAM_LEN_TESTING && sres.requestCreateOrQuit("FDHttpTransport"))
              {
              System.out.println("[HttpTransport] Poller quit for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
              return;
              }
            
            
            
            if(pusher)
              {
              System.out.println("Http transport pusher attempting request");
              makeHttpRequest(null, e, null, target, false);
              }
            else
              {
              System.out.println("Http transport puller attempting request");
              makeHttpRequest(null, e, getBufferFromServer(CLIENT_PULLING, true), target, true);
              }
            
              // A round that returns normally resets the failure count.
              errors=0;
            
            if(VERBOSE) System.out.println("Poller OK");
            }
          catch(Throwable t)
            {
            System.out.println("Http transport break (" + t + ") will reconnect");
            t.printStackTrace();
            
            if(VERBOSE) t.printStackTrace();
            // The sleep grows by one second per consecutive failure. After waits of 1 to 10
            // seconds (55 seconds in total), the 11th failure in a row finds errors at 10 and
            // quits.
            if(errors >= 10)
              {
              System.out.println("[HttpTransport] Poller quit for "+target+" ("+e+") (httpT="+FullDuplexHttpTransport.this.hashCode()+")");
              return; 
              }
            errors++;

            try
              {
              if(VERBOSE) System.out.println("Poller sleeping for " + errors + "secs");
              Thread.sleep(errors * 1000);
              }
            catch(Exception ex)
              {}
            }
          }
        }
      finally
        {
        System.out.println("[HttpTransport] Died due to poller quits");
        dead = true;
        }
      }
    }
  /**
   * No shared lock is offered for this transport.
   */
  public Object getLockObject() {return null;}
  
  /**
   * Marks the transport dead and copies the poller arrays under the lock. It then joins each
   * thread outside the lock, waiting up to NodeLink.DEFAULT_ERROR_TIMEOUT per thread; join returns
   * after that even if the thread still runs. Because dead stays set, later sends start no
   * pollers.
   */
  public void cleanupAllConnections() throws Exception
    {
    System.out.println("[HttpTransport] Cleaning up all connections");
    dead = true;
    
    Object[] arrays;
    synchronized(pollers_LOCK)
      {
      System.out.println("[HttpTransport] Trying to shut down threads");
      arrays = pollers.values().toArray();
      }
      
    for(int i=0;i<arrays.length;i++)
      {
      Poller[] tmp = (Poller[]) arrays[i];
      for(int k=0;k<tmp.length;k++)
        tmp[k].join(NodeLink.DEFAULT_ERROR_TIMEOUT);
      
      System.out.println("[HttpTransport] Joined "+(1+i)+" of "+arrays.length);
      }
    }

  
  /**
   * The target is ignored and every connection is cleaned up.
   */
  public void cleanupAllConnectionsTo(Node target) throws Exception
    {
    cleanupAllConnections();
    }
  
  public void setMyNode(Node node, Endpoint e)
    {
    // The log shows the old node, then the new one.
    System.out.println("[HttpTransport] My Node set to "+mynode+" from "+node);
    this.mynode = node;
    }
  
  
  /**
   * The node is sent as the second UID in every header and packet, so the server also queues its
   * packets on this client's puller connection.
   */
  public void addFetchTarget(Node node)
    {
    System.out.println("[HttpTransport] Also fetching packets for node "+node);
    
    alsoFetch = node;
    }
  
  /**
   * Set by dropAllPackets and checked by sends and by both receive loops.
   */
  boolean dropAll = false;
  
  /**
   * Forwarding target for received packets. areForwarding tests only fwdTransport.
   */
  Transport fwdTransport;
  Node fwdNode;
  Endpoint fwdEndpoint;
  

  @Override
  public void dropAllPackets()
    {
    dropAll = true;
    }


  @Override
  public void stopDroppingAllPackets()
    {
    dropAll = false;
    }
  
  /**
   * No-op for this transport.
   */
  @Override
  public void swapTargetsWith(Node myTarget, Transport fromTransport,
      Endpoint fromEndpoint, Node fromTarget)
    {
    }
  
  
  /**
   * After this call, packets from either receive loop go to the given transport and node instead
   * of the local node.
   */
  public void forwardAllPacketsTo(Transport transport, Node target, Endpoint ep) throws Exception
    {
    this.fwdEndpoint = ep;
    this.fwdNode = target;
    this.fwdTransport = transport;
    }
  
  public boolean areForwarding()
    {
    if(fwdTransport!=null) return true;
    return false;
    }

  
  /**
   * No-op for this transport.
   */
  public void copyTransportData(Node currentTarget, Node newTarget, Endpoint myEp)
    {
    }

  }
