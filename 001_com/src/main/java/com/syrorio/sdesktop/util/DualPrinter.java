package com.syrorio.sdesktop.util;

import com.syrorio.utils.DualPrintstream;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Prints every line written to its streams to both a console (as it is) and a log (with a
 * timestamp).
 */
public class DualPrinter extends DualPrintstream
{
	public DualPrinter(PrintStream console, PrintStream log) {
		addThroughStream(console);
		addDateStream(log);
	}

	public OutputStream createNewOutputStream() {
		return addOutputStream();
	}
}
