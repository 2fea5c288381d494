package utils.files;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSafetyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void atomicWriteKeepsOldFileUntilClosed() throws Exception {
		File f = tmp.newFile("settings.xml");
		FileUtil.writeFileAsStringUTF8(f, "old contents");
		AtomicFileOutputStream out = new AtomicFileOutputStream(f);
		out.write("new cont".getBytes(StandardCharsets.UTF_8));
		// the writer dies here: the file still holds the whole old contents
		AtomicFileOutputStream.prepareForReading(f);
		assertEquals("old contents", read(f));
		out.write("ents".getBytes(StandardCharsets.UTF_8));
		out.close();
		assertEquals("new contents", read(f));
		assertFalse(new File(f.getPath() + ".new").exists());
	}

	@Test
	public void interruptedReplacementIsUndoneBeforeReading() throws Exception {
		File f = tmp.newFile("machines.dat");
		FileUtil.writeFileAsStringUTF8(f, "kept");
		assertTrue(f.renameTo(new File(f.getPath() + ".old")));
		AtomicFileOutputStream.prepareForReading(f);
		assertEquals("kept", read(f));
	}

	@Test
	public void secondLockOnHeldFileIsRefused() throws Exception {
		File f = new File(tmp.getRoot(), "sgport.lock");
		FileLockUtil.LockResult first = FileLockUtil.tryLockFile(f);
		assertNotNull(first);
		assertNull(FileLockUtil.tryLockFile(f));
		assertTrue(FileLockUtil.isFileCurrentlyLocked(f));
		assertNull(FileLockUtil.lockFileOrTimeout(f, 200));
		// another process is refused too
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), FileSafetyTest.class.getName(), f.getPath()).start();
		assertEquals(1, p.waitFor());
		FileLockUtil.releaseLock(first);
		assertFalse(FileLockUtil.isFileCurrentlyLocked(f));
		FileLockUtil.LockResult again = FileLockUtil.tryLockFile(f);
		assertNotNull(again);
		FileLockUtil.releaseLock(again);
	}

	/** Child process: exit 0 if it got the lock, 1 if refused. */
	public static void main(String[] args) {
		System.exit(FileLockUtil.tryLockFile(new File(args[0])) == null ? 1 : 0);
	}
}
