/*
 * Keeps pending ThreadCreateNotifier objects in a list. While the list is not empty, a background
 * thread sweeps it about every 500 ms, dropping notifiers that have fired and firing expired ones
 * with a null response. doResumableWait adds a notifier and starts the thread if needed. The sweep
 * stops the thread once the list is empty. Resumed callbacks run on one shared OnDemandThreadPool.
 */
package utils.progtools.resume;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import utils.progtools.OnDemandThreadPool;
import utils.progtools.clock.AltClock;
import utils.progtools.clock.TimingAltClock;
import utils.switches.Switches;

public class TccMap
{		
	/**
	 * A value of -1 turns status printing off. Any other value is the least number of clock
	 * milliseconds between printStatus calls made by the sweep.
	 */
	public static int TCC_MAP_STATUS_FREQUENCY = -1;
	
	Object timeouts_LOCK 	   = new Object();
	LinkedList		   timeouts 		= new LinkedList(); // holds added notifiers		

	// as a way to deal with time coming out of sync, use a clock
	// implementation that guarantees time moves forward (regardless of system time)
	AltClock clock 				= null;
	
	public TccMap( AltClock clock ) {
		this.clock = clock;
	}
	
	public TccMap() {
		this.clock = new TimingAltClock();
	}
	
	/**
	 * The pool's first limit is chosen from the switches: 5000, then 600, else 150.
	 */
	OnDemandThreadPool odp 		= new OnDemandThreadPool("TccMapPool",
					Switches.SH_1595_nolimitTccMapPool ? 5000 
					: Switches.SH_1595_largeTccMapPool ? 600 : 150,
					10000, 10);
	
	boolean ttOn 				= false;
	TimeoutThread tt;
	private void threadOn() {
		synchronized (timeouts_LOCK) {

			// ttOn stops a second thread from starting. threadOff clears it, so the next
			// doResumableWait after the list empties starts a new thread.
			if ( ttOn==false ) {  
				// note ... ttOn is a flag indicating the timeout
				//          thread "should be running"
				ttOn = true;
				tt = new TimeoutThread();
				tt.start();
			} 
		}
	}
	
	private void threadOff() {
		synchronized (timeouts_LOCK) {
			if ( ttOn ) {
				ttOn = false;
								
				// The thread checks die after each sleep and returns, so it exits within about 500
				// ms.
				if ( tt != null ) tt.die = true; // ask it nicely to die
			}
		}	
	}
	
	public ThreadCreateNotifier doResumableWait(ThreadCreateCallback callback, long timeout) {
		ThreadCreateNotifier tcn = new ThreadCreateNotifier(this, callback, timeout, callback.getTccThreadGroup(), odp);
		
		synchronized (timeouts_LOCK) {
			timeouts.add(tcn);
			threadOn();
		}
		return tcn;
	}

	long lastStatus = 0;
	
	private void clearTimeoutsAndFired() {
		ArrayList timedOut = new ArrayList();
		synchronized (timeouts_LOCK) {
			// Deadlines are compared with System.currentTimeMillis, the same source the notifier
			// used to compute them, and not with the AltClock.
			long T = System.currentTimeMillis();
			
			ThreadCreateNotifier tcn;
			
			for(ListIterator it=timeouts.listIterator();it.hasNext();) {
				tcn = (ThreadCreateNotifier)it.next();
				
				if ( tcn.hasFired()) {
					it.remove();
				} else if ( tcn.hasTimedOut(T) ) {
					it.remove();
					timedOut.add(tcn);
				}
			}
			
			if (timeouts.isEmpty())
				threadOff();
			
			if (TCC_MAP_STATUS_FREQUENCY != -1)
				if (clock.getTime() - lastStatus > TCC_MAP_STATUS_FREQUENCY)
					printStatus();	
		}
		
		// Timed-out notifiers are fired after the lock is released, so listener calls and pool
		// submissions do not hold timeouts_LOCK.
		for(int i=0;i < timedOut.size(); ++i) {
			ThreadCreateNotifier tcn = (ThreadCreateNotifier)timedOut.get(i);
			// A failing listener must not keep the remaining notifiers from firing.
			try { tcn.fireTimedOut(); } catch (Throwable t) {}
		}
	}
	
	public void printStatus() {
		synchronized( timeouts_LOCK ) {
			System.out.println("[TCC] " + timeouts.size() + " threads resumable, " + odp.getLiveCount() + " threads processing");
			lastStatus  = clock.getTime();
		}
	}
	
	class TimeoutThread extends Thread {
		boolean die = false;
		
		public void run() {
			while (!die) {
				// Because the sweep runs on this interval, a timeout can fire up to about half a
				// second after its deadline.
				try { Thread.sleep(500); } catch (Throwable t) {}
				if (die) return;
				try { clearTimeoutsAndFired(); } catch (Throwable t) {}
			}
		}
	}

}
