/*
 * Shared key-store logic for signers: it reads the configuration flags, lists key entries with
 * their X.509 certificates, chooses which alias signs, and produces and checks detached CMS
 * (PKCS#7) signatures with Bouncy Castle. The keyStore field is not assigned in this class. Until
 * it is set and holds at least one entry, isInitialized reports false. Alias resolution goes
 * through signingAlias, which falls back to getDefaultSigningAlias. That method in turn uses
 * getAllKeyCertificates, so sign, verify and getAssociatedPrivateKey all make the same key choice.
 */
package in.gov.selteza.gst;

import in.gov.selteza.gst.exception.DSCException;
import in.gov.selteza.gst.util.SignerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public abstract class AbstractSigner implements Signer {

	private static final Logger logger = LogManager.getLogger(AbstractSigner.class);
	protected KeyStore keyStore = null;
	protected String keyStoreType = null;
	protected String providerType = null;

	/**
	 * These defaults hold until setConfiguration replaces them: a keystore password and a key
	 * password are both required, and keys do not share the store password.
	 */
	protected boolean keyStorePasswordNeeded = true, keyAccessNeeded = true, useSamePasswordForKeys = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see in.gov.selteza.gst.Signer#setConfiguration(in.gov.selteza.gst.util.SignerConfiguration)
	 */
	@Override
	public void setConfiguration(SignerConfiguration config) throws DSCException {
		this.keyStorePasswordNeeded = config.hasKeystorePassword();
		this.keyAccessNeeded = config.hasKeyAccess();
		this.useSamePasswordForKeys = config.isUseSamePasswordForKeys();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see in.gov.selteza.gst.Signer#isKeyAccessNeeded()
	 */
	@Override
	public boolean isKeyAccessNeeded() {
		return keyAccessNeeded;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see in.gov.selteza.gst.Signer#isKeyStorePasswordNeeded()
	 */
	@Override
	public boolean isKeyStorePasswordNeeded() {
		return keyStorePasswordNeeded;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see in.gov.selteza.gst.Signer#useSamePasswordForKeys()
	 */
	@Override
	public boolean useSamePasswordForKeys() {
		return useSamePasswordForKeys;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see in.gov.selteza.gst.Signer#isInitialized()
	 */
	@Override
	public boolean isInitialized() {
		try {
			// size() throws KeyStoreException on a store that has not been loaded; that case is
			// logged and reported as not initialized, the same as a null or empty store.
			return keyStore != null && keyStore.size() > 0;
		} catch (KeyStoreException e) {
			logger.error(e);
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see in.gov.selteza.gst.Signer#getAllKeyCertificates()
	 */
	@Override
	public Map<String, X509Certificate> getAllKeyCertificates() throws DSCException {
		Map<String, X509Certificate> res = new HashMap<>();
		 System.out.println("getallkeycertificates");
		try {
			 System.out.println("try getallkeycertificates");
			// Only key entries are collected and trusted-certificate entries are skipped; the
			// result is a HashMap with no order, and a store without keys yields an empty map.
			Enumeration<String> aliases = keyStore.aliases();
			 System.out.println("gkeystore.aliases");
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias))
					res.put(alias, getCertificate(alias));
			}
			 
		} catch (KeyStoreException e) {
			// KeyStoreException is wrapped as DSCException code 1042, keeping the cause.
			throw new DSCException(1042, e.getMessage(), e);
		}

		return res;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see in.gov.selteza.gst.Signer#getCertificate(java.lang.String)
	 */
	@Override
	public X509Certificate getCertificate(String alias) throws KeyStoreException {
		 System.out.println("getcertificate");

		// Returns null when the alias is absent; the cast assumes the entry holds an X.509
		// certificate.
		return (X509Certificate) keyStore.getCertificate(alias);
	}

	@Override
	public PrivateKey getAssociatedPrivateKey(String alias, String password) throws DSCException{
		
		try {
			// A null or non-key alias falls back to the default signing alias. A null password is
			// passed on as null. Any failure is logged and null is returned instead of thrown, so
			// callers must check for null.
			alias=signingAlias(alias);
			if (password != null) {
				return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
			} else {
				return (PrivateKey) keyStore.getKey(alias, null);
			}
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException
				| IOException e) {
			logger.error("Error occurred while get key", e);
		}
		return null;
	}

	/** The requested alias when the token holds a key under it, else the default from getDefaultSigningAlias. */
	protected String signingAlias(String alias) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableEntryException, DSCException {
		// Passing an alias that holds a key skips the default search, which scans the whole store
		// twice.
		return alias != null && keyStore.isKeyEntry(alias) ? alias : getDefaultSigningAlias();
	}

	/**
	 * Picks a certificate with the digitalSignature (bit 0) or keyEncipherment (bit 2) key-usage
	 * bit set, then maps it back to its alias by scanning the store with equals. Candidates come
	 * from an unordered map, and when several qualify the last one visited wins. Returns the empty
	 * string when none qualifies or none matches.
	 */
	public String getDefaultSigningAlias() throws NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException, KeyStoreException, UnrecoverableEntryException, CertificateException, DSCException
	{
		  
			String alias="";

				X509Certificate pcert = null;
			 System.out.println("getcertificate aliases");
			  Map<String, X509Certificate> certs = getAllKeyCertificates();
			  System.out.println("getAllKeyCertificates");
			  // pick a certificate usable for digital signature or key encipherment
			  for (Map.Entry<String, X509Certificate> e : certs.entrySet()) {
				try {
					

					boolean[] keyUsage;
					keyUsage = e.getValue().getKeyUsage();

				
				// getKeyUsage returns null when the certificate has no key-usage extension, so
				// such certificates are never chosen.
				if(keyUsage != null && (keyUsage[0] || keyUsage[2]))
				{
				pcert= e.getValue();
				}
				} catch (Exception ex) {
					// A certificate that throws while being read is logged and skipped.
					logger.error("Error occurred while getting X509Certificate.");
				}
			 }
			 Enumeration < String > aliases = keyStore.aliases();

			 boolean flag=false;
			 while (aliases.hasMoreElements())
			 {
				alias = aliases.nextElement();
				Certificate myCer = keyStore.getCertificate(alias);
				// When nothing qualified, pcert stays null and equals(null) is false, so the loop
				// runs to the end.
				if(myCer.equals(pcert)){
					
					flag=true;
					break;
				}else{
					flag=false;
				}
				
			 }
			 
			 // alias holds the last alias visited even on a miss, which is why the flag is checked
			 // before returning it.
			 if(flag==true){
				 return alias;
			 }
			return "";
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see in.gov.selteza.gst.Signer#sign(byte[], java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public byte[] sign(byte[] plain, String type, String alias, String password)
			throws DSCException{
		try {
			// Delegates with the caller's password. Checked failures become DSCException 1050.
			// type is the JCA signature algorithm name, for example SHA256withRSA.
			return signPKCS7(plain, keyStore, alias, type, password);
		} catch (NoSuchAlgorithmException | OperatorCreationException | KeyStoreException | IOException | CMSException
				| CertificateException | UnrecoverableEntryException  e) {
			throw new DSCException(1050, "Error occurred while signing", e);
		}

	}

	/** method to verify a signature */
	public boolean verifySign(byte[] plain, byte[] sign, String type, String alias) throws DSCException {
		try {
			// Checks a raw signature, not CMS, against the public key of the certificate stored
			// under alias. The alias is used as given, without the default-alias fallback.
			X509Certificate x509 = this.getCertificate(alias);
			PublicKey pub = x509.getPublicKey();
			Signature signature = Signature.getInstance(type);
			signature.initVerify(pub);
			signature.update(plain);
			return signature.verify(sign);
		} catch (InvalidKeyException | KeyStoreException | NoSuchAlgorithmException | SignatureException e) {
			throw new DSCException(1052, "Error occurred while verifying signature", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see in.gov.selteza.gst.Signer#verify(byte[], byte[], java.lang.String, java.lang.String)
	 */
	@Override
	public boolean verify(byte[] signedData, byte[] bPlainText, String type, String alias) throws DSCException {

		boolean result = false;
		try {
			// Unlike verifySign, the alias goes through signingAlias, so a null or non-key alias
			// is checked against the default signing certificate.
			result = verifyPkcs7(signedData, bPlainText, getCertificate(signingAlias(alias)));
		} catch (IOException | CertificateException | OperatorCreationException | CMSException | KeyStoreException
				| NoSuchAlgorithmException | UnrecoverableEntryException e) {
			throw new DSCException(1052, "Error occurred while verifying signature", e);
		}
		return result;
	}
	
	public byte[] signPKCS7(byte[] data, KeyStore ks, String cert_alias, String algo)	throws IOException, UnsupportedEncodingException, OperatorCreationException,KeyStoreException, NoSuchAlgorithmException, CMSException, CertificateException, UnrecoverableEntryException, DSCException{
		// Signs with a null key password.
		return signPKCS7(data, ks, cert_alias, algo, null);
	}

	private byte[] signPKCS7(byte[] data, KeyStore ks, String cert_alias, String algo, String password)	throws IOException, UnsupportedEncodingException, OperatorCreationException,KeyStoreException, NoSuchAlgorithmException, CMSException, CertificateException, UnrecoverableEntryException, DSCException{
		
		// ks supplies the certificate and the key, while the content signer below takes its
		// provider from this object's keyStore field.
		CMSTypedData msg = new CMSProcessableByteArray(data);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		cert_alias=signingAlias(cert_alias);
	    X509Certificate cert = (X509Certificate) ks.getCertificate(cert_alias);
	    // Failing here gives a clear error, rather than a failure later inside the signer
	    // builders.
	    if (cert == null)
	    	throw new KeyStoreException("No signing certificate found for alias");
	    // Only the signer's own certificate is embedded, with no chain.
	    List<X509Certificate> certList = new ArrayList<>();
		certList.add(cert);
		Store certs = new JcaCertStore(certList);
		gen.addCertificates(certs);
		
		ContentSigner signer= new JcaContentSignerBuilder(algo).setProvider(keyStore.getProvider()).build((PrivateKey) ks.getKey(cert_alias, password != null ? password.toCharArray() : null));
		
		
// Digest calculation uses a new Bouncy Castle provider instance on each call, separate from the
// provider that holds the key.
gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(new BouncyCastleProvider()).build()).build(signer, cert));
		
		// false leaves the data out of the output, producing a detached signature; a verifier must
		// supply the same bytes as content.
		CMSSignedData sigData = gen.generate(msg, false);

		return sigData.getEncoded();
	}
	
	public boolean verifyPkcs7(byte[] envelopedSign, byte[] content, X509Certificate signerCert) throws UnsupportedEncodingException, CMSException,
	CertificateException, OperatorCreationException {

		CMSSignedData cms = null;
		// With content given, envelopedSign must be the raw DER detached signature as signPKCS7
		// returns it; with null content it must be Base64 text of a signature that encapsulates
		// its data.
		if (content != null) {
			CMSProcessable signedContent = new CMSProcessableByteArray(content);
			InputStream is = new ByteArrayInputStream(envelopedSign);

			cms = new CMSSignedData(signedContent, is);
		} else {
			cms = new CMSSignedData(Base64.decode(envelopedSign));
		}

		Store store = cms.getCertificates();
		SignerInformationStore signers = cms.getSignerInfos();
		Collection sigInfoList = signers.getSigners();
		Iterator singerInfoIt = sigInfoList.iterator();

		boolean result = false;

		// Only the first signer is examined; with no signers the result stays false.
		if (singerInfoIt.hasNext()) {
			SignerInformation signerInfo = (SignerInformation) singerInfoIt.next();
			BouncyCastleProvider provider = new BouncyCastleProvider();

			try {
				// The signer's certificate is looked up inside the CMS by its signer identifier;
				// if none is embedded the answer is false.
				Collection certCollection = store.getMatches(signerInfo.getSID());

				Iterator certIt = certCollection.iterator();
				if (!certIt.hasNext()) {
					return false;
				}
				X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
				X509Certificate cert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
				// Both conditions must hold. The embedded certificate must equal the expected one,
				// and the signature must check against it. The equality test short-circuits, so a
				// different certificate is rejected without any cryptographic check.
				result = cert.equals(signerCert) && signerInfo.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(cert));
			} catch (CMSSignerDigestMismatchException ex) {
				result = false;

			}
		}

		return result;
	}

}
