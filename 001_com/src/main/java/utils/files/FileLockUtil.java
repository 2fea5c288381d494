package utils.files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Exclusive locks on files, across processes (the operating system's file locks) and within
 * this JVM. A file locked by anyone else is refused. Locks this JVM holds are also kept in a
 * set, and a file in it is never opened again here: on POSIX systems closing any handle of a
 * file drops all of the process's locks on it.
 */
public class FileLockUtil {

	private static final java.util.Set<String> HELD = new java.util.HashSet<String>();

	private static String key(File f) {
		try {
			return f.getCanonicalPath();
		} catch (IOException x) {
			return f.getAbsolutePath();
		}
	}

	public static class LockResult {
		public File lockFile;
		RandomAccessFile raf;
		FileLock lock;
	}

	/** The lock, or null if the file is locked already (or cannot be opened). */
	public static LockResult tryLockFile(File f) {
		synchronized (HELD) {
			if (HELD.contains(key(f))) return null;
			LockResult r = tryLockFileNotHeld(f);
			if (r != null) HELD.add(key(f));
			return r;
		}
	}

	private static LockResult tryLockFileNotHeld(File f) {
		RandomAccessFile raf = null;
		try {
			File parent = f.getAbsoluteFile().getParentFile();
			if (parent != null) parent.mkdirs();
			raf = new RandomAccessFile(f, "rw");
			FileLock lock = raf.getChannel().tryLock();
			if (lock == null) {
				raf.close();
				return null;
			}
			LockResult r = new LockResult();
			r.lockFile = f;
			r.raf = raf;
			r.lock = lock;
			return r;
		} catch (OverlappingFileLockException x) {
			closeQuietly(raf);
			return null;
		} catch (IOException x) {
			closeQuietly(raf);
			return null;
		}
	}

	/** Waits until the lock is had, or null once timeoutMs have passed. */
	public static LockResult lockFileOrTimeout(File f, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			LockResult r = tryLockFile(f);
			if (r != null || System.currentTimeMillis() >= end) return r;
			try {
				Thread.sleep(100);
			} catch (InterruptedException x) {
				return null;
			}
		}
	}

	public static LockResult lockFileOrBlock(File f) {
		return lockFileOrTimeout(f, Long.MAX_VALUE / 2);
	}

	public static void releaseLock(LockResult r) {
		if (r == null) return;
		synchronized (HELD) {
			HELD.remove(key(r.lockFile));
		}
		try {
			if (r.lock != null) r.lock.release();
		} catch (IOException x) {
			// closing releases it too
		}
		closeQuietly(r.raf);
	}

	/** True if someone (this JVM or another process) holds a lock on the file. */
	public static boolean isFileCurrentlyLocked(File f) {
		if (!f.exists()) return false;
		LockResult r = tryLockFile(f);
		if (r == null) return true;
		releaseLock(r);
		return false;
	}

	private static void closeQuietly(RandomAccessFile raf) {
		try {
			if (raf != null) raf.close();
		} catch (IOException x) {
			// nothing to do
		}
	}
}
