/*
 * Polls one or more root directories on a background thread and builds an ordered log of add,
 * change and delete events. Each pass walks the roots recursively and compares every path with the
 * latest map of last-seen GFiles. It then checks that map for paths that no longer exist. The
 * pass's events are gathered in sliceEvents, sorted, numbered from an increasing counter, appended
 * to allEvents under its lock, and the listener is notified. getEvents returns everything after a
 * given event number, while notifyFileCreated and notifyFileDeleted update latest so a later pass
 * does not report those changes.
 */
package com.syrorio.shelp.mdupload.fs.journal;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.shelp.mdupload.fs.FSConstants;
import com.syrorio.shelp.mdupload.fs.GFile;
import com.syrorio.shelp.mdupload.fs.LocalFS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.files.FileUtil;

public class FSJournal {

	LocalFS fs;
	long logicalClock = 0;
	long listStart = 0;
	
	Object allEvents_LOCK = new Object();
	/**
	 * Only ever appended to, in ascending eventNum order, which getEvents relies on to stop its
	 * scan early.
	 */
	ArrayList<FSEvent> allEvents = new ArrayList<FSEvent>();
	/**
	 * Events found in the current pass; cleared at the start of each pass by the journaling
	 * thread.
	 */
	ArrayList<FSEvent> sliceEvents = new ArrayList<FSEvent>();
	/**
	 * Maps each path to the GFile last seen there. A missing key makes the next scan report an
	 * ADD, and a different lastmodified on a known file makes it report a CHANGE.
	 */
	Map<String,GFile> latest = Collections.synchronizedMap(new HashMap<String,GFile>());
	FSJournalListener listener;
	
	File[] track;
	JournalingThread journaler;
	
	public FSJournal(LocalFS fs, File track){
		this(fs, new File[]{track});
	}
	
	/**
	 * The journaling thread starts at once, so the first pass may finish before registerListener
	 * is called; its events are still stored in allEvents.
	 */
	public FSJournal(LocalFS fs, File[] track){
		this.fs = fs;
		this.track = track;
		this.journaler = new JournalingThread();
		journaler.start();
	}
	
	public void registerListener(FSJournalListener listener){
		this.listener = listener;
	}
	
	long lastSlept = -1;
	
	void initSpeed(){
		lastSlept = System.currentTimeMillis();
	}
	
	/**
	 * Throttles scanning. Once more than JOURNAL_ACTIVE_MS have passed since the last rest, the
	 * thread sleeps JOURNAL_INACTIVE_MS and restarts the interval, so a large tree is walked in
	 * bursts.
	 */
	void checkSpeed(){
		long t = SafeClock.currentTimeMillis();
		long diff = t - lastSlept;
		if (diff > FSConstants.JOURNAL_ACTIVE_MS){
			try {
				Thread.sleep(FSConstants.JOURNAL_INACTIVE_MS);
			} catch (Exception e){
				
			}
			initSpeed();
		}
	}
	
	/**
	 * Post-increment, so the first event gets 0. A caller passing -1 to getEvents therefore
	 * receives every event.
	 */
	long getNextLogicalClock(){
		return logicalClock++;
	}
	
	/**
	 * Files use their modification time and directories use the current wall-clock time; this
	 * value becomes the event's clock.
	 */
	long getNextClock(GFile file){
		if (file.dir) return System.currentTimeMillis();
		return file.lastmodified;
	}
	
	long getCurrentClock(){
		return System.currentTimeMillis();
	}
	
