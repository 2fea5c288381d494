package com.vmware.vshield.vsm.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.security.Provider;
import java.security.SecureRandom;

import org.junit.Test;

public class DeterministicRandomBitGeneratorTest {

	private static final String SUCCESS = Status.Success.getStatusString();

	/** Handle life cycle, seeded from /dev/urandom, and the status strings of its error paths. */
	@Test
	public void handlesGenerateUntilUninstantiated() {
		DeterministicRandomBitGenerator drbg = DeterministicRandomBitGenerator.getInstance();
		DeterministicRandomBitGenerator.HandleResult handle = drbg.instantiate(256, 0, new BitString("0102"));
		assertEquals(SUCCESS, handle.getStatus());
		int stateHandle = handle.getStateHandle();

		DeterministicRandomBitGenerator.BitStringResult first = drbg.generate(stateHandle, 1024, 256, 0, null);
		assertEquals(SUCCESS, first.getStatus());
		assertEquals(1024, first.getBitString().getSize());
		assertEquals(SUCCESS, drbg.reseed(stateHandle, 0, new BitString("03")));
		DeterministicRandomBitGenerator.BitStringResult second = drbg.generate(stateHandle, 1024, 128, 1, null);
		assertNotEquals(first.getBitString().toString(), second.getBitString().toString());

		assertEquals(Status.ErrorInvalidSecurityStrength.getStatusString(),
				drbg.generate(stateHandle, 8, 512, 0, null).getStatus());
		assertEquals(Status.ErrorTooManyBitsRequested.getStatusString(),
				drbg.generate(stateHandle, (1 << 19) + 8, 256, 0, null).getStatus());
		assertEquals(SUCCESS, drbg.uninstantiate(stateHandle));
		assertEquals(Status.ErrorStateNotAvailable.getStatusString(),
				drbg.generate(stateHandle, 8, 128, 0, null).getStatus());
		assertEquals(Status.ErrorSecurityStrength.getStatusString(),
				drbg.instantiate(512, 0, null).getStatus());
	}

	/** SecureRandomService registered by a caller's provider, as the JCA hands it out. */
	@Test
	public void secureRandomServiceServesTheHashDrbg() throws Exception {
		Provider provider = new Provider("KATTEST", "1.0", "test provider") {
			private static final long serialVersionUID = 1L;
			{
				putService(new SecureRandomService(this));
			}
		};
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG", provider);
		byte[] first = new byte[64];
		byte[] second = new byte[64];
		random.nextBytes(first);
		random.nextBytes(second);
		assertFalse(java.util.Arrays.equals(first, second));
		assertTrue(new java.math.BigInteger(1, first).bitLength() > 400);
	}
}
