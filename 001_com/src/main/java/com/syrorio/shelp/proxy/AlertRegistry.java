/*
 * Keeps an in-memory map of resource containers (alerts located on machines and server events),
 * persists it to an encrypted file, and works out which alerts each online machine should receive.
 * Every change to the map happens under map_LOCK, and after each one the background save thread is
 * asked to write the whole map to disk about ten seconds later. A logical clock stamps alert
 * modifications, so getAll and runAllocations can send only what changed since a given clock
 * value. runAllocations reads the map through getAll, then pushes per-machine alert lists and
 * trigger resets through the AlertAllocationListener. loadAllFromDisk replaces the map with the
 * file's contents and rebuilds the log mappings for server events.
 */
package com.syrorio.shelp.proxy;

import bcutil.BCUtil;

import com.syrorio.CentralDebugging;
import com.syrorio.shelp.common.PC;
import com.syrorio.shelp.proxy.common.AlertClock;
import com.syrorio.shelp.proxy.types.Alert;
import com.syrorio.shelp.proxy.types.AlertAllocationListener;
import com.syrorio.shelp.proxy.types.AlertLocation;
import com.syrorio.shelp.proxy.types.LocatedAlert;
import com.syrorio.shelp.proxy.types.Machine;
import com.syrorio.shelp.proxy.types.MachineInfo;
import com.syrorio.shelp.proxy.types.ResourceContainer;
import com.syrorio.shelp.proxy.types.ServerEvent;
import com.syrorio.shelp.proxy.types.alertlocs.AllMachinesAloc;
import com.syrorio.shelp.proxy.types.alerts.BasicAlert;
import com.syrorio.shelp.proxy.types.alerts.ResourceSerialiser;
import com.syrorio.shelp.proxy.types.alerts.threshold.CPUThreshold;
import com.syrorio.shelp.util.ResourceContainerComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import utils.loggingframework.LoggingFramework;
import utils.message.Message;
import utils.message.MessageUtils;
import utils.stream.StreamUtils;
import utils.switches.Switches;

public class AlertRegistry {

	/**
	 * When set, loadAllFromDisk throws away whatever it loaded and fills the map with three sample
	 * CPU alerts instead.
	 */
	static boolean TESTING = false;
	
	/**
	 * The shared logical clock; updateModifiedClock stamps alerts from it, and its globalClock is
	 * saved and restored along with the map.
	 */
	AlertClock clock = new AlertClock();
	
	/**
	 * Default locations; setAlertDbDir replaces both, and saveAllToDisk and loadAllFromDisk read
	 * them when they run.
	 */
	File DBDIR = new File("configuration", "alertsdb");
	File ALERTSDB = new File(DBDIR, "alertsdb");
	
	/**
	 * Guards the map; getMapLOCK hands it out so callers can hold the same lock around several
	 * registry calls.
	 */
	Object map_LOCK = new Object();
	/**
	 * Keyed by each container's getID(), so adding a container whose ID is already present
	 * replaces the old one.
	 */
	HashMap<String, ResourceContainer> all = new HashMap<String, ResourceContainer>();
	
	/**
	 * Only stamps the alert's modified clock and requests a save; the map entry itself is not
	 * touched.
	 */
	public void saveChanges(LocatedAlert la) {
		la.getAlert().updateModifiedClock(this);
		scheduleSaveInTenSeconds();
	}
	
	public AlertClock getClock() {
		return clock;
	}
	
	public Object getMapLOCK() {
		return map_LOCK;
	}
	
	/**
	 * Clears the whole log mapping repository as well, not only the mappings of server events held
	 * here.
	 */
	public void clearAll() {
		synchronized (map_LOCK) {
			all.clear();
			LoggingFramework.INSTANCE.getLogMappingRepository().clear();
		}
	}
	
	/**
	 * Also removes a directory at the database file's path, because the save writes a plain file
	 * there; File.delete only succeeds if that directory is empty.
	 */
	public void setAlertDbDir(File dbDir) {
		DBDIR = dbDir;
		ALERTSDB = new File(DBDIR, "alertsdb");
		DBDIR.mkdirs();
		if (ALERTSDB.isDirectory())
			ALERTSDB.delete();
	}
	
