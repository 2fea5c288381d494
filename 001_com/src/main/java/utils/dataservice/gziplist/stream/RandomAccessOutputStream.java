package utils.dataservice.gziplist.stream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import utils.dataservice.gziplist.PooledRAFile;

/**
 * Writes through PooledRAFile at the file's current position, which it shares with every other
 * stream on the same File.
 */
public class RandomAccessOutputStream extends OutputStream {
	File raFile;

	public RandomAccessOutputStream(File raFile) {
		this.raFile = raFile;
	}

	@Override
	public void write(int b) throws IOException {
		PooledRAFile.write(raFile, b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		PooledRAFile.write(raFile, b, off, len);
	}
}