	/**
	 * Records one path and, for a directory, recurses into every child. An unknown path yields an
	 * ADD and is remembered. A known file yields a CHANGE only when its lastmodified differs, and
	 * directories never yield a CHANGE. Symlinks are skipped entirely, so nothing beneath a linked
	 * directory is journaled.
	 */
	void journal(File f){
		checkSpeed();
		try {
			if (FileUtil.isSymlink(f)){
				if (CentralDebugging.FS_JOURNALING_VERBOSE){
					System.out.println("[FSJournal] ignoring symlink "+f);
				}
				return;
			}
			if (CentralDebugging.FS_JOURNALING_VERBOSE){
				System.out.println("[FSJournal] journaling "+f);
			}
			GFile gf = LocalFS.getFile(f);
			GFile lf = latest.get(gf.path());
			if (lf == null){
				sliceEvents.add(new FSEvent(FSEvent.TYPE_ADD, gf, getNextClock(gf)));
				latest.put(gf.path(), gf);
			}
			if (gf.dir){
				// listFiles returns null when the directory cannot be read or no longer exists;
				// such a directory is then skipped.
				File[] all = new File(gf.path()).listFiles();
				if (all != null){
					for (int i = 0 ; i < all.length ; i++){
						journal(all[i]);
					}
				}
			} else {
				// For example, a known file stored with lastmodified 1000 that now reads 1500 gets
				// a CHANGE stamped 1500, and latest is updated so the next pass stays quiet.
				if (lf != null && gf.lastmodified != lf.lastmodified){
					sliceEvents.add(new FSEvent(FSEvent.TYPE_CHANGE, gf, getNextClock(gf)));
					latest.put(gf.path(), gf);
				} 
			}
		} catch (IOException x){
			x.printStackTrace();
		}
	}
	
	/**
	 * Runs after the walk: any remembered path that no longer exists yields a DELETE and is
	 * forgotten. Iterating over a snapshot array lets latest be changed inside the loop.
	 */
	void journalDeletes(){
		Object[] all = latest.values().toArray();
		for (int i = 0 ; i < all.length ; i++){
			checkSpeed();
			GFile gf = (GFile)all[i];
			if (CentralDebugging.FS_JOURNALING_VERBOSE){
				System.out.println("[FSJournal] journaling deletion of "+gf.path());
			}
			if (!new File(gf.path()).exists()){
				sliceEvents.add(new FSEvent(FSEvent.TYPE_DELETE, gf, getNextClock(gf)));
				latest.remove(gf.path());
			}
		}
	}
	
	/**
	 * remote immediate file creation notice, used to keep the local map up to date
	 */
	public void notifyFileCreated(GFile file){
		// Reads the file again from local disk instead of storing the given GFile, so the next
		// pass compares against the local lastmodified and reports no ADD or CHANGE for it.
		try {
			GFile gf = LocalFS.getFile(new File(file.path()));
			latest.put(gf.path(), gf);
		} catch (IOException x){
			x.printStackTrace();
		}
	}
	
	/**
	 * remote immediate file deletion notice, used to keep the local map up to date
	 */
	public void notifyFileDeleted(GFile gfile){
		// With the path removed from latest, the next pass reports no DELETE; if the file still
		// exists, that pass reports it as an ADD instead.
		latest.remove(gfile.path());
	}
	