	/**
	 * Removal is by ID, so any container with the same ID is dropped; server events also lose
	 * their log mapping.
	 */
	public void remove(ResourceContainer la) {
		synchronized (map_LOCK) {
			if (CentralDebugging.ALERT_REGISTRY)
				System.out.println("[AlertRegistry] Removing " + la.getName());
			all.remove(la.getID());
			
			if (la instanceof ServerEvent)
				LoggingFramework.INSTANCE.getLogMappingRepository().removeMapping(
						(ServerEvent) la);
			
			scheduleSaveInTenSeconds();
		}
	}
	
	/**
	 * Replaces the entry with the same ID. A trigger or reset leaves the alert's modified clock
	 * alone, so it does not count as a new version to send to machines.
	 */
	public void update(ResourceContainer rc, boolean isTriggerOrReset) {
		synchronized (map_LOCK) {
			if (CentralDebugging.ALERT_REGISTRY)
				System.out.println("[AlertRegistry] Updating " + rc.getName());
			
			if (rc instanceof LocatedAlert) {
				LocatedAlert la = (LocatedAlert) rc;
				
				if (!isTriggerOrReset)
					la.getAlert().updateModifiedClock(this);
				
				/*
				 * Recover triggered machines
				 */
				LocatedAlert mine = (LocatedAlert) all.get(la.getID());
				// The incoming object carries no knowledge of which machines triggered; copying
				// the stored set keeps those triggers across an edit.
				if (mine != null) {
					la.setTriggeredMachines(mine.getTriggeredMachines());
				}
			}
			
			all.put(rc.getID(), rc);
			
			if (rc instanceof ServerEvent)
				LoggingFramework.INSTANCE.getLogMappingRepository().update(
						(ServerEvent) rc);
			
			scheduleSaveInTenSeconds();
		}
	}

	/**
	 * Stores runtime state only: no clock bump and no log mapping change, so machines are not sent
	 * the alert again for this.
	 */
	public void updateState(LocatedAlert la) {
		synchronized (map_LOCK) {
			if (CentralDebugging.ALERT_REGISTRY)
				System.out.println("[AlertRegistry] Updating " + la.getName());
		
			all.put(la.getID(), la);
			scheduleSaveInTenSeconds();
		}
	}
	
	/**
	 * New located alerts get a fresh modified clock, so the next allocation round sends them out.
	 */
	public void add(ResourceContainer la) {
		synchronized (map_LOCK) {
			if (CentralDebugging.ALERT_REGISTRY)
				System.out.println("[AlertRegistry] Adding " + la.getName());

			if (la instanceof LocatedAlert) {
				((LocatedAlert) la).getAlert().updateModifiedClock(this);
			}

			all.put(la.getID(), la);
			
			if (la instanceof ServerEvent)
				LoggingFramework.INSTANCE.getLogMappingRepository().addMapping(
						(ServerEvent) la);

			scheduleSaveInTenSeconds();
		}
	}
	
	public ResourceContainer get(String id) {
		synchronized (map_LOCK) {
			return all.get(id);
		}
	}
	
	/**
	 * Passes 0, so every container is returned unless the registry clock itself is still 0, in
	 * which case the equality check below returns an empty list.
	 */
	public ArrayList<ResourceContainer> getAll() {
		return getAll(0);
	}
	
	/**
	 * Reads the map size without taking map_LOCK.
	 */
	public int size() {
		return all.size();
	}
	
