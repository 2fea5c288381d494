package com.syrorio.utils.rsa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** Reverses RSAEncryptor with the CRT private key {P, Q, dP, dQ, P^-1 mod Q, n}. */
public class RSADecryptor implements RSAConstants {

	private final BigInteger p, q, dp, dq, pinv, n;
	private final int k;

	public RSADecryptor(BigInteger[] crt) {
		p = crt[CRT_P];
		q = crt[CRT_Q];
		dp = crt[CRT_DP];
		dq = crt[CRT_DQ];
		pinv = crt[CRT_PINV];
		n = crt[CRT_N];
		k = (n.bitLength() + 7) / 8;
	}

	public byte[] decrypt(byte[] data) {
		if (data.length == 0 || data.length % k != 0) throw new IllegalArgumentException("RSA data is not a whole number of blocks");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int off = 0; off < data.length; off += k) {
			byte[] block = new byte[k];
			System.arraycopy(data, off, block, 0, k);
			BigInteger c = new BigInteger(1, block);
			BigInteger m1 = c.modPow(dp, p);
			BigInteger m2 = c.modPow(dq, q);
			BigInteger h = pinv.multiply(m2.subtract(m1)).mod(q);
			byte[] m = m1.add(h.multiply(p)).toByteArray();
			byte[] em = new byte[k];
			int ml = Math.min(m.length, k);
			System.arraycopy(m, m.length - ml, em, k - ml, ml);
			if (em[0] != 0 || em[1] != 2) throw new IllegalArgumentException("RSA block did not decrypt (wrong key?)");
			int sep = 2;
			while (sep < k && em[sep] != 0) sep++;
			if (sep < 10 || sep == k) throw new IllegalArgumentException("RSA block padding is invalid");
			out.write(em, sep + 1, k - sep - 1);
		}
		return out.toByteArray();
	}
}
