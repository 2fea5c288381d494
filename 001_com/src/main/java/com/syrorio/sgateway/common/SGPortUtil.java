package com.syrorio.sgateway.common;

import com.syrorio.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import jwrapper.jwutils.JWSystem;

import utils.files.FileLockUtil;
import utils.ostools.OS;

public class SGPortUtil {

	private static final File[] getSGPortChildrenOf(File parent) {

		System.out.println("[SGPortUtil] Searching " + parent.getAbsolutePath() + " for SG port files");
		
		ArrayList<File> list = new ArrayList<File>();
		
		// Try to load data for as many users as possible
		File[] children = parent.listFiles();
		
		for(int i = 0; i < children.length; i++) {

			// Matches "sgport" and "sgport-<user>" but not the "<name>.lock" files that the lock
			// methods below create next to each one.
			String name = children[i].getName();
			
			// This is a sgport file if it's called sgport, or if it begins with sgport-
			if(name.equals("sgport") || name.startsWith("sgport-")) {
				
				// Skip the .lock lockfiles
				if(!name.endsWith(".lock")) {
					list.add(children[i]);					
				}
				
			}
			
		}
		
		return list.toArray(new File[0]);
		
	}

	/** Reads and returns the specified sgport file as an integer.<br>
	 *  Returns -1 if the file doesn't exist. */
	public static int getSgPortFromFile(File sgPortFile, boolean v4Installation) throws Exception {
		if(!sgPortFile.exists()) {
			return -1;
		} else {
			FileInputStream fin = new FileInputStream(sgPortFile);
			String sport = "";
			try {
				sport = StreamUtils.readAllAsStringISO88951(fin);
			} finally {
				fin.close();
			}
			
			// The content is parsed as a double and truncated, so "5500.0" gives 5500; empty or
			// non-numeric content throws NumberFormatException.
			return (int)Double.parseDouble(sport.trim());					
		}
	}
	
	/** Returns the sgport files found, including user-specific sgport-USERNAME files if they exist.<br>
	 *  Each call to this method checks the file system. */
	public static final File[] getSGPortFiles(boolean v4Installation) {
		
		if(v4Installation) {
			return getSGPortChildrenOf(JWSystem.getAllAppVersionsSharedFolder());
		} else {
			// Non-v4 installations look two directories above the working directory.
			return getSGPortChildrenOf(new File("../../"));
		}

	}
	
	/**
	 * Uses the same per-user naming rule as getSGPortFile(boolean), but resolved under the given
	 * master's shared folder.
	 */
	public static final File getSGPortFile(File master) {
		File shared = JWSystem.getAllAppVersionsSharedFolder(master);
		
		if(OS.isMacOS()) {
			return new File(shared, "sgport-" + System.getProperty("user.name"));
		} else {
			return new File(shared, "sgport");
		}		
	}
	
	/** Returns the user-specific sgport file on macOS, otherwise the plain sgport file */
	public static final File getSGPortFile(boolean v4Installation) {
		if(v4Installation) {
			if(OS.isMacOS()) {
				return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgport-" + System.getProperty("user.name"));
			} else {
				return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgport");
			} 
		} else {
			// These are relative paths, resolved against the current working directory.
			if(OS.isMacOS()) {
				return new File("sgport-" + System.getProperty("user.name"));
			} else {
				return new File("sgport");
			} 
		}
	}
	
	/**
	 * The running marker uses the same directory choice as the sgport file, but it is never
	 * per-user.
	 */
	public static File getSgIsRunningFile(boolean v4Installation) {
		if(v4Installation) {
			return new File(JWSystem.getAllAppVersionsSharedFolder(), "sgrunning");
		} else {
			return new File("sgrunning");
		}
	}
	
	/** @return the sgport file's username, or blank if not a user-specific version */
	public static String getSgPortFileUsername(File file) {
		// Returns everything after the first dash: "sgport-user1" gives "user1" and "sgport-a-b"
		// gives "a-b"; a null file or plain "sgport" gives "".
		String id = "";
		
		try {
			if(file != null) {
				int dashIndex = file.getName().indexOf('-');
				
				if(dashIndex != -1) {
					id = file.getName().substring(dashIndex + 1);
				}
			}
		} catch (Throwable t) { t.printStackTrace(); }
		
		return id;
	}
	
	/** Tries to lock the specified sgport file's lock file, waiting up to the specified timeout. */
	public static FileLockUtil.LockResult getLockForSGPortOrTimeout(File sgportFile, long timeout) {
		// All four lock methods must build this same "<name>.lock" path, or they would lock
		// different files; getSGPortChildrenOf skips these names.
		File lockFile = new File(sgportFile.getParentFile(), sgportFile.getName() + ".lock");
		
		return FileLockUtil.lockFileOrTimeout(lockFile, timeout);		
	}
	
	public static FileLockUtil.LockResult getLockForSGPortOrBlock(File sgportFile) {
		File lockFile = new File(sgportFile.getParentFile(), sgportFile.getName() + ".lock");
		
		return FileLockUtil.lockFileOrBlock(lockFile);
	}
	
	public static FileLockUtil.LockResult tryGetLockForSGPort(File sgportFile) {

		File lockFile = new File(sgportFile.getParentFile(), sgportFile.getName() + ".lock");
		
		return FileLockUtil.tryLockFile(lockFile);		
	}

	public static boolean isSGPortFileLocked(File sgPortFile) {
		
		File lockFile = new File(sgPortFile.getParentFile(), sgPortFile.getName() + ".lock");
		
		return FileLockUtil.isFileCurrentlyLocked(lockFile);
	}
	
}