	/**
	 * Returns the containers changed at or after logicalClock. Example: current clock 10, request
	 * 7 gives alerts modified at 7 or later plus every non-alert container; a request of 10 or
	 * more returns an empty list.
	 */
	public ArrayList<ResourceContainer> getAll(long logicalClock) {
		if (logicalClock > clock.getCurrentClock()) {
			if (CentralDebugging.PX_ALERT_ALLOCATIONS)
				System.out.println("[AlertsDB] ***Warning: clock requested was later than ours");
			return new ArrayList<ResourceContainer>();
		}
		
		if (logicalClock == clock.getCurrentClock())
			return new ArrayList<ResourceContainer>();
		
		if (CentralDebugging.PX_ALERT_ALLOCATIONS)
			System.out.println("[AlertsDB] Total " + all.size());
		
		Object[] alerts;
		
		// Only the snapshot is taken under the lock; filtering runs on the array so the lock is
		// held briefly.
		synchronized (map_LOCK) {
			alerts = all.values().toArray();
		}

		ArrayList<ResourceContainer> list = new ArrayList<ResourceContainer>();
		
		for (Object o : alerts) {
			ResourceContainer rc = (ResourceContainer) o;
			
			if (CentralDebugging.PX_ALERT_ALLOCATIONS)
				System.out.println("[AlertsDB] Checking " + rc + "...");
			
			if (rc instanceof LocatedAlert) {
				LocatedAlert la = (LocatedAlert) rc;
				if (la.getAlert().getModifiedClock() >= logicalClock ) {
					if (CentralDebugging.PX_ALERT_ALLOCATIONS)
						System.out.println("[AlertsDB] Adding");
						
					list.add(la);
				}
			} else {
				list.add(rc);
			}
		}
		
		return list;
	}
	
	/**
	 * Per-machine accumulator for one allocation round: the alerts to send, the machine's alert
	 * clock, and the sum of partial ID hashes of every alert targeting it.
	 */
	class MachineAlerts {
		long machineModtime = 0;
		ArrayList<Alert> alerts = new ArrayList<Alert>();
		long allhash;
	}
	
	/**
	 * Passed to the alert locations when they pick their target machines
	 */
	long allocationRound = 0;
	
	/**
	 * Keep track of how many machines have alerts successfully - this allows
	 * the size to be checked quickly for license counting
	 */
	private Object machineCount_LOCK = new Object();
	/**
	 * Number of distinct machines targeted by at least one active alert in the latest round,
	 * replaced at the end of each runAllocations.
	 */
	private int alertedMachineCount = 0;

	public int getAlertedMachineCount() {
		synchronized (machineCount_LOCK) { return alertedMachineCount; }
	}

