package com.syrorio.utils.blowfish;

import java.io.IOException;
import java.io.InputStream;

/** Reads what a BlowfishEncryptionStream with the same key wrote. */
public class BlowfishDecryptionStream extends InputStream {

	InputStream in;
	BlowfishEncryptionStream.BlowfishKeystream ks;

	public BlowfishDecryptionStream(InputStream in, byte[] key) {
		this.in = in;
		this.ks = new BlowfishEncryptionStream.BlowfishKeystream(key);
	}

	public int read() throws IOException {
		int b = in.read();
		if (b < 0) return -1;
		return b ^ ks.next();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		for (int i = 0; i < n; i++) b[off + i] ^= (byte) ks.next();
		return n;
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}
}
