package com.brivabex.analyticslib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * 内容摘要：签名工具。The sign is the lowercase hex SHA-1 of the sorted, joined request values.
 */
public class SignUtil {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random string of 16 letters and digits. */
	public static String createNonce() {
		StringBuilder nonce = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			nonce.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return nonce.toString();
	}

	public static String sign(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
