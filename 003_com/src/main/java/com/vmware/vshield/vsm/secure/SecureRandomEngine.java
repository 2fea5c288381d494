/*
 * Supplies random bytes for java.security.SecureRandom from a hash DRBG. An inner byte source
 * buffers DRBG output, and every byte handed out goes through a CRNGT wrapper around that source.
 * engineNextBytes first fills the buffer with as many bytes as requested. It then reads them one
 * at a time, and the source refills four bytes at a time whenever the wrapper needs more. Seeding
 * reseeds the DRBG. Seed generation reuses the normal byte path.
 */
package com.vmware.vshield.vsm.secure;

import java.security.SecureRandomSpi;

class SecureRandomEngine extends SecureRandomSpi {
	
	private static final long serialVersionUID = 5037842583030452468L;

	/**
	 * Instance of the Hash DRBG used to generate the random bytes.
	 */
	private static class HashDrbgByteSource implements ByteSource {

		/**
		 * bytes is the current DRBG output and nextByte is the read position in it. All access is
		 * synchronized on this source.
		 */
		private final DrbgInstance drbgInstance = new HashDrbg();
		private byte[] bytes = new byte [0];
		private int nextByte = 0;

		HashDrbgByteSource() {
			drbgInstance.instantiate(null, 0, null, null, null);
		}
		
		@Override
		public synchronized int readByte() throws Exception {
			// When the buffer runs out, four more bytes (32 bits) are generated. If a 16-byte
			// request uses more than the 16 bytes made up front, each extra read past the end
			// costs one 4-byte refill.
			while(bytes == null || (nextByte >= bytes.length)){
				generate(4);
				KAT.debug("Extra bytes generated to replace duplicates.");
			}
			// A byte widens to int with its sign, so values come out in the range -128..127. The
			// caller casts back to byte, so no bits are lost.
			int returnValue = bytes[nextByte];
			nextByte++;
			return returnValue;
		}

		synchronized void generate(int numBytes) {
			DeterministicRandomBitGenerator.BitStringResult result = drbgInstance.generate(numBytes * 8, null, 0, null, null);
			// generate replaces the buffer and does not append to it. Any unread bytes are dropped
			// and reading starts again at index 0.
			bytes = result.getBitString().getBytes();
			nextByte = 0;
		}

		synchronized void reseed(byte[] seed) {
			drbgInstance.reseed(0, new BitString(seed), new BitString());
		}

	}

	HashDrbgByteSource hashDrbgByteSource = new HashDrbgByteSource();
	/**
	 * The CRNGT wrapper reads from the same buffered source, so bytes produced by generate are
	 * consumed only through it.
	 */
	ByteSource crngt = new CRNGT(hashDrbgByteSource);

	SecureRandomEngine() {
	}

	SecureRandomEngine(Object constructorParameter) {
		this();
	}

	/**
	 * @see java.security.SecureRandomSpi#engineSetSeed(byte[])
	 */
	@Override
	protected void engineSetSeed(byte[] seed) {
		hashDrbgByteSource.reseed(seed);
	}

	/**
	 * @see java.security.SecureRandomSpi#engineNextBytes(byte[])
	 */
	@Override
	protected void engineNextBytes(byte[] bytes) {
		// A null or empty array returns at once without touching the DRBG. This also makes
		// engineGenerateSeed(0) return an empty array.
		if (bytes == null || bytes.length <= 0) {
			return;
		}
		hashDrbgByteSource.generate(bytes.length);
		// i advances only after a successful read. Any failure stops the loop and is rethrown
		// unchecked, because engineNextBytes cannot declare checked exceptions.
		for (int i = 0; i < bytes.length; ) {
			try {
				bytes[i] = (byte) crngt.readByte();
				++i;
			} catch (Exception exception) {
				// a failed read is logged and reported to the caller
				KAT.info(exception.getMessage());
				throw new IllegalStateException(exception.getMessage(), exception);
			}
		}
	}

	/**
	 * @see java.security.SecureRandomSpi#engineGenerateSeed(int)
	 */
	@Override
	protected byte[] engineGenerateSeed(int numBytes) {
		// A negative numBytes fails here with NegativeArraySizeException before any bytes are
		// generated.
		byte[] bytes = new byte[numBytes];
		engineNextBytes(bytes);
		return bytes;
	}

}
