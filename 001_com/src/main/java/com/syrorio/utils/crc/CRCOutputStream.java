package com.syrorio.utils.crc;

import java.io.OutputStream;

/** Discards what is written and keeps its CRC-64. */
public class CRCOutputStream extends OutputStream {

	private final CRC64 crc = new CRC64();

	public void write(int b) {
		crc.add((byte) b);
	}

	public void write(byte[] b, int off, int len) {
		crc.add(b, off, len);
	}

	public byte[] getDigest() {
		return crc.getDigest();
	}
}
