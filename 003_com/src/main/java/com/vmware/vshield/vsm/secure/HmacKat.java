package com.vmware.vshield.vsm.secure;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Known answer test of HMAC with SHA-1, SHA-256 and SHA-512 (key "Jefe", RFC 2202 / RFC 4231
 * test case 2). Throws a RuntimeException on the first mismatch.
 */
public class HmacKat {

	private static final byte[] KEY = "Jefe".getBytes();
	private static final byte[] DATA = "what do ya want for nothing?".getBytes();

	private static final String HMAC_SHA1 = "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79";
	private static final String HMAC_SHA256 = "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843";
	private static final String HMAC_SHA512 = "164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea250554"
			+ "9758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737";

	void check(Digest digest, String expected) {
		HMac hmac = new HMac(digest);
		hmac.init(new KeyParameter(KEY));
		hmac.update(DATA, 0, DATA.length);
		byte[] mac = new byte[hmac.getMacSize()];
		hmac.doFinal(mac, 0);

		String actual = BitString.toString(mac);
		if (!actual.equals(expected)) {
			throw new RuntimeException("HMAC KAT failed for " + digest.getAlgorithmName()
					+ ": expected " + expected + "; got " + actual);
		}
		KAT.debug("HMAC {} KAT verified.", digest.getAlgorithmName());
	}

	public void hmacKat() {
		check(new SHA1Digest(), HMAC_SHA1);
		check(new SHA256Digest(), HMAC_SHA256);
		check(new SHA512Digest(), HMAC_SHA512);
	}
}
