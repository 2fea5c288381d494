/*
 * Keeps a local and a remote directory tree in step on a background thread by replaying each
 * side's journal events on the other side. Each pass fetches events after the last applied numbers
 * from both file systems, flags the remote ones, merges and sorts them with FSEventComparator,
 * then creates, copies or deletes the matching file on the opposite side and reports the change to
 * that side's journal. The event numbers advance only when a whole pass finishes without an
 * IOException. Between passes the thread waits up to SYNC_WAIT, and newEventsReady, which LocalFS
 * calls once registered in the constructor, ends that wait early; setting stop ends the loop after
 * the current pass.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;
import com.syrorio.shelp.mdupload.fs.journal.FSEventComparator;
import com.syrorio.shelp.mdupload.fs.journal.FSJournalListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FSSync extends Thread implements FSJournalListener{
GenericFS locFS;
GFile locDir;
GenericFS remFS;
GFile remDir;
boolean stop = false;

public FSSync( GenericFS locFS, GFile locFile, GenericFS remFS, GFile remFile ) {
	this.locFS = locFS;
	this.locDir = locFile;
	
	this.remFS = remFS;
	this.remDir = remFile;
	
	if (locFS instanceof LocalFS)
		((LocalFS)locFS).registerJournalListener(locDir, this);
	
}

private static boolean isInside(GFile base, GFile child) throws IOException {
	// Canonical paths resolve ".." and links, and the trailing separator keeps base /a from
	// matching /ab, while /a/../b resolves to /b and is rejected.
	String basePath = new File(base.path()).getCanonicalPath();
	String childPath = new File(child.path()).getCanonicalPath();
	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	return childPath.equals(basePath) || childPath.startsWith(prefix);
}

Object sleep_LOCK= new Object();
/**
 * Set under sleep_LOCK and checked before each wait in run, so an event that arrives while a pass
 * is still applying ends the next wait at once.
 */
boolean sync_now = false;
public void newEventsReady(){
	synchronized (sleep_LOCK) {
		sync_now = true;
		sleep_LOCK.notifyAll();
	}
}

void download(File local, GFile remote) throws IOException{
	File dir = local.getParentFile();
	
	if (!dir.exists()) dir.mkdirs();
	
	OutputStream target = new BufferedOutputStream(new FileOutputStream(local));

	
	try {
	// Reads up to remote.size as recorded in the GFile; for a size of 400000 it reads at offsets
	// 0, 150000 and 300000, writing whatever each reply holds.
	for (long z=0; z<remote.size; z+=FSConstants.FILE_DOWNLOAD_CHUNK){
		
		byte[] dat = remFS.readFileChunk(remote, z, FSConstants.FILE_DOWNLOAD_CHUNK);
		System.out.println("[FSPane] Downloading +"+dat.length);
		target.write(dat);
		
		
	}
	
	} finally {
	// Close the file
	try {
		remFS.closeFile(remote);
	} finally {
		// The nested finally closes the local stream even when closeFile throws.
		target.close();
	}
	}
	// Only reached after all chunks are written and both closes succeed.
	local.setLastModified(remote.lastmodified);

}

