package utils.progtools;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Runs tasks after a delay, optionally repeating, on a single shared scheduler thread.
 * 
 *
 */
public class SingleThreadNotifier {

	static class ScheduledTask {
		public long nextFireTime;
		public Runnable thingToRun;
		public int delayMS;
		public boolean repeat;
		public boolean onSwingThread;
	}
	private static ArrayList<ScheduledTask> tasks = new ArrayList<SingleThreadNotifier.ScheduledTask>();
	static class SchedulerThread extends Thread {
		public void run(){
			synchronized(tasks){
				while (tasks.size() > 0){
					long minSleep=-1;
					// Walking backwards keeps the remaining indices valid when a one-shot task is
					// removed.
					for (int i=tasks.size()-1;i>=0;--i){
						ScheduledTask task=tasks.get(i);
						long timeTillFire=task.nextFireTime-System.currentTimeMillis();
						if (timeTillFire<=0){
							if (task.onSwingThread){
								SwingUtilities.invokeLater(task.thingToRun);
							} else {
								// Non-Swing tasks run on this thread while it holds the tasks
								// lock, so a slow task delays every other task and blocks runMe
								// callers.
								try {
									task.thingToRun.run();
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							}
							if (task.repeat){
								// The next fire time counts from the end of this run, so a
								// repeating task drifts by its run time.
								task.nextFireTime=System.currentTimeMillis()+task.delayMS;
								if (minSleep==-1){
									minSleep=task.delayMS;
								} else {
									minSleep=Math.min(task.delayMS, minSleep);
								}
							} else {
								tasks.remove(i);
							}
						} else { // not yet.. if all of them are yet, then we need to sleep a bit and come back around
							if (minSleep==-1){
								minSleep=timeTillFire;
							} else {
								minSleep=Math.min(timeTillFire, minSleep);
							} 
						}
					}
					// minSleep stays -1 only when every task was one-shot and has just fired.
					if (minSleep==-1 || tasks.size()==0) {
						schedulerThread=null; // so the next runMe starts a new scheduler thread
						return;
					}
					
					try {
						// A repeating task with delayMS 0 makes this wait(0), which waits until
						// the next notify.
						tasks.wait(minSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	private static SchedulerThread schedulerThread;
	
	public static void runMe(Runnable thingToRun, int delayMS, boolean repeat){
		runMe(thingToRun, delayMS, repeat, false);
	}
	
	/**
	 * Schedules a task to run after delayMS.
	 * @param thingToRun the task to run
	 * @param delayMS delay before running, and between runs when repeating
	 * @param repeat whether to run the task again after each delay
	 * @param onSwingThread whether to run the task on the Swing thread
	 */
	public static void runMe(Runnable thingToRun, int delayMS, boolean repeat, boolean onSwingThread){
		ScheduledTask task=new ScheduledTask();
		task.thingToRun=thingToRun;
		task.delayMS=delayMS;
		task.onSwingThread=onSwingThread;
		task.repeat=repeat;
		task.nextFireTime=System.currentTimeMillis()+delayMS;
		synchronized(tasks){
			tasks.add(task);
			if (schedulerThread==null){
				schedulerThread=new SchedulerThread();
				schedulerThread.start();
			} else {
				tasks.notify(); // redo sleep.
			}
		}
	}
}