	/**
	 * For each active, machine-located alert, finds its target machines among the online ones,
	 * queues the alert for machines whose alert clock is older, drops triggers on machines no
	 * longer targeted, then pushes the per-machine lists. Returns alert ID to target count, only
	 * for alerts that reached targeting.
	 */
	public HashMap<String, Integer> runAllocations(AlertAllocationListener listener) {
		if (CentralDebugging.PX_ALERT_ALLOCATIONS)
			System.out.println("[AlertsDB] Checking for Alert updates to be sent out to machines");
		
		// Captured once so every comparison and push in this round uses the same registry clock,
		// even if alerts change meanwhile.
		long modClock = clock.getCurrentClock();
		
		// Passed to getTargetMachines below so alert locations can tell one round from the next.
		allocationRound ++;
		
		Machine[] allMachines = listener.getMachineRegistry().getMachineNamesAdvanced();
		
		ArrayList<Machine> online = new ArrayList<Machine>();
		
		// Only machines that are available and support alerts can be targets or be sent empty
		// lists.
		for (Machine machine : allMachines) {
			if (machine.isAvailable() && machine.supportsAlerts())
				online.add(machine);
		}
		
		if (CentralDebugging.PX_ALERT_ALLOCATIONS)
			System.out.println("[AlertsDB] Allocation round " + allocationRound + ", " + online.size() + " online machines");
		
		HashMap<String, String> licensingMap = new HashMap<String, String>();
		HashMap<String, MachineAlerts> machineAlertsMap = new HashMap<String, AlertRegistry.MachineAlerts>();
		
		/*
		 * For every machine and alert, prep out all the triggers and 
		 * send them to the machines that need them...
		 */
		ArrayList<ResourceContainer> big = getAll();
		
		// The sort fixes the order in which alerts are appended to each machine's list.
		Collections.sort(big, new ResourceContainerComparator());
		
		HashMap<String, Integer> targetCounts = new HashMap<String, Integer>();

		if (CentralDebugging.PX_ALERT_ALLOCATIONS)
			System.out.println("[AlertsDB] " + big.size() + " alerts");
		
		for (ResourceContainer rc : big) {
			if (rc instanceof LocatedAlert == false)
				continue;
			
			LocatedAlert alert = (LocatedAlert) rc;
			
			// Server-located alerts are handled on the server and are never pushed to machines.
			AlertLocation aloc = alert.getLocation();
			
			/*
			 * If the alert is server located - do nothing.
			 */
			if (aloc.isServerLocated()) {
				if (CentralDebugging.PX_ALERT_ALLOCATIONS)
					System.out.println("[AlertsDB] " + alert + " is server located");
				continue;
			}
			
			/*
			 * If the alert is not active, remove it from all machines and
			 * update the machine...
			 */
			if (alert.isActive() == false) {
				if (CentralDebugging.PX_ALERT_ALLOCATIONS)
					System.out.println("[AlertsDB] " + alert + " is inactive");
				
				// Each machine this inactive alert had triggered is reset and told its new state;
				// a failure for one machine is logged and the loop goes on to the rest.
				for (String machineID : alert.getTriggeredMachines()) {
					/*
					 * Remove
					 */
					alert.forceRemoveTriggeredMachine(machineID);
					try {
						listener.getMachineRegistry().getMachineInfo(machineID).alertReset(alert.getID());
						listener.pushUpdatedMachineAlertState(machineID);
					} catch (Exception x) {
						System.out.println("Unable to un-trigger inactive alert for machine " + machineID);
					}
				}
				
				listener.pushUpdatedAlertState(alert);
				continue;
			}
			
			/*
			 * The alert is active. Grab the targets...
			 */
			String[] targetMachines = 
					alert.getLocation().getTargetMachines(
							listener.getMachineRegistry(), online, allocationRound);
			
			// Recorded before the hash and push work, so an alert with zero targets still appears
			// with count 0.
			targetCounts.put(alert.getID(), targetMachines.length);
			
			if (CentralDebugging.PX_ALERT_ALLOCATIONS)
				System.out.println("[AlertsDB] " + alert + " targets " + targetMachines.length + " machines");
			
			/*
			 * Determine the sum up of all the IDs - this determines if
			 * the list needs to be sent.
			 */
			long sha = 0;
			// The partial SHA-256 of the alert's ID is summed into each target machine's allhash;
			// since it is a sum, the order of alerts does not change the total, and an alert with
			// no targets adds nothing.
			if (targetMachines.length > 0) {
				try {
					sha = BCUtil.getPartialSha256of(
							alert.getAlert().getID().getBytes("ASCII"));
					if (CentralDebugging.PX_ALERT_HASHES)
						System.out.println("[AlertsDB] " + alert + " hash is " + sha);
				} catch (UnsupportedEncodingException e) {}
			}
			
			// Starts as every machine that has triggered this alert; each target removes itself,
			// so what remains are triggers on machines the alert no longer reaches.
			HashMap<String, String> unmatchedTriggers = new HashMap<String, String>();
			
			for (String id : alert.getTriggeredMachines())
				unmatchedTriggers.put(id, id);
			
			/*
			 * Go machine by machine...
			 */
			for (String machineID : targetMachines) {
				// Targets need not have triggered; removing an absent key does nothing.
				unmatchedTriggers.remove(machineID);
				
				/*
				 * Remember for licensing
				 */
				if (alert.isActive())
					licensingMap.put(machineID, machineID);
				
				/*
				 * Grab alert storage
				 */
				MachineAlerts maclerts = machineAlertsMap.get(machineID);
				// Created on first use, so only machines targeted by some alert get an entry; the
				// rest are handled in the final loop over online machines.
				if (maclerts == null) {
					maclerts = new MachineAlerts();
					
					machineAlertsMap.put(machineID, maclerts);
				}
				
				/*
				 * Add the hash to the machine's list so we can determine if it
				 * needs an update quickly
				 */
				maclerts.allhash += sha;
				
				if (CentralDebugging.PX_ALERT_HASHES)
					System.out.println("[AlertsDB] " + machineID + " hash is now " + maclerts.allhash);
				
				/* ===================================================================
				 *  UPDATE THE MACHINE WITH THE ALERT IF REQUIRED... 
				 * ================================================================= */
				
				/*
				 * Get the alert clock from the machine info. This is the last time
				 * we updated the machine's list of alerts.
				 */
				long machineModtime = listener.getAlertModtimeForMachine(machineID);
				
				// A machine clock above the registry's, for example after the registry reloads an
				// older saved clock, is reset to 0 so the machine is sent a full list.
				if (machineModtime > modClock) {
					// Machine clock is ahead of ours: reset it so the machine
					// gets the full list
					System.out.println("[AlertsDB] Resetting alert clock for " + machineID);
					
					machineModtime = 0;
					listener.resetAlertModtimeForMachine(machineID);
				}
				
				// Example with registry clock 20 and machine clock 15: an alert modified at 12 is
				// skipped, one modified at 15 or 18 is added. After a reset the machine clock is 0
				// and fullList becomes true when the list is sent.
				long alertModtime = alert.getAlert().getModifiedClock();
				maclerts.machineModtime = machineModtime;
				
				/*
				 * Check the alert clock vs the machine's alert clock to see if we need
				 * to add it to the machine's alert list. The alert is skipped only if
				 * it is older than the machine's clock and the machine clock is not
				 * ahead of the registry clock.
				 */
				if (alertModtime < machineModtime && machineModtime <= modClock) {
					if (CentralDebugging.PX_ALERT_ALLOCATIONS)
						System.out.println("[AlertsDB] Not adding " + alert + " to " + machineID + " (AlertMod=" + alertModtime + ", MachineMod=" + machineModtime + ", RegistryClock=" + modClock + ")");
				} else {
					/*
					 * Add
					 */
					maclerts.alerts.add(alert.getAlert());
					
					if (CentralDebugging.PX_ALERT_ALLOCATIONS)
						System.out.println("[AlertsDB] Adding " + alert + " to machine ID " + machineID);
				}
			}
			
			// Drops the stale triggers, saves through updateState without bumping the clock, and
			// notifies the listener so event mappings see the change.
			if (unmatchedTriggers.size() > 0) {
				/*
				 * These are machines that had triggered this alert, but are
				 * no longer applicable, remove them.
				 */
				Iterator<String> mustRemove = unmatchedTriggers.values().iterator();
				
				while (mustRemove.hasNext()) {
					String idRemove = mustRemove.next();
					
					alert.forceRemoveTriggeredMachine(idRemove);
				}
				
				/*
				 * Update alert disk state
				 */
				updateState(alert);
				
				/*
				 * Notify listeners so that Event Mappings can be notified
				 */
				listener.pushUpdatedAlertState(alert);
			}
		}

		// licensingMap holds each targeted machine once, so its size is a distinct-machine count.
		synchronized (machineCount_LOCK) {
			alertedMachineCount = licensingMap.size();
		}
		
		/*
		 * Finally, sift through the machines and send them the alert lists.
		 */
		Iterator<String> each = machineAlertsMap.keySet().iterator();
		
		while (each.hasNext()) {
			String machineID = each.next();
			
			MachineAlerts maclerts = machineAlertsMap.get(machineID);
			
			ArrayList<Alert> machineAlerts = maclerts.alerts;
			
			// A machine clock of 0 means the machine gets its complete list rather than changes
			// since its clock.
			boolean fullList = maclerts.machineModtime == 0;
			
			if (CentralDebugging.PX_ALERT_ALLOCATIONS)
				System.out.println("[AlertsDB] Machine ID " + machineID + " (aclock=" + maclerts.machineModtime + ") has " + machineAlerts.size() + " alerts to be updated");
			
			// Machines whose alerts were all up to date are sent nothing this round, even though
			// they have an entry.
			if (machineAlerts.size() > 0) {
				listener.pushAlertsToMachine(machineID, fullList, modClock,
						maclerts.allhash, machineAlerts);
			}
		}
		
		/*
		 * And tell the machines that need to be updated that they have no
		 * alerts...
		 */
		ArrayList<Alert> empty = new ArrayList<Alert>();
		
		// Online machines no alert targeted: any triggered alerts on them are cleared, and unless
		// their alert clock reads -99 they are sent an empty full list stamped -99 with hash 0.
		for (Machine machine : online) {
			String machineID = machine.getID();
			
			if (machineAlertsMap.containsKey(machineID))
				continue;
			
			long machineModtime = listener.getAlertModtimeForMachine(machineID);
			
			try {
				/*
				 * Clear this if triggered
				 */
				MachineInfo info = 
						listener.getMachineRegistry().getMachineInfo(machineID);
				
				// Errors while reading or clearing machine info are ignored so the empty-list push
				// below still happens.
				if (info.hasTriggeredAlerts()) {
					info.clearAllTriggers();
					listener.pushUpdatedMachineAlertState(machineID);
				}
			} catch (Exception x) {
			}
			
			if (machineModtime != -99) {
				if (CentralDebugging.PX_ALERT_ALLOCATIONS)
					System.out.println("[AlertsDB] Machine ID " + machineID + " (aclock=" + machineModtime + ") has no alerts and needs to be updated");
				listener.pushAlertsToMachine(machineID, true, -99, 0, empty);
			} else {
				if (CentralDebugging.PX_ALERT_ALLOCATIONS)
					System.out.println("[AlertsDB] Machine ID " + machineID + " (aclock=" + machineModtime + ") has no alerts, is up to date");
			}
		}
		
		// Alerts skipped as server-located or inactive have no entry here.
		return targetCounts;
	}
	