@Override
public void run() {
	
	long locLatestEvent = -1;
	long remLatestEvent = -1;
	
	while (!stop){
		try{
			
			List<FSEvent> all = new ArrayList<FSEvent>();
			
			List<FSEvent> jloc = locFS.getJournalEvents(locDir, locLatestEvent);
			List<FSEvent> jrem = remFS.getJournalEvents(remDir, remLatestEvent);
			
			// Track the latest event numbers of both journals
			long locNext = locLatestEvent;
			long remNext = remLatestEvent;
			for (FSEvent re : jloc) {
				// Event numbers are kept only after all events are applied. If an IOException
				// ends the pass, its events are fetched again.
				locNext = Math.max(locNext, re.eventNum);
				System.out.println("[FSSync] Local : "+re);
			}
			for (FSEvent re : jrem){
				// Marks the origin, which the apply loop needs once both lists are merged.
				re.remote = true;
				remNext = Math.max(remNext, re.eventNum);
				System.out.println("[FSSync] Remote : "+re);
			}
			
			all.addAll(jloc);
			all.addAll(jrem);
			
			Collections.sort(all, new FSEventComparator());

			for (FSEvent fe : all){
				try {
					// Will ignore "FileNotFound"
				if (fe.remote){
					
					
					GFile remote = fe.file;
					GFile local =  GFile.getFileRelativeTo(remDir, remote, locDir);
					
					// Only remote-originated events are checked against the local root before
					// anything is written locally.
					if (!isInside(locDir, local)) {
						System.out.println("[FSSync] Ignoring remote event outside of "+locDir.path()+" : "+local.path());
						continue;
					}
					
					// Types 0 and 1 are copied over, type 2 is deleted
					if (fe.type == 0 || fe.type == 1 ){
						if (remote.dir){
							System.out.println("[FSSync] Action : create local folder "+local.path());
							locFS.createFolder(local);
							locFS.notifyJournalFileCreated(locDir, local);
						} else {
							System.out.println("[FSSync] Action : download to "+local.path()+" from "+remote.path());
							download(new File(local.path()), remote);
							locFS.notifyJournalFileCreated(locDir, local);
						}
						
						
					}
					else if (fe.type == 2){
						System.out.println("[FSSync] Action : locally delete "+local.path());
						locFS.deleteFiles(new GFile[]{local});
						locFS.notifyJournalFileDeleted(locDir, local);
						
					}
					
				} else {
					
					GFile local = fe.file;
					GFile remote =  GFile.getFileRelativeTo(locDir, local, remDir);
					

					if (fe.type == 0 || fe.type == 1 ){
						
						if (local.dir){
							System.out.println("[FSSync] Action : create remote folder "+remote.path());
							remFS.createFolder(remote);
							remFS.notifyJournalFileCreated(remDir, remote);
						} else {
							System.out.println("[FSSync] Action : upload to "+remote.path()+" from "+local.path());
							FSUtils.upload(remFS, new File(local.path()), remote);
							remFS.notifyJournalFileCreated(remDir, remote);
						}
						
					}
					else if (fe.type == 2){
						
						System.out.println("[FSSync] Action : remotely delete "+remote.path());
						remFS.deleteFiles(new GFile[]{remote});
						remFS.notifyJournalFileDeleted(remDir, remote);
						
					}
				}
				} catch(FileNotFoundException x){}
			}
			locLatestEvent = locNext;
			remLatestEvent = remNext;
			
		}catch(IOException x){
			// Skips the event-number update, so the next pass fetches the same events again and
			// the ones already applied run a second time.
			x.printStackTrace();
		
		}

		
		try{
			
			int sleepms = 500;
			// 15000 / 500 gives at most 30 waits, about 15 s between passes.
			int sleeps = FSConstants.SYNC_WAIT / sleepms;
			for (int i=0; i<sleeps; i++){
				if (sync_now) {
					sync_now = false;
					break;
				}
				// notifyAll from newEventsReady wakes this wait early, and the next loop check
				// then sees sync_now.
				synchronized (sleep_LOCK) {
					sleep_LOCK.wait(sleepms);
				}
			}
		} catch(Exception x){}
		
	}
}

/**
 * Starts journaling on two local folders and syncs them with each other; the started thread keeps
 * the JVM running after main returns.
 */
public static void main(String [] args ) throws Exception {

	LocalFS fs1 = new LocalFS();
	LocalFS fs2 = new LocalFS();
	
	GFile f1 = LocalFS.getFile(new File("/Users/tester/Desktop/FS Testing/FS1"));
	GFile f2 = LocalFS.getFile(new File("/Users/tester/Desktop/FS Testing/FS2"));
	
	fs1.startJournaling(f1);
	fs2.startJournaling(f2);
	
	FSSync sync = new FSSync(fs1, f1, fs2, f2);
	sync.start();
	
}

}
