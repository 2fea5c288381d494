/*
 * Runs self-tests of Bouncy Castle block ciphers in two styles. test1 generates random keys and
 * IVs for padded CBC ciphers and checks only that encryption changes the data and decryption
 * restores it. The fixed-vector tests set the fields cipher, params, plainText and cipherText,
 * then call testCipher(), which encrypts one block, compares it with the expected hex and decrypts
 * it back. KAT runs the three fixed-vector groups in turn, and any mismatch throws
 * RuntimeException.
 */
package com.vmware.vshield.vsm.secure;

import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherKeyGenerator;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.DESKeyGenerator;
import org.bouncycastle.crypto.generators.DESedeKeyGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

/**
 * Known answer tests (KAT) and encrypt/decrypt consistency tests for block
 * ciphers.
 *
 */
public class CipherKat {
	/**
	 * One source shared by all instances; test1 hands it to every key generator, and it also fills
	 * the IVs.
	 */
	protected final static SecureRandom random = SecureRandomFactory
			.getSecureRandom();

	/**
	 * Sized for the lengths used below: 8 bytes is the TDES IV, 16 bytes the AES IV and 128-bit
	 * key, and 24 and 32 bytes the 192- and 256-bit AES keys.
	 */
	protected final static byte[] byte64_0 = new byte[8];
	protected final static byte[] byte128_0 = new byte[16];
	protected final static byte[] byte192_0 = new byte[24];
	protected final static byte[] byte256_0 = new byte[32];

	/**
	 * Inputs of the no-argument testCipher(): each fixed-vector test sets all four before calling
	 * it, and they keep the last test's values afterwards.
	 */
	BlockCipher cipher;
	CipherParameters params;
	String plainText;
	String cipherText;

	/**
	 * The hex text must have an even length: BitString rounds 3 chars up to 2 bytes, then demands
	 * 4 chars and throws InvalidParameterException.
	 */
	protected static byte[] getBytes(String hexString) {
		return new BitString(hexString).getBytes();
	}

	/**
	 * Throws exception if not equal. Useful for unit tests.
	 *
	 * @param expected
	 * @param actual
	 */
	private static void checkBytes(byte[] expected, byte[] actual) {
		// Both sides use the same lowercase hex encoding, so the case-insensitive compare matches
		// only when the arrays hold the same bytes in the same order.
		String stExpected = BitString.toString(expected);
		String stActual = BitString.toString(actual);

		// comparing without case.
		if (String.CASE_INSENSITIVE_ORDER.compare(stActual, stExpected) != 0) {
			throw new RuntimeException(stActual + " != " + stExpected);
		}
	}

	private static void assertTrue(String message, boolean condition) {
		if (!condition) {
			throw new RuntimeException(message);
		}
	}

	private static void assertFalse(String message, boolean condition) {
		assertTrue(message, !condition);
	}

	private SecureRandom getRandom() {
		return random;
	}

	private CipherParameters getInitParams(BufferedBlockCipher cipher,
			CipherKeyGenerator keyGen, KeyGenerationParameters keyGenParams) {
		// init must precede generateKey; re-initing on every call lets test1 reuse one generator
		// for three AES key sizes.
		keyGen.init(keyGenParams);
		byte[] key = keyGen.generateKey();
		int blockSize = cipher.getBlockSize();
		byte[] iv = new byte[blockSize];
		Random random = keyGenParams.getRandom();
		if (random == null) {
			random = getRandom();
		}
		random.nextBytes(iv);

		return new ParametersWithIV(new KeyParameter(key), iv);
	}

	private CipherParameters getInitParams(String key, String iv) {
		BitString bsKey = new BitString(key);
		BitString bsIv = new BitString(iv);

		return new ParametersWithIV(new KeyParameter(bsKey.getBytes()),
				bsIv.getBytes());
	}

	private CipherParameters getInitParams(String key) {
		return new KeyParameter(new BitString(key).getBytes());
	}

