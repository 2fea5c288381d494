package com.syrorio.nodelink;

/**
 * Guard for a thread's main loop: LOOP() is called once per turn. A loop that turns more than MAX_TURNS_PER_SECOND
 * times a second, for a whole second, is taken to be spinning: it is reported once (BROKEN is set) and each
 * further turn is slowed by a millisecond so the thread no longer eats a processor.
 */
public class InfiniteLoop {

	public static final int MAX_TURNS_PER_SECOND = 100000;

	/** Set once any loop has been found spinning. */
	public static volatile boolean BROKEN = false;

	private long windowStart = System.currentTimeMillis();
	private int turns = 0;
	private boolean spinning = false;

	public void LOOP() {
		if (spinning) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (++turns < MAX_TURNS_PER_SECOND) return;
		long now = System.currentTimeMillis();
		if (now - windowStart <= 1000 && !spinning) {
			spinning = true;
			BROKEN = true;
			new Exception("[InfiniteLoop] Loop in " + Thread.currentThread().getName() + " is spinning").printStackTrace();
		}
		turns = 0;
		windowStart = now;
	}

	public void reset() {
		turns = 0;
		spinning = false;
		windowStart = System.currentTimeMillis();
	}
}
