/*
 * Keeps one FIFO queue of objects per key, and lets readers block until an object for their key
 * arrives. A hand-made semaphore (sem_val, starting at 1) serialises every access to map; each
 * public method takes it through general_LOCK and gives it back through general_RELEASE. put hands
 * an object straight to the oldest waiting reader, or queues it when no reader waits. get takes a
 * queued object, or registers an ObjRecipient and waits on it until put fills it or the timeout
 * passes. When enabled by setUseTimeout and the switch, idle keys are purged during lookups.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import utils.switches.Switches;

public class BlockingByteInputStreamHashMap {
	
	/**
	 * Both stay -1 until setUseTimeout is called, which keeps doMaintenance from doing anything.
	 */
	private int CHECK_MINS = -1;
	private int TIMEOUT_MINS = -1;
	public void setUseTimeout(int maxTimeoutMinutes, int checkEveryXMinutes){
		TIMEOUT_MINS = maxTimeoutMinutes;
		CHECK_MINS = checkEveryXMinutes;
	}
	/**
	 * Keys whose idle entries maintenance never removes.
	 */
	ArrayList<Object> keepOpen = new ArrayList<Object>();
	public void keepOpen(Object key){
		try{
			general_LOCK();
			keepOpen.add(key);
			general_RELEASE();
		}catch(Exception x){
			// If waiting for the semaphore is interrupted, the key is still added, without holding
			// it.
			keepOpen.add(key);
		}
	}
	
	/**
	 * Delays the first maintenance pass to about 10 s after construction.
	 */
	private long nextCheck = SafeClock.currentTimeMillis() + 10000L;
	
	private Object sem_LOCK = new Object();
	private int sem_val = 1;
	/**
	 * Counting semaphore with one permit: a caller that drives sem_val below zero waits on
	 * sem_LOCK; if interrupted, it restores the count before rethrowing.
	 */
	private void general_LOCK() throws InterruptedException{
		synchronized(sem_LOCK){
			sem_val--;
			if(sem_val<0){
				try{
					sem_LOCK.wait();
				}catch(InterruptedException x){
					sem_val++;
					throw x;
				}
			}
		}
	}
	/**
	 * Caps the count at 1 so extra releases add no permits, and wakes one waiter only while
	 * callers are still queued (count at or below 0).
	 */
	private void general_RELEASE(){
		synchronized(sem_LOCK){
			sem_val++;
			if(sem_val>1)
				sem_val = 1;
			
			if(sem_val<=0)
				sem_LOCK.notify();
		}	
	}
		
	public HashMap map = new HashMap();

	/**
	 * Gathers the queued, undelivered objects of all keys into one list; waiting readers
	 * contribute nothing.
	 */
	public ArrayList getDataAsList() throws Exception{
		
		general_LOCK();
			ArrayList stuff = new ArrayList();
			Iterator it = map.values().iterator();
			InfiniteLoop il = new InfiniteLoop();
			while(it.hasNext()){
				il.LOOP();
				ObjLock lock = (ObjLock)it.next();
				stuff.addAll(lock.messages);
			}		
		general_RELEASE();
		
		return stuff;
	}
	
	
	private void deleteLock(Object key){
		map.remove(key);
	}
	/**
	 * Callers must hold the semaphore. It creates the entry on first use and restamps lastUsed on
	 * every lookup, which is what maintenance measures idleness by.
	 */
	private ObjLock fetchLockFor(Object key){
		
		if(Switches.SH_1582_blockingByteInputStreamHashMapCleanup)
			doMaintenance();

		ObjLock notifier = (ObjLock)map.get(key);
		if(notifier == null){
			notifier = new ObjLock();
			notifier.lastUsed = SafeClock.currentTimeMillis();
			map.put(key,notifier);
		}else{
			notifier.lastUsed = SafeClock.currentTimeMillis();
		}
		return notifier;
	}
	/**
	 * Looking up through fetchLockFor refreshes lastUsed. Once both lists are empty, the entry is
	 * dropped.
	 */
	private void deleteRecipient(ObjRecipient recipient){
		Object key = recipient.key;
		ObjLock tmp = fetchLockFor(key);
		tmp.recipients.remove(recipient);
		if(tmp.isEmpty())
			deleteLock(key);
	}
	/**
	 * A key with waiting readers has an empty queue, so it reports 0. The lookup creates an entry
	 * for an unknown key.
	 */
	public long getBuffered(String fromAddress) throws InterruptedException{
		
		general_LOCK();
			
			ObjLock notifier = fetchLockFor(fromAddress);
			long size = (notifier.recipients.size() > 0) ? 0 : notifier.messages.size();
			
		general_RELEASE();
		
		return size;
	}
	
	/**
	 * Returns 0 when the object went straight to a reader; otherwise it returns the queue length
	 * after adding, e.g. 3 for the third unclaimed object.
	 */
	public long put(String fromAddress, Object object) throws InterruptedException{
		
		general_LOCK();
			
			ObjLock notifier = fetchLockFor(fromAddress);
			if(notifier.recipients.size() > 0){
				ObjRecipient recipient = (ObjRecipient)notifier.recipients.getFirst();
				// The reader keeps this monitor until it is inside wait, so taking it here
				// guarantees that the notify below reaches a reader that is already waiting.
				synchronized(recipient){
					recipient.value = object;
					deleteRecipient(recipient);
				// The semaphore is released before notifying, so the woken reader can take it
				// again right away to check its value.
				general_RELEASE();									
					recipient.notify();
				}
				return 0;
			}else{
				notifier.messages.addLast(object);
				long size = notifier.messages.size();
			general_RELEASE();
				return size;
			}
	}
	
	/**
	 * A timeout of 0 waits with no limit, as Object.wait(0) does.
	 */
	public Object get(String fromAddress) throws InterruptedException{
		return get(fromAddress,0L);
	}
	
	/**
	 * Throws InterruptedException both when the thread is interrupted and when the timeout passes
	 * without an object.
	 */
	public Object get(String fromAddress, long timeout) throws InterruptedException{
		
		ObjRecipient recipient = new ObjRecipient();
		recipient.key = fromAddress;
		recipient.value = null;
		
		ObjLock lock;
		boolean timed_out = false;
		
		general_LOCK();
			lock = fetchLockFor(fromAddress);
			
			// A reader registers only when nothing is queued, and put queues only when no reader
			// waits, so at most one of the two lists holds items at a time.
			if(lock.messages.size() > 0){
				recipient.value = lock.messages.removeFirst();
				if(lock.isEmpty())
					deleteLock(fromAddress);
			}
			
		if(recipient.value == null){
			try{
				// The recipient's monitor is taken before registering and releasing the semaphore;
				// this closes the gap in which a put could notify before this thread waits.
				synchronized(recipient){
					lock = fetchLockFor(fromAddress);
					lock.recipients.add(recipient);
				general_RELEASE();
					recipient.wait(timeout);
				}
			}catch(InterruptedException x){
			// On interruption, the recipient is unregistered so that a later put does not hand it
			// an object nobody reads.
			general_LOCK();
				synchronized(recipient){
					// remove the recipient
					deleteRecipient(recipient);
				}
			general_RELEASE();
			throw x;
			}
			
			// A null value after waking means no put filled it, which is treated as a timeout, and
			// the recipient is unregistered.
			general_LOCK();
			synchronized(recipient){
				if(recipient.value == null){
					timed_out = true;
					deleteRecipient(recipient);
				}
			}
			general_RELEASE();
		}else{
			general_RELEASE();
		}

		
		if(timed_out)
			throw new InterruptedException("Timed out ("+timeout+"ms)");
		
		return recipient.value;
	}

	/**
	 * Runs at most once per CHECK_MINS, first about 10 s after construction. It removes entries
	 * idle for more than TIMEOUT_MINS unless kept open or with readers waiting, discarding their
	 * queued messages. Errors
	 * are printed so put and get carry on.
	 */
	private void doMaintenance(){
		if(CHECK_MINS == -1)
			return;
		try{
			long now = SafeClock.currentTimeMillis();
			if(now > nextCheck){
				// Minutes are turned into milliseconds with int arithmetic, e.g. 5 becomes 300000.
				nextCheck = now + (CHECK_MINS * 60 * 1000);

				// The keys are copied first so that removing entries in the loop does not disturb
				// the iteration.
				Object[] objs = map.keySet().toArray();
				if(Switches.SH_1582_blockingByteInputStreamHashMapCleanupDebugging)
					System.out.println("[NodeBBIN] "+objs.length+" total entries");
				
				for(Object key : objs){
					
					ObjLock lock = (ObjLock)map.get(key);
					if(lock == null)
						continue;
					
					if(Switches.SH_1582_blockingByteInputStreamHashMapCleanupDebugging)
						System.out.println("[NodeBBIN] Listed: "+key+" - "+lock.recipients.size()+" recs, "+lock.messages.size()+" msgs, used: "+(now - lock.lastUsed)+"ms");
					
					if(now - lock.lastUsed > TIMEOUT_MINS * 60 * 1000){
						// Entries with waiting readers are always kept, whatever their age.
						boolean ignore = lock.recipients.size() > 0;
						for(Object keepOpenItem : keepOpen){
							if(keepOpenItem == null || key == null)
								continue;
							if(keepOpenItem.equals(key)){
								ignore = true;
								break;
							}
						}
						
						if(!ignore){
							// remove the FIFO "map". Any later attempt to use this key will simply create a new FIFO.
							map.remove(key);
							
							if(Switches.SH_1582_blockingByteInputStreamHashMapCleanupDebugging)
								System.out.println("[NodeBBIN] Cleared BBIN "+key+" ("+lock.messages.size()+" msg)");

							lock.messages.clear();
							lock.recipients.clear();
						}else{
							if(Switches.SH_1582_blockingByteInputStreamHashMapCleanupDebugging)
								System.out.println("[NodeBBIN] Ignoring permanent BBIN "+key+" ("+lock.messages.size()+" msg)");
						}
					}
				}				
			}	
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * One waiting reader: put stores the delivered object in value, and key locates its entry when
	 * it is removed.
	 */
	class ObjRecipient{
		Object key;
		Object value;
	}
	
	/**
	 * Per-key state: lastUsed for maintenance, a FIFO of undelivered objects and a FIFO of waiting
	 * readers.
	 */
	class ObjLock{
		long lastUsed;
		LinkedList messages = new LinkedList();
		LinkedList recipients = new LinkedList();		
		public boolean isEmpty(){
			if(messages.size() == 0 && recipients.size() == 0){
				return true;
			}else return false;
		}
	}
}
