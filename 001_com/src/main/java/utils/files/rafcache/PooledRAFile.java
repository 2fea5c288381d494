package utils.files.rafcache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps up to a given number of files open for random access, closing the least recently used
 * when another is opened. Each file has one position, set by seek.
 */
public class PooledRAFile {

	private final int max;
	private final LinkedHashMap<File, RandomAccessFile> open = new LinkedHashMap<File, RandomAccessFile>(16, 0.75f, true);
	private final HashMap<File, Long> positions = new HashMap<File, Long>();

	public PooledRAFile(int max) {
		this.max = max;
	}

	private synchronized RandomAccessFile get(File f) throws IOException {
		RandomAccessFile raf = open.get(f);
		if (raf == null) {
			if (open.size() >= max) {
				Iterator<Map.Entry<File, RandomAccessFile>> it = open.entrySet().iterator();
				Map.Entry<File, RandomAccessFile> eldest = it.next();
				positions.put(eldest.getKey(), eldest.getValue().getFilePointer());
				it.remove();
				eldest.getValue().close();
			}
			raf = new RandomAccessFile(f, "rw");
			Long saved = positions.remove(f);
			if (saved != null) raf.seek(saved);
			open.put(f, raf);
		}
		return raf;
	}

	public synchronized void seek(File f, long pos) throws IOException {
		get(f).seek(pos);
	}

	public synchronized int read(File f, byte[] b, int off, int len) throws IOException {
		return get(f).read(b, off, len);
	}

	public synchronized void write(File f, byte[] b, int off, int len) throws IOException {
		get(f).write(b, off, len);
	}

	public synchronized void write(File f, byte[] b) throws IOException {
		write(f, b, 0, b.length);
	}

	public synchronized long length(File f) throws IOException {
		return get(f).length();
	}

	public synchronized void close(File f) throws IOException {
		RandomAccessFile raf = open.remove(f);
		positions.remove(f);
		if (raf != null) raf.close();
	}
}
