package com.syrorio.shelp.proxy;

/** Told when a session that counted against the licensed concurrency has ended. */
public interface SessionConcurrencyListener {

	void sessionEnded();
}
