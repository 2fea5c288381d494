/*
 * Carries node-to-node packets over TCP, keeping one socket per remote node UID, whether it was
 * dialled out or accepted. sendPacketTo finds or opens the socket for a target: directly, through
 * an HTTP CONNECT proxy, through SslToTcp, or by concurrent connect attempts. A new socket first
 * gets a handshake of the magic int and the id node's UID, and after that each packet is framed as
 * the sender UID followed by the byte array. Accepter threads pass each accepted socket to a
 * PacketReader, which checks the handshake, registers the socket under the peer's UID, and hands
 * packets to mynode or to a forwarding transport. The socks, outs, sockslocks and
 * sockslocksmasters maps are guarded by socks_LOCK, and wherever both locks are held, the per-UID
 * lock from getSocketLock is taken first.
 */
package com.syrorio.nodelink.tcp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.attempt.socket.ClientSocketConnectAttempt;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.NotNodelinkSslConnectionException;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import utils.progtools.Counter;
import utils.switches.Switches;

public class TcpTransport implements Transport
{
	private final boolean VERBOSE = false;
	public static boolean VERBOSE_CLEANUP = false;
	public static boolean VERBOSE_CREATE = false;
	private static final boolean VERBOSE_SSL_PROXY = false;
	private static final boolean VERBOSE_BYTES = false;
	
	/**
	 * Written as the first int on every outgoing connection and compared against the first int
	 * read on every accepted one; any other value sends the socket down the alternate-handler or
	 * SSL path.
	 */
	private static final int MAGIC_NODELINK = 1313098827;
	

	private static boolean UNIVERSAL_AGGRESSIVE_RECONNECT = false;
	private static boolean FAIL_ON_NO_DATA = false;
	private static long FAIL_ON_NO_DATA_TIMEOUT = Long.MAX_VALUE;
	/**
	 * makes sends fail when no data has been received for the given time
	 */
	public static void setFailOnNoDataTimeout(long ms)
	{
		// Keeps the current keepalive interval and only turns on the no-data check with the new
		// timeout.
		setFailOnNoDataTimeout(ms,NodeLink.KEEPALIVE_WRITE_EVERY);
	}
	public static void setFailOnNoDataTimeout(long ms,int nodeLinkKeepaliveEvery)
	{
		// Sets the keepalive interval as well as the timeout, so sends only fail once a peer that
		// should be writing regularly has gone silent.
		NodeLink.KEEPALIVE_WRITE_EVERY=nodeLinkKeepaliveEvery;
		FAIL_ON_NO_DATA_TIMEOUT=ms;
		FAIL_ON_NO_DATA=true;
	}
	static
	{
		// The max is evaluated with the keepalive value from before this call, which is then
		// replaced by 1500. For example, an earlier value of 20000 gives a timeout of 40000 ms,
		// and any earlier value of 15000 or less gives 30000 ms.
		setFailOnNoDataTimeout(Math.max(NodeLink.KEEPALIVE_WRITE_EVERY*2,30000),1500);
	}
	
	
	private static final boolean DEBUG_SIMULATE_LATENCY = false;
	private static final long DEBUG_SIMULATE_LATENCY_MS = 200;
	
	private static final boolean DEBUG_SMALL_PACKET_TRACES = false;
	
	
	
	
	
	/**
	 * Both start as the constructor's node; idnode's UID goes into the handshake of outgoing
	 * sockets, while mynode receives incoming packets and peer addresses.
	 */
	Node idnode,mynode;
	
