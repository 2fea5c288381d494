package com.syrorio.shelp.proxy;

/**
 * The thread that unpacks the app bundles the server serves; a shutdown waits for it so that it does
 * not leave a folder half written.
 */
public class JWFolderUnpackerThread extends Thread {

	public JWFolderUnpackerThread(Runnable unpack) {
		super(unpack, "JWFolderUnpackerThread");
	}

	public void blockUntilDone() {
		try {
			join();
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
	}
}