	private byte[] crypt(BufferedBlockCipher cipher, byte[] input)
			throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		// getOutputSize can exceed what is produced, so the array is trimmed to outputLen. With
		// 16-byte blocks a 22-byte input encrypts to 32 bytes, and decrypting those 32 yields 22.
		byte[] cipherText = new byte[cipher.getOutputSize(input.length)];

		int outputLen = cipher
				.processBytes(input, 0, input.length, cipherText, 0);

		// doFinal writes the padded last block when encrypting and strips padding when decrypting;
		// its count adds to the processBytes count.
		outputLen += cipher.doFinal(cipherText, outputLen);

		if (outputLen < cipherText.length) {
			cipherText = Arrays.copyOf(cipherText, outputLen);
		}

		return cipherText;
	}

	/**
	 * Transforms exactly one block, and the output takes the input's length, so each fixed vector
	 * is one 16-byte AES or 8-byte TDES block.
	 */
	private byte[] crypt(BlockCipher cipher, byte[] input) {
		byte[] output = new byte[input.length];
		cipher.processBlock(input, 0, output, 0);

		return output;
	}

	private void testCipher(BufferedBlockCipher cipher, CipherParameters params,
			byte[] input) throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		cipher.init(true, params);

		byte[] cipherText = crypt(cipher, input);

		assertFalse("input and cipherTest must not be equal",
				Arrays.areEqual(input, cipherText));

		// Re-initing with the same key and IV restarts the CBC chain, so decryption begins from
		// the IV encryption used.
		cipher.init(false, params);

		byte[] decipheredText = crypt(cipher, cipherText);

		assertTrue("input and decipheredText must be equal",
				Arrays.areEqual(input, decipheredText));

		// The key size is printed only when params wrap a KeyParameter inside ParametersWithIV, as
		// test1 builds them.
		String keyString = "";
		if (params instanceof ParametersWithIV) {
			ParametersWithIV piv = (ParametersWithIV) params;
			if (piv.getParameters() instanceof KeyParameter) {
				byte[] key = ((KeyParameter) piv.getParameters()).getKey();
				keyString = " key size: " + key.length * 8;
			}
		}

		System.out.println(cipher.getUnderlyingCipher().getAlgorithmName()
				+ keyString + " successful.");
	}

	protected void testCipher() {
		byte[] plainBytes = getBytes(plainText);
		byte[] expectedBytes = getBytes(cipherText);

		// Each direction starts with init, which resets the CBC chaining to the IV in params.
		cipher.init(true, params);
		byte[] actualBytes = crypt(cipher, plainBytes);

		checkBytes(expectedBytes, actualBytes);

		cipher.init(false, params);
		actualBytes = crypt(cipher, actualBytes);
		checkBytes(plainBytes, actualBytes);
	}

	/**
	 * Random keys make this a consistency test only: AES with 128-, 192- and 256-bit keys, DES
	 * with 64 and TDES with 128 and 192, over a 22-byte input that is not a block multiple.
	 */
	public void test1() throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		byte[] input = "this is the input data".getBytes();

		BlockCipher engine = new AESFastEngine();
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
				new CBCBlockCipher(engine));

		CipherKeyGenerator keyGen = new CipherKeyGenerator();
		KeyGenerationParameters keyGenParams = new KeyGenerationParameters(
				getRandom(), 128);

		CipherParameters params = getInitParams(cipher, keyGen, keyGenParams);

		testCipher(cipher, params, input);

		keyGenParams = new KeyGenerationParameters(getRandom(), 192);
		params = getInitParams(cipher, keyGen, keyGenParams);
		testCipher(cipher, params, input);

		keyGenParams = new KeyGenerationParameters(getRandom(), 256);
		params = getInitParams(cipher, keyGen, keyGenParams);
		testCipher(cipher, params, input);

		engine = new DESEngine();
		cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
		keyGen = new DESKeyGenerator();
		keyGenParams = new KeyGenerationParameters(getRandom(), 64);
		params = getInitParams(cipher, keyGen, keyGenParams);

		testCipher(cipher, params, input);

		engine = new DESedeEngine();
		cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine));
		keyGen = new DESedeKeyGenerator();
		keyGenParams = new KeyGenerationParameters(getRandom(), 128);
		params = getInitParams(cipher, keyGen, keyGenParams);

		testCipher(cipher, params, input);

		keyGenParams = new KeyGenerationParameters(getRandom(), 192);
		params = getInitParams(cipher, keyGen, keyGenParams);

		testCipher(cipher, params, input);
	}

	public void testAesCbcGfSbox() throws DataLengthException,
			IllegalStateException, InvalidCipherTextException {
		BlockCipher engine = new AESFastEngine();
		// Raw CBC without padding, so every vector is one 16-byte block; the key length of 16, 24
		// or 32 bytes selects the AES variant.
		cipher = new CBCBlockCipher(engine);

		plainText = "f34481ec3cc627bacd5dc3fb08f273e6";
		cipherText = "0336763e966d92595a567cc9ce537f5e";
		params = new ParametersWithIV(new KeyParameter(byte128_0), byte128_0);
		testCipher();

		plainText = "1b077a6af4b7f98229de786d7516b639";
		cipherText = "275cfc0413d8ccb70513c3859b1d0f72";
		params = new ParametersWithIV(new KeyParameter(byte192_0), byte128_0);
		testCipher();

		plainText = "014730f80ac625fe84f026c60bfd547d";
		cipherText = "5c9d844ed46f9885085e5d6a4f94c7d7";
		params = new ParametersWithIV(new KeyParameter(byte256_0), byte128_0);
		testCipher();
	}

	public void testAesCbcKeySbox() throws DataLengthException,
			IllegalStateException, InvalidCipherTextException {
		BlockCipher engine = new AESFastEngine();
		cipher = new CBCBlockCipher(engine);
		String key;

		plainText = "00000000000000000000000000000000";
		cipherText = "6d251e6944b051e04eaa6fb4dbf78465";
		key = "10a58869d74be5a374cf867cfb473859";
		// Only the key varies here: 32, 48 and 64 hex chars give 16-, 24- and 32-byte keys.
		params = getInitParams(key);

		testCipher();

		plainText = "00000000000000000000000000000000";
		cipherText = "0956259c9cd5cfd0181cca53380cde06";
		key = "e9f065d7c13573587f7875357dfbb16c53489f6a4bd0f7cd";
		params = getInitParams(key);

		testCipher();

		plainText = "00000000000000000000000000000000";
		cipherText = "46f2fb342d6f0ab477476fc501242c5f";
		key = "c47b0294dbbbee0fec4757f22ffeee3587ca4730c3d33b691df38bab076bc558";
		params = getInitParams(key);

		testCipher();
	}

	public void testTdesCbcPermop() throws DataLengthException,
			IllegalStateException, InvalidCipherTextException {
		BlockCipher engine = new DESedeEngine();
		cipher = new CBCBlockCipher(engine);

		// Each 16-char keyText is 8 bytes; repeating it three times gives a 24-byte TDES key with
		// the same 8 bytes in all three parts.
		plainText = "0000000000000000";
		cipherText = "88d55e54f54c97b4";
		String keyText = "1046913489980131";

		// 3 times.
		params = new ParametersWithIV(new KeyParameter(getBytes(keyText
				+ keyText + keyText)), byte64_0);
		testCipher();

		plainText = "0000000000000000";
		cipherText = "0c0cc00c83ea48fd";
		keyText = "1007103489988020";

		params = new ParametersWithIV(new KeyParameter(getBytes(keyText
				+ keyText + keyText)), byte64_0);
		testCipher();
	}

	public void KAT() throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		testAesCbcGfSbox();
		testAesCbcKeySbox();
		testTdesCbcPermop();
	}
}