	/**
	 * Scans sliceEvents backwards for moves. It first gathers the trailing run of file DELETE
	 * events, keyed by size and name. It then walks earlier events, and when an ADD matches a
	 * gathered delete at a different path, it replaces both events with a MOVE from the old file
	 * and a CHANGE on the new one, appended at the end.
	 */
	void collapseMoves(){
		HashMap<String,FSEvent> pots = new HashMap<String,FSEvent>();
		boolean gathering = true;
		for (int i = sliceEvents.size()-1 ; i >= 0 ; i--){
			FSEvent event = sliceEvents.get(i);
			if (gathering){
				if (event.type == FSEvent.TYPE_DELETE){
					GFile del = event.file;
					if (!event.file.dir){
						// For example, a 2048-byte file a.txt is keyed "2048---a.txt". Two
						// trailing deletes with the same size and name share a key, and the
						// earlier one overwrites the later one.
						pots.put(del.size+"---"+del.name, event);
					}
				} else {
					gathering = false;
				}
			} else {
				// Stops once nothing is left to match, or at the first DELETE or MOVE before the
				// trailing run, so only ADDs after that point are paired.
				if (pots.size() == 0){
					return;
				}
				if (event.type == FSEvent.TYPE_DELETE){
					return;
				}
				if (event.type == FSEvent.TYPE_MOVE){
					return;
				}
				if (event.type == FSEvent.TYPE_ADD){
					GFile nf = event.file;
					FSEvent eDel = pots.remove(nf.size+"---"+nf.name);
					if (eDel != null){
						GFile del = eDel.file;
						if (del.path().equals(nf.path())) continue;
						// move occurred
						System.out.println(del+" moved to "+nf+"?");
						FSEvent move = new FSEvent(FSEvent.TYPE_MOVE, nf, getNextClock(nf), del);
						FSEvent change = new FSEvent(FSEvent.TYPE_CHANGE, nf, getNextClock(nf));
						
						FSEvent fe;
						int createIndex = i;
						int deleteIndex = -1;
						
						// The matched delete belongs to the trailing run and so sits after index
						// i. Removing it first leaves createIndex still pointing at the ADD.
						for (int z = sliceEvents.size()-1 ; z >= i ; z--){
							if (eDel == sliceEvents.get(z)){
								deleteIndex = z;
							}
						}
						fe = sliceEvents.remove(deleteIndex);
						fe = sliceEvents.remove(createIndex);
						i--;
						
						sliceEvents.add(move);
						sliceEvents.add(change);
						
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns, in order, every event whose eventNum is greater than latestKnownEvent. The backward
	 * scan stops at the first event already known. For example, with events numbered 0 to 9 and
	 * latestKnownEvent 6, i ends at index 7 and events 7, 8 and 9 are returned. If nothing is
	 * newer, i stays at the size and the list is empty.
	 */
	public List<FSEvent> getEvents(long latestKnownEvent){
		ArrayList<FSEvent> slice = new ArrayList<FSEvent>(); 
		int i = allEvents.size();
		synchronized(allEvents_LOCK){
			for (int i1 = allEvents.size()-1 ; i1 >= 0 ; i1--){
				FSEvent fe = allEvents.get(i1);
				if (latestKnownEvent >= fe.eventNum) break;
				i = i1;
			}
		}
		for (; i < allEvents.size() ; i++){
			slice.add(allEvents.get(i));
		}
		return slice;
	}
	
	/**
	 * The flag is checked only at the top of each pass, so a pass in progress and its following
	 * sleep finish first.
	 */
	public void stopJournaling(){
		this.stop = true;
	}
	
	boolean stop = false;
	
	class JournalingThread extends Thread {
		public void run(){
			initSpeed();
			while (!stop){
				sliceEvents.clear();
				if (CentralDebugging.FS_JOURNALING_VERBOSE){
					System.out.println("[FSJournal] journaling roots");
				}
				for (int i = 0 ; i < track.length ; i++){
					journal(track[i]);
				}
				if (CentralDebugging.FS_JOURNALING_VERBOSE){
					System.out.println("[FSJournal] journaling deletes");
				}
				FSJournal.this.journalDeletes();
				if (CentralDebugging.FS_JOURNALING_CHANGES){
					System.out.println("[FSJournal] printing changes");
					for (int i = 0 ; i < sliceEvents.size() ; i++){
						FSEvent event = sliceEvents.get(i);
						System.out.println(event);
					}
				}
				// Sorting comes before numbering, so eventNum rises along the sorted order. Events
				// reach allEvents only after they are numbered, which getEvents depends on.
				Collections.sort(sliceEvents, new FSEventComparator());
				for (FSEvent fe : sliceEvents){
					fe.eventNum = getNextLogicalClock();
				}
				synchronized(allEvents_LOCK){
					allEvents.addAll(sliceEvents);
				}
				// The listener is notified only when the pass produced at least one event.
				if (sliceEvents.size() > 0 && listener != null){
					listener.newEventsReady();
				}
				try {
					if (CentralDebugging.FS_JOURNALING_VERBOSE){
						System.out.println("[FSJournal] sleeping");
					}
					Thread.sleep(FSConstants.JOURNAL_SCAN_SLEEP);
				} catch (Exception x){
					x.printStackTrace();
				}
			}
		}
	}
	
	public static void main(String args[]) throws Exception {
		new FSJournal(new LocalFS(), new File[]{new File("/Users/someuser/Desktop")});
	}
}
