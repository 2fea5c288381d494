package com.syrorio.nodelink.tcp;

/**
 * Standard Base64 (with padding), as in HTTP Basic authentication.
 */
public class Base64 {

	public static String byteArrayToBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static StringBuffer byteArrayToBase64SB(byte[] data) {
		return new StringBuffer(byteArrayToBase64(data));
	}
}
