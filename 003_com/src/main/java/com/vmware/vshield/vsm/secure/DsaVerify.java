/*
 * Generates a fresh DSA key pair with BouncyCastle and confirms it by signing a fixed message with
 * the private key and verifying the signature with the public key, throwing if verification fails.
 * keyPairValidationTest runs both steps in turn, and pairwiseConsistencyTest can also check a key
 * pair the caller supplies.
 */
package com.vmware.vshield.vsm.secure;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.DSASigner;

public class DsaVerify {
	private AsymmetricCipherKeyPair getDsaKeyPair() {
		DSAKeyPairGenerator keyPairGen = new DSAKeyPairGenerator();
		DSAParametersGenerator pGen = new DSAParametersGenerator();
		SecureRandom random = SecureRandomFactory.getSecureRandom();
		// Domain parameters use a 1024-bit p and primality certainty 80, drawn from the shared
		// random source.
		pGen.init(1024, 80, random);
		DSAParameters dsaParameters = pGen.generateParameters();
		// The same random source then picks the private key.
		DSAKeyGenerationParameters keyGenParams = new DSAKeyGenerationParameters(
				random, dsaParameters);
		keyPairGen.init(keyGenParams);
		return keyPairGen.generateKeyPair();
	}

	public void pairwiseConsistencyTest(AsymmetricCipherKeyPair keyPair) {
		// Separate signer and verifier, each hashing the message with SHA-256 before DSA.
		DSADigestSigner signer = new DSADigestSigner(new DSASigner(),
				new SHA256Digest());
		DSADigestSigner verifier = new DSADigestSigner(new DSASigner(),
				new SHA256Digest());

		signer.init(true, keyPair.getPrivate());
		verifier.init(false, keyPair.getPublic());

		// Both sides must see identical bytes; getBytes uses the default charset, which is the
		// same for both within one run.
		byte[] data = ("small data for now".getBytes());
		signer.update(data, 0, data.length);
		verifier.update(data, 0, data.length);

		byte[] signature = signer.generateSignature();
		// A failed check throws, so a key pair that cannot sign and verify never passes.
		if (!verifier.verifySignature(signature))
			throw new RuntimeException("DSA Signature verification failed.");
		KAT.info("DSA PCT successful.");
	}

	public void keyPairValidationTest() throws NoSuchAlgorithmException,
			NoSuchProviderException, DataLengthException, CryptoException {
		AsymmetricCipherKeyPair keyPair = getDsaKeyPair();
		pairwiseConsistencyTest(keyPair);
	}
}
