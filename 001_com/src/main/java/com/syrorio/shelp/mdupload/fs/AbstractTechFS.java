/*
 * Implements the file-system operations as request messages over a transport that subclasses
 * supply through sendMessage and transactMessage. Each operation builds a Message tagged with a
 * fixed numeric type and appends its arguments in order, with files serialized through
 * toMessage(this). Operations that return nothing go one-way through doSend, and the others wait
 * for a reply through doTransaction, then read it field by field or element by element. Both
 * helpers retry a failing call after the pauses in retryPauses and then give up with an
 * FSException that wraps the last cause.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utils.message.Message;

public abstract class AbstractTechFS implements GenericFS {

	public final static String SERVER_MACHINE_ID = "SG_Server";
	
	/**
	 * One-way transport; any exception it throws makes doSend retry.
	 */
	protected abstract void sendMessage(Message x) throws Exception;
	/**
	 * Request/reply transport; the reply's fields are read in the same order the server is
	 * expected to append them, and listRoots maps a null reply to no volumes.
	 */
	protected abstract Message transactMessage(Message x) throws Exception;
	
	
	/**
	 * fse is cleared at the start of each attempt so the loop ends on the first success; for
	 * example, three failures followed by a success pause 10, 100 and 100 ms.
	 */
	private void doSend(Message m) throws FSException{
		FSException fse = null;
		int retry = 0;
		do {
			
			try {
				fse = null;
				sendMessage(m);
			} catch (Exception x) {
				fse = new FSException();
				fse.initCause(x);
			}
			
			if (fse != null){
				// The check runs before the pause, so five retries follow the first attempt and
				// the sixth failure throws, after 610 ms of pauses in all.
				if (retry >= retryPauses.length) throw fse;
				
				long sleep = retryPauses[retry++];
				System.out.println("[TechFS] Error issuing "+m.getType()+", will retry in "+sleep);
				// An interrupt during the pause is swallowed and the retry still goes ahead.
				try{Thread.sleep(sleep);}catch(Exception x){}
			}
	
		} while (fse != null);
		
	}
	
	/**
	 * Same retry schedule as doSend, returning the reply from the first attempt that does not
	 * throw, even if that reply is null.
	 */
	private Message doTransaction(Message m) throws FSException{
		Message ok = null;
		FSException fse = null;
		int retry = 0;
		do {
			
			try {
				fse = null;
				ok = transactMessage(m);
			} catch (Exception x) {
				fse = new FSException();
				fse.initCause(x);
			}
			
			if (fse != null){
				if (retry >= retryPauses.length) throw fse;
				
				long sleep = retryPauses[retry++];
				System.out.println("[TechFS] Error issuing "+m.getType()+", will retry in "+sleep);
				try{Thread.sleep(sleep);}catch(Exception x){}
			}
	
		} while (fse != null);
		return ok;
	}
	
	
	/**
	 * Pause in ms before each retry, indexed by the retry count; its length sets how many retries
	 * are made, and it is shared by every instance.
	 */
	static long retryPauses[] = new long[]{10, 100, 100, 100, 300};
	public byte[] readFileChunk(GFile path, long start, int len)
			throws IOException {
		
		Message m = new Message(1589723157);
		m.append(path.toMessage(this));
		m.append(start);
		m.append(len);
		
		Message ok = doTransaction(m);
		return ok.getNextByteArray();
	}

	public void writeFileChunk(GFile path, long start, byte[] dat,
			int datstart, int datlen, long lastmod) throws IOException {
		
		Message m = new Message(1589723158);
		m.append(path.toMessage(this));
		m.append(start);
		// Copies only dat[datstart, datstart+datlen) so the message carries exactly datlen bytes;
		// a range outside dat makes System.arraycopy throw before anything is sent.
		byte[] tmp = new byte[datlen];
		System.arraycopy(dat, datstart, tmp, 0, datlen);
		m.append(tmp);
		m.append(lastmod);
		
		// Sent one-way, so success means only that sendMessage did not throw.
		doSend(m);
	}


	public void deleteFiles(GFile[] path) throws IOException {
		
		Message m = new Message(1589723159);
		// All paths go in a single message; an empty array still sends a message with no paths.
		for (int i=0; i<path.length; i++)
		m.append(path[i].toMessage(this));
		
		doSend(m);
	}

	public GFile renameFile(GFile path, String newname) throws IOException {

		Message m = new Message(1589723160);
		m.append(path.toMessage(this));
		m.append(newname);
		
		Message ok = doTransaction(m);
		
		return GFile.fromMessage(ok.getNextMessage());
	}

	public GFile[] listDir(GFile path) throws IOException {
		Message m = new Message(1589723161);
		m.append(path.toMessage(this));
		
		
		Message ok = doTransaction(m);
		
		GFile tmp[] = new GFile[ok.length()];
		// The reply holds one nested message per entry, decoded into GFiles in reply order.
		for (int i=0; i<ok.length(); i++) tmp[i] = GFile.fromMessage(ok.getAsMessage(i));
		
		return tmp;
	}

	
	
	/**
	 * Null until the first isWindowsFS call, then kept for the life of this object.
	 */
	String cachedSep = null;
	public boolean isWindowsFS() throws IOException{
		if (cachedSep == null) {
		GVolume vols[] = listRoots();
		for (GVolume vol : vols){
			// One root starting with "/" is enough; for example, roots "C:\" and "/mnt" give "/"
			// and false.
			if (vol.path.startsWith("/")) {
				cachedSep = "/";
				return false;
			}
		}
		// Reached only when no root starts with "/", which includes an empty root list, so that
		// case counts as Windows.
		if (cachedSep == null) 
			cachedSep = "\\";
		}
		
		return cachedSep.equals("\\");
	}
	
	public GVolume[] listRoots() throws IOException {

		Message m = new Message(1589723168);
		
		Message ok = doTransaction(m);
		if (ok == null) return new GVolume[0]; // No reply
		
		GVolume tmp[] = new GVolume[ok.length()];
		for (int i=0; i<ok.length(); i++) tmp[i] = GVolume.fromMessage(ok.getAsMessage(i));
		
		return tmp;
	}

	public GFile createFolder(GFile path) throws IOException {
		Message m = new Message(1589723169);
		m.append(path.toMessage(this));
		
		Message ok = doTransaction(m);
		
		return GFile.fromMessage(ok.getNextMessage());
	}

	public GFile createFolder(GFile path, String newname) throws IOException {
		Message m = new Message(1589723170);
		m.append(path.toMessage(this));
		m.append(newname);
		
		Message ok = doTransaction(m);
		
		return GFile.fromMessage(ok.getNextMessage());
		
	}

	public GFile getParent(GFile path) throws IOException {
		Message m = new Message(1589723171);
		m.append(path.toMessage(this));
		
		Message ok = doTransaction(m);
		
		return GFile.fromMessage(ok.getNextMessage());
	}

	public void startJournaling(GFile all) throws IOException {
		Message m = new Message(1589723172);
		m.append(all.toMessage(this));
		
		doSend(m);
	}

	public void stopJournaling(GFile all) throws IOException {
		Message m = new Message(1589723173);
		m.append(all.toMessage(this));
		
		doSend(m);

	}

	public void notifyJournalFileCreated(GFile journal, GFile localFile) throws IOException {
		Message m = new Message(1589723174);
		m.append(journal.toMessage(this));
		m.append(localFile.toMessage(this));
		
		doSend(m);

	}

	public void notifyJournalFileDeleted(GFile journal, GFile localFile) throws IOException {

		Message m = new Message(1589723175);
		m.append(journal.toMessage(this));
		m.append(localFile.toMessage(this));
		
		doSend(m);

	}
	
	
	/**
	 * FSSync passes the highest event number it has already applied here, starting at -1.
	 */
	public List<FSEvent> getJournalEvents(GFile all, long latestLogicalEvent) throws IOException {
		Message m = new Message(1589723176);
		m.append(all.toMessage(this));
		m.append(latestLogicalEvent);
		
		Message ok = doTransaction(m);
		
		List<FSEvent> fes = new ArrayList<FSEvent>();
		for (int i=0; i<ok.length(); i++)
			fes.add(FSEvent.fromMessage(ok.getAsMessage(i)));
		
		return fes;
	}

	public void closeFile(GFile gf) throws IOException {

		Message m = new Message(1589723185);
		m.append(gf.toMessage(this));
		
		doSend(m);
	}

	public long getFileSize(GFile gFile) throws IOException {
		Message m = new Message(1589723186);
		m.append(gFile.toMessage(this));
		
		Message ok = doTransaction(m);
		
		return ok.getNextLong();
	}

	public int[] getHashes(GFile gFile, boolean hashEntireFile)
			throws IOException {
		Message m = new Message(1589723188);
		m.append(gFile.toMessage(this));
		m.append(hashEntireFile);
		
		Message ok = doTransaction(m);
		
		return ok.getNextIntArray();
	}

	public long getLastModifiedTime(GFile gFile) throws IOException {
		Message m = new Message(1589723187);
		m.append(gFile.toMessage(this));
		
		Message ok = doTransaction(m);
		
		return ok.getNextLong();
	}


	public void setLastModifiedTime(GFile gFile, long time) throws IOException {
		Message m = new Message(1589723189);
		m.append(gFile.toMessage(this));
		m.append(time);
		
		doSend(m);		
	}


	
}
