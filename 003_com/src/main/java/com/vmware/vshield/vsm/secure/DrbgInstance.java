package com.vmware.vshield.vsm.secure;

/**
 * DRBG (Deterministic Random Bit Generator) instance interface according to SP
 * 800-90. Instances should communicate error with Status enum.
 *
 */
public interface DrbgInstance {
	/**
	 * Instantiates the DRBG. entropyInput and nonce may be null to use the
	 * defaults.
	 *
	 * @param requestedInstantiationStrength
	 * @param predictionResistanceRequest
	 * @param entropyInput
	 * @param nonce
	 * @param personalizationString
	 */
	void instantiate(Integer requestedInstantiationStrength,
			int predictionResistanceRequest, BitString entropyInput,
			BitString nonce, BitString personalizationString) throws StatusException; 

	void uninstantiate();

	// SP 800-90 Reseed Process
	String reseed(int predictionResistanceRequest, BitString entropyInput,
			BitString additionalInput);

	// requestedSecurityStrength and predictionResistanceRequest may be null
	DeterministicRandomBitGenerator.BitStringResult generate(
			Integer requestedNoOfBits, Integer requestedSecurityStrength,
			Integer predictionResistanceRequest, BitString entropyInput,
			BitString additionalInput);
}
