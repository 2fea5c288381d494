package com.syrorio.shelp.mdupload;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;

/*
 * Implements a state-machine based transmission control procedure
 * 
 * nextToSend paces the sender and blocks while the window is full, then returns the packet id to send.
 * Then ackReceived must be called externally.
 * 
 * The ackReceived must be called in the order of the packets emitted, otherwise they will be re-sent (TODO: use a 
 * ack-bitmap >> packet number on the requests>) 
 * 
 * There are also operations to import the state from another TCM, to make supply-chaining easier.
 * 
 * TCM learns about network throughput and speeds up dynamically.
 * 
 * TCM grows the window when it gets filled and drops throughput when acks are skipped or time out.
 */
public class TransmissionControlMechanism {

	/**
	 * Taken only inside send_LOCK in nextToSend, and alone in ackReceived, so a sender sleeping on
	 * the rate limit never holds up incoming acks.
	 */
	private Object send_LOCK = new Object();	// Serializes the senders
	private Object ack_LOCK = new Object();
	
	private long sent = 0; 	// next packet to-sent # Starts with zero
	private long acked = 0;	// Must always be equal or less to SENT. The next packet needing Ack
	
	private long window = 20; // # of packets allowed outstanding on the network
	private double bpersec = 10000; // Estimated bytes/sec allowed on the network.
	
	private long increaseOnAck = 0;
	private long fellOffAt = 0;
	
	private boolean pushedWindow = false;	// Won't grow the window if we havent pushed THAT much.

	private double nextSendAt = 0;
	
	public void importFrom(TransmissionControlMechanism tcm){
		this.window = tcm.window;
		this.bpersec = tcm.bpersec;
		pushNextIncrease();
	}

	// Timeout is in MILLIS
	public long nextToSend(double bytes, long timeout){
		synchronized(send_LOCK){
			// SLOW DOWN Logic
			// Limits the sending rate
			// Even if the Window has enough space, wont send any packet before 'nextSendAt' 
			//    -> a smooth flow with only waits on the Ack waits
			double msAdd = (bytes/bpersec)*1000;
			
			double T = SafeClock.currentTimeMillis();
			
			// Next send might have passed since the last packet was sent
			double mustWait = nextSendAt - T; 
			
			// Rate schedule: 500 bytes at 10000 B/s adds 50 ms. Restarting from now after an idle
			// gap stops unused time from building up into a burst.
			nextSendAt = Math.max(T, nextSendAt) + msAdd;
			
			// Caution with sub millisecond waiting
			try{
				
				// Covers negative waits too. Between 0 and 1 ms it sleeps 1 ms with probability
				// mustWait, e.g. 0.3 ms sleeps 30% of the time. Negative values never sleep.
				if (mustWait < 1){
					if (Math.random() < mustWait )
						Thread.sleep(1);
				} else
					Thread.sleep((long)mustWait); // Exact sending time is not THAT important
			}catch(Exception x){}
			
			// Thus, proceed to HARD-sleep on Ack's if we are too congested, on a separate lock object
			synchronized(ack_LOCK){
				while(true){
					long inTransit = sent - acked;
					if (inTransit >= window){
						// Marks that the window was really filled, so increase() may grow it.
						pushedWindow = true; // That's a flag for the Window increase.
						if (SafeClock.currentTimeMillis() > T + timeout) {
							falloff(true);
							// The return is the oldest unacked id and sent is left as is. The
							// caller resends from there.
							return acked; // NEED TO RETRANSMIT ALL PACKETS from acked on
						}
						try {
							// The timed wait lets the timeout be checked even when no ack arrives
							// to notify.
							ack_LOCK.wait(20);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							return acked; // Cancelled: nothing new was sent, resume from acked on
						}
					} else
						break;
				}
			}		
			long current = sent;
			sent++;
			return current;
		}
	}
	
	public void ackReceived(long n){
		
		synchronized(ack_LOCK ){
			// n = packet id that has be acked.
			// Check for consistency
			if (n != acked) {
				// Stop ack'ing. Pop back the sent counter and fall off
				sent = acked;
				increaseOnAck = sent;
				falloff(false);
				ack_LOCK.notifyAll();
				return;
			}
			
			acked = Math.max(acked, n+1);
			ack_LOCK.notifyAll();

			// Speeds up at most once per window's worth of acks, since increaseOnAck is set to
			// sent+window.
			if (acked >= increaseOnAck){
				increase();
				pushNextIncrease();
			}			
		}

	}
	
	boolean ADJUST_WINDOW_UP = true;
	boolean ADJUST_WINDOW_DOWN = false;
	
	private void increase(){
		// 10% more per step, capped at 50,000,000 B/s. The window grows by one only if it was
		// filled since the last step.
		bpersec = bpersec *1.1;
		if (bpersec > 50000000) bpersec = 50000000;
		if (ADJUST_WINDOW_UP && pushedWindow) {
			window ++;
			pushedWindow = false;
		}
		
		if (CentralDebugging.MUPLOAD_TCM_VERBOSE)
			System.out.println("[TCM] "+sent+" ++"+(long)bpersec+" ["+window+"] ");
		// Looks good, increase progressively
		// Also increase window size
		
	}
	
	private void pushNextIncrease(){
		increaseOnAck = sent+window;
	}
	
	private void pushNextFalloff(){
		fellOffAt = sent+1;
	}
	
	private void falloff(boolean force){
		// A skipped ack slows down only once until another packet is sent past fellOffAt (sent+1).
		// A timeout always slows down.
		if (fellOffAt < sent || force) {
			// Decrease throughhput acording
			bpersec = bpersec*0.8;
			// Floor of 1000 B/s. Each step keeps 80%.
			if (bpersec < 1000) bpersec = 1000;
			if (ADJUST_WINDOW_DOWN) window = Math.max(10, window - 1);
			
			if (CentralDebugging.MUPLOAD_TCM_VERBOSE)
				System.out.println("[TCM] "+sent+" --"+(long)bpersec+" ["+window+"] <"+(force?"timeout":"skipped ack")+">");
			
			pushNextFalloff();
			pushNextIncrease();
		}
	}
	
	/**
	 * Simulation: drops 1% of acks and all acks for 100 ms whenever the measured rate goes over
	 * 100 k/sec.
	 */
	public static void main(String args[]) throws Exception{
		TransmissionControlMechanism tcm = new TransmissionControlMechanism(); 
		
		long nextSleep = System.currentTimeMillis() + 2000;
		
		long T = System.currentTimeMillis();
		long bytes = 500;
		long tot = 0;
		
		long mustSend = 0;
		int packets = 50000;
		
		long lossUntil = 0;
		
			do{
					mustSend = tcm.nextToSend(bytes, 1000);
				System.out.println(System.currentTimeMillis()+" Must send "+mustSend);
				tot+= bytes;
				
				if (tot%(bytes*10) == 0){
					
					double secs = (System.currentTimeMillis() - T )/1000D;
		
					double k = tot/1000;
					System.out.println( (int)(k/secs)+"k/sec");
				
					if (k/secs > 100) lossUntil = System.currentTimeMillis()+100;
				}
		
				
				if (Math.random() < 0.99 && System.currentTimeMillis() > lossUntil)
					tcm.ackReceived(mustSend);
				
			} while(mustSend < packets);
		
		
		
	}
	
}
