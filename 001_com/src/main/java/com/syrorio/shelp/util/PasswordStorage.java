package com.syrorio.shelp.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

/**
 * The machine password of this (customer / service) side: sessions and mini sessions ask for it
 * when REQUIRED, and accept only PASSWORD.
 */
public class PasswordStorage {
	public static String PASSWORD;
	public static boolean REQUIRED;

	/** Sets the machine password; null or empty means none is required. */
	public static void setPassword(String password) {
		REQUIRED = password != null && password.length() > 0;
		PASSWORD = REQUIRED ? password : null;
	}

	/** Whether a given password lets a session in: any when none is required, else only PASSWORD. */
	public static boolean accepts(String given) {
		if (!REQUIRED) return true;
		if (given == null || PASSWORD == null) return false;
		try {
			return MessageDigest.isEqual(given.getBytes("UTF-8"), PASSWORD.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException x) {
			return false;
		}
	}
}
