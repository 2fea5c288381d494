/*
 * A lazily created singleton thread holds weak references to HoleyBigBuffer instances and calls
 * requestAllHoles on each one it processes. Registering a buffer starts the thread on first use.
 * The two numeric arguments go to the base class.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.IterableWeakReferenceListThread;

public class HoleRequestThread extends IterableWeakReferenceListThread<HoleyBigBuffer> {

	private static Object LOCK = new Object();
	private static HoleRequestThread INSTANCE;

	public static HoleRequestThread startup() {
		synchronized (LOCK) {
			if (INSTANCE==null) {
				INSTANCE = new HoleRequestThread();
			}
		}
		return INSTANCE;
	}

	private HoleRequestThread() {
		super("HoleRequestThread",250,120*1000);
	}

	public static void register(HoleyBigBuffer holeyBigBuffer) {
		startup();
		INSTANCE.addToList(holeyBigBuffer);
	}

	protected void process(HoleyBigBuffer bigbuffer) {
		bigbuffer.requestAllHoles();
	}
}
