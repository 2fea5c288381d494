package com.syrorio.nodelink.utils;

/**
 * A counting semaphore without a queue: waiting threads are woken together and each tries again. acquire(n)
 * waits until n permits are free; acquire(n, false) waits only until some are free and then takes n, which may
 * leave the count below zero (for a request larger than the whole allowance). Both answer whether they had to
 * wait.
 */
public class UnqueuedSemaphore {

	private long current;

	public UnqueuedSemaphore(int permits) {
		current = permits;
	}

	public boolean acquire(int n) throws InterruptedException {
		return acquire(n, true);
	}

	public synchronized boolean acquire(int n, boolean waitForAll) throws InterruptedException {
		boolean waited = false;
		while (waitForAll ? current < n : current <= 0) {
			waited = true;
			wait();
		}
		current -= n;
		return waited;
	}

	public synchronized void release(int n) {
		current += n;
		notifyAll();
	}

	public synchronized long getCurrent() {
		return current;
	}
}
