package com.syrorio.utils.random;

/** ISAAC, Bob Jenkins' cryptographic generator (32-bit version, 256-word state). */
public class ISAAC extends GenericRandom {

	private static final int SIZE = 256;

	private final int[] rsl = new int[SIZE];
	private final int[] mem = new int[SIZE];
	private int count;
	private int a, b, c;

	public ISAAC() {
		init(new byte[0]);
	}

	/** Seeds from up to 1024 bytes (little-endian words, missing bytes are zero). */
	public synchronized void init(byte[] seed) {
		java.util.Arrays.fill(rsl, 0);
		java.util.Arrays.fill(mem, 0);
		for (int i = 0; i < seed.length && i < SIZE * 4; i++) rsl[i / 4] |= (seed[i] & 0xFF) << (8 * (i % 4));
		a = b = c = 0;
		int[] s = new int[8];
		java.util.Arrays.fill(s, 0x9e3779b9);
		for (int i = 0; i < 4; i++) mix(s);
		for (int pass = 0; pass < 2; pass++) {
			int[] src = pass == 0 ? rsl : mem;
			for (int i = 0; i < SIZE; i += 8) {
				for (int j = 0; j < 8; j++) s[j] += src[i + j];
				mix(s);
				System.arraycopy(s, 0, mem, i, 8);
			}
		}
		generate();
		count = SIZE;
	}

	private static void mix(int[] s) {
		s[0] ^= s[1] << 11;  s[3] += s[0]; s[1] += s[2];
		s[1] ^= s[2] >>> 2;  s[4] += s[1]; s[2] += s[3];
		s[2] ^= s[3] << 8;   s[5] += s[2]; s[3] += s[4];
		s[3] ^= s[4] >>> 16; s[6] += s[3]; s[4] += s[5];
		s[4] ^= s[5] << 10;  s[7] += s[4]; s[5] += s[6];
		s[5] ^= s[6] >>> 4;  s[0] += s[5]; s[6] += s[7];
		s[6] ^= s[7] << 8;   s[1] += s[6]; s[7] += s[0];
		s[7] ^= s[0] >>> 9;  s[2] += s[7]; s[0] += s[1];
	}

	private void generate() {
		c++;
		b += c;
		for (int i = 0; i < SIZE; i++) {
			int x = mem[i];
			switch (i & 3) {
				case 0: a ^= a << 13; break;
				case 1: a ^= a >>> 6; break;
				case 2: a ^= a << 2; break;
				default: a ^= a >>> 16; break;
			}
			a += mem[(i + 128) & 0xFF];
			int y = mem[(x >>> 2) & 0xFF] + a + b;
			mem[i] = y;
			b = mem[(y >>> 10) & 0xFF] + x;
			rsl[i] = b;
		}
	}

	protected synchronized int nextWord() {
		if (count == 0) {
			generate();
			count = SIZE;
		}
		return rsl[--count];
	}
}
