package com.syrorio.nodelink.utils;

/**
 * We need to protect network connections against system time changes...
 *
 * We can do this by running a dedicated time check thread which checks system time
 * at regular intervals, and adjusts our "safe" time (as returned by
 * SafeClock.currentTimeMillis()) when the system time jumps.
 */
public class SafeClock extends Thread {

	static ClockChangeListener listener;
	public static void setClockChangeListener(ClockChangeListener cl) {
		listener = cl;
	}

	static long lastWarn=0;
	static class WarningThread extends Thread {
		long amount;
		public WarningThread(long amount) {
			this.amount = amount;
		}
		@Override
		public void run() {
			System.out.println("*******************************************");
			System.out.println("* System Clock Changed - " + amount + "ms");
			System.out.println("*");
			System.out.println("* WARNING: It appears that your server is losing time. ");
			System.out.println("* Time loss > 10000ms will cause session instability and dropped connections.");
			System.out.println("*******************************************");
			if (listener != null) {
				listener.systemClockChangeDetected(amount);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		while (true) {
			Thread.sleep(1000);
			System.out.println(currentTimeMillis());
		}
	}





	private static Object LOCK = new Object();
	private static SafeClock INSTANCE;

	private static long unchangingT=System.currentTimeMillis();
	private static long driftingT=System.currentTimeMillis();
	private static long drift=0L;

	private static long FREQ = 100L;
	private static long FREQdiv2 = FREQ/2;


	private static void startup() {
		if (INSTANCE == null) {
			synchronized (LOCK) {
				if (INSTANCE == null) {
					INSTANCE = new SafeClock();
					INSTANCE.start();
				}
			}
		}
	}


	private SafeClock() {
		super("SafeClock");
		setDaemon(true);
	}


	/**
	 * The only method you should use to get system time.
	 * In the event of a clock change, returns a time which
	 * increases in a steady, monotonic way, so that packets
	 * don't go out at wrong times - such as after a long pause,
	 * to seem like it has "caught up".
	 * @return A milli time which increases steadily and monotonically,
	 * regardless of system clock changes.
	 */
	public static long currentTimeMillis() {
		startup();
		return checkAndUpdateTime(FREQdiv2);
	}


	private static long checkAndUpdateTime(long assumedWait) {
		synchronized(LOCK) {
			long T=System.currentTimeMillis();

			if (T-driftingT > 10000 || T < driftingT) { // time skipped..
				if (System.currentTimeMillis() > lastWarn + 20000) {
					lastWarn = System.currentTimeMillis();
					new WarningThread(T-driftingT).start();
				}
				// assume only the expected wait has passed and absorb the jump into the drift

				unchangingT += assumedWait;
				drift=T-unchangingT;
				driftingT=T;
			}
			else {
				driftingT=T;
				unchangingT=driftingT-drift;
			}
			return T-drift;
		}
	}


	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(FREQ);
			}
			catch (Exception x){};
			checkAndUpdateTime(FREQ);
		}
	}

}
