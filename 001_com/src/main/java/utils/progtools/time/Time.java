package utils.progtools.time;

/** Elapsed-time stopwatches: time() for a process-wide one, lap() for this instance. */
public class Time
{
	private static long last = System.currentTimeMillis();
	private long lastLap = System.currentTimeMillis();

	/** Milliseconds since the previous call (or since the class loaded). */
	public static synchronized long time()
	{
		long now = System.currentTimeMillis();
		long took = now - last;
		last = now;
		return took;
	}

	/** Milliseconds since the previous lap (or since this was made). */
	public synchronized long lap()
	{
		long now = System.currentTimeMillis();
		long took = now - lastLap;
		lastLap = now;
		return took;
	}
}
