/*
 * Represents one pending wait: its absolute deadline, its callback, its thread group and its fire
 * listeners. The first call to fire sets the flag under LOCK and hands a ResumeThread to the pool,
 * which later calls pickUp. That call also swaps out the listener list. The swapped-out listeners
 * are then called outside the lock, on the thread that fired. Later calls to fire do nothing.
 */
package utils.progtools.resume;

import java.util.ArrayList;

import utils.progtools.OnDemandThreadPool;

public class ThreadCreateNotifier {

	boolean fire = false;
	long timeout = 0;
	ThreadGroup tg;
	
	Object LOCK 				= new Object(); 
	ThreadCreateCallback callback;
	OnDemandThreadPool odp;
	TccMap map;
	ArrayList fireListeners = new ArrayList();
	
	public ThreadCreateNotifier(TccMap map, ThreadCreateCallback callback, long timeout, ThreadGroup tg, OnDemandThreadPool odp) {
		this.map 		 = map;
		this.callback 	 = callback;
		// The relative timeout becomes an absolute deadline. For example, 30000 given at time T
		// makes the deadline T+30000, and hasTimedOut is true only for times strictly after it.
		this.timeout 	 = System.currentTimeMillis()+timeout;
		this.tg 		 = tg;
		this.odp 		 = odp;
		this.starttime = System.currentTimeMillis();
	}
	
	public void addTCNFireListener( TCNFireListener listener )
	{
		synchronized( LOCK ) {
			fireListeners.add( listener );
		}
	}
	
	public boolean hasTimedOut(long t) {
		if ( t > timeout) {
			return true;
		}
		
		return false;
	}
	
	public boolean hasFired() {
		return fire;
	}
	
	public void fireTimedOut() {
		fire( null );
	}
	
	public void fire(Object response) {
		ArrayList tmp = null;		
		synchronized( LOCK ) {
			if (!fire) {
				fire = true;
				odp.runAsync(new ResumeThread(map, callback, response, tg, starttime));
				
				tmp = fireListeners;
				// The swap runs only on the first fire, so listeners added afterwards go into the
				// fresh list and are never called.
				fireListeners = new ArrayList();
			}
		}
		
		if ( tmp != null )
		{
			for( int i=0; i < tmp.size(); ++i )
			{
				TCNFireListener listener = (TCNFireListener)tmp.get(i);
				listener.tcnFired( this );
			}
		}
	}
	
	static class ResumeThread implements Runnable {
		ThreadCreateCallback callback;
		Object response;
		
		TccMap map;
		private long startTime;
		
		public ResumeThread(TccMap map, ThreadCreateCallback callback, Object response, ThreadGroup tg, long startTime) {
			this.map 		= map;
			this.callback  	= callback;
			this.response  	= response;	
			this.startTime = startTime;
		}
		
		public void run() {
			callback.pickUp(response, startTime);
		}
	}

	private long starttime; 
}
