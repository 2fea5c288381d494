package com.syrorio.shelp.util;

import com.syrorio.nodelink.utils.SslToTcp;
import com.syrorio.utils.KeyStoreUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Makes and checks the server's TLS keystores: a self-signed RSA certificate for a host name in a
 * new JKS keystore (Bouncy Castle signs it), and a test that a keystore opens with its passwords,
 * holds a key with its certificate and has not expired.
 */
public class KeytoolUtil {

	public static final String ALIAS = "server";
	public static final long VALIDITY_MS = 10L * 365 * 24 * 60 * 60 * 1000;

	public static final int OK = 0;
	public static final int UNABLE_TO_OPEN = 1;
	public static final int NO_USABLE_KEY = 2;
	public static final int EXPIRED = 3;

	/** The outcome of making or checking a keystore; success is OK (0) or one of the failure codes. */
	public static class KeyStoreResult {
		public int success;
		public String keystorePath;
		public String errorMessage;
		public long expiryDate;
	}

	public void generateSelfSignedCertificate(String domain, String organisation, String keystorePath, String password) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048, new SecureRandom());
		KeyPair keys = kpg.generateKeyPair();

		X500Principal name = new X500Principal("CN=" + domain + ", O=" + organisation);
		long now = System.currentTimeMillis();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(now));
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(new Date(now - 24 * 60 * 60 * 1000L));
		gen.setNotAfter(new Date(now + VALIDITY_MS));
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA256WithRSA");
		gen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, domain)));
		X509Certificate cert = gen.generate(keys.getPrivate());

		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setKeyEntry(ALIAS, keys.getPrivate(), password.toCharArray(), new Certificate[] {cert});
		FileOutputStream fout = new FileOutputStream(keystorePath);
		try {
			ks.store(fout, password.toCharArray());
		} finally {
			fout.close();
		}
	}

	public static KeyStoreResult testKeystore(String keystorePath, String storepass, String keypass) {
		return testKeystore(new File(keystorePath), storepass, keypass);
	}

	public static KeyStoreResult testKeystore(File keystore, String storepass, String keypass) {
		KeyStoreResult result = new KeyStoreResult();
		result.keystorePath = keystore.getPath();
		result.errorMessage = "";
		KeyStore ks;
		try {
			ks = loadKeystore(keystore, storepass.toCharArray());
		} catch (Exception x) {
			result.success = UNABLE_TO_OPEN;
			result.errorMessage = "Unable to open the keystore: " + x.getMessage();
			return result;
		}
		try {
			boolean hasKey = false;
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				if (ks.isKeyEntry(e.nextElement())) hasKey = true;
			}
			if (!hasKey) throw new Exception("no private key entry");
			KeyManagerFactory kmf = KeyStoreUtility.getKeyManagerFactory();
			kmf.init(ks, keypass.toCharArray());
			result.expiryDate = KeyStoreUtility.getExpiryDate(ks);
		} catch (Exception x) {
			result.success = NO_USABLE_KEY;
			result.errorMessage = "The keystore holds no key usable with this key password: " + x.getMessage();
			return result;
		}
		if (result.expiryDate > 0 && result.expiryDate < System.currentTimeMillis()) {
			result.success = EXPIRED;
			result.errorMessage = "The certificate expired on " + new Date(result.expiryDate);
			return result;
		}
		result.success = OK;
		return result;
	}

	/** Opens a JKS or PKCS12 keystore. */
	public static KeyStore loadKeystore(File file, char[] storePassword) throws Exception {
		return SslToTcp.loadKeystore(file, storePassword);
	}
}
