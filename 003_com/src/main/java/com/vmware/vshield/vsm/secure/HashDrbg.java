package com.vmware.vshield.vsm.secure;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Hash_DRBG of SP 800-90A (section 10.1.1) over SHA-1, SHA-224, SHA-256, SHA-384 or SHA-512.
 * Errors of instantiate are thrown as StatusException; reseed and generate report them as status
 * strings.
 */
public class HashDrbg implements DrbgInstance {

	static final String DEFAULT_ALGORITHM = "SHA-512";

	/** Provider of the digests once the self tests have completed (see KAT.getMessageDigest). */
	private static final String DIGEST_PROVIDER = "SUN";

	private static final long RESEED_INTERVAL = 1L << 48;
	private static final int MAX_BITS_PER_REQUEST = 1 << 19;
	private static final int[] SECURITY_STRENGTHS = { 112, 128, 192, 256 };

	/** seedlen and highest security strength of each hash (SP 800-90A table 2). */
	private static final Map<String, int[]> PARAMETERS = new HashMap<String, int[]>();
	static {
		PARAMETERS.put("SHA-1", new int[] { 440, 128 });
		PARAMETERS.put("SHA-224", new int[] { 440, 192 });
		PARAMETERS.put("SHA-256", new int[] { 440, 256 });
		PARAMETERS.put("SHA-384", new int[] { 888, 256 });
		PARAMETERS.put("SHA-512", new int[] { 888, 256 });
	}

	private final String algorithm;
	private final int seedLength;
	private final int highestSecurityStrength;
	private MessageDigest digest;
	private int outLength;

	// Internal state.
	private BitString v;
	private BitString c;
	private long reseedCounter;
	private int securityStrength;

	public HashDrbg() {
		this(DEFAULT_ALGORITHM);
	}

	public HashDrbg(String algorithm) {
		if (!checkAlgorithm(algorithm)) {
			throw new InvalidParameterException("Unsupported hash algorithm: " + algorithm);
		}
		this.algorithm = algorithm;
		this.seedLength = PARAMETERS.get(algorithm)[0];
		this.highestSecurityStrength = PARAMETERS.get(algorithm)[1];
	}

	public static boolean checkAlgorithm(String algorithm) {
		return algorithm != null && PARAMETERS.containsKey(algorithm);
	}

	@Override
	public void instantiate(Integer requestedInstantiationStrength,
			int predictionResistanceRequest, BitString entropyInput,
			BitString nonce, BitString personalizationString) throws StatusException {
		int requested = requestedInstantiationStrength == null ? highestSecurityStrength
				: requestedInstantiationStrength;
		if (requested > highestSecurityStrength) {
			throw new StatusException(Status.ErrorSecurityStrength);
		}
		int strength = highestSecurityStrength;
		for (int candidate : SECURITY_STRENGTHS) {
			if (candidate >= requested) {
				strength = candidate;
				break;
			}
		}

		try {
			digest = KAT.getMessageDigest(algorithm, DIGEST_PROVIDER);
		} catch (Exception exception) {
			throw new StatusException(exception.toString());
		}
		outLength = digest.getDigestLength() * 8;

		if (entropyInput == null) {
			entropyInput = getEntropy(strength, predictionResistanceRequest);
		}
		if (nonce == null) {
			nonce = getEntropy(strength / 2, predictionResistanceRequest);
		}

		securityStrength = strength;
		seed(new BitString(entropyInput).concat(nonce).concat(personalizationString));
	}

	private static BitString getEntropy(int bits, int predictionResistanceRequest) {
		DeterministicRandomBitGenerator.BitStringResult result = Entropy.getEntropyInput(bits,
				bits, predictionResistanceRequest);
		if (!Status.Success.equals(result.getStatus())) {
			throw new StatusException(result.getStatus());
		}
		return result.getBitString();
	}