	/*
	 * ======================================================================
	 * DELAYED SAVE THREAD
	 * ====================================================================== 
	 */
	Object THREAD_LOCK = new Object();
	SaveThread saveThread;
	
	/**
	 * Many calls within the save thread's sleep collapse into one save, since each only sets a
	 * flag.
	 */
	public void scheduleSaveInTenSeconds() {
		initSaveThread();
		saveThread.requestSave();
	}
	
	/**
	 * Lazy start under THREAD_LOCK so concurrent first calls create a single thread.
	 */
	private void initSaveThread() {
		synchronized (THREAD_LOCK) {
			if (saveThread == null) {
				saveThread = new SaveThread();
				saveThread.start();
			}
		}
	}
	
	/**
	 * Daemon thread, so it does not keep the JVM running.
	 */
	private class SaveThread extends Thread {
		private volatile boolean requestSave = false;
		
		public SaveThread() {
			super("AlertsDB - Save Thread");
			setDaemon(true);
		}
		
		public void requestSave() {
			requestSave = true;
		}
		
		/**
		 * Wakes every ten seconds; a request is saved on the next wake, so at most about ten
		 * seconds after it is made. The flag is cleared before saving, so a request arriving
		 * during a save is picked up on the following wake.
		 */
		public void run() {
			while (true) {
				try { Thread.sleep(10000); } catch (InterruptedException e) { e.printStackTrace(); }
				
				if (requestSave) {
					requestSave = false;
					saveAllToDisk();
				}
			}
		}
	}
	
