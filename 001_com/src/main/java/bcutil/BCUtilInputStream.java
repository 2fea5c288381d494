package bcutil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the frames a BCUtilOutputStream writes and decrypts them with the session keys of a
 * BCUtil. A frame that fails to decrypt ends the stream with an IOException.
 */
public class BCUtilInputStream extends InputStream {

	DataInputStream in;
	BCUtil bcu;
	byte[] buf = new byte[0];
	int pos = 0;

	public BCUtilInputStream(InputStream in, BCUtil bcu) {
		this.in = new DataInputStream(in);
		this.bcu = bcu;
	}

	/** Returns false at a clean end of stream before a frame. */
	private boolean fill() throws IOException {
		while (pos >= buf.length) {
			int first = in.read();
			if (first == -1) return false;
			byte[] frame = bcu.unwrap(new DataInputStream(new PrefixedInputStream(first, in)));
			buf = frame;
			pos = 0;
		}
		return true;
	}

	public int read() throws IOException {
		if (!fill()) return -1;
		return buf[pos++] & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		if (!fill()) return -1;
		int n = Math.min(len, buf.length - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	public int available() {
		return buf.length - pos;
	}

	public void close() throws IOException {
		in.close();
	}

	/** Puts back the one byte read to tell end of stream from a frame. */
	static class PrefixedInputStream extends InputStream {
		int first;
		InputStream in;

		PrefixedInputStream(int first, InputStream in) {
			this.first = first;
			this.in = in;
		}

		public int read() throws IOException {
			if (first >= 0) {
				int b = first;
				first = -1;
				return b;
			}
			int b = in.read();
			if (b < 0) throw new EOFException("Stream ended inside an encrypted frame");
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			if (first >= 0) {
				b[off] = (byte) read();
				return 1;
			}
			return in.read(b, off, len);
		}
	}
}
