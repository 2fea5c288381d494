package com.syrorio.shelp.util;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The console stream that CentralDebugging installs: each line is tagged with the id of the
 * thread printing it, and the stream can be switched off when a newer one replaces it, so that
 * code still holding the old one writes nothing.
 */
public class TaggedPrintStream extends PrintStream {

	private volatile boolean enabled = true;
	private boolean atLineStart = true;

	public TaggedPrintStream(OutputStream out) {
		super(out, true);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public synchronized void write(int b) {
		if (!enabled) return;
		tag();
		super.write(b);
		atLineStart = (b == '\n');
	}

	public synchronized void write(byte[] buf, int off, int len) {
		if (!enabled) return;
		int start = off;
		for (int i = off; i < off + len; i++) {
			tag();
			if (buf[i] == '\n') {
				super.write(buf, start, i + 1 - start);
				start = i + 1;
				atLineStart = true;
			}
		}
		if (start < off + len) super.write(buf, start, off + len - start);
	}

	private void tag() {
		if (!atLineStart) return;
		atLineStart = false;
		byte[] t = ("{" + Thread.currentThread().getId() + "} ").getBytes();
		super.write(t, 0, t.length);
	}
}
