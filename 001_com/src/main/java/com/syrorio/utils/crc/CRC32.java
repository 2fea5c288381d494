package com.syrorio.utils.crc;

/** CRC-32 (ISO-HDLC, as in zip and Ethernet). */
public class CRC32 {

	private final java.util.zip.CRC32 crc = new java.util.zip.CRC32();

	public void add(byte b) {
		crc.update(b);
	}

	public void add(byte[] b) {
		crc.update(b, 0, b.length);
	}

	public void reset() {
		crc.reset();
	}

	public int getVal32() {
		return (int) crc.getValue();
	}
}
