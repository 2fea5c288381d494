/*
 * Debounces work: each schedule call cancels this instance's pending task and queues the new one
 * on a single shared daemon thread, so only the last request made within the delay runs.
 */
package com.syrorio.shelp.tech.access.dnd;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ReScheduler {
	private ScheduledFuture<?> currentTask = null;
	
	private static final ScheduledExecutorService executor =  Executors.newScheduledThreadPool(1, new NamedThreadFactory("JTreeDropHover"));
	
    public synchronized void schedule(Runnable command, long delay, TimeUnit units){
        if(currentTask!=null){
            // cancel(false) lets a task that has already started run to completion; only tasks
            // that have not started yet are dropped.
            currentTask.cancel(false);
            currentTask=null;
        }
      
        currentTask=executor.schedule(command, delay, units);
    }

    public synchronized void cancel(){
        if(currentTask!=null){
            currentTask.cancel(false);
            currentTask=null;
        }
    }
}
