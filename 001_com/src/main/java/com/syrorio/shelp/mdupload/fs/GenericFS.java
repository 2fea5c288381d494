/*
 * Set of file operations that LocalFS implements on the local disk and that RemoteFSHandler calls
 * on behalf of incoming Messages. It covers reading, writing, listing, renaming and deleting. It
 * adds chunk hashing to compare file contents and a journaling group that tracks changes under a
 * directory by logical event number.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.io.IOException;
import java.util.List;

public abstract interface GenericFS {

	/**
	 * In LocalFS this releases the pooled file handle that earlier chunk reads or writes left
	 * open.
	 */
	void closeFile(GFile gf) throws IOException;
	byte[] readFileChunk(GFile gf, long offset, int chunklen) throws IOException;

	/**
	 * In LocalFS a lastmodified of -1 leaves the file's time as the write set it.
	 */
	void writeFileChunk(GFile gf, long offset, byte[] data, int chunkstart, int chunklen, long lastmodified) throws IOException;

	void deleteFiles(GFile[] paths) throws IOException;

	GFile renameFile(GFile path, String newname) throws IOException;

	GFile[] listDir(GFile path) throws IOException;

	GVolume[] listRoots() throws IOException;

	GFile createFolder(GFile parent, String newname) throws IOException;

	GFile createFolder(GFile path) throws IOException;

  /**
   * GFile.toMessage uses this to choose the path separator it sends.
   */
  boolean isWindowsFS() throws IOException;

	GFile getParent(GFile path) throws IOException;
	
	public long getFileSize(GFile gFile) throws IOException;
	/**
	 * In LocalFS true hashes every 200 KB chunk, while false hashes only the first and last chunk.
	 */
	public int[] getHashes(GFile gFile, boolean forEntireFile) throws IOException;
	public long getLastModifiedTime(GFile gFile) throws IOException;
	public void setLastModifiedTime(GFile gFile, long time) throws IOException;

	// ------- Logical journaling ----------------------------------------------------------------

	public void startJournaling(GFile localDir) throws IOException;
	public void stopJournaling(GFile localDir) throws IOException;
	public void notifyJournalFileCreated(GFile journal, GFile localFile) throws IOException;
	public void notifyJournalFileDeleted(GFile journal, GFile localFile) throws IOException;
	public List<FSEvent> getJournalEvents(GFile localDir, long latestLogicalEvent) throws IOException;
}
