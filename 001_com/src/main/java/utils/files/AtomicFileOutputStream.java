package utils.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes a file so that readers see either the old or the new contents, never a part: the data
 * goes to "name.new", and close() syncs it and moves it over the file. If a write fails, close()
 * throws and drops the new data, and the old file stays whole. Where the move cannot replace the
 * file in one step, the old file is first kept as "name.old"; prepareForReading(file) finishes or
 * undoes such an interrupted replacement before the file is read.
 */
public class AtomicFileOutputStream extends OutputStream {

	private final File target;
	private final File temp;
	private final FileOutputStream out;
	private boolean failed = false;
	private boolean closed = false;

	public AtomicFileOutputStream(File target) throws IOException {
		this.target = target;
		this.temp = new File(target.getPath() + ".new");
		this.out = new FileOutputStream(temp);
	}

	public void write(int b) throws IOException {
		try {
			out.write(b);
		} catch (IOException x) {
			failed = true;
			throw x;
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		try {
			out.write(b, off, len);
		} catch (IOException x) {
			failed = true;
			throw x;
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		if (closed) return;
		closed = true;
		try {
			if (!failed) out.getFD().sync();
		} catch (IOException x) {
			failed = true;
		} finally {
			out.close();
		}
		if (failed) {
			temp.delete();
			throw new IOException("Write to " + target + " failed; the previous contents were kept");
		}
		try {
			Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException x) {
			File old = new File(target.getPath() + ".old");
			old.delete();
			if (target.exists() && !target.renameTo(old)) throw new IOException("Unable to replace " + target);
			if (!temp.renameTo(target)) throw new IOException("Unable to replace " + target);
			old.delete();
		}
	}

	/** Completes an interrupted replacement, so that the file holds whole contents. */
	public static void prepareForReading(File f) throws IOException {
		File old = new File(f.getPath() + ".old");
		if (!f.exists() && old.exists()) {
			File temp = new File(f.getPath() + ".new");
			// the new file was complete before the old one was moved aside
			if (!(temp.exists() && temp.renameTo(f))) old.renameTo(f);
		}
	}
}
