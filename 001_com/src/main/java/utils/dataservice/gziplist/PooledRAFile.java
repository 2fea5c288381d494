package utils.dataservice.gziplist;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * One shared RandomAccessFile per file, opened for read and write on first use. All streams on a
 * file share its position, so callers seek before each read or write.
 */
public class PooledRAFile {

	private static final HashMap<String, RandomAccessFile> files = new HashMap<String, RandomAccessFile>();

	private static synchronized RandomAccessFile get(File file) throws IOException {
		String key = file.getAbsolutePath();
		RandomAccessFile raf = files.get(key);
		if (raf == null) {
			raf = new RandomAccessFile(file, "rw");
			files.put(key, raf);
		}
		return raf;
	}

	public static synchronized void close(File file) throws IOException {
		RandomAccessFile raf = files.remove(file.getAbsolutePath());
		if (raf != null)
			raf.close();
	}

	public static synchronized long getFilePointer(File file) throws IOException {
		return get(file).getFilePointer();
	}

	public static synchronized long length(File file) throws IOException {
		return get(file).length();
	}

	public static synchronized void seek(File file, long position) throws IOException {
		get(file).seek(position);
	}

	public static synchronized int read(File file) throws IOException {
		return get(file).read();
	}

	public static synchronized int read(File file, byte[] b, int off, int len) throws IOException {
		return get(file).read(b, off, len);
	}

	public static synchronized void write(File file, int b) throws IOException {
		get(file).write(b);
	}

	public static synchronized void write(File file, byte[] b, int off, int len) throws IOException {
		get(file).write(b, off, len);
	}
}
