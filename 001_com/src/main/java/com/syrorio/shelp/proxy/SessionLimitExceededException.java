/*
 * Checked exception whose only state is the message passed to Exception.
 */
package com.syrorio.shelp.proxy;

public class SessionLimitExceededException extends Exception {

	public SessionLimitExceededException(String msg) {
		super(msg);
	}
	
}
