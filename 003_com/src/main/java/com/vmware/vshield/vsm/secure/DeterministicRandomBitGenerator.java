/*
 * Keeps one process-wide table of up to ten DRBG instances and hands out slot indexes as handles.
 * instantiate creates and instantiates a HashDrbg with default entropy and nonce, then stores it
 * in the first free slot. reseed, generate and uninstantiate look the handle up and delegate to
 * the stored instance. Failures come back as status strings, or as results carrying one, instead
 * of exceptions.
 */
package com.vmware.vshield.vsm.secure;

/**
 * DRBG (Deterministic Random Bit Generator) interface according to SP
 * 800-90. It is a singleton class that keeps track of instantiated states and
 * reports errors as status strings.
 *
 */
public class DeterministicRandomBitGenerator {
	private final static int MAX_STATE = 10;
	private final static int INVALID_STATE_HANDLE = -1;

	/**
	 * A failed result always carries handle -1, so callers must check the status before using the
	 * handle.
	 */
	public static class HandleResult {
		String statusString;
		int stateHandle;

		HandleResult(int stateHandle) {
			this.statusString = Status.Success.toString();
			this.stateHandle = stateHandle;
		}

		HandleResult(Status status) {
			this.statusString = status.getStatusString();
			this.stateHandle = INVALID_STATE_HANDLE;
		}

		HandleResult(String statusString) {
			this.statusString = statusString;
			this.stateHandle = INVALID_STATE_HANDLE;
		}

		public String getStatus() {
			return statusString;
		}

		public int getStateHandle() {
			return stateHandle;
		}
	}

	public static class BitStringResult {
		private final String status;
		private final BitString bitString;

		BitStringResult(String statusString) {
			this.status = statusString;
			this.bitString = null;
		}

		BitStringResult(BitString bitString) {
			this.status = Status.Success.getStatusString();
			this.bitString = bitString;
		}

		public String getStatus() {
			return status;
		}

		public BitString getBitString() {
			return bitString;
		}

		/**
		 * Turns a status string back into an exception: anything but the success string throws
		 * RuntimeException with that text.
		 */
		public void checkResult() {
			checkResult(status);
		}

		public static void checkResult(String status) {
			if (!Status.Success.getStatusString().equals(status)) {
				throw new RuntimeException(status);
			}
		}
	}

	private static DeterministicRandomBitGenerator instance = new DeterministicRandomBitGenerator();

	public static DeterministicRandomBitGenerator getInstance() {
		return instance;
	}

	private final DrbgInstance[] internalStates = new DrbgInstance[MAX_STATE];

	/**
	 * Takes the lowest free slot: with slots 0 and 1 filled and 2 freed, the handle is 2. When all
	 * ten are taken, the instance is not kept and ErrorNoInternalState is returned.
	 */
	HandleResult findStateSpace(DrbgInstance drbgInstance) {
		for (int i = 0; i < internalStates.length; i++) {
			if (internalStates[i] == null) {
				internalStates[i] = drbgInstance;
				return new HandleResult(i);
			}
		}

		return new HandleResult(Status.ErrorNoInternalState);
	}

	public HandleResult instantiate(int requestedInstantiationStrength,
			int predictionResistanceRequest, BitString personalizationString) {
		try {
			DrbgInstance drbgInstance = new HashDrbg();

			drbgInstance.instantiate(requestedInstantiationStrength,
					predictionResistanceRequest, null, // default entropyInput
					null, // default nonce
					personalizationString);
			return findStateSpace(drbgInstance);
		} catch (StatusException se) {
			return new HandleResult(se.getStatusString());
		}
	}

	public String reseed(int stateHandle, int predictionResistanceRequest,
			BitString additionalInput) {
		DrbgInstance drbgInstance = null;

		// Out-of-range and empty handles both yield ErrorStateNotAvailable, including the -1 from
		// a failed instantiate.
		if (stateHandle < 0 || stateHandle >= internalStates.length) {
			drbgInstance = null;
		} else {
			drbgInstance = internalStates[stateHandle];
		}

		if (null == drbgInstance) {
			return Status.ErrorStateNotAvailable.getStatusString();
		}

		return drbgInstance.reseed(predictionResistanceRequest, null, // default
																		// entropyInput
				additionalInput);
	}

	public BitStringResult generate(int stateHandle, int requestedNoOfBits,
			int requestedSecurityStrength, int predictionResistanceRequest,
			BitString additionalInput) {
		DrbgInstance drbgInstance = null;

		if (stateHandle < 0 || stateHandle >= internalStates.length) {
			drbgInstance = null;
		} else {
			drbgInstance = internalStates[stateHandle];
		}

		if (null == drbgInstance) {
			return new BitStringResult(Status.ErrorStateNotAvailable.getStatusString());
		}

		return drbgInstance.generate(requestedNoOfBits,
				requestedSecurityStrength, predictionResistanceRequest,
				null, // default entropyInput
				additionalInput);
	}

	public String uninstantiate(int stateHandle) {
		DrbgInstance drbgInstance = null;

		if (stateHandle < 0 || stateHandle >= internalStates.length) {
			drbgInstance = null;
		} else {
			drbgInstance = internalStates[stateHandle];
		}

		if (null == drbgInstance) {
			return Status.ErrorStateNotAvailable.getStatusString();
		}

		// Clearing the slot frees the handle for the next instantiate, which may give the same
		// number to a new instance.
		internalStates[stateHandle] = null;
		drbgInstance.uninstantiate();
		return Status.Success.getStatusString();
	}
}