	long tcpConnectTimeout;
	Object ssocks_LOCK = new Object();
	/**
	 * Maps a target UID to its Socket; its entries are added, read and removed only while
	 * socks_LOCK is held.
	 */
	HashMap ssocks = new HashMap();
	Object socks_LOCK = new Object();
	HashMap socks = new HashMap();
	/**
	 * Pairs a socket's buffered output stream with the thread that can flush it in batches; the
	 * flusher thread is started only when the limited-flushing switch is on, and otherwise it is
	 * never run.
	 */
	class FlushedSocket
	{
		final BufferedOutputStream out;
		PacketFlusher flusher;
		public FlushedSocket(BufferedOutputStream bout)
		{
			this.out=bout;
			flusher = new PacketFlusher(this);
			if(Switches.SH_XXXX_limitedTcpFlushing)
				flusher.start();
		}
	}
	class PacketFlusher extends Thread
	{
		/**
		 * Raised by sendPacketTo after each packet is written; the thread flushes whenever this
		 * has moved past the count it last flushed.
		 */
		long packets = 0;
		FlushedSocket fsock;
		public PacketFlusher(FlushedSocket fsock)
		{
			this.fsock=fsock;
		}
		public void run()
		{
			try {
				long flushed = 0;
				// Polls every 100 ms. A FlushedSocket that is no longer in outs gets one last
				// flush of pending packets before the loop ends, so a removed socket's final
				// writes still go out.
				while(true)
				{
					Thread.sleep(100);
					boolean live;
					synchronized(socks_LOCK)
					{
						live = outs.containsValue(fsock);
					}
					if(packets>flushed)
					{
						flushed=packets;
						fsock.out.flush();
					}
					if(!live) break;
				}
			} catch (Exception x)
			{
				x.printStackTrace();
			}
		}
		
	}
	/**
	 * Maps a target UID to the FlushedSocket whose stream carries its packets; it is kept in step
	 * with socks, and the same FlushedSocket may appear under several UIDs.
	 */
	HashMap<String,FlushedSocket> outs = new HashMap<String,FlushedSocket>();
	
	/**
	 * sockslocks holds the per-UID monitor objects; sockslocksmasters holds, for each UID, an
	 * Exception recording the stack of the last caller that asked for its lock.
	 */
	HashMap sockslocks = new HashMap();
	HashMap sockslocksmasters = new HashMap();
	
	public void cleanupAllConnections() throws Exception
	{
		
		synchronized(socks_LOCK)
		{
			try
			{
				// Takes a snapshot of the keys so that entries can be removed from the maps during
				// the loop.
				Object[] keys = socks.keySet().toArray();
				if(VERBOSE_CLEANUP) System.out.println("[TCPTransport] cleaning up "+keys.length+" sockets");
				for(int x = 0;x<keys.length;x++)
				{
					Socket all = (Socket)socks.get(keys[x]);
					try
					{
						if(VERBOSE_CLEANUP) System.out.println("[TCPTransport] closing "+all);
						all.close();
					} catch(Throwable t) {t.printStackTrace();}
					try
					{
						socks.remove(keys[x]);
						outs.remove(keys[x]);
						sockslocks.remove(keys[x]);
						sockslocksmasters.remove(keys[x]);						
					} catch(Exception x2){x2.printStackTrace();}
				}
			} catch(Throwable t) {t.printStackTrace();}			
		}		
	}
	public void cleanupAllConnectionsTo(Node target) throws Exception
	{
		if(VERBOSE_CLEANUP) System.out.println("[TCPTransport] cleaning up connections to "+target);
		
		synchronized(socks_LOCK)
		{
			try
			{
				// If no socket is stored for the target, the close throws, the throwable is
				// printed, and the map entries are still removed below.
				Socket sock = (Socket)socks.get(target.getUID());;
				if(VERBOSE_CLEANUP) System.out.println("[TCPTransport] closing "+sock);
				sock.close();
			} catch(Throwable t) {t.printStackTrace();}
			
			try
			{
				socks.remove(target.getUID());
				outs.remove(target.getUID());
				sockslocks.remove(target.getUID());
				sockslocksmasters.remove(target.getUID());
			} catch(Exception x) {x.printStackTrace();}
		}		
	}
	/**
	 * Returns the same monitor for a key until the cleanup code removes it; after that, the next
	 * call creates a new one. Every call overwrites the owner entry with a fresh Exception, so its
	 * stack trace shows who most recently took the lock.
	 */
	private Object getSocketLock(String key)
	{
		synchronized(socks_LOCK)
		{
			Object lock = sockslocks.get(key);
			if(lock==null)
			{
				lock = new Object();
				sockslocks.put(key,lock);
			}
			sockslocksmasters.put(key, new Exception("Socket Lock Owner"));
			return lock;
		}
	}
	@SuppressWarnings("unused")
	private Exception getSocketLockOwner(String key)
	{
		synchronized(socks_LOCK)
		{
			return (Exception) sockslocksmasters.get(key);
		}
	}
	public String getHumanReadableTransportIdentifierFor(Node target) throws Exception
	{
		synchronized(getSocketLock(target.getUID()))
		{
			Socket sock;
			synchronized(socks_LOCK)
			{
				sock = (Socket)socks.get(target.getUID());
			}
			// Gives the peer's IP address text; if no socket is stored for the target, the null
			// dereference throws out of this method.
			return ((InetSocketAddress)sock.getRemoteSocketAddress()).getAddress().getHostAddress();
		}
	}
	
