package com.syrorio.shelp.mdupload.fs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FSUtils {

	/**
	 * Copies chunk by chunk at matching offsets and stops at the size read up front or at an empty
	 * chunk. Both files are closed afterwards, and errors from closing are ignored.
	 */
	public static void upload( GenericFS sourceFS, GFile source, GenericFS targetFS, GFile target ) throws IOException {
		
		try{
		
			long locLastModified = sourceFS.getLastModifiedTime(source);
			
			// We won't check if the file is open, simply ask to close it before we write on it.
			// It is unlikely that another thread will be opening that file while we are sending its data, if it does, well it will be out of date.
			targetFS.closeFile(target);
			long tot = 0;
			
			// Read once, so data appended to the source during the copy is not sent.
			long size = sourceFS.getFileSize(source);
			System.out.println("[FSUtils] Uploading "+size+" bytes");
			
			while (tot < size) {
				
				byte[] dat = sourceFS.readFileChunk(source, tot, FSConstants.FILE_DOWNLOAD_CHUNK);
				
				if (dat.length == 0) break;
				
				targetFS.writeFileChunk(target, tot, dat, 0, dat.length, locLastModified);
				tot += dat.length;
				
				System.out.println("[FSUtils] Processed "+tot+"/"+size);

			}

			return;
			
		} finally {
			try{sourceFS.closeFile(source);}catch(Throwable x){}
			try{targetFS.closeFile(target);}catch(Throwable x){}
		}
		
		
	}
	
	/**
	 * Streams a local file to the remote one. The remote file is closed before writing and again
	 * after.
	 */
	public static void upload(GenericFS remoteFS, File local, GFile remote ) throws IOException {
		
		// do we want to open this file somehow ? We don't really care if someone else opens it now and pumps data into it, accepting the fact that results won't be exactly consistent.
		
		InputStream in = new BufferedInputStream(new FileInputStream(local));
		
		try {
			
			
			long locLastModified = local.lastModified();
			
			byte[] dat = new byte[FSConstants.FILE_DOWNLOAD_CHUNK];
			int n = 0;
			long tot = 0;
			
			// We won't check if the file is open, simply ask to close it before we write on it.
			// It is unlikely that another thread will be opening that file while we are sending its data, if it does, well it will be out of date.
			remoteFS.closeFile(remote);
			
			// read returns -1 at end of file. Only positive counts are written, at offset tot.
			while (n != -1) {
				n = in.read(dat);
				if (n > 0) {
					remoteFS.writeFileChunk(remote, tot, dat, 0, n, locLastModified);
					tot += n;
				}
			}
			
			// On success the finally block closes the file again, and any error from that second
			// close is ignored.
			remoteFS.closeFile(remote);
			
		} finally {
			try{remoteFS.closeFile(remote);}catch(Throwable x){}
			try{in.close();}catch(Throwable x){}
		}
	}
	
	

	
}
