package com.syrorio.shelp.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Keeps the last SIZE bytes written to it, so that recent console output can be sent with a log
 * or shown in the debug console. injectIntoStdout makes INSTANCE and has System.out and
 * System.err copied into it.
 */
public class FixedByteBuffer extends OutputStream {

	public static final int SIZE = 512 * 1024;
	public static FixedByteBuffer INSTANCE;

	private final byte[] buf;
	private int pos = 0;
	private boolean full = false;

	public FixedByteBuffer(int size) {
		buf = new byte[size];
	}

	public static synchronized void injectIntoStdout() {
		if (INSTANCE != null) return;
		INSTANCE = new FixedByteBuffer(SIZE);
		System.setOut(new PrintStream(new Tee(System.out, INSTANCE), true));
		System.setErr(new PrintStream(new Tee(System.err, INSTANCE), true));
	}

	public synchronized void write(int b) {
		buf[pos++] = (byte) b;
		if (pos == buf.length) {
			pos = 0;
			full = true;
		}
	}

	public synchronized void write(byte[] b, int off, int len) {
		if (len >= buf.length) {
			off += len - buf.length;
			len = buf.length;
		}
		int first = Math.min(len, buf.length - pos);
		System.arraycopy(b, off, buf, pos, first);
		System.arraycopy(b, off + first, buf, 0, len - first);
		pos += len;
		if (pos >= buf.length) {
			pos -= buf.length;
			full = true;
		}
	}

	public synchronized byte[] getBytes() {
		if (!full) {
			byte[] ret = new byte[pos];
			System.arraycopy(buf, 0, ret, 0, pos);
			return ret;
		}
		byte[] ret = new byte[buf.length];
		System.arraycopy(buf, pos, ret, 0, buf.length - pos);
		System.arraycopy(buf, 0, ret, buf.length - pos, pos);
		return ret;
	}

	public String getContents() {
		return new String(getBytes());
	}

	public void writeContentsTo(OutputStream out) throws IOException {
		out.write(getBytes());
		out.flush();
	}

	static class Tee extends OutputStream {
		final OutputStream a, b;

		Tee(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		public void write(int x) throws IOException {
			a.write(x);
			b.write(x);
		}

		public void write(byte[] d, int off, int len) throws IOException {
			a.write(d, off, len);
			b.write(d, off, len);
		}

		public void flush() throws IOException {
			a.flush();
		}
	}
}
