package com.syrorio.utils.crc;

/** CRC-64/XZ: the ECMA-182 polynomial, reflected, initial value and final XOR all ones. */
public class CRC64 {

	private static final long POLY = 0xC96C5795D7870F42L;
	private static final long[] TABLE = new long[256];

	static {
		for (int i = 0; i < 256; i++) {
			long c = i;
			for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ POLY : c >>> 1;
			TABLE[i] = c;
		}
	}

	private long crc = -1L;

	public void reset() {
		crc = -1L;
	}

	public void add(byte b) {
		crc = TABLE[(int) ((crc ^ b) & 0xFF)] ^ (crc >>> 8);
	}

	public void add(byte[] b, int off, int len) {
		for (int i = 0; i < len; i++) add(b[off + i]);
	}

	public long getValue() {
		return ~crc;
	}

	/** The CRC as 8 bytes, most significant first. */
	public byte[] getDigest() {
		long v = getValue();
		byte[] d = new byte[8];
		for (int i = 0; i < 8; i++) d[i] = (byte) (v >>> (56 - 8 * i));
		return d;
	}
}
