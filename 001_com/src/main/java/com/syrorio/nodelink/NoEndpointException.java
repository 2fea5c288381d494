/*
 * Appends " (no trace)" to the message. Both printStackTrace overloads print only toString,
 * meaning the class name and message, with no frames.
 */
package com.syrorio.nodelink;

import java.io.PrintStream;

public class NoEndpointException extends Exception {

	public NoEndpointException(String s) {
		super(s + " (no trace)");
	}

	public void printStackTrace() {
		System.out.println(""  + this);
	}

	public void printStackTrace(PrintStream pout) {
		pout.println("" + this);
	}
}
