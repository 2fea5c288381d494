/*
 * Keeps, for each string key, a list of numeric session IDs with a reference count per ID. add
 * inserts an ID with count 1 or increments an existing one. remove decrements and drops the ID at
 * zero and the key once its list is empty. exists reports whether the ID is listed, and these
 * three and removeAll all lock the map. The constructor starts a thread that every twelve hours
 * logs the number of keys, the total entries and the sum of counts.
 */
package com.syrorio.shelp.proxy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class SessionIDRepository {
	
	/**
	 * Raw map from a String key to a LinkedList of SessionIDSempahore entries.
	 */
	private HashMap keyToLinkedList = new HashMap();
	
	/**
	 * Reference count for a session ID registered under a key.
	 */
	class SessionIDSempahore {
		private int count = 0;
		private long sessionID = 0;
		
		/**
		 * Starts at 1 because creating the entry is the first add; LOCK is declared after this
		 * constructor, but field initializers run before its body, so it is set when increment is
		 * called.
		 */
		public SessionIDSempahore(long sessionID) {
			this.sessionID = sessionID;
			// Assume count of 1!
			increment();
		}
		
		private Object LOCK = new Object();
		
		public int increment() {
			synchronized(LOCK) {
				count++;
				return count;
			}
		}
		
		public int decrement() {
			synchronized(LOCK) {
				count--;
				return count;
			}
		}
		
		public long getSessionID() {
			return sessionID;
		}
	}
	
	public SessionIDRepository() {
		new Thread("SessionIDRepository") {
			public void run() {
				while(true) {
					try {
						// 1000*60*60*12 = 43,200,000 ms, twelve hours; an interrupt is printed and
						// the loop goes on.
						Thread.sleep(1000*60*60*12);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					Iterator it = keyToLinkedList.keySet().iterator();
					int totalEntries = 0;
					int totalSessions = 0;
					while (it.hasNext()) {
						String key = (String)it.next();
						LinkedList list = (LinkedList)keyToLinkedList.get(key);
						if (list != null) {
							totalEntries += list.size();
							for (int i=0; i<list.size(); i++) {
								SessionIDSempahore sids = (SessionIDSempahore)list.get(i);
								totalSessions += sids.count;
							}
						}
						
					}
					System.out.println("[SessionIDRepository] size="+keyToLinkedList.size() + "(totalEntries="+totalEntries+",totalSessions="+totalSessions+")");
					
				}
			}
		}.start();
		
		
	}
	
	/**
	 * add(k, 5) twice gives one entry with count 2, and two later remove(k, 5) calls drop the
	 * entry and then the key k.
	 */
	public void add(String key, long sessionID) {
		synchronized(keyToLinkedList) {
			LinkedList list = (LinkedList)keyToLinkedList.get(key);
			
			if (list == null) {
				list = new LinkedList();
				keyToLinkedList.put(key, list);
			}
			for (int i=0; i<list.size(); i++) {
				
				SessionIDSempahore sids = (SessionIDSempahore)list.get(i);
				if (sids != null) {
					if (sids.sessionID == sessionID) {
						// this session already exists! Increment count...
						sids.increment();
						return;
					}
				}
			}
			
			SessionIDSempahore sids = new SessionIDSempahore(sessionID);
			list.add(sids);
		}
		
	}
	
	/**
	 * Discards the key's entries whatever their counts.
	 */
	public void removeAll(String key) {
		synchronized(keyToLinkedList) {
			keyToLinkedList.remove(key); 
		}
	}
	
	/**
	 * An unknown key or ID is ignored.
	 */
	public void remove(String key, long sessionID) {
		synchronized(keyToLinkedList) {
			LinkedList list = (LinkedList)keyToLinkedList.get(key);
			
			if (list == null) {
				return;
			}
			
			for (int i=0; i<list.size(); i++) {
				
				SessionIDSempahore sids = (SessionIDSempahore)list.get(i);
				if (sids != null) {
					if (sids.sessionID == sessionID) {
						// Decrement count and drop the entry once it is no longer referenced
						int newValue = sids.decrement();
						if (newValue == 0) {
							list.remove(sids);
							if (list.size() == 0) {
								keyToLinkedList.remove(key);
							}
						}
						
						return;
					}
				}
			}
		}
	}
	
	/**
	 * True for any listed entry, whatever its count.
	 */
	public boolean exists(String key, long sessionID) {
		synchronized(keyToLinkedList) {
			LinkedList list = (LinkedList)keyToLinkedList.get(key);
			if (list == null) {
				return false;
			}
			for (int i=0; i<list.size(); i++) {
				
				SessionIDSempahore sids = (SessionIDSempahore)list.get(i);
				if (sids != null) {
					if (sids.sessionID == sessionID) {
						return true;
					}
				}
			}
			
			return false;
		}
	}
	
}
