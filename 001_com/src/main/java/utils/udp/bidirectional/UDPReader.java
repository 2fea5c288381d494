/*
 * Runs as a thread that receives datagrams from a socket and passes each unwrapped payload, the
 * sender address as uid, and the sender's host to a listener. A static flag chooses the receive
 * path on every loop pass. The old path uses a 4096-byte buffer and one catch for both receive and
 * unwrap errors; the newer path uses a 65535-byte buffer and separate catches. Socket errors end
 * the thread only once the socket is closed.
 */
package utils.udp.bidirectional;

import com.syrorio.nodelink.utils.SafeClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;

import utils.udp.util.UDPWrapUtil;

/*
 Reads datagrams from a socket into a reused packet buffer and passes the
 unwrapped payload to the listener. Packets that fail to unwrap go to the
 unrecognised packet handler, if one is set.
 */

public class UDPReader extends Thread
{
  public static final int DEF_MAX_READ = 4* 1024;

  public static boolean AGGREGATE_PRINTOUT = false;
	
  /**
   * Static, so changing it switches every reader at its next loop pass.
   */
  public static boolean v43_OLD_BEHAVIOUR = false;
  
 /**
  * Held only around receive; readers that share one socket share this object, so their receives
  * never overlap.
  */
 Object LOCK;

 private DatagramSocket sock;
 int maxRead;
 UDPListener listener;
 UDPResponder respond;
 /**
  * Volatile, so a die() called from another thread is seen by the loop.
  */
 volatile boolean die = false;
 UDPWrapUtil util = new UDPWrapUtil();
 UnrecognisedPacketHandler failHandler;

 public void setUnrecognisedPacketHandler(UnrecognisedPacketHandler failHandler)
 { this.failHandler = failHandler; }

 public UDPReader
  (Object LOCK, DatagramSocket sock, int maxRead, UDPListener listener, UDPResponder respond)
  {
   super("UDPReader");

   this.LOCK = LOCK;
   this.sock = sock;
   this.maxRead = maxRead;
   this.listener = listener;
   this.respond = respond;

   setPriority(Thread.MAX_PRIORITY);
  }

 public void run()
  {
   // 65535 bytes fits any UDP datagram. Both packets are reused for every receive, so the
   // getData() array handed to the fail handler is overwritten by the next receive.
   DatagramPacket pack = new DatagramPacket(new byte[65535], 65535);
   // On this path a datagram longer than DEF_MAX_READ, for example 5000 bytes, is truncated to
   // 4096 bytes by receive.
   DatagramPacket packOld =  new DatagramPacket(new byte[DEF_MAX_READ], DEF_MAX_READ);

   long printFreq = 30 * 1000L;
   long nextPrint = SafeClock.currentTimeMillis() + printFreq;
   long totReceives = 0L;
   long totUdpcomms = 0L;
   long totUdpfwds = 0L;
   long totSocketerr = 0L;
   long totOthererr = 0L;

   while( ! die )
     {
       if( v43_OLD_BEHAVIOUR )
	 {
	   try
	     {
	       synchronized( LOCK )
		 { sock.receive(packOld); }

	       totReceives++;

	       if( die )
		 return;
	
	       SocketAddress socketAddress = packOld.getSocketAddress();
	       listener.handleMessage
		 (util.unwrap(packOld), socketAddress, respond, respond.getHostFor(socketAddress));
	       
	       totUdpcomms++;
	     }
	   catch( SocketException x )
	     {
	       totSocketerr++;
	       
	       // Only stop reading if the socket is really closed
	       if( sock.isClosed() )
		 {
		   System.out.println("[UDPReader] UDPReader Terminating: "+x);
		   x.printStackTrace();
		   return;
		 }
	       else
		 System.out.println
		   ("[UDPReader] Received socket close notification but socket still open, continuing ("+packOld+")");
	     }
	   catch( IOException x )
	     {
	       if (failHandler != null)
		 {
		   totUdpfwds++;
		   failHandler.unrecognisedUdpPacket
		     (packOld.getData(), packOld.getLength(), packOld
		.getSocketAddress(), respond);
		   
		 } 
	       else
		 {
		   totOthererr++;
		   
		   System.out.println("[UDPReader] "+x);
		   // Pauses 100 ms before the next receive attempt.
		   try
		     { Thread.sleep(100); } catch (Exception e) {}
		 }
	     }
	 }
       else
	 {
	   try
	     {
	       synchronized( LOCK )
		 { sock.receive(pack); }
	       
	       totReceives++;
	       
	       if( die )
		 return;

	       try
		 {
		   SocketAddress socketAddress = pack.getSocketAddress();
		   listener.handleMessage
		     (util.unwrap(pack), socketAddress, respond, respond.getHostFor(socketAddress));
		   
		   totUdpcomms++;
		 }
	       catch( IOException x )
		 {
		   if (failHandler != null)
		     {
		       totUdpfwds++;
		       failHandler.unrecognisedUdpPacket
			 (pack.getData(), pack.getLength(), pack.getSocketAddress(), respond);
		     } 
		   else
		     {
		       System.out.println
			 ("[UDPReader] Error on UDP socket message handling: "+x);
		     }
		 }
	     }
	   catch( SocketException x )
	     {
	       // SocketException is caught before IOException because it is a subclass. Closing the
	       // socket from another thread makes a blocked receive throw it, and this branch then
	       // returns.
	       totSocketerr++;
	       
	       // Only stop reading if the socket is really closed
	       if( sock.isClosed() )
		 {
		   System.out.println("[UDPReader] UDPReader Terminating: "+x);
		   x.printStackTrace();
		   return;
		 }
	       else
		 System.out.println
		   ("[UDPReader] Received socket close notification but socket still open, continuing (" + pack + ")" );
	     }
	   catch( IOException x )
	     {
	       totOthererr++;
	       
	       System.out.println("[UDPReader] Error on UDP socket receive: "+x);

	       try
		 { Thread.sleep(100); } catch (Exception e) {}
	     }
	 }

       if( AGGREGATE_PRINTOUT )
	 {
	   // Periodically print and reset the receive counters
	   if( ( totReceives % 100 ) == 0 )
	     {
	       // The clock is read only when totReceives is a multiple of 100, including 0 after a
	       // reset; with printFreq at 30000 ms, a print happens at the first such check more than
	       // 30 s after the last one.
	       long T = SafeClock.currentTimeMillis();
	       
	       if( T > nextPrint )
		 {
		   nextPrint = T + printFreq;
		   
		   System.out.println
		     ("[UDPReader]"
		      +" tot=" + totReceives
		      +", norm=" + totUdpcomms
		      +", fwds=" + totUdpfwds
		      +", sockerr=" + totSocketerr
		      +", othererr=" + totOthererr
		      +" v43Behaviour=" + v43_OLD_BEHAVIOUR
		      );
		   
		   totReceives = 0;
		   totUdpcomms = 0;
		   totUdpfwds = 0;
		   totSocketerr = 0;
		   totOthererr = 0;
		 } 
	     }
	 }
     }
  }

 /**
  * Only sets the flag; a reader blocked in receive keeps waiting until a packet arrives or the
  * socket is closed.
  */
 public void die()
  { die=true; }

}