	/**
	 * Holds map_LOCK for the whole write, so no add, update or remove can change the map mid-save.
	 */
	private void saveAllToDisk() {
		long startTime = System.currentTimeMillis();
		
		synchronized (map_LOCK) {
			// Timing split: lockTime is the wait for map_LOCK, openTime the time until the stream
			// opened, totalTime the whole save.
			long lockTime = System.currentTimeMillis() - startTime;
			long openTime = -1;
			long totalTime = -1;
			
			if (all == null)
				return;
			
			try {
				// A directory at the file's path would block creating the file, so an empty one is
				// removed first.
				if (ALERTSDB.isDirectory())
					ALERTSDB.delete();
				
				if (DBDIR.exists() == false)
					DBDIR.mkdirs();
				
				// Layers from outside in: encryption, buffering, then the atomic file stream,
				// which is recovered by prepareForReading on load.
				RijndaelEncryptionStream fout = new RijndaelEncryptionStream(
						new BufferedOutputStream(new AtomicFileOutputStream(ALERTSDB)), "ALERTS_DB_KEY_PLACEHOLDER");
				
				openTime = System.currentTimeMillis() - startTime;
				
				try {
					// File layout: the global clock as a long, the entry count as an int, then one
					// message per entry, which loadAllFromDisk reads back in the same order.
					synchronized (clock.clock_LOCK) {
						StreamUtils.writeLong(fout, clock.globalClock);
					}
					
					StreamUtils.writeInt(fout, all.size());
					
					for (String id : all.keySet()) {
						ResourceContainer ra = all.get(id);
						
						if (ra == null)
							continue;
						
						Message m = ra.toMessage();
						
						if (CentralDebugging.PX_ALERT_SAVING_LOADING)
							System.out.println("[Alerts] Loaded alert:\n" + m.toPretty(PC.REFS));
						
						MessageUtils.writeMessageNoFlush(fout, m);
					}
					
					// Set to null after a clean close so the finally block does not close the
					// stream a second time.
					fout.close();
					fout = null;
				} finally {
					if (fout != null)
						try { fout.close(); } catch (Throwable e) {}
				}
			} catch (IOException ex) {
				// A failed save leaves the request flag cleared, so nothing is written again until
				// another change requests a save.
				System.out.println("[AlertsDB] WARNING: Unable to save alerts database to file.");
				ex.printStackTrace();
				return;
			}
			
			totalTime = System.currentTimeMillis() - startTime;
			
			System.out.println("[AlertsDB] Saved " + lockTime + "ms, " + openTime + "ms, " + totalTime + "ms");
		}
	}
	