	public TcpTransport(Node selfnode, long tcpConnectTimeout)
	{
		mynode=selfnode;
		idnode=mynode;
		this.tcpConnectTimeout=tcpConnectTimeout;
	}
	/**
	 * returns this nodes transports's MyNode 
	 */
	public Node getMyNode()
	{
		return mynode;
	}
	public void sendPacketTo(Node target,Endpoint ep,byte[] data,boolean rarelyVerifyLiveness) throws Exception
	{
		sendPacketTo(this.mynode,target,ep,data,rarelyVerifyLiveness);
	}
	/**
	 * Holding the per-target lock keeps concurrent sends to one UID from interleaving their framed
	 * writes on the shared stream.
	 */
	public void sendPacketTo(Node sentFrom,Node target,Endpoint ep,byte[] data,boolean rarelyVerifyLiveness) throws Exception
	{
		if(dropAll) return;
		
		synchronized(getSocketLock(target.getUID()))
		{
			OutputStream out;
			Socket sock;
			FlushedSocket fsock;
			synchronized(socks_LOCK)
			{
				sock = (Socket)socks.get(target.getUID());
	
				fsock = outs.get(target.getUID());
				if(fsock!=null) out=fsock.out;
				else out = null;
				
				// A missing socket means there is no live connection. A server-side endpoint waits
				// for the peer to dial back in, while a client endpoint opens a new connection
				// using one of the strategies below.
				if(sock==null)
				{
					TcpEndpoint et = (TcpEndpoint)ep;
					
					if(et.isServerEndpoint()) 
					{
						throw new Exception("Waiting for client to re-establish connection");
					}
					
					if(Robustness.ALL_TCP_CONNECTIONS_FAIL)
					{
						throw new Exception("Robustness forcing all TCP connects to fail");
					}
					if(et.ssl)
					{
						sock = SslToTcp.createSslMappedTcpSocket(et.host,et.port);
					}
					else if(et.proxyhost!=null)
					{
						sock = new Socket();
						try
						{
						// Connects to the proxy itself and then asks it to tunnel to the real host
						// with an HTTP/1.0 CONNECT request; reads are limited to 15 s during this
						// exchange.
						sock.connect(new InetSocketAddress(et.proxyhost,et.proxyport),(int)tcpConnectTimeout);
						
						if(Robustness.HALF_SSL_TCP_CONNECTIONS_FAIL && Math.random()<0.5)
							throw new Exception("Robustness forcing half of all SSL proxied TCP connections to fail");
						
						int origTimeout=sock.getSoTimeout();
						sock.setSoTimeout(15000);
						
						OutputStream sslout = sock.getOutputStream();
						sslout.write(("CONNECT "+et.host+":"+et.port+" HTTP/1.0\r\n").getBytes("UTF8"));
						sslout.write("\r\n".getBytes("UTF8"));
						sslout.flush();
						
						InputStream sslin = sock.getInputStream();
						String resp,line;
						// Reads the status line and then header lines up to the blank line,
						// remembering Content-Length so that any response body can be read and
						// thrown away before the tunnel carries node traffic.
						resp = new String(DataUtils.readLine(sslin));
						line = new String(DataUtils.readLine(sslin));
						int contentLength = 0;
						while(line.trim().length()>0)
						{
							if(line.toLowerCase().indexOf("content-length")!=-1)
							{
								contentLength = Integer.parseInt(line.substring(line.indexOf(':')+1).trim());
							}
							line = new String(DataUtils.readLine(sslin));
						}
						if(VERBOSE_SSL_PROXY) System.out.println("Got response for CONNECT: "+resp);
						for(int x = 0;x<contentLength;x++)
						{
							char c = (char)sslin.read();
							if(VERBOSE_SSL_PROXY) System.out.print(c);
						}
						if(VERBOSE_SSL_PROXY) System.out.println();
						
						// A 407 status means the proxy wants credentials. This connection is
						// dropped, a new one is opened, and the CONNECT is sent again with a Basic
						// Proxy-authorization header built from the endpoint's auth provider.
						if(resp.indexOf("407")!=-1)
						{
							if(VERBOSE_SSL_PROXY) System.out.println("Got 407 authorization required, hopefully TD identify proxy");
							if(VERBOSE_SSL_PROXY) System.out.println("Response from proxy: "+resp);
							if(VERBOSE_SSL_PROXY) System.out.println("Authorizing with trustdialer java classes");
							//reconnect to the proxy for the authenticated CONNECT
							try
							{
								sock.close();
							} catch(Throwable _igt){}
							sock = new Socket();
							sock.connect(new InetSocketAddress(et.proxyhost,et.proxyport),(int)tcpConnectTimeout);
							
							sslin = sock.getInputStream();
							sslout = sock.getOutputStream();
							String authstring;
							
							if(et.auth==null)
								throw new Exception("SSL Proxy requires authentication but no provider has been set");
							
							String[] credentials = et.auth.getBasicCredentials(et.host,et.port);
							authstring = credentials[0]+":"+credentials[1];
							String base64 = Base64.byteArrayToBase64(authstring.getBytes("ASCII"));
							
							sslout.write(("CONNECT "+et.host+":"+et.port+" HTTP/1.0\r\n").getBytes("UTF8"));
							sslout.write(("Proxy-authorization: basic "+base64+"\r\n").getBytes("UTF8"));
							sslout.write("\r\n".getBytes("UTF8"));
							sslout.flush();
							resp = new String(DataUtils.readLine(sslin));
							line = new String(DataUtils.readLine(sslin));
							contentLength = 0;
							while(line.trim().length()>0)
							{
								if(line.toLowerCase().indexOf("content-length")!=-1)
								{
									contentLength = Integer.parseInt(line.substring(line.indexOf(':')+1).trim());
								}
								line = new String(DataUtils.readLine(sslin));
							}
							if(VERBOSE_SSL_PROXY) System.out.println("Got response for 2nd CONNECT: "+resp);
							for(int x = 0;x<contentLength;x++)
							{
								char c = (char)sslin.read();
								if(VERBOSE_SSL_PROXY) System.out.print(c);
							}
							if(VERBOSE_SSL_PROXY) System.out.println();
							// Any status line without 200 after the authenticated attempt fails
							// the send, and the catch below closes the socket.
							if(resp.indexOf("200")==-1)
							{
								throw new Exception("Failed to authenticate against SSL proxy, response was "+resp);
							}
						}
						else if(resp.indexOf("200")==-1)
						{
							throw new Exception("Failed to tunnel via SSL proxy, response was "+resp);
						}
	
						// Puts back the socket's original read timeout once the tunnel is up, so
						// the 15 s limit applies only to the proxy exchange.
						sock.setSoTimeout(origTimeout);
						} catch(Exception px)
						{
							try{sock.close();} catch(Throwable _pt){}
							throw px;
						}
					}
					else if(et.aggressiveReconnect || UNIVERSAL_AGGRESSIVE_RECONNECT)
					{
						// Up to three rounds, each one a single layer of three attempts that
						// differ only in their last argument (0, 2500, 5000). A null result from
						// the first or second round starts another round, and a null from the
						// third throws an IOException.
						for(int connloops=0;connloops<3;connloops++)
						{
							ConcurrentAttempt ca = new ConcurrentAttempt();
							ca.newAttemptLayer();
							ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt(et.host,et.port,0,7500,0));
							ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt(et.host,et.port,0,7500,2500));
							ca.appendAttemptToCurrentLayer(new ClientSocketConnectAttempt(et.host,et.port,0,7500,5000));
							ClientSocketConnectAttempt attempt = (ClientSocketConnectAttempt)ca.attemptNow();
							if(attempt==null)
							{
								if(connloops<2) continue;
								throw new IOException("Socket connection failed");
							}
							sock = attempt.getSocket();
							break;
						}						
					}
					else
					{
						// When the endpoint's creation limiter returns true, the method sleeps 240
						// s and then returns without writing this packet or creating a socket.
						if(et.sres.requestCreateOrQuit("TcpTransport"))
						{
							System.out.println("[TcpTransport] Too many failed attempts and new sockets, delaying then exiting");
							try{Thread.sleep(240000);}catch(Exception ignored){}
							return;
						}
						System.out.println("[TcpTransport] Creating new socket to "+et.host+":"+et.port);
						sock = new Socket();
						sock.connect(new InetSocketAddress(et.host,et.port),(int)tcpConnectTimeout);						
						System.out.println("[TcpTransport] Got new socket to "+et.host+":"+et.port);
					}
					
					System.out.println("[TcpTransport] Connected, sending from "+sentFrom);
					System.out.println("[TcpTransport] Connected, mynode is "+mynode);
					System.out.println("[TcpTransport] Connected, sending to "+target);
					
					if(NodeLink.DISABLE_NAGLE)
						sock.setTcpNoDelay(true);
					// Order of the handshake: magic int, flush, register the socket for the
					// target, then the id node's UID, flush.
					fsock=new FlushedSocket(new BufferedOutputStream(sock.getOutputStream()));
					out=fsock.out;
					DataUtils.writeInt(out,MAGIC_NODELINK);
					out.flush();
					
					System.out.println("[TcpTransport] Setting socket for "+target.getUID()+" sending from "+idnode.getUID());
					socks.put(target.getUID(), sock);
					outs.put(target.getUID(), fsock);
					DataUtils.writeString(out,idnode.getUID());
					out.flush();
					// The reader gets the target, so it skips the incoming handshake and reads
					// packet frames straight away.
					PacketReader reader = new PacketReader(sock,et,target);
					reader.start();
					// Resets the receive clock so that a brand-new socket is not failed by the
					// no-data check below.
					if(FAIL_ON_NO_DATA)
						et.lastReceivedData=SafeClock.currentTimeMillis();
				}
			}
			
