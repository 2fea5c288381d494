package utils.progtools;

import java.util.LinkedList;

/** Very simple runnable thread that can take things to be run (Runnables)
 * 
 * This is different from the SingleThreadNotifier because we do absolutely no scheduling here.
 * 
 *
 */
public class SingleThreadRunner extends Thread {
	private final Object LOCK=new Object();
	private LinkedList<Runnable> thingsToRun=new LinkedList<Runnable>();
	
	public SingleThreadRunner(){
		super("SingleThreadRunner");
	}
	public void addJob(Runnable job){
		synchronized(LOCK){
			thingsToRun.add(job);
			LOCK.notify();
			// The thread starts on the first job, and isAlive is checked under LOCK so two callers
			// cannot both start it.
			if (!isAlive()) start();
		}
	}
	public void run(){
		while (true){
			Runnable thingToRun=null;
			synchronized(LOCK){
				while (thingsToRun.size()==0){
					try {
						// Interrupts are ignored and the loop checks for work again.
						LOCK.wait();
					} catch (InterruptedException e) {
					}
				}
				thingToRun=thingsToRun.removeFirst();
			}
			if (thingToRun!=null){
				try {
					thingToRun.run();
				} catch (Throwable t){
					t.printStackTrace();
				}
			}
		}
	}
}
