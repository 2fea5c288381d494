package com.vmware.vshield.vsm.secure;

import com.vmware.vshield.vsm.utils.Formatter;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.bouncycastle.jcajce.provider.digest.SHA1;
import org.bouncycastle.jcajce.provider.digest.SHA224;
import org.bouncycastle.jcajce.provider.digest.SHA256;
import org.bouncycastle.jcajce.provider.digest.SHA384;
import org.bouncycastle.jcajce.provider.digest.SHA512;

public class KAT {

	/**
	 * Both flags are read once, when the class loads, from system properties. Enabling debug also
	 * enables info.
	 */
	static private boolean debug = Boolean.getBoolean("secprov.debug");
	static private boolean info = debug || Boolean.getBoolean("secprov.info");

	static boolean isDebug() {
		return debug;
	}
	
	static boolean isInfo() {
		return info;
	}
	
	static void info(String information) {
		if (info) {
			System.out.println(information);
		}
	}

	static void info(String fmt, Object... param) {
		if (info) {
			String information = Formatter.formatAsLogSFPattern(fmt, param);
			System.out.println(information);
		}
	}

	static void debug(String information) {
		if (debug) {
			System.out.println(information);
		}
	}

	static void debug(String fmt, Object... param) {
		if (debug) {
			String information = Formatter.formatAsLogSFPattern(fmt, param);
			System.out.println(information);
		}
	}
	
	static void showElapsed(String message, long elapsed) {
		if (!debug) {
			return;
		}
		// Adding 50 ms rounds to the nearest tenth of a second. For example, 1249 ms becomes 1299
		// and prints "1.2", while 1250 ms becomes 1300 and prints "1.3".
		elapsed += 50;		// for rounding
		long tenths = (elapsed % 1000) / 100;
		long seconds = elapsed / 1000;
		info(message + " took " + seconds + "." + tenths + " seconds.");
	}
	
	enum State {
		INIT,
		COMPLETE
	};
	
	private static State state = State.INIT;
	
	static MessageDigest getMessageDigest(String  algorithm, String provider)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		// Until the self tests complete, this returns a Bouncy Castle digest of the asked algorithm
		// (SHA-512 for any other name), whatever provider is asked for. Afterwards it uses the
		// normal JCA lookup.
		switch (state) {
		case INIT:
			info("returning pre-registration digest for " + algorithm);
			switch (algorithm) {
			case "SHA-1":
				return new SHA1.Digest();
			case "SHA-224":
				return new SHA224.Digest();
			case "SHA-256":
				return new SHA256.Digest();
			case "SHA-384":
				return new SHA384.Digest();
			default:
				return new SHA512.Digest();
			}
		default:
			return MessageDigest.getInstance(algorithm, provider);
		}
	}
	
	/**
	 * <p>Self tests executed during Jar initialization</p>
	 * <ul><li>Verify Jar integrity
	 * <li>Run the RSA known answer test.
	 * <li>Validate the DSA public keys.
	 * <li>Run the symmetric cipher encrypt and decrypt known answer test.
	 * <li>Run the HMAC known answer test.
	 * <li>Run the Hash DRBG known answer test.</ul>
	 */

	public static void selfTest() {
		try {
			long start1 = System.currentTimeMillis();
			(new JarVerifier()).verifyJar();
			long start2 = System.currentTimeMillis();
			(new RsaVerify()).kat();
			long start3 = System.currentTimeMillis();
			(new DsaVerify()).keyPairValidationTest();
			long start4 = System.currentTimeMillis();
			(new CipherKat()).KAT();
			long start5 = System.currentTimeMillis();
			(new HmacKat()).hmacKat();
			long start6 = System.currentTimeMillis();
			(new HashDrbgKat()).kat();
			long end = System.currentTimeMillis();
			info("Startup self tests complete.");
			// State is set only after every test has passed. If any test throws, state stays INIT.
			state = State.COMPLETE;
			showElapsed("Jar verification", start2 - start1);
			showElapsed("RSA KAT", start3 - start2);
			showElapsed("DSA verify", start4 - start3);
			showElapsed("Cipher KAT", start5 - start4);
			showElapsed("HMAC KAT", start6 - start5);
			showElapsed("HashDrbg KAT", end - start6);
			showElapsed("Self-test", end - start1);
		} catch (Exception exception) {
			if (KAT.isInfo()) {
				exception.printStackTrace();
			}
			// Any failure is rethrown unchecked. The stack trace is printed only when info output
			// is enabled.
			throw new RuntimeException(exception);
		}
	}
}
