package com.syrorio.utils.rsa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * RSA encryption of data of any length: the data is cut into blocks of at most k-11 bytes
 * (k = modulus length in bytes), each padded as PKCS#1 v1.5 type 2 and encrypted to k bytes.
 */
public class RSAEncryptor implements RSAConstants {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final BigInteger n, e;
	private final int k;

	public RSAEncryptor(BigInteger[] pubkey) {
		n = pubkey[PUB_N];
		e = pubkey[PUB_E];
		k = (n.bitLength() + 7) / 8;
	}

	public byte[] encrypt(byte[] data) {
		int chunk = k - PKCS1_OVERHEAD;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int off = 0;
		do {
			int len = Math.min(chunk, data.length - off);
			byte[] em = new byte[k];
			em[1] = 2;
			int psEnd = k - len - 1;
			for (int i = 2; i < psEnd; i++) {
				byte r;
				do { r = (byte) RANDOM.nextInt(256); } while (r == 0);
				em[i] = r;
			}
			System.arraycopy(data, off, em, k - len, len);
			byte[] c = new BigInteger(1, em).modPow(e, n).toByteArray();
			byte[] block = new byte[k];
			int cl = Math.min(c.length, k);
			System.arraycopy(c, c.length - cl, block, k - cl, cl);
			out.write(block, 0, k);
			off += len;
		} while (off < data.length);
		return out.toByteArray();
	}
}
