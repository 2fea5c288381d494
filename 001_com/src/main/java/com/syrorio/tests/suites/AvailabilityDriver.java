package com.syrorio.tests.suites;

import java.io.IOException;

public abstract class AvailabilityDriver extends Thread{

	int min;
	public AvailabilityDriver(int min) {
		this.min = min;
	}
	
	/**
	 * Can be overriden to change the milliseconds to wait after a launch.
	 * If not significant amount of time has passed, then, we will have
	 * false negatives (just attempt to launch more remote acccess service instances
	 * than we need to)
	 */
	public long getTimeBetweenLaunches() { return 15000; }
	public abstract int checkCount();
	public abstract void launchOne() throws IOException;
	
	public void run()
	{
		while (true) {
			// checkCount runs outside the try, so anything it throws ends this thread.
			if (checkCount() < min)
			{
				try {
					System.out.println("[AvailabilityDriver-"+getClass().getName()+"] Launching target");
					launchOne();
				}
				catch (java.io.IOException x) {
					System.out.println("[AvailabilityDriver-"+getClass().getName()+"] Unable to launch: "+x+", stacktrace to follow");
					x.printStackTrace(); 
				}
				catch (Throwable x) {
					System.out.println("[AvailabilityDriver-"+getClass().getName()+"] Unable to launch: "+x+", stacktrace to follow");
					x.printStackTrace(); 
				}
				// After a launch the total wait is getTimeBetweenLaunches() plus the 2 s below, 17
				// s by default. Interrupted sleeps are ignored and the loop carries on.
				try { Thread.sleep(getTimeBetweenLaunches()); } catch (Exception ignored) {}
			}
			// even if we don't launch any new ones, sleep for 2 seconds at the minimum
			try { Thread.sleep(2000); } catch (Exception ignored) {}
		}
	}
}
