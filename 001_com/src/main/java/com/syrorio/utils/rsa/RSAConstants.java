package com.syrorio.utils.rsa;

/** Layout of the key arrays RSAKeyGen hands out and RSAEncryptor/RSADecryptor take. */
public interface RSAConstants {
	/** Public key: {n, e}. */
	public static final int PUB_N = 0, PUB_E = 1;
	/** CRT private key: {P, Q, dP, dQ, P^-1 mod Q, n}. */
	public static final int CRT_P = 0, CRT_Q = 1, CRT_DP = 2, CRT_DQ = 3, CRT_PINV = 4, CRT_N = 5;
	/** PKCS#1 v1.5 overhead per block. */
	public static final int PKCS1_OVERHEAD = 11;
}
