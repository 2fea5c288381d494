/*
 * Supplies DRBG entropy input by reading bytes from /dev/urandom through a CRNGT wrapper,
 * returning either the bytes or an ErrorEntropyInput status carrying the exception message instead
 * of throwing. The byte source is created on first use and kept for later calls, and the
 * synchronized method makes callers take turns with it.
 */
package com.vmware.vshield.vsm.secure;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Entropy {
	private final static File file = new File("/dev/urandom");

	private static class RandomByteSource implements ByteSource {
		/**
		 * Opened on the first read; close sets it back to null, so a later read reopens the file.
		 */
		FileInputStream randomInputStream = null;

		@Override
		public int readByte() throws IOException {
			if (randomInputStream == null) {
				randomInputStream = new FileInputStream(file);
			}

			int randomByte = randomInputStream.read();
			// The mask keeps the returned value within 0 to 255.
			return randomByte & 0xFF;
		}

		public void close() {
			if (randomInputStream != null) {
				try {
					randomInputStream.close();
				} catch (IOException e) {
				}
				randomInputStream = null;
			}
		}
	}

	private static RandomByteSource randomByteSource = null;
	private static ByteSource byteSource = null;

	/*
	 * minEntropy and predictionResistanceRequest are ignored.
	 */
	public static synchronized DeterministicRandomBitGenerator.BitStringResult getEntropyInput(
			int minEntropy, int maxLength, int predictionResistanceRequest) {
		try {
			// Built once and shared; synchronization stops two callers from creating it twice or
			// reading bytes interleaved.
			if (byteSource == null) {
				byteSource = new CRNGT(new RandomByteSource());
			}

			// Rounding up for length of required bits.
			int byteCount = ((maxLength - 1) / 8) + 1;
			// byteCount rounds bits up to whole bytes: maxLength 256 gives 32, 257 gives 33, and 0
			// gives 1 because -1/8 is 0 in Java.
			byte[] randomBytes = new byte[byteCount];

			for (int i = 0; i < randomBytes.length; i++) {
				randomBytes[i] = (byte) (byteSource.readByte());
			}
			return new DeterministicRandomBitGenerator.BitStringResult(new BitString(randomBytes));
		} catch (FileNotFoundException fnfe) {
			// Failures become a result carrying the ErrorEntropyInput status text followed by the
			// exception message.
			return new DeterministicRandomBitGenerator.BitStringResult(
					Status.ErrorEntropyInput.getStatusString()
							+ fnfe.getMessage());
		} catch (IOException ioe) {
			return new DeterministicRandomBitGenerator.BitStringResult(
					Status.ErrorEntropyInput.getStatusString()
							+ ioe.getMessage());
		} catch (Exception e) {
			return new DeterministicRandomBitGenerator.BitStringResult(
					Status.ErrorEntropyInput.getStatusString()
							+ e.getMessage());
		}
	}
}
