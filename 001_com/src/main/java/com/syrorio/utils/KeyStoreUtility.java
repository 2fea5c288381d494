/*
 * Static helpers load a keystore and validate its aliases. A file is opened as JKS first and then
 * as PKCS12. Each alias's certificate chain is summarised and checked with PKIX against the JRE
 * cacerts trust anchors. The file also picks a KeyManagerFactory, finds the earliest certificate
 * expiry, and finds the first DNS subject alternative name. The summary classes serialise to a
 * Message and read back from one with a fixed field order, so each toMessage must stay in step
 * with its loadFrom.
 */
package com.syrorio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;

import org.bouncycastle.x509.extension.X509ExtensionUtil;

import utils.message.Message;

public class KeyStoreUtility 
{
	/**
	 * Short, locale-dependent date style used for the validity dates in CertificateSummary.
	 */
	static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * If JKS loading throws an IOException whose cause is UnrecoverableKeyException, that
	 * wrong-password cause is rethrown. Otherwise PKCS12 is tried, and a second failure rethrows
	 * either its wrong-password cause or the original JKS exception. KeyStoreException and
	 * NoSuchAlgorithmException are only printed, so the result can be null.
	 */
	public static KeyStore openKeystore(File file, String storePassword, String keyPassword)
	throws CertificateException, UnrecoverableKeyException, IOException
	{
		KeyStore keyStore = null;
		System.out.println("[KeyStoreUtility] Attempting to load keystore as JKS");
		try 
		{
			try {
				keyStore = KeyStore.getInstance("JKS");
				FileInputStream in = new FileInputStream(file);
				try {
					keyStore.load(in, storePassword.toCharArray());
				} finally {
					in.close();
				}
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		} 
		catch (IOException badFormatException) 
		{
			if(badFormatException.getCause()!=null && badFormatException.getCause() instanceof UnrecoverableKeyException) 
			{
				// Store re-opened okay, but wrong password
				throw (UnrecoverableKeyException)badFormatException.getCause();
			}
			// The plain format error is expected when the file is really PKCS12, so only other
			// errors get a stack trace.
			if(!badFormatException.getMessage().equals("Invalid keystore format")) 
			{
				// Ignore invalid stored if its the invalid keystore format error
				badFormatException.printStackTrace();
			}
			try 
			{
				System.out.println("[KeyStoreUtility] Opening as a JKS failed. Attempting PKCS12");
				try {
					keyStore = KeyStore.getInstance("PKCS12");
					FileInputStream in = new FileInputStream(file);
					try {
						keyStore.load(in, storePassword.toCharArray());
					} finally {
						in.close();
					}
				} catch (KeyStoreException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			} 
			catch (IOException t) 
			{
				t.printStackTrace();
				if(t.getCause()!=null && t.getCause() instanceof UnrecoverableKeyException) 
				{
					throw (UnrecoverableKeyException)t.getCause();
				}
				else 
				{
					// Throw original error
					throw badFormatException;
				}
			}
		}

		return keyStore;
	}

	/**
	 * Reads the JRE trust store at java.home/lib/security/cacerts with the standard default
	 * password. Its trusted certificate entries become the PKIX trust anchors.
	 */
	public static PKIXParameters getCACertsTrustedAnchors() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, InvalidAlgorithmParameterException
	{
		KeyStore caCerts = KeyStore.getInstance("JKS");
		String javaHome = System.getProperty("java.home");
		FileInputStream in = new FileInputStream(javaHome+"/lib/security/cacerts");
		try {
			caCerts.load(in, "changeit".toCharArray());
		} finally {
			in.close();
		}

		return new PKIXParameters(caCerts);
	}


	/**
	 * Holds the result for one alias. isChainValidate starts true, but validateKeystore sets it
	 * false before validating and true only on success.
	 */
	public static class CertificateChainSummary
	{
		public ArrayList<CertificateSummary> certificates = new ArrayList<CertificateSummary>();
		public boolean isSelfSigned = false;
		public boolean isChainValidate = true;
		public boolean contansUnknownCertificateTypes = false;
		public String validateError;
		
		/**
		 * Writes three booleans, the error string, then a count followed by one nested message per
		 * certificate. loadFrom reads them back in exactly this order.
		 */
		public Message toMessage()
		{
			Message m = new Message();
			m.append(this.isSelfSigned);
			m.append(this.isChainValidate);
			m.append(this.contansUnknownCertificateTypes);
			m.append(this.validateError);
			m.append(this.certificates.size());
			for (Iterator it = this.certificates.iterator(); it.hasNext(); ) 
			{
				CertificateSummary summary = (CertificateSummary)it.next();
				m.append(summary.toMessage());
			}
			return m;
		}
		
		/**
		 * Certificates are appended without clearing the list first, so this object should be
		 * fresh.
		 */
		public void loadFrom(Message m)
		{
			isSelfSigned = m.getNextBoolean();
			isChainValidate = m.getNextBoolean();
			contansUnknownCertificateTypes = m.getNextBoolean();
			validateError = m.getNextString();
			int size = m.getNextInt();
			for (int i = 0; i < size; i++) 
			{
				CertificateSummary summary = new CertificateSummary();
				summary.loadFrom(m.getNextMessage());
				certificates.add(summary);
			}
		}
	}

	public static class CertificateSummary
	{
		public String issuer;
		public String subject;
		public String dateFrom;
		public String dateTo;
		
		public Message toMessage()
		{
			Message m = new Message();
			m.append(this.issuer);
			m.append(this.subject);
			m.append(this.dateFrom);
			m.append(this.dateTo);
			return m;
		}

		public void loadFrom(Message m)
		{
			issuer =  m.getNextString();
			subject = m.getNextString();
			dateFrom = m.getNextString();
			dateTo = m.getNextString();
		}
	}

	public static class KeystoreValidationResult
	{
		public HashMap<String, CertificateChainSummary> aliasToChain = new HashMap<String, CertificateChainSummary>();

		/**
		 * Prints each alias with its flags, then its certificates in chain order, with a downward
		 * arrow drawn between each pair. Aliases come out in HashMap order, which is unspecified.
		 */
		public String toString()
		{
			StringBuffer result = new StringBuffer();


			for (Iterator it2 = aliasToChain.keySet().iterator(); it2.hasNext(); ) 
			{
				String alias = (String)it2.next();
				CertificateChainSummary certificateChainSummary = aliasToChain.get(alias);

				result.append("Alias: "+alias+"\t(validCertChain="+certificateChainSummary.isChainValidate+") (isSelfSigned="+certificateChainSummary.isSelfSigned+") (containsUnknownCerts="+certificateChainSummary.contansUnknownCertificateTypes+")"+"\n");
				ArrayList certs = certificateChainSummary.certificates;
				for (int i = 0; i < certs.size(); i++) 
				{
					if(i>0)
					{
						result.append("	  ||"+"\n");
						result.append("	  \\/"+"\n");
					}
					result.append("	Subject: "+((CertificateSummary)certs.get(i)).subject+"\n");
					result.append("	Issuer:  "+((CertificateSummary)certs.get(i)).issuer+"\n");
					result.append("	Validity:"+((CertificateSummary)certs.get(i)).dateFrom+" -> "+((CertificateSummary)certs.get(i)).dateTo+"\n");

				}
			}

			return result.toString();
		}
		/**
		 * Writes the alias count, then alternating alias strings and nested chain messages.
		 * loadFrom clears the map and reads the same layout.
		 */
		public Message toMessage()
		{

			Set keySet = aliasToChain.keySet();
			Message message = new Message();
			
			message.append(keySet.size());

			for (Iterator it2 = keySet.iterator(); it2.hasNext(); ) 
			{
				String alias = (String)it2.next();
				message.append(alias);
				CertificateChainSummary certificateChainSummary = aliasToChain.get(alias);
				message.append(certificateChainSummary.toMessage());
			}
			return message;
		}
		public void loadFrom(Message m)
		{
			aliasToChain.clear();
			int size = m.getNextInt();
			for (int i = 0; i < size; i++) 
			{
				String alias = m.getNextString();
				CertificateChainSummary summary = new CertificateChainSummary();
				summary.loadFrom(m.getNextMessage());
				aliasToChain.put(alias, summary);
			}
		}
	}

	/**
	 * A certificate counts as self-signed when its signature verifies with its own public key. A
	 * signature or key mismatch gives false, and other verification errors propagate to the
	 * caller.
	 */
	public static boolean isSelfSigned(X509Certificate cert)
	throws CertificateException, NoSuchAlgorithmException,
	NoSuchProviderException {
		try {
			// Try to verify certificate signature with its own public key
			PublicKey key = cert.getPublicKey();
			cert.verify(key);
			return true;
		} catch (SignatureException sigEx) {
			// Invalid signature --> not self-signed
		} catch (InvalidKeyException keyEx) {
			// Invalid key --> not self-signed
		}
		return false;
	}

	/**
	 * Each alias gets a summary and a PKIX validation with revocation checks off. An alias that
	 * raises CertificateException is left out of the result. Failing to load cacerts aborts the
	 * whole call, and cacerts is reloaded for every alias.
	 */
	public static KeystoreValidationResult validateKeystore(KeyStore keystore) throws KeyStoreException, UnableToLoadCACertsException {

		KeystoreValidationResult result = new KeystoreValidationResult();

		Enumeration aliases = keystore.aliases();
		while(aliases.hasMoreElements()) 
		{
			try 
			{
				String alias = (String)aliases.nextElement();
				CertificateChainSummary summary = new CertificateChainSummary();
				System.out.println("[KeyStoreUtility] Alias: "+alias);

				// This is null for entries without a chain; nothing is summarised then, but
				// validation still runs on the empty list.
				Certificate[] certificateChain = keystore.getCertificateChain(alias);

				List mylist = new ArrayList();
				if(certificateChain!=null)
				{
					for (Certificate c : certificateChain) 
					{
						// Every certificate goes into the path list, including types that get no
						// summary.
						mylist.add(c);

						if(c instanceof X509Certificate)
						{
							X509Certificate cert = (X509Certificate)c;

							// Self-signing is only tested for one-certificate chains; any error is
							// printed and the flag stays false.
							if(certificateChain.length==1) 
							{
								try {
									if(isSelfSigned(cert)) 
									{
										summary.isSelfSigned = true;
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
							CertificateSummary certSummary = new CertificateSummary();
							certSummary.dateFrom = DATE_FORMAT.format(cert.getNotBefore());
							certSummary.dateTo = DATE_FORMAT.format(cert.getNotAfter());
							// Only the CN is kept, e.g. "CN=alpha, O=beta" becomes "alpha".
							certSummary.issuer = getCN(cert.getIssuerX500Principal().toString());
							certSummary.subject = getCN(cert.getSubjectX500Principal().toString());
							summary.certificates.add(certSummary);
						}
						else
						{
							summary.contansUnknownCertificateTypes = true;
						}
					}
				}
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				CertPath cp;
				cp = cf.generateCertPath(mylist);
				PKIXParameters caCertsTrustedAnchors;
				try {
					caCertsTrustedAnchors = getCACertsTrustedAnchors();
				} catch (Throwable t) {
					t.printStackTrace();
					throw new UnableToLoadCACertsException();
				}
				// Turning revocation off means no CRL or OCSP lookups; only signatures, validity
				// and anchoring to cacerts are checked.
				caCertsTrustedAnchors.setRevocationEnabled(false);
				try 
				{
					CertPathValidatorResult validate;
					// Because the flag is cleared first, any exception leaves it false; only a
					// completed validate sets it back to true.
					summary.isChainValidate = false;
					validate = CertPathValidator.getInstance("PKIX").validate(cp, caCertsTrustedAnchors);
					PKIXCertPathValidatorResult v = (PKIXCertPathValidatorResult)validate;
					summary.isChainValidate = true;
				} catch (InvalidAlgorithmParameterException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (CertPathValidatorException e) {
					if(e.getCause()!=null) 
					{
						// When there is a cause, the error reads as "message (cause message)".
						summary.validateError = e.getMessage()+" ("+e.getCause().getMessage()+")";
					}
					else
					{
						summary.validateError = e.getMessage();
					}
					e.printStackTrace();
				}
				result.aliasToChain.put(alias, summary);
			} catch (CertificateException e) {
			}
		}

		return result;
	}
	public static class UnableToLoadCACertsException extends Exception
	{
	}
	/**
	 * Returns the whole DN when it has no "CN=". Otherwise it returns the text after "CN=" up to
	 * the next comma, or to the end of the string.
	 */
	private static String getCN(String dn) {
		int start = dn.indexOf("CN=");
		if(start<0) return dn;
		start += 3;
		int end = dn.indexOf(',', start);
		if(end>start) return dn.substring(start, end);
		return dn.substring(start);
	}
	
	/**
	 * Tries SunX509, then IbmX509, then X.509, and finally the platform default algorithm. Only a
	 * failure of that last lookup reaches the caller.
	 */
	public static KeyManagerFactory getKeyManagerFactory()
	throws NoSuchAlgorithmException
	{
		try 
		{
			return KeyManagerFactory.getInstance("SunX509");
		} 
		catch (Throwable t) 
		{
			System.out.println("[SSLCertificate] No Sun SSL Provider found.");
			try 
			{
				return KeyManagerFactory.getInstance("IbmX509");
			} 
			catch (Throwable tt) 
			{
				System.out.println("[SSLCertificate] No IBM SSL Provider found.");
				try {
					return KeyManagerFactory.getInstance("X.509");
				} catch (Throwable ttt) {
					System.out.println("[SSLCertificate] No Generic X.509 Provider found.");
					return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				}
			}
		}
	}

	/**
	 * Gives the smallest notAfter, in milliseconds since the epoch, over all X.509 entries, or 0
	 * when there are none. Zero also marks "nothing seen yet" inside the loop.
	 */
	public static long getExpiryDate(KeyStore store)
	throws KeyStoreException
	{
		long earliestExpiry = 0;
		Enumeration<String> aliases = store.aliases();
		while(aliases.hasMoreElements()) 
		{
			String alias = aliases.nextElement();
			Certificate certificate = store.getCertificate(alias);
			if(certificate!=null && certificate.getType().equals("X.509")) 
			{
				long expiry = ((X509Certificate)store.getCertificate(alias)).getNotAfter().getTime();
				if(earliestExpiry==0) earliestExpiry = expiry;
				earliestExpiry = Math.min(earliestExpiry, expiry);
			}
		}
		return earliestExpiry;
	}
	
	/**
	 * Returns the first DNS-type subject alternative name found, scanning aliases in enumeration
	 * order, or null when there is none. Each entry is expected to be a list of a tag and its
	 * value.
	 */
	public static String getCertificateDNSName(KeyStore store) throws KeyStoreException, IOException, CertificateParsingException {
		Enumeration<String> aliases = store.aliases();
		while(aliases.hasMoreElements()) 
		{
			String alias = aliases.nextElement();
			Certificate certificate = store.getCertificate(alias);
			if(certificate!=null && certificate.getType().equals("X.509")) 
			{
				X509Certificate x509cert = (X509Certificate)store.getCertificate(alias);
				Collection subjectAlternativeNames = X509ExtensionUtil.getSubjectAlternativeNames(x509cert);
				for (Iterator it2 = subjectAlternativeNames.iterator(); it2.hasNext();) 
				{
					Object altName = it2.next();
					if(altName instanceof ArrayList) 
					{
						ArrayList oo = (ArrayList)altName;
						if(oo.size()>1) 
						{
							int tag = (Integer)oo.get(0);
							// Tag 2 is the dNSName choice of an X.509 GeneralName.
							if(tag==2) return (String)oo.get(1);
						}
					}
				}
			}
		}
		return null;
	}
}
