package com.syrorio.nodelink.attempt;

/**
 * One way of connecting, run by ConcurrentAttempt after its delay, side by side with others; the first that
 * succeeds wins and the rest are aborted.
 */
public interface Attempt {

	long getDelay();

	void attemptNow();

	void abortAttempt();

	boolean isFinished();

	boolean wasSuccessful();
}
