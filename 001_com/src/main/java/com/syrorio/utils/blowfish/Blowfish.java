package com.syrorio.utils.blowfish;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Blowfish (Schneier, 1993): 64-bit blocks, keys of any length up to 72 bytes (longer keys
 * use their first 72 bytes, as the key schedule cycles over 18 words). The initial P-array and
 * S-boxes are the hexadecimal fraction digits of pi, computed once on first use.
 *
 * encryptSecure: CBC over [length (4 bytes)][data][zero padding], behind an 8-byte IV that is
 * random and sent in front when randomIV is set, and all zeros (not sent) otherwise.
 * decryptOld: plain ECB over whole blocks, for data from before the secure format.
 */
public class Blowfish {

	private static int[] PI_WORDS;

	private final int[] P = new int[18];
	private final int[][] S = new int[4][256];
	private static final SecureRandom RANDOM = new SecureRandom();

	private static synchronized int[] piWords() {
		if (PI_WORDS != null) return PI_WORDS;
		int words = 18 + 4 * 256;
		int bits = words * 32 + 64;
		// pi = 16 atan(1/5) - 4 atan(1/239) (Machin), in fixed point with 'bits' fraction bits
		BigInteger pi = atanInv(5, bits).shiftLeft(4).subtract(atanInv(239, bits).shiftLeft(2));
		BigInteger frac = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
		int[] w = new int[words];
		for (int i = 0; i < words; i++) {
			w[i] = frac.shiftRight((words - 1 - i) * 32).intValue();
		}
		PI_WORDS = w;
		return w;
	}

	private static BigInteger atanInv(int x, int bits) {
		BigInteger xx = BigInteger.valueOf((long) x * x);
		BigInteger term = BigInteger.ONE.shiftLeft(bits).divide(BigInteger.valueOf(x));
		BigInteger sum = term;
		for (int k = 1; term.signum() != 0; k++) {
			term = term.divide(xx);
			BigInteger t = term.divide(BigInteger.valueOf(2L * k + 1));
			sum = (k % 2 == 1) ? sum.subtract(t) : sum.add(t);
		}
		return sum;
	}

	public void init(String key) {
		init(key.getBytes(StandardCharsets.UTF_8));
	}

	public void init(byte[] key) {
		if (key == null || key.length == 0) throw new IllegalArgumentException("Blowfish key must not be empty");
		int[] pi = piWords();
		System.arraycopy(pi, 0, P, 0, 18);
		for (int i = 0; i < 4; i++) System.arraycopy(pi, 18 + i * 256, S[i], 0, 256);
		int k = 0;
		for (int i = 0; i < 18; i++) {
			int w = 0;
			for (int j = 0; j < 4; j++) {
				w = (w << 8) | (key[k] & 0xFF);
				k = (k + 1) % key.length;
			}
			P[i] ^= w;
		}
		int[] lr = { 0, 0 };
		for (int i = 0; i < 18; i += 2) {
			encryptBlock(lr);
			P[i] = lr[0];
			P[i + 1] = lr[1];
		}
		for (int s = 0; s < 4; s++) {
			for (int i = 0; i < 256; i += 2) {
				encryptBlock(lr);
				S[s][i] = lr[0];
				S[s][i + 1] = lr[1];
			}
		}
	}

	private int f(int x) {
		return ((S[0][x >>> 24] + S[1][(x >>> 16) & 0xFF]) ^ S[2][(x >>> 8) & 0xFF]) + S[3][x & 0xFF];
	}

	void encryptBlock(int[] lr) {
		int l = lr[0], r = lr[1];
		for (int i = 0; i < 16; i += 2) {
			l ^= P[i];
			r ^= f(l);
			r ^= P[i + 1];
			l ^= f(r);
		}
		lr[0] = r ^ P[17];
		lr[1] = l ^ P[16];
	}

	void decryptBlock(int[] lr) {
		int l = lr[0], r = lr[1];
		for (int i = 17; i > 1; i -= 2) {
			l ^= P[i];
			r ^= f(l);
			r ^= P[i - 1];
			l ^= f(r);
		}
		lr[0] = r ^ P[0];
		lr[1] = l ^ P[1];
	}

	/** Encrypts the 8 bytes at in[inOff] into out[outOff]. */
	public void encryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
		int[] lr = { getInt(in, inOff), getInt(in, inOff + 4) };
		encryptBlock(lr);
		putInt(out, outOff, lr[0]);
		putInt(out, outOff + 4, lr[1]);
	}

	public void decryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
		int[] lr = { getInt(in, inOff), getInt(in, inOff + 4) };
		decryptBlock(lr);
		putInt(out, outOff, lr[0]);
		putInt(out, outOff + 4, lr[1]);
	}

	public byte[] encryptSecure(byte[] data, boolean randomIV) {
		return encryptSecure(data, 0, data.length, randomIV);
	}

	public byte[] encryptSecure(byte[] data, int off, int len, boolean randomIV) {
		int plainLen = ((len + 4 + 7) / 8) * 8;
		byte[] plain = new byte[plainLen];
		putInt(plain, 0, len);
		System.arraycopy(data, off, plain, 4, len);
		byte[] iv = new byte[8];
		if (randomIV) RANDOM.nextBytes(iv);
		int head = randomIV ? 8 : 0;
		byte[] out = new byte[head + plainLen];
		System.arraycopy(iv, 0, out, 0, head);
		byte[] prev = iv;
		int prevOff = 0;
		for (int i = 0; i < plainLen; i += 8) {
			for (int j = 0; j < 8; j++) plain[i + j] ^= prev[prevOff + j];
			encryptBlock(plain, i, out, head + i);
			prev = out;
			prevOff = head + i;
		}
		return out;
	}

	public byte[] decryptSecure(byte[] data, int off, boolean randomIV) {
		byte[] iv = new byte[8];
		if (randomIV) {
			System.arraycopy(data, off, iv, 0, 8);
			off += 8;
		}
		int n = data.length - off;
		if (n <= 0 || n % 8 != 0) throw new IllegalArgumentException("Blowfish data is not a whole number of blocks");
		byte[] plain = new byte[n];
		byte[] prev = iv;
		int prevOff = 0;
		for (int i = 0; i < n; i += 8) {
			decryptBlock(data, off + i, plain, i);
			for (int j = 0; j < 8; j++) plain[i + j] ^= prev[prevOff + j];
			prev = data;
			prevOff = off + i;
		}
		int len = getInt(plain, 0);
		if (len < 0 || len > n - 4) throw new IllegalArgumentException("Blowfish data did not decrypt (wrong key?)");
		byte[] out = new byte[len];
		System.arraycopy(plain, 4, out, 0, len);
		return out;
	}

	/** ECB over the whole blocks from off. */
	public byte[] decryptOld(byte[] data, int off) {
		int n = ((data.length - off) / 8) * 8;
		byte[] out = new byte[n];
		for (int i = 0; i < n; i += 8) decryptBlock(data, off + i, out, i);
		return out;
	}

	static int getInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
	}
}
