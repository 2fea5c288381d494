package com.syrorio.nodelink.utils;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read without a copy (getByteArray; the first size() bytes are the
 * data) and whose length can be set.
 */
public class OpenByteArrayOutputStream extends ByteArrayOutputStream {

	public OpenByteArrayOutputStream() {
	}

	public OpenByteArrayOutputStream(int size) {
		super(size);
	}

	public synchronized byte[] getByteArray() {
		return buf;
	}

	/** Keeps the first n bytes (or grows to n, with zeros). */
	public synchronized void setSize(int n) {
		if (n > buf.length) buf = java.util.Arrays.copyOf(buf, n);
		if (n > count) java.util.Arrays.fill(buf, count, n, (byte) 0);
		count = n;
	}
}
