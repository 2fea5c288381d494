/*
 * An IOException used as a connection trace. The first printStackTrace lists each frame until a
 * method named invoke0 or invoke. After that, or after printShort, it shows only the top frame.
 * The graceful flag is stored but not read here.
 */
package com.syrorio.nodelink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class ConnectionTrace extends IOException {

	boolean graceful;
	boolean printed = false;

	public ConnectionTrace(boolean graceful,String s) {
		super(s);
		this.graceful = graceful;
	}
	
	public void printShort(PrintStream pout) {
		printed = true;
		pout.println ("NL Connection Trace (" + getMessage() + ")");
	}

	public void printStackTrace(PrintStream pout) {
		boolean full = !printed;
		printed = true;
		// The text is built in memory and written with a single println call.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream pp = new PrintStream(bout);
		pp.println ("NL Connection Trace (" + getMessage() + "):");
		for (StackTraceElement elem: getStackTrace()) {
			String method = elem.getMethodName();
			// This frame and everything below it are left out.
			if (method.equals("invoke0") || method.equals("invoke")) break;
			pp.println("-- " + method + " " + elem.getFileName() + ":" + elem.getLineNumber() + " (" + elem.getClassName() + ")");
			if (!full) break;
		}
		pout.println(new String(bout.toByteArray()));
	}

	public void printStackTrace() {
		printStackTrace(System.out);
	}

	public static void main(String[] args) throws Exception {
		ConnectionTrace trace = new ConnectionTrace(true,"test");
		trace.printStackTrace();
	}
}
