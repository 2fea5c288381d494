/*
 * Hands out SecureRandom objects, each backed by its own new SecureRandomEngine and therefore its
 * own DRBG state.
 */
package com.vmware.vshield.vsm.secure;

import java.security.Provider;
import java.security.SecureRandom;

public class SecureRandomFactory {
	
	public static SecureRandom getSecureRandom() {
		return new NewSecureRandom();
	}
	
	private static class NewSecureRandom extends SecureRandom {
		
		private static final long serialVersionUID = -6066709579934448123L;
		
		NewSecureRandom() {
			super(new SecureRandomEngine(), provider);
		}
		
	}
	
	/**
	 * This stays null, so the SecureRandom objects made here report no provider.
	 */
	private static Provider provider = null;

}
