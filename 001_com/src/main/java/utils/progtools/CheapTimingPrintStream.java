package utils.progtools;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prefixes each line printed through it with the time. The time text is made again only when the
 * second changes, so printing stays cheap; the milliseconds are appended as digits.
 */
public class CheapTimingPrintStream extends PrintStream
{
	/** Set once a CheapTimingPrintStream wraps System.out, so it is not wrapped twice. */
	public static boolean usedForStdout = false;

	/** Where the time comes from; the system clock unless another provider is set. */
	public interface TimeProvider
	{
		public long currentTimeMillis();
	}

	private TimeProvider provider;
	private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
	private long lastSecond = Long.MIN_VALUE;
	private String secondText = "";
	private boolean atLineStart = true;

	public CheapTimingPrintStream(PrintStream out)
	{
		super(out, true);
	}

	public void setProvider(TimeProvider provider)
	{
		this.provider = provider;
	}

	private byte[] prefix()
	{
		long t = provider == null ? System.currentTimeMillis() : provider.currentTimeMillis();
		long second = t / 1000L;
		if (second != lastSecond) {
			lastSecond = second;
			secondText = format.format(new Date(t));
		}
		int ms = (int) (t % 1000L);
		return (secondText + (ms < 10 ? ".00" : ms < 100 ? ".0" : ".") + ms + " ").getBytes();
	}

	public synchronized void write(int b)
	{
		if (atLineStart) {
			byte[] p = prefix();
			super.write(p, 0, p.length);
		}
		super.write(b);
		atLineStart = (b == '\n');
	}

	public synchronized void write(byte[] buf, int off, int len)
	{
		int start = off;
		for (int i = off; i < off + len; i++) {
			if (atLineStart) {
				byte[] p = prefix();
				super.write(p, 0, p.length);
				atLineStart = false;
			}
			if (buf[i] == '\n') {
				super.write(buf, start, i + 1 - start);
				start = i + 1;
				atLineStart = true;
			}
		}
		if (start < off + len)
			super.write(buf, start, off + len - start);
	}
}
