package utils.progtools;

public class RunOnSilentThreadLock {

	// Holds the timing settings for running a command on a separate thread:
	// the time of the last call, the minimum interval between runs and the stall time.
	
	long lastCall;
	Thread thread;
	int interval=50; // ms
	int stall=500; // ms
	Object LOCK=new Object();
	/**
	 * Overrides the 50 ms interval and 500 ms stall defaults set above.
	 */
	public RunOnSilentThreadLock(int interval,int stall){
		this.interval=interval;
		this.stall=stall;
	}
	
}
