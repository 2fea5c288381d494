package com.syrorio.shelp.proxy;

import com.syrorio.shelp.util.KeytoolUtil;

/**
 * Stand-in: certificates from an ACME certificate authority (Let's Encrypt). No such authority can
 * be reached from here, so every request is refused with UNABLE_TO_OPEN and the keystore in use
 * stays as it is.
 */
public class LetsEncryptUtil
{
	public static final String DEFAULT_PASSWORD = "changeit";

	public KeytoolUtil.KeyStoreResult requestCertificate(String domain, char[] password, String email)
	{
		System.out.println("[LetsEncryptUtil] No ACME certificate authority available; certificate for " + domain + " not requested");
		KeytoolUtil.KeyStoreResult result = new KeytoolUtil.KeyStoreResult();
		result.success = KeytoolUtil.UNABLE_TO_OPEN;
		result.errorMessage = "No ACME certificate authority can be reached from this server";
		return result;
	}
}
