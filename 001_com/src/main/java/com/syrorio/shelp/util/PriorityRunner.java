package com.syrorio.shelp.util;

/**
 * Work run on a low-priority thread while the caller waits for it; the work reads its inputs from
 * and leaves its results in {@link #args}, which the caller shares.
 */
public abstract class PriorityRunner implements Runnable {

	protected final Object[] args;

	public PriorityRunner(Object[] args) {
		this.args = args;
	}

	public static void runLowPriority(PriorityRunner runner) {
		Thread thread = new Thread(runner, "PriorityRunner");
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}
}
