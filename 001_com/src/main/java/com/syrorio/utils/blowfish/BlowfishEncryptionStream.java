package com.syrorio.utils.blowfish;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Blowfish in counter mode over a stream: byte n is XORed with byte n%8 of the encrypted
 * counter n/8. BlowfishDecryptionStream with the same key reads it back.
 */
public class BlowfishEncryptionStream extends OutputStream {

	OutputStream out;
	BlowfishKeystream ks;

	public BlowfishEncryptionStream(OutputStream out, byte[] key) {
		this.out = out;
		this.ks = new BlowfishKeystream(key);
	}

	public void write(int b) throws IOException {
		out.write(b ^ ks.next());
	}

	public void write(byte[] b, int off, int len) throws IOException {
		byte[] tmp = new byte[len];
		for (int i = 0; i < len; i++) tmp[i] = (byte) (b[off + i] ^ ks.next());
		out.write(tmp, 0, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}

	static class BlowfishKeystream {
		Blowfish bf = new Blowfish();
		long counter = 0;
		byte[] block = new byte[8];
		byte[] ctr = new byte[8];
		int pos = 8;

		BlowfishKeystream(byte[] key) {
			bf.init(key);
		}

		int next() {
			if (pos == 8) {
				for (int i = 0; i < 8; i++) ctr[i] = (byte) (counter >>> (56 - 8 * i));
				counter++;
				bf.encryptBlock(ctr, 0, block, 0);
				pos = 0;
			}
			return block[pos++] & 0xFF;
		}
	}
}