			// Closes the socket once and clears the flag, so the write below fails and goes
			// through the cleanup path.
			if(Robustness.BROKEN_UNDERLYING_CONNECTION)
			{
				sock.close();
				Robustness.BROKEN_UNDERLYING_CONNECTION=false;
			}
			
			try
			{
				if(FAIL_ON_NO_DATA)
				{
					TcpEndpoint et = (TcpEndpoint)ep;
					// For example, with a 30000 ms timeout and the last data received 31000 ms
					// ago, this throws, and the catch tears down the connection before rethrowing.
					if(SafeClock.currentTimeMillis()-et.lastReceivedData>FAIL_ON_NO_DATA_TIMEOUT)
						throw new Exception("No data received for "+FAIL_ON_NO_DATA_TIMEOUT+"ms");
				}
				
				DataUtils.writeString(out,sentFrom.getUID());
				DataUtils.writeBytes(out,data);
	
				if(DEBUG_SIMULATE_LATENCY) Thread.sleep(DEBUG_SIMULATE_LATENCY_MS);
				if(DEBUG_SMALL_PACKET_TRACES && data.length<1000) debugSmallPacketTrace(data.length);
	
				if(VERBOSE_BYTES) System.out.println("[TCPTrans] SENDING "+(data.length+36+4)+" BYTES (includes "+(data.length)+" bytes of actual data)");
				// With limited flushing on, the write stays buffered until the flusher thread's
				// next pass, up to about 100 ms later; otherwise every packet is flushed at once.
				if(Switches.SH_XXXX_limitedTcpFlushing)
				{
					fsock.flusher.packets++;
				}
				else
				{
					out.flush();
				}
			} catch(Exception e)
			{
				//try to close the socket if we can
				try{sock.close();} catch(Exception _xx){}
				synchronized(socks_LOCK)
				{
					//clear everything for this target so the connection can be re-established
					if(VERBOSE_CLEANUP)
					{
						if(VERBOSE_CLEANUP) System.out.println("[TcpTransport] socket went down ("+e+"), closing and clearing ready for reestablish");
						e.printStackTrace();
					}
					
					// Removing all four entries, including the lock, means the next send to this
					// target starts from a missing socket and reconnects or waits for the peer.
					socks.remove(target.getUID());
					outs.remove(target.getUID());
					sockslocks.remove(target.getUID());
					sockslocksmasters.remove(target.getUID());
				}
				throw e;
			}

		}
	}
	private static Object packetTraces_LOCK = new Object();
	private static Counter packetTraces = new Counter();
	private static long nextDump = System.currentTimeMillis();
	/**
	 * Counts packets by size bucket and by the full stack trace of the caller, and prints and
	 * resets the counts when more than 10 s have passed since the last dump.
	 */
	private static void debugSmallPacketTrace(int len)
	{
		synchronized(packetTraces_LOCK)
		{
			packetTraces.add(getTrace("All packets"), 1.0);
			if(len<100)
				packetTraces.add(getTrace("Under 100"), 1.0);
			else if(len<500)
				packetTraces.add(getTrace("Under 500"), 1.0);
			else if(len<1000)
				packetTraces.add(getTrace("Under 1000"), 1.0);
			else packetTraces.add(getTrace("Over 1K"), 1.0);
			
			if(System.currentTimeMillis()>nextDump+10000)
			{
				packetTraces.sortByValue(false);
				System.out.println("Analysis of small packet traces through TCP:");
				System.out.println(packetTraces);
				
				packetTraces=new Counter();
				nextDump = System.currentTimeMillis();
			}
		}
	}
	/**
	 * Because the text holds the category message and every stack frame, counter keys separate
	 * both the size bucket and the call path.
	 */
	private static String getTrace(String category)
	{
		Throwable t = new Throwable(category);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}
	
	HashMap accepters = new HashMap();
	/**
	 * Marking the endpoint as a server endpoint makes sendPacketTo wait for peers to reconnect
	 * instead of dialling out. The Accepter binds and starts listening inside its constructor.
	 */
	public void ensureAcceptingOn(Endpoint ee) throws Exception
	{
		TcpEndpoint e = (TcpEndpoint)ee;
		e.setIsServerEndpoint(true);
		Accepter accepter = new Accepter(e);
		accepters.put(e.toString(),accepter);
	}
	public void stopAcceptingOn(Endpoint ee) throws Exception
	{
		TcpEndpoint e = (TcpEndpoint)ee;
		Accepter accepter = (Accepter)accepters.get(e.toString());
		if(accepter!=null)
		{
			// Setting die and closing the server socket makes the blocked accept throw, so the
			// accept loop sees die and ends.
			accepter.shutdown();			
		}
	}
	public String toString()
	{
		return "TcpTransport["+mynode+"]";
	}

	class Accepter extends Thread
	{
		TcpEndpoint e;
		ServerSocket ssock;
		boolean die = false;
		private void shutdown()
		{
			this.die=true;
			try{ssock.close();}catch(Exception x){x.printStackTrace();}
		}

		public Accepter() throws Exception
		{
			setName("TcpTransport$Accepter");
		}
		public Accepter(TcpEndpoint e) throws Exception
		{
			this.e=e;
			setName("TcpTransport$Accepter");
			setDaemon(true);
			if(Robustness.ALL_TCP_BINDS_FAIL)
				throw new Exception("Robustness forcing all TCP binds to fail");
			if(e.bindIp!=null)
				ssock = new ServerSocket(e.port,-1,InetAddress.getByName(e.bindIp));
			else ssock = new ServerSocket(e.port);
			this.start();
		}
		public void run()
		{
			int count = 0;
			long lastError = 0;
			InfiniteLoop il = new InfiniteLoop();
			while(!die)
			{
				il.LOOP();
				try
				{
					Socket sock = ssock.accept();
					count++;
					if(NodeLink.VERBOSE_SOCKETS) System.out.println("New incoming TCP connection (no "+count+") from "+sock.getRemoteSocketAddress());
					// The reader is given no node, so it reads and checks the handshake before it
					// reads any packets.
					PacketReader reader = new PacketReader(sock,e,null);
					reader.start();
					lastError=0;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					//back off when accepts keep failing in quick succession
					try
					{
						// Backs off only when failures come close together: an error less than 500
						// ms after the previous one sleeps 1500 ms before the next accept.
						if(SafeClock.currentTimeMillis()-lastError<500) Thread.sleep(1500);
					}catch(Exception ignored){}
					lastError = SafeClock.currentTimeMillis();
				}
			}
		}
	}


	class PacketReader extends Thread
	{
		Socket sock;
		TcpEndpoint e;
		String fromnode;
		public PacketReader(Socket sock,TcpEndpoint e,Node node)
		{
			setName("TcpTransport$PacketReader");
			this.sock=sock;
			this.e=e;
			if(node!=null)
				this.fromnode=node.getUID();
			else fromnode=null;
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
		}
		/**
		 * havestored and lastsaw remember which sender UIDs have already been registered against
		 * this socket, so a UID is registered only the first time it appears here.
		 */
		HashMap havestored = new HashMap();
		String lastsaw = "";
		public void run()
		{
			try
			{
				// Sets a 5 minute read limit for the handshake and then 10 minutes between
				// packets; a timeout throws, and the outer catch closes the socket.
				sock.setSoTimeout(5*60*1000);
				InputStream in = sock.getInputStream();
				if(fromnode==null)
				{
					// Reads from the raw stream, so that only these bytes have been used up if the
					// socket is passed to another handler or mapped to SSL.
					int magic = DataUtils.readInt(sock.getInputStream());
					if(magic!=MAGIC_NODELINK)
					{
						TcpSocketHandler handler = e.getAlternateSocketHandler();
						if(handler==null)
							throw new Exception("Incoming socket not a nodelink socket and no alternate socket handler registered");
						byte[] initialData = new byte[4];
						// Rebuilds the four bytes already read so that the alternate handler or
						// the SSL mapper sees the stream from its start.
						DataUtils.writeInt(initialData, magic);
						boolean handled = handler.incomingSocket(initialData, sock);
						if(handled) return;
						
						SslToTcp.startListening();
						try
						{
							sock = SslToTcp.mapTcpToSsl(sock,initialData);
							in = sock.getInputStream();
							magic = DataUtils.readInt(in);
							if(magic!=MAGIC_NODELINK)
								throw new Exception("Incoming secure socket not a nodelink socket");
						}
						catch(NotNodelinkSslConnectionException xxx)
						{
							// The SSL layer found the decrypted content is not nodelink, so the
							// alternate handler gets another chance with the secure socket and its
							// first bytes.
							handled = handler.incomingSocket(xxx.initialData,xxx.sslSock); 
							if(handled) return;
							throw new Exception("Incoming secure socket not a nodelink socket or a web connection");
						}
					}
					else
					{
						if(SslToTcp.ACCEPT_ONLY_SSL_CONNECTIONS)
							throw new Exception("Non-SSL connections are being refused");
					}
					// Reads the peer's id UID, limited to 100000 bytes, and registers this socket
					// in place of any older one for that UID, closing the old socket.
					fromnode=DataUtils.readNString(in,100000);
					synchronized(getSocketLock(fromnode))
					{
						synchronized(socks_LOCK)
						{	
							Socket oldsock = (Socket)socks.get(fromnode);
							try{oldsock.close();}catch(Exception ee){}
							if(NodeLink.DISABLE_NAGLE)
								sock.setTcpNoDelay(true);
							FlushedSocket fsock=new FlushedSocket(new BufferedOutputStream(sock.getOutputStream()));
							socks.put(fromnode,sock);
							outs.put(fromnode,fsock);
							mynode.setRemoteNodeAddress(new Node(fromnode),e,TcpTransport.this);
						}
					}
				}
	
				// Buffering is added only now that the handshake has been read, because packet
				// frames from here on are read only by this thread.
				in=new BufferedInputStream(in);
				sock.setSoTimeout(10*60*1000);
				new InfiniteLoop();
				while(true)
				{						
					fromnode = DataUtils.readNString(in,100000);
					if(VERBOSE) System.out.println("[TCPTRANS] Dumping from "+fromnode);
					// A sender UID not yet seen on this socket is added under this socket, and its
					// address is set on mynode, so replies to that UID go back over the same
					// connection.
					if(!(lastsaw.equals(fromnode) || havestored.containsKey(fromnode)))
					{
						synchronized(getSocketLock(fromnode))
						{
							synchronized(socks_LOCK)
							{
								FlushedSocket fsock=new FlushedSocket(new BufferedOutputStream(sock.getOutputStream()));
								socks.put(fromnode,sock);
								outs.put(fromnode,fsock);
							}
						}
						mynode.setRemoteNodeAddress(new Node(fromnode),e,TcpTransport.this);
						havestored.put(fromnode, fromnode);
						lastsaw = fromnode;
					}					
					// Payloads are limited to 10000000 bytes. Each frame is read in full even when
					// packets are being dropped, which keeps the stream lined up on frame
					// boundaries.
					byte[] dat = DataUtils.readNBytes(in,10000000);
					if(FAIL_ON_NO_DATA)
						e.lastReceivedData=SafeClock.currentTimeMillis();
					if(VERBOSE) System.out.println("[TCPTRANS] DUMPING "+fromnode+"  :: "+dat.length+" BYTES");
					if(dropAll) continue;
					// When forwarding is set, the payload goes on to the forwarding transport's
					// target instead of being processed here.
					if(areForwarding())
						fwdTransport.sendPacketTo(fwdNode,fwdEndpoint,dat,false);
					else mynode.processPacket(dat,fromnode);
				}
			}
			catch(Exception e)
			{
				try{sock.close();} catch(Exception ee){};
			}
		}
	}

	public void setMyNode(Node node, Endpoint ep)
	{
		// Replaces the node that receives incoming packets; the endpoint argument is not used.
		mynode=node;
	}

	public void setIdNode(Node node)
	{
		idnode=node;
	}
	
	/**
	 * While set, sendPacketTo returns at once and readers throw away each payload after reading
	 * it.
	 */
	boolean dropAll = false;
	Transport fwdTransport;
	Node fwdNode;
	Endpoint fwdEndpoint;
	public void dropAllPackets()
	{
		this.dropAll=true;
	}
	public void stopDroppingAllPackets()
	{
		this.dropAll=false;
	}
	public boolean areForwarding()
	{
		if(fwdTransport!=null) 
			return true;
		else return false;
	}
	public void forwardAllPacketsTo(Transport transport,Node target,Endpoint ep) throws Exception
	{
		fwdNode=target;
		fwdEndpoint=ep;
		fwdTransport=transport;
	}
	
	/**
	 * Makes newTarget share the socket and FlushedSocket of currentTarget, so that sends to either
	 * UID go over the same stream.
	 */
	public void copyTransportData(Node currentTarget, Node newTarget, Endpoint myEp)
	{
		synchronized(socks_LOCK)
		{
			Socket sock = (Socket)socks.get(currentTarget.getUID());
			FlushedSocket fsock = outs.get(currentTarget.getUID());
			
			System.out.println("[TcpTransport] Got socket "+sock+" for "+currentTarget.getUID()+", will use for "+newTarget.getUID());

			socks.put(newTarget.getUID(),sock);
			outs.put(newTarget.getUID(),fsock);
		}
	}
	public void swapTargetsWith(Node myTarget, Transport fromTransport, Endpoint fromEndpoint, Node fromTarget)
	{
	}
}