	/**
	 * Replaces the map, the log mappings of server events and the clock with the file's contents;
	 * with no file the registry ends up empty.
	 */
	public void loadAllFromDisk() {
		synchronized (map_LOCK) {
			boolean resaveRequired = false;
			
			// clearAll re-enters map_LOCK, which is allowed because Java monitors are reentrant.
			if (all == null)
				all = new HashMap<String, ResourceContainer>();
			else
				clearAll();
			
			// The file is read only if both the directory and the file exist.
			if (DBDIR.exists() && ALERTSDB.exists()) {
				try {
					long start = System.currentTimeMillis();
					
					/*
					 * Let the atomic file stream recover from an interrupted
					 * write before the database is read.
					 */
					AtomicFileOutputStream.prepareForReading(ALERTSDB);
					
					RijndaelDecryptionStream fin = new RijndaelDecryptionStream(
							new BufferedInputStream(new FileInputStream(ALERTSDB)), "ALERTS_DB_KEY_PLACEHOLDER");
					
					try {
						// The clock is set directly from the file, not merged, so it returns to
						// the saved value.
						synchronized (clock.clock_LOCK) {
							clock.globalClock = StreamUtils.readLong(fin);
							System.out.println("[AlertsDB] Logical Clock " + clock.globalClock);
						}
						
						// If a read fails partway, the IOException ends the loop at the outer
						// handler and entries already loaded stay in the map.
						int size = StreamUtils.readInt(fin);
						
						for (int i = 0; i < size; i++) {
							Message m = MessageUtils.readMessage(fin);
							
							// A message that cannot become a container is logged and skipped; the
							// remaining entries still load.
							try {
								ResourceContainer rc = ResourceSerialiser.resourceContainerFromMessage(m);
								
								if (CentralDebugging.PX_ALERT_SAVING_LOADING)
									System.out.println("[Alerts] Loaded alert:\n" + m.toPretty(PC.REFS));
								
								// When the switch is on, duplicate IDs are rewritten and the file
								// is marked for an immediate resave so the new IDs persist.
								if (Switches.SH_1531_ALERT_ID_DUPLICATES_FIX) {
									if (rc instanceof LocatedAlert) {
										/*
										 * This switch in here is for the ID duplicates 
										 * issue
										 */
										LocatedAlert la = (LocatedAlert) rc;
										boolean saveRequired = ensureAlertHasUniqueIDs(la);
										
										resaveRequired = resaveRequired || saveRequired;
									}
								}
								
								all.put(rc.getID(), rc);

								if (rc instanceof ServerEvent)
									LoggingFramework.INSTANCE.getLogMappingRepository().addMapping((ServerEvent) rc);
							} catch (Exception x) {
								System.out.println("[Alerts] ***Warning, failed to load alert " + m);
							}
						}
						
						System.out.println("[AlertsDB] Loaded " + size + " alerts. Took " + (System.currentTimeMillis() - start) + "ms");
					} finally {
						try { fin.close(); } catch (Throwable e) {}
					}
				} catch (IOException ex) {
					System.out.println("[AlertsDB] WARNING: Unable to process alerts database file, even though it exists (" + ALERTSDB.getAbsolutePath() + ")");
					ex.printStackTrace();
				}
			}
			
			// Saves synchronously while still holding map_LOCK instead of waiting for the save
			// thread.
			if (resaveRequired) {
				System.out.println("[AlertRegistry] A resave has been requested. Perfoming the save now.");
				saveAllToDisk();
			}
		}
		
		System.out.println("[AlertsDB] " + all.size() + " alerts loaded.");
		
		// The sample alerts go through add, so they get clock stamps and a scheduled save.
		if (TESTING) {
			all.clear();
			
			CPUThreshold cpuHigh = new CPUThreshold();
			cpuHigh.setName("CPU High");
			cpuHigh.setTriggerPercent(75);
			cpuHigh.setTriggerOnOver(true);
			
			CPUThreshold cpuLow = new CPUThreshold();
			cpuLow.setName("CPU Low");
			cpuLow.setTriggerOnOver(false);
			cpuLow.setTriggerPercent(50);
			
			BasicAlert simple = new BasicAlert();
			simple.setName("CPU Alert");
			
			add(new LocatedAlert(cpuHigh, new AllMachinesAloc()));
			add(new LocatedAlert(cpuLow, new AllMachinesAloc()));
			add(new LocatedAlert(simple, new AllMachinesAloc()));
		}
	}
	
