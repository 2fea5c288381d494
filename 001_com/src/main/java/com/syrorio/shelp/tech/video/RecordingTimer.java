/*
 * Adds up wall-clock time across start and end calls, where a startTime of -1 means stopped.
 * getTotalRecordedTime laps first, so a running interval is included.
 */
package com.syrorio.shelp.tech.video;

public class RecordingTimer {

	private long totalRecordedTime = 0;
	private long startTime = -1;
	
	public synchronized void start()
	{
		startTime = System.currentTimeMillis();
	}
	
	public synchronized void lap()
	{
		if(startTime==-1)
			return;
		long now = System.currentTimeMillis();
		long diff = now-startTime;
		startTime = now;
		totalRecordedTime+=diff;
	}
	
	public synchronized void end()
	{
		// not running, nothing to add
		if(startTime==-1)
			return;
		long diff = System.currentTimeMillis()-startTime;
		totalRecordedTime+=diff;
		startTime = -1;
	}
	
	public synchronized long getTotalRecordedTime()
	{
		lap();
		return totalRecordedTime;
	}	
}
