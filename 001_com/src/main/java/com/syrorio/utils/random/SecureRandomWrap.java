package com.syrorio.utils.random;

import java.security.SecureRandom;

/** The JDK's SecureRandom as a GenericRandom; init adds the seed to its own. */
public class SecureRandomWrap extends GenericRandom {

	private final SecureRandom sr = new SecureRandom();

	public void init(byte[] seed) {
		sr.setSeed(seed);
	}

	protected int nextWord() {
		return sr.nextInt();
	}

	public void nextBytes(byte[] b) {
		sr.nextBytes(b);
	}
}
