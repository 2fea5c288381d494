package com.syrorio.shelp.util;

import com.syrorio.nodelink.utils.SafeClock;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import utils.progtools.CheapTimingPrintStream;

/**
 * The central clock: the server prints its time every DELAY ms and tells its clients, who print
 * it too, so that the logs of all parties can be lined up. Each printed central time also sets
 * this process's offset from it, which getCentralTimeNow (and log lines stamped through
 * getCheapTimingStream) follow.
 */
public class OneClock implements CheapTimingPrintStream.TimeProvider {

	public static final long DELAY = 5 * 60 * 1000L;

	private static volatile long offset = 0;
	private static Thread clockThread;

	public long currentTimeMillis() {
		return getCentralTimeNow();
	}

	public static long getCentralTimeNow() {
		return SafeClock.currentTimeMillis() + offset;
	}

	public static String translate(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
	}

	/** Prints a central time and takes it as the clock from now on. */
	public static void print(long centralTime) {
		offset = centralTime - SafeClock.currentTimeMillis();
		System.out.println("[OneClock] Central time " + translate(centralTime) + " (" + centralTime + ", offset " + offset + "ms)");
	}

	/** Prints the central time every DELAY ms, on a daemon thread. */
	public static synchronized void startClockThread() {
		if (clockThread != null) return;
		clockThread = new Thread("OneClock") {
			public void run() {
				while (true) {
					System.out.println("[OneClock] Central time " + translate(getCentralTimeNow()));
					try {
						Thread.sleep(DELAY);
					} catch (InterruptedException x) {
						return;
					}
				}
			}
		};
		clockThread.setDaemon(true);
		clockThread.start();
	}

	/** A print stream that stamps each line with the central time. */
	public static PrintStream getCheapTimingStream(OutputStream out) {
		CheapTimingPrintStream ps = new CheapTimingPrintStream(new PrintStream(out, true));
		ps.setProvider(new OneClock());
		return ps;
	}
}