	/**
	 * This is a supplemental run after an alert is loaded from disk to ensure that 
	 * it has unique IDs on all triggers and resets.
	 * 
	 * @param la the located alert
	 * @return <code>true</code> if changes were made
	 */
	public static boolean ensureAlertHasUniqueIDs(LocatedAlert la) {
		// Collects IDs in order: the located alert's ID, then every trigger, then every reset.
		// Example: located ID A with triggers [[X, X]] keeps the first X, replaces the second with
		// a clone under a new ID, and returns true.
		boolean changed = false;
		
		ArrayList<String> ids = new ArrayList<String>();
		
		ids.add(la.getID());
		
		/*
		 * Check the condition of the alert...
		 */
		if (la.getAlert() instanceof BasicAlert) {
			// Only BasicAlert holds trigger and reset lists; any other alert type is returned
			// unchanged with false.
			BasicAlert ba = (BasicAlert) la.getAlert();
			
			ArrayList<ArrayList<Alert>> triggers = ba.getTriggers();
			
			for (ArrayList<Alert> alertList : triggers) {
				for (int i=0; i < alertList.size(); i++) {
					Alert trigger = alertList.get(i);
					// The replacement is written back into the same list slot, changing the alert
					// in place, and its new ID joins the seen set.
					if (ids.contains(trigger.getID())) {
						System.out.println("[AlertRegistry] [SH1531] Warning: duplicate IDs found");
						trigger = trigger.cloneWithNewID();
						alertList.set(i, trigger);
						changed = true;
					}
					
					ids.add(trigger.getID());
				}
			}
			
			// Resets share the same seen set, so a reset reusing a trigger's ID is also given a
			// new ID.
			ArrayList<ArrayList<Alert>> resets = ba.getResets();
			
			for (ArrayList<Alert> alertList : resets) {
				for (int i=0; i < alertList.size(); i++) {
					Alert trigger = alertList.get(i);
					if (ids.contains(trigger.getID())) {
						System.out.println("[AlertRegistry] [SH1531] Warning: duplicate IDs found");
						trigger = trigger.cloneWithNewID();
						alertList.set(i, trigger);
						changed = true;
					}
					
					ids.add(trigger.getID());
				}
			}
			
			// Both branches return the flag, which stays false when no duplicate was found.
			return changed;
		} else {
			return changed;
		}
	}
}
