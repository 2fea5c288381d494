package com.syrorio.utils.random;

import java.util.Random;

/**
 * A seedable generator usable wherever java.util.Random is (e.g. BigInteger.probablePrime):
 * subclasses give 32 random bits at a time.
 */
public abstract class GenericRandom extends Random {

	/** Seeds (or reseeds) the generator. */
	public abstract void init(byte[] seed);

	protected abstract int nextWord();

	protected int next(int bits) {
		return nextWord() >>> (32 - bits);
	}

	public byte[] nextBytes(int n) {
		byte[] b = new byte[n];
		nextBytes(b);
		return b;
	}
}
