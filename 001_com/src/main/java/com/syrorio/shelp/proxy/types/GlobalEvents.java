/*
 * Fans each AlertInput event out to a list of AlertInput receivers held by one shared instance.
 * setAllAlerts replaces the list and, on its first call, starts a single timer thread that calls
 * timePassed about every three seconds. All dispatch methods synchronize on the instance, so a
 * list swap never interleaves with a dispatch, and each receiver runs while that lock is held.
 */
package com.syrorio.shelp.proxy.types;

import java.util.ArrayList;
import java.util.Date;

import utils.osstats.Stats;
import utils.osstats.av.SecurityProduct;

public class GlobalEvents implements AlertInput {

	private static GlobalEvents INSTANCE = new GlobalEvents();
	
	private ArrayList<AlertInput> alerts = new ArrayList<AlertInput>();

	private static int GRANULARITY_MS = 3000;
	
	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to it are seen by
	 * dispatches.
	 */
	public synchronized void setAllAlerts(ArrayList<AlertInput> alerts){
		this.alerts = alerts;
		
		initTimer();
	}
	
	public synchronized boolean hasAlerts(){
		if(alerts.size() > 0) return true;
		return false;
	}
	
	/**
	 * thread_LOCK makes the null check and start atomic, so repeated setAllAlerts calls start at
	 * most one timer.
	 */
	void initTimer(){
		synchronized(thread_LOCK){
			if(thread == null){
				thread = new TimerThread();
				thread.start();
			}
		}
	}
	Object thread_LOCK = new Object();
	TimerThread thread;
	class TimerThread extends Thread{
		public TimerThread(){
			setName("GlobalEvents-Timer");
		}

		/**
		 * Loops forever; if sleep throws, the exception is printed and the tick still happens,
		 * dispatched through the shared instance.
		 */
		public void run(){
			while(true){
				try{
					sleep(GRANULARITY_MS);
				}catch(Exception x){
					x.printStackTrace();
				}
				
				GlobalEvents.get().timePassed();
			}
		}
	}
	
	public static GlobalEvents get(){
		return INSTANCE;
	}

	public synchronized void timePassed() {
		for(AlertInput alert:alerts){
			alert.timePassed();
		}
	}

	public synchronized void machineStats(Stats stats) {
		for(AlertInput alert:alerts){
			alert.machineStats(stats);
		}
	}

	public synchronized void securityStats(ArrayList<SecurityProduct> stats) {
		for(AlertInput alert:alerts){
			alert.securityStats(stats);
		}
	}

	/**
	 * Logs the alert name and time, then each receiver's class just before calling it.
	 */
	public synchronized void alertTriggered(Alert alertx) {
		System.out.println("[GlobalEvents] " + alertx.getName() + " triggered " + new Date());
		for(AlertInput alert:alerts){
			System.out.println("[OK] " + alert.getClass());
			alert.alertTriggered(alertx);
		}
	}

	public synchronized void alertReset(Alert alertx) {
		System.out.println("[GlobalEvents] " + alertx.getName() + " reset " + new Date());
		for(AlertInput alert:alerts){
			alert.alertReset(alertx);
		}
	}

}
