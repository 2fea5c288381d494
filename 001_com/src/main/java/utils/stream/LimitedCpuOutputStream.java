/*
 * Throttles writes to a wrapped stream. After each chunk it sleeps for a time proportional to how
 * long the chunk took, so writing fills about PERCENT of wall time.
 */
package utils.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class LimitedCpuOutputStream extends FilterOutputStream
{
	OutputStream out;
	/** ie 0.25 -> use max 25% cpu. 1.0 -> full CPU. */
	double PERCENT;
	double FACTOR;

	public LimitedCpuOutputStream(OutputStream out) {
		this(out, 0.25);
	}

	public LimitedCpuOutputStream(OutputStream out, double percentCpu) {
		super(out);
		this.out = out;
		PERCENT = percentCpu;
		// Sleep time per unit of write time: 0.25 gives (1 - 0.25) / 0.25 = 3, so a 10 ms write is
		// followed by a 30 ms sleep.
		FACTOR = (1 - PERCENT) / PERCENT;
	}

	public void close() throws IOException {
		out.close();
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		int N = 10000;
		while (len > N) {
			long t = System.currentTimeMillis();
			out.write(b, off, N);
			t = System.currentTimeMillis() - t;

			if (PERCENT < 1) {
				try { long tfac = (long) (FACTOR * t); Thread.sleep(tfac); }
				catch(InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
				catch(Exception e) { e.printStackTrace(); }
			}

			off += N;
			len -= N;
			// A chunk that finishes in under 30 ms doubles the chunk size, for example from 10000
			// to 20000 bytes, so fast writes are timed in larger steps.
			if (t < 30) N*=2;
		}
		out.write(b, off, len);
	}

	public void write(int b) throws IOException {
		long t = System.currentTimeMillis();
		out.write(b);
		t = System.currentTimeMillis() - t;

		if (PERCENT < 1) {
			try { System.out.println("sleeping "+t); Thread.sleep((long) (FACTOR * t)); }
			catch(Exception e) { e.printStackTrace(); }
		}
	}
}