	/** Sets V and C from the seed material and restarts the reseed counter. */
	private void seed(BitString seedMaterial) {
		v = hashDf(seedMaterial, seedLength);
		c = hashDf(new BitString(0, 8).concat(v), seedLength);
		reseedCounter = 1;
	}

	@Override
	public void uninstantiate() {
		if (v != null) {
			Arrays.fill(v.bytes, (byte) 0);
			Arrays.fill(c.bytes, (byte) 0);
		}
		v = null;
		c = null;
		reseedCounter = 0;
	}

	@Override
	public String reseed(int predictionResistanceRequest, BitString entropyInput,
			BitString additionalInput) {
		if (v == null) {
			return Status.ErrorStateNotAvailable.getStatusString();
		}
		try {
			if (entropyInput == null) {
				entropyInput = getEntropy(securityStrength, predictionResistanceRequest);
			}
		} catch (StatusException se) {
			return se.getStatusString();
		}
		seed(new BitString(1, 8).concat(v).concat(entropyInput).concat(additionalInput));
		return Status.Success.getStatusString();
	}

	@Override
	public DeterministicRandomBitGenerator.BitStringResult generate(
			Integer requestedNoOfBits, Integer requestedSecurityStrength,
			Integer predictionResistanceRequest, BitString entropyInput,
			BitString additionalInput) {
		if (v == null) {
			return new DeterministicRandomBitGenerator.BitStringResult(
					Status.ErrorStateNotAvailable.getStatusString());
		}
		int noOfBits = requestedNoOfBits == null ? outLength : requestedNoOfBits;
		if (noOfBits > MAX_BITS_PER_REQUEST) {
			return new DeterministicRandomBitGenerator.BitStringResult(
					Status.ErrorTooManyBitsRequested.getStatusString());
		}
		if (requestedSecurityStrength != null && requestedSecurityStrength > securityStrength) {
			return new DeterministicRandomBitGenerator.BitStringResult(
					Status.ErrorInvalidSecurityStrength.getStatusString());
		}

		int predictionResistance = predictionResistanceRequest == null ? 0
				: predictionResistanceRequest;
		if (predictionResistance != 0 || reseedCounter > RESEED_INTERVAL) {
			String status = reseed(predictionResistance, entropyInput, additionalInput);
			if (!Status.Success.equals(status)) {
				return new DeterministicRandomBitGenerator.BitStringResult(status);
			}
			additionalInput = null;
		}

		if (additionalInput != null && additionalInput.getSize() > 0) {
			v.add(hash(new BitString(2, 8).concat(v).concat(additionalInput)));
		}
		BitString returnedBits = hashgen(noOfBits);
		BitString h = hash(new BitString(3, 8).concat(v));
		v.add(h).add(c).add(new BitString(ByteBuffer.allocate(8).putLong(reseedCounter).array()));
		reseedCounter++;

		return new DeterministicRandomBitGenerator.BitStringResult(returnedBits);
	}

	private BitString hash(BitString input) {
		digest.reset();
		return new BitString(digest.digest(input.getBytes()));
	}

	/** Hash_df: counter (8 bits) || no_of_bits (32 bits) || input, hashed until enough bits. */
	private BitString hashDf(BitString input, int noOfBits) {
		BitString temp = new BitString();
		int len = (noOfBits + outLength - 1) / outLength;
		for (int counter = 1; counter <= len; counter++) {
			temp.concat(hash(new BitString(counter, 8).concat(noOfBits, 32).concat(input)));
		}
		return new BitString().concatLeftmostBits(temp, noOfBits);
	}

	/** Hashgen: hashes V, V+1, ... and returns the leftmost bits. */
	private BitString hashgen(int noOfBits) {
		BitString data = new BitString(v);
		BitString w = new BitString();
		int m = (noOfBits + outLength - 1) / outLength;
		for (int i = 0; i < m; i++) {
			w.concat(hash(data));
			data.add(new BitString(1, 8));
		}
		return new BitString().concatLeftmostBits(w, noOfBits);
	}
}
