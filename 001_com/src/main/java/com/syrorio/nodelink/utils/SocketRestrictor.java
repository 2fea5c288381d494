package com.syrorio.nodelink.utils;

import java.util.Date;

/**
 * Try to prevent runaway crashes, by counting socket creation attempts
 * and delaying by a large duration if necessary - to prevent a "hot loop"
 * etc.
 */
public class SocketRestrictor {

	public static void main(String[] args) throws Exception {
		SocketRestrictor sr = new SocketRestrictor();
		while (!sr.requestCreateOrQuit("TEST")) {
			System.out.println(new Date() + ": New Socket!");
		}
	}

	public static final int MAX_FREQ = 10000;

	int nMins = 3;
	long lastPerMins=0;
	int nPerMins =0;
	int delayLimitPerNMins =3;
	int quitLimitPerNMins =8;

	public boolean requestCreateOrQuit(String source) {
		long Tsafe = SafeClock.currentTimeMillis();
		if (Tsafe > lastPerMins+(60000*nMins)) { //restart counting every nMins minutes
			lastPerMins = Tsafe;
			nPerMins=0;
		}
		nPerMins++;

		if (nPerMins >= delayLimitPerNMins) {
			System.out.println("[SocketRestrictor] " + source + " creating too many sockets in quick succession, delaying " + MAX_FREQ);
			try {Thread.sleep(MAX_FREQ);}catch(InterruptedException x){Thread.currentThread().interrupt(); return true;}
		}

		if (nPerMins >= quitLimitPerNMins) {
			System.out.println("[SocketRestrictor] " + source + " too many failed socket attempts, recommending quit");
			return true;
		}
		return false;
	}
}
