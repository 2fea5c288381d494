package com.syrorio.shelp.mdupload.fs;

public class FSConstants {
	/**
	 * Bytes per chunk for reads and writes in both upload and download.
	 */
	public static int FILE_DOWNLOAD_CHUNK = 150000;
	/**
	 * 15000 ms between sync passes unless woken early.
	 */
	public static int SYNC_WAIT = 1000 * 15; 
	
	public static int JOURNAL_ACTIVE_MS = 100; 	// Minmum time that the journal must be continuously changing to trigger a refresh request
	public static int JOURNAL_INACTIVE_MS = 600;// Minimum time of silence before synching
	public static int JOURNAL_SCAN_SLEEP = 4000;// Journal is scanned every this many ms
}
