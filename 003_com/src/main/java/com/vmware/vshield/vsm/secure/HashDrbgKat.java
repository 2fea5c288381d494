package com.vmware.vshield.vsm.secure;

/**
 * Known answer test of HashDrbg: one vector each for SHA-1 and SHA-512 without prediction
 * resistance (instantiate, generate, reseed, generate) and for SHA-256 with prediction resistance
 * (instantiate, generate twice). The second output is compared with the expected value. Throws a
 * RuntimeException on the first mismatch.
 */
public class HashDrbgKat {

	/**
	 * Algorithm, prediction resistance, then in the order of the vector files: EntropyInput, Nonce,
	 * PersonalizationString, AdditionalInput, EntropyInputReseed (EntropyInputPR),
	 * AdditionalInputReseed (AdditionalInput), AdditionalInput (EntropyInputPR), ReturnedBits.
	 */
	private static final String[][] VECTORS = {
			{ "SHA-1", "0", "682ff69eb5e79d87fa8bbd264915c3be", "eb36435c1b270c3e", "936c3f34d9260401",
					"2a7c520ede21f4a4", "ac8c5abe9fe0a3d8ff1cfeafffdb5c85", "639a1ccef4523b4f",
					"41739a685bb2938b", "1bd868f53d32b633df3e9cf70ff585a360c75f1e" },
			{ "SHA-256", "1", "2a084892400f73f50797cbadd6605cc4b4bbf808aa5e2cd9de1a457fb3713ac1",
					"c8aeeabaab6e276b0ff9a4038fa1c830", "",
					"1b9b489ad0ad976a3a05a5ac5cd10859db7b9bf7bcc92e6f88d0a86710356b83",
					"89669a6a9c425c908d90279e409d69c12e4ea7dacd1232a2389a1fc9417004ed",
					"def5437f7965b1439d49251aed551d5616db06df4e5c55f1dade4887325d1ce1",
					"1c6ce352425b85b304d40155b01b099467d0e5f0c3de9516e87663ce5e2c9ad5",
					"112c3c7092bae601badc01157f7fe67f759fd01088e6d88535d46448455ddfdc" },
			{ "SHA-512", "0", "abb94b9f1c3959596a86140ee31165122df6d918421fbd2a35291477a12728b2",
					"5fc55034c37ba4e655b6400ebe325e46",
					"06c4d914aae011b72c7581b4f9a25990ac5fb7c5fdf18a07390f0711b07cbdc2", "",
					"84ed4f20f72d51e8060534ec423a0657dbbe0647609f97f07e2ddb2d00b89db5", "", "",
					"ad3b65bac981fd27c036c9892fdc19f32d02e2f112a177610a119cfd3e2c23fb"
							+ "0e54c27661f69264442ba7950997fdaea1dd8c3dd0f09db124fb1108c9172e33" } };

	private static BitString bits(String hex) {
		return new BitString(hex, hex.length() * 4);
	}

	void check(String[] vector) {
		int predictionResistance = Integer.parseInt(vector[1]);
		HashDrbg hashDrbg = new HashDrbg(vector[0]);
		hashDrbg.instantiate(null, predictionResistance, bits(vector[2]), bits(vector[3]),
				bits(vector[4]));

		DeterministicRandomBitGenerator.BitStringResult result;
		if (predictionResistance == 1) {
			hashDrbg.generate(null, null, 1, bits(vector[6]), bits(vector[5])).checkResult();
			result = hashDrbg.generate(null, null, 1, bits(vector[8]), bits(vector[7]));
		} else {
			hashDrbg.generate(null, null, 0, null, bits(vector[5])).checkResult();
			DeterministicRandomBitGenerator.BitStringResult.checkResult(
					hashDrbg.reseed(0, bits(vector[6]), bits(vector[7])));
			result = hashDrbg.generate(null, null, 0, null, bits(vector[8]));
		}
		result.checkResult();
		hashDrbg.uninstantiate();

		String actual = result.getBitString().toString();
		if (!actual.equals(vector[9])) {
			throw new RuntimeException("Hash DRBG KAT failed for " + vector[0] + ": expected "
					+ vector[9] + "; got " + actual);
		}
		KAT.debug("Hash DRBG {} KAT verified.", vector[0]);
	}

	public void kat() {
		for (String[] vector : VECTORS) {
			check(vector);
		}
	}
}
