package utils.progtools;

import java.util.ArrayList;

/** 
 * Calls performSave() on a listener after a specified delay.
 * 
 */
public class SaverUtil {
	
	private static Object LOCK=new Object();
	
	
	// =========================================================
	// saveConfig keeps track of scheduling info
	// =========================================================
	
	
	class SaveConfig {
		private long saveTime=0;
		private int periodMS=3000;
		private SaverUtil saveUtil;
		public SaveListener saveListener;
		private String desc;
		
		public String getDescription(){
			return desc;
		}
	}
	
	static class SaverInternalThread extends Thread {
		public SaverInternalThread(){
			super("SaverInternalThread");
			start();
		}
		
		
		// We wait at least 50ms between checks for new save requests.
		
		// returns null if there is no next request
		private SaveConfig getNextConfigToSave() {
			SaveConfig result=null;
			for(SaveConfig config : allSavers){
				// A saveTime of 0 means no save is pending, so such configs are skipped.
				if (config.saveTime==0) continue;
				if (result==null || result.saveTime>config.saveTime){
					result=config;
				}
			}
			return result;
		}
		public void run(){
			
			// Wait for a save operation
			while (true) {
				SaveConfig nextConfig=null;
				synchronized(LOCK){
					nextConfig=getNextConfigToSave();
					try {
						while (nextConfig==null || System.currentTimeMillis()<nextConfig.saveTime){
							if (nextConfig==null) { // if nothing is queued, wait until something changes
								LOCK.wait();
							} else {  // if something is queued, wait until it needs to be saved.
								// The 50 ms floor keeps the timeout positive, because wait(0)
								// would block until notified and a negative timeout throws.
								LOCK.wait(Math.max(50,nextConfig.saveTime-System.currentTimeMillis()));
							}
							nextConfig=getNextConfigToSave();
						}
						// Clearing saveTime while still holding LOCK lets a queueSave made during
						// performSave schedule a fresh save.
						nextConfig.saveTime=0;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				
				System.out.println("[SaverUtil] Saving "+nextConfig.desc+ " now");
				try{
					nextConfig.saveListener.performSave();
				} catch (Throwable t){
					System.out.println("[SaveUtil] ERROR: Unable to save "+nextConfig);
					t.printStackTrace();
				}
				
			}
		}
	}
	private static final SaverInternalThread saverThread=new SaverInternalThread(); 
	private static ArrayList<SaveConfig> allSavers=new ArrayList<SaveConfig>();
	
	// =========================================================
	// PUBLIC PART
	// =========================================================
	private SaveConfig saveConfig=new SaveConfig();
	
	public interface SaveListener {
		void performSave();
	}
	public SaverUtil(String desc,int periodMS,SaveListener saveListener){
		saveConfig.periodMS=periodMS;
		saveConfig.saveUtil=this;
		saveConfig.saveListener=saveListener;
		saveConfig.desc=desc;
		synchronized(LOCK){
			allSavers.add(saveConfig);
		}
	}
	public void saveNow(){
		synchronized(LOCK){
			// One second in the past makes this config due at once and puts it ahead of configs
			// that are merely due now, since the earliest saveTime is picked first.
			saveConfig.saveTime=System.currentTimeMillis()-1000;
			LOCK.notify();
		}
	}
	
	public void deferSave(){ // if saving is scheduled, reset the clock; otherwise ignore request
		synchronized(LOCK){
			if (saveConfig.saveTime==0) return;
			saveConfig.saveTime=0;
			queueSave(); // will add it to the end of the queue.
		}
	}
	
	public void cancelSave(){
		synchronized(LOCK){
			if (saveConfig.saveTime==0) return;
			saveConfig.saveTime=0;
		}
	}
	public void queueSave(){
		synchronized(LOCK){
			// A save that is already pending keeps its time, so repeated calls never push it
			// later.
			if (saveConfig.saveTime==0) {
				saveConfig.saveTime=System.currentTimeMillis()+saveConfig.periodMS;
				LOCK.notify();
			}
		}
	}
	
}
