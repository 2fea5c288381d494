package bcutil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts everything written with the session keys of a BCUtil. Bytes are collected and go out
 * as one wrapped frame on flush, or when the buffer is full.
 */
public class BCUtilOutputStream extends OutputStream {

	private static final int BUFFER = 16384;

	OutputStream out;
	BCUtil bcu;
	byte[] buf = new byte[BUFFER];
	int count = 0;

	public BCUtilOutputStream(OutputStream out, BCUtil bcu) {
		this.out = out;
		this.bcu = bcu;
	}

	public void write(int b) throws IOException {
		if (count == buf.length) sendFrame();
		buf[count++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (count == buf.length) sendFrame();
			int n = Math.min(len, buf.length - count);
			System.arraycopy(b, off, buf, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	private void sendFrame() throws IOException {
		if (count == 0) return;
		byte[] plain = new byte[count];
		System.arraycopy(buf, 0, plain, 0, count);
		count = 0;
		out.write(bcu.wrap(plain));
	}

	public void flush() throws IOException {
		sendFrame();
		out.flush();
	}

	public void close() throws IOException {
		flush();
		out.close();
	}
}
