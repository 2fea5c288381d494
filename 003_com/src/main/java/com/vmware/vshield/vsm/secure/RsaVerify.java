/*
 * Runs an RSA known answer test twice, once for each of two fixed sets of e, p and q hex
 * constants. kat loads one set into the shared fields e, p, q and expectedSignature and then calls
 * verify. verify builds a key pair from those primes and passes it to pairwiseConsistencyTest,
 * which signs and verifies a fixed message with SHA-256. verify then compares the hex signature
 * with the expected one. Any mismatch or failure ends as an exception, so the fields must be set
 * before each verify call.
 */
package com.vmware.vshield.vsm.secure;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public class RsaVerify {

	/**
	 * The e value
	 */
	private static final String eValue = "37a7f1";

	/**
	 * The p value
	 */
	private static final String pValue = "b59f51f03598fb37fc23c4e467bb4e4533cc8564a5c62bbd28d0d8328eba56aeaee458ba565052aadb6d83a83804eaeb679afaf730c4b3940f312e4c7cf619c21d3de14e06dc77156e8ed5dc5b0755ecc118efcf3c88a9d5c59f768f7532193695162369d53b3d20439e2b72e54b569a0d61872632f0b74c01766458ae6ae89d";

	/**
	 * The q value
	 */
	private static final String qValue = "e7dadc84ae6689dab62e5c1accc79864a90006f5302d7201a5708f2e0835f09d18b8005854acd9b8337dc2e8752fc808f4ea8986c70a448442d3e3c8393a36d2ee31c3b24d1b1c043d71f60ab23b45f4d1c3ae25f73ec18784a9a5a16e0474afb89a3eba39c15f9343b2213e4b3d9f9e4a3d5a57706e52ddefc22e47e1a5132b";

	/**
	 * Expected signature for the first key pair.
	 */
	private static final String signature1 = "484d76c1e89b0f286098b23ac42bdcf1aa66bd2ad37d6f1afd86e755ddcf36e2657457a080afc85ca167cc58679eedae556a3befa123f3724b0131e043f616daba1478ab2de6809dc33d439521f63fd5f96508232fd1a67654462198736044b186a52db5cd19204e1d661aec42a33fee92d67edec6a7ef828dafa33351712c84b620e6645262dadbb1e91208bbb44820ebd1af0e3999840f68f486bfb5a305d2b0be19d5c51f254e97aede467b10203217bdff79e142b943d05078565302022ab5390fc9aab058b6d5733e9eb9b84c52dbe68c05dec2490fb246613f9513dce9b50f08ed4bcf4c50ecbe057611a610696565486ef4f6561549686224f4e65b81";

	
	/**
	 * The second parameter set has its own e, p, q and expected signature, so the test covers a
	 * second, longer modulus as well.
	 */
	private static final String eValue2 = "a6db5b";

	private static final String pValue2 = "bdb4a50991c2d6cf2aeaef86068a026f1a45463697c23f7567c0cbfc5da5bc7b0b70d6e44da33df2e6bca8152292a3c6b776ea2e9f6528ea5d3e74afc19ee271ca940c2bcde6f18bf20c068bb973387d681b12d3689606825987d7bfc241cea0741a1be3a253f83e1654062db92b85287be8b385488a0eae13a4fe497d4fe751d588d0839086d1b935bf70bf715c34f87ed54cba51300aaaf53bdea5288726c7527a028dc2acf8962826a99ede37fad7b7310a77afb2bb8d9306350dc758930f";

	private static final String qValue2 = "c23121afc2530f01528bdf680d6d718f4719792d6137ef4500ea7bf993209c6d324999d668359953c71f8b320ea02af9d4b0f5199c2fef7ccda71f507cafd83d02183fd1575815d41eca6a2cec39104e9209ccbe0800a8c277077a27e726d73c2a0b6834313d0dc7a749c036d1edaafb48dd2a80ec191446b8958ba5e42d2b6424203ea26dc60e6c8397e605398c1e7da441c0ab142a29601bda839e8d69fe037115a2c712910a56beb9b19b938215cecf4e339f05b76059041568016fe64851";

	private static final String signature2 = "70fdd33550412382058fd0b8a1e9775c1aa1e748546f96b9ec096536f57305c82f171a3b3a4f8a9ce4f469007acc0d835cf79b0fcc71dec74f7d08c414c55e069e1f760599a18574d5f673b0637b0a2ccc9c71ddf0940e4dd7301ce60c711f5871be9026ee4f6543d5376e33d48fbcc32be9f2faee74e606288d1bc42019d17d1cb80b5b7a9d7373806dd294e79385f99d4f4de42b8ee2e10e28dacc6e78a888a4cab8cd4892bf56a767842653e6ed6b3e0c0b75d8b055e35b39a78bab6f93449f1844743121c6e755d437cea040a3bff5ab1396eb50e147738de9f75a231ddb240e785ff111e0395da242d0f85e12cb3dd8512165bdaf7384ec213396c808d7321eb016880d8ca1804ceb28de328594a9ba5476c6e24a92df9c5730a2414a179f7f95ee03a2dab215ddbea88d79cc5c616a0af0f77a2ae40facffd7748b7ae14976dd5fb61f630433bf9079503ad51f09dd305a509d1270d169362b1c978da4880fb1e0824ba9422e8adbd823db1d51ce5da784cfe480173e86bda979dcd80f";

	/**
	 * e, p, q and expectedSignature are working state that kat overwrites before each verify call;
	 * verify reads all four.
	 */
	BigInteger e;

	BigInteger p;

	BigInteger q;

	String expectedSignature;

	BigInteger parseBigInt(String value) {
		// Each character is counted as four bits, so a 6-character string asks BitString for 24
		// bits. The sign argument 1 keeps the BigInteger non-negative even when the top bit of the
		// first byte is set.
		BitString bitString = new BitString(value, value.length() * 4);
		return new BigInteger(1, bitString.getBytes());
	}


	/**
	 * <p>Pairwise consistency test: signs a known input with the private key
	 * and verifies the signature with the public key.</p>
	 * @param keyPair The key pair used for the signing.
	 * @return The generated signature as a hex string.
	 */

	 public String pairwiseConsistencyTest(AsymmetricCipherKeyPair keyPair) {

		// The signer and verifier are separate objects with separate SHA-256 digests, so each must
		// be fed the same data.
		RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
		RSADigestSigner verifier = new RSADigestSigner(new SHA256Digest());

		signer.init(true, keyPair.getPrivate());
		verifier.init(false, keyPair.getPublic());

		// The message is fixed. The signature scheme is deterministic, so a fixed key and message
		// always give the same signature bytes, which is what lets verify compare against a stored
		// constant.
		byte[] data = "small data for now".getBytes();

		signer.update(data, 0, data.length);
		verifier.update(data, 0, data.length);

		byte[] signature;
		try {
			// Checked exceptions from signing are wrapped as unchecked ones, so this method
			// declares no throws clause.
			signature = signer.generateSignature();
		} catch (Exception exception) {
			throw new RuntimeException(exception);
		}

		KAT.debug("signature = " + BitString.toString(signature));

		// Verifying with the public key checks the key pair's two halves against each other before
		// the signature is returned for the known answer comparison.
		if (!verifier.verifySignature(signature)) {
			throw new RuntimeException("RSA Signature verification failed.");
		}
		KAT.info("RSA PCT successful.");
		return BitString.toString(signature);
	}

	 
	void verify() throws Exception	{
		AsymmetricCipherKeyPair keys = null;
		String sig = null;
		// The requested modulus size is the sum of the two prime bit lengths, so two 1024-bit
		// primes ask for 2048 bits.
		int mod_len = p.bitLength() + q.bitLength();
		try	{
			RSAKeyPairGenerator keygen = new RSAKeyPairGenerator();
			// The null argument is where a random source would go. The key comes from the given p
			// and q through generateKeyPair(p, q) and not from random primes.
			RSAKeyGenerationParameters param = new RSAKeyGenerationParameters(e, null, mod_len, 100);
			keygen.init(param);
			keys = keygen.generateKeyPair(p, q);
			KAT.debug("Key pair generated.");
			sig = pairwiseConsistencyTest(keys);
			// The hex text is compared ignoring case, so upper- or lower-case digits from
			// BitString.toString both match the lower-case constants.
			if (!sig.equalsIgnoreCase(expectedSignature)) {
				throw new RuntimeException("RSA KAT failed: expected signature: " + expectedSignature + "; got: " + sig);
			}
			
		} catch (Exception ex) {
			// The message is logged when info output is on, then the same exception is rethrown,
			// so the caller (KAT.selfTest) still sees the failure.
			KAT.info(ex.getMessage());
			throw ex;
		}
		KAT.debug("RSA KAT verified expected signature {}", expectedSignature);
	}

	public void kat() throws Exception {
		e = parseBigInt(eValue);
		p = parseBigInt(pValue);
		q = parseBigInt(qValue);
		expectedSignature = signature1;
		verify();
		e = parseBigInt(eValue2);
		p = parseBigInt(pValue2);
		q = parseBigInt(qValue2);
		expectedSignature = signature2;
		verify();
	}
	
}
