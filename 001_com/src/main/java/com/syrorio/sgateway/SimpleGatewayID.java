/*
 * Keeps a random gateway identity, made of an id and two auth longs, in an encrypted file in a
 * shared folder, and reloads it on later runs. loadOrCreate creates and writes fresh values when
 * the file is absent or forceNew is set, and otherwise reads them back. On any read failure it
 * calls itself with forceNew, so an unreadable file is replaced. resetToNewID regenerates an
 * existing instance in place and overwrites the same file. The record is a version int followed by
 * id, auth1 and auth2, written and read in that order with the same key.
 */
package com.syrorio.sgateway;

import bcutil.BCUtil;

import com.syrorio.nodelink.utils.DataUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jwrapper.jwutils.JWSystem;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;

public class SimpleGatewayID {
	/**
	 * Written as the first int of the file; readers read and discard it.
	 */
	private static int VER = 0;
	Long id, auth1, auth2;
	boolean isNew;
	String stringID;
	
	/**
	 * Cached after first use; resetToNewID clears the cache. An id of 42 gives "SG_42" and a
	 * negative id such as -7 gives "SG_-7".
	 */
	public String getID() {
		if(this.stringID == null) {
			this.stringID = "SG_" + this.id;
		}
		return(stringID);
	}

	public static String getID(final long machineID) {
		return("SG_" + machineID);
	}
	
	public boolean isNew() {
		return(isNew);
	}
	
    public final static File getFileLocation() {
    		System.out.println("[SimpleGatewayID] Retrieving ID file location");
    		// Without a shared folder the file is resolved relative to the working directory; the
    		// lock file location follows the same rule.
    		File parent = JWSystem.getAllAppVersionsSharedFolder();
    		if(parent == null) {
    			return(new File("serviceid.dat"));
    		}
        return(new File(parent, "serviceid.dat"));
    }

    public final static File getLockFileLocation() {
		System.out.println("[SimpleGatewayID] Retrieving ID lock file location");
		File parent = JWSystem.getAllAppVersionsSharedFolder();
		if(parent == null) {
			return(new File("serviceid.lock"));
		}
    	return(new File(parent, "serviceid.lock"));
    }
    
    public void resetToNewID() throws IOException {
		// Leaves isNew unchanged; only the values and the cached string change.
		id = BCUtil.getSecureRandom().nextLong();
		auth1 = BCUtil.getSecureRandom().nextLong();
		auth2 = BCUtil.getSecureRandom().nextLong();
		stringID = null;
	
	File f = getFileLocation();
    	String KEY = "&*&^%DS*gdyuasgeyu1g3iuy12gi7bG*&^%&^%00129djdbavs,msg3u14yy9783ndocmla..lrh2u3rhhhhh";
    	AtomicFileOutputStream fout = new AtomicFileOutputStream(f);
    	RijndaelEncryptionStream bfout = new RijndaelEncryptionStream(new BufferedOutputStream(fout), KEY);
    	try {
    		DataUtils.writeInt(bfout, VER);
    		DataUtils.writeLong(bfout, this.id);
    		DataUtils.writeLong(bfout, this.auth1);
    		DataUtils.writeLong(bfout, this.auth2);
    		bfout.flush();
    	} finally {
    		// The encryption stream is closed first so its buffered output reaches the file
    		// stream; the nested finally still closes the file if that close throws.
    		try {
    			bfout.close();
    		} finally {
    			fout.close();
    		}
    	}
    	System.out.println("[SimpleGatewayID] Newly RESET ID is " + this.getID());
    }
    
    public static SimpleGatewayID loadOrCreate(final boolean forceNew) throws IOException {
    	File f = getFileLocation();
    	final String KEY = "&*&^%DS*gdyuasgeyu1g3iuy12gi7bG*&^%&^%00129djdbavs,msg3u14yy9783ndocmla..lrh2u3rhhhhh";
    	
    	SimpleGatewayID id = new SimpleGatewayID();
    	
    	// forceNew overwrites an existing file as well as creating a missing one.
    	if(!f.exists() || forceNew) {
    		System.out.println("[SimpleGatewayID] Creating new ID (" + forceNew + ")");
    		id.isNew = true;
    		id.id = BCUtil.getSecureRandom().nextLong();
    		id.auth1 = BCUtil.getSecureRandom().nextLong();
    		id.auth2 = BCUtil.getSecureRandom().nextLong();
    		
    		AtomicFileOutputStream fout = new AtomicFileOutputStream(f);
        	RijndaelEncryptionStream bfout = new RijndaelEncryptionStream(new BufferedOutputStream(fout), KEY);
        	try {
        		DataUtils.writeInt(bfout, VER);
        		DataUtils.writeLong(bfout, id.id);
        		DataUtils.writeLong(bfout, id.auth1);
        		DataUtils.writeLong(bfout, id.auth2);
        		bfout.flush();
        	} finally {
        		try {
        			bfout.close();
        		} finally {
        			fout.close();
        		}
        	}
    	} else {
			System.out.println("[SimpleGatewayID] Loading ID");
    		id.isNew = false;
    		FileInputStream fin = null;
    		try {
    			// Must run before the file is opened for reading.
    			AtomicFileOutputStream.prepareForReading(f);
				fin = new FileInputStream(f);
            	RijndaelDecryptionStream bfin = new RijndaelDecryptionStream(new BufferedInputStream(fin), KEY);
	            	// file format version, not checked
	            	DataUtils.readInt(bfin);
	            	id.id = DataUtils.readLong(bfin);
	            	id.auth1 = DataUtils.readLong(bfin);
	            	id.auth2 = DataUtils.readLong(bfin);
	            fin.close();
    		} catch(Throwable x) {
    			try {
    				fin.close();
    			} catch(Throwable t) {}
    			System.out.println("[SimpleGatewayID] Unexpected problem reading ID, will create new: " + x);
    			x.printStackTrace();
    			// The recursive call always takes the create branch, so it returns an instance
    			// with isNew true or throws the write's IOException.
    			return(SimpleGatewayID.loadOrCreate(true));
    		}
    	}
    	
    	System.out.println("[SimpleGatewayID] ID is " + id.getID());
    	return(id);
    }
}
