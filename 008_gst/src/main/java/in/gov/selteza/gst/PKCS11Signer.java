/*
 * Signs data with keys held on a PKCS#11 hardware token through the SunPKCS11 provider.
 * setConfiguration checks the driver library file and registers a provider for it, keeping it in a
 * static map shared by every instance. initialize or initialize(String) then opens the token
 * keystore, either through a PIN dialog or with a given PIN. autoinitialize wraps that pair and,
 * when it fails, searches the driver list from DriverConfiguration for a library that works,
 * showing dialogs or ending the process when none does. Once the keystore is set, the PDF methods
 * pass a stamping config built from their arguments to CreateVisibleSignature, signXMLData
 * produces an enveloped XML signature, and logout ends the provider session.
 */
package in.gov.selteza.gst;

import in.gov.selteza.gst.config.AllPagesStampingConfig;
import in.gov.selteza.gst.config.DriverConfiguration;
import in.gov.selteza.gst.config.LastPageStampingConfig;
import in.gov.selteza.gst.config.NoStampingConfig;
import in.gov.selteza.gst.exception.DSCException;
import in.gov.selteza.gst.util.SignerConfiguration;
import in.gov.selteza.gst.util.X509CertificateUtil;
import in.gov.selteza.gst.view.CustomDialogCallbackHandler;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PKCS11Signer extends AbstractSigner {

	/**
	 * Uses the root logger, so messages from this class carry no class-specific category.
	 */
	private static final Logger logger = LogManager.getRootLogger();

	/**
	 * Static, so a provider registered by one instance is reused by all later instances; keyed by
	 * provider name, plus "BC" for the Bouncy Castle provider.
	 */
	private static Map<String, Provider> providers = new HashMap<String, Provider>();

	/**
	 * Token name from configuration; it forms the provider name "SunPKCS11-" + name.
	 */
	private String name = null;

	/**
	 * PIN given to initialize(String); the signing methods pass it to getAssociatedPrivateKey.
	 */
	private String password = null;

	/**
	 * Driver entries read in isConfigDetected; replaced on each search.
	 */
	private List<JSONObject> driverConfigs;

	/**
	 * Validates the driver path and token name, then registers a SunPKCS11 provider for them
	 * unless one with that name is in both Security and the static map. Throws DSCException 1055
	 * when the library file is absent and 1061 when the name is blank.
	 */
	@Override
	public void setConfiguration(SignerConfiguration config) throws DSCException {

		/**
		 * check if the specified driver file is there
		 * 
		 */
		try {
			// Only existence is checked here, so a directory path passes, unlike in
			// checkForDriverFile.
			File f = new File(config.getLibrary());
			if (!f.exists()) {
				// Thrown only to reach the catch below, which turns it into the user-facing
				// DSCException.
				throw new IOException();
			}

		} catch (IOException ex) {
			throw new DSCException(1055, "Specified driver is not installed in your machine.\n"
					+ "Please install the token driver before trying again");
		}

		// The superclass receives the configuration before the name check, so it is applied even
		// when the blank-name exception follows.
		super.setConfiguration(config);
		this.name = config.getPkcs11Name();
		if (StringUtils.isBlank(this.name)) {
			throw new DSCException(1061, new StringBuffer("sample.applet.pkcs11Name").append(" have to be provided.").toString());
		}
		// keyStoreType and providerType are inherited fields read later by initialize(String) and
		// logout.
		this.keyStoreType = "PKCS11";
		this.providerType = "SunPKCS11-" + this.name;
		// Registration is repeated if either side lacks the name; with name "X", a provider
		// "SunPKCS11-X" present in Security but absent from the map is configured and added again.
		if (Security.getProvider(providerType) == null
				|| !providers.containsKey(providerType)) {
			logger.info("Adding PKCS11 to providers list");
			StringBuilder buf = new StringBuilder();
			// Builds SunPKCS11 configuration text of the form "library = <path>\nname = <name>\n".
			buf.append("library = ").append(config.getLibrary()).append("\n")
					.append("name = ").append(config.getPkcs11Name())
					.append("\n");
			System.out.println("buffer" + buf.toString());

			// The "--" prefix makes SunPKCS11.configure read the argument as inline configuration
			// text rather than a file path; configure returns a new provider instance bound to
			// that library.
			Provider provider = Security.getProvider("SunPKCS11").configure("--" + buf);
			Security.addProvider(provider);
			providers.put(providerType, provider);

			// Bouncy Castle is added with each new PKCS#11 registration and stored under "BC".
			BouncyCastleProvider bcp = new BouncyCastleProvider();
			Security.addProvider(bcp);
			providers.put("BC", bcp);
		}
	}

	/**
	 * Returns 1 when a keystore is open, -1 for a login-related failure or when still
	 * uninitialized, and 0 when the fallback keystore load fails without a PIN error. A wrong PIN
	 * in the fallback throws DSCException 1042. On failure it may show dialogs and may end the
	 * JVM.
	 */
	@Override
	public int autoinitialize() throws DSCException {
		System.out.println("autoinitialize pkcs11111111 beginssssssssssssssssssssssssss");
		SignerConfiguration signerConfig = null;
		// Reads the shared SignerConfiguration instance; isConfigDetected later writes driver
		// entries into this same object.
		signerConfig = SignerConfiguration.getInstance();

		try {
			setConfiguration(signerConfig);
			// initialize may call autoinitialize again after a wrong-PIN dialog, so this pair can
			// recurse until the PIN is accepted or another failure occurs.
			initialize();
		} catch (Exception ex) {
			// Windows and macOS branch: a login-caused failure such as a cancelled or refused PIN
			// returns -1 at once; other failures try the configured driver list.
			if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC) {
				if (hasLoginCause(ex)) {
					return -1;
				}

				// isConfigDetected rewrites signerConfig and, when a driver opens the token, has
				// already set keyStore through initialize; the builder below then opens the token
				// once more through a PIN dialog.
				if(isConfigDetected(signerConfig)) {
					try {
					    JDialog dialog = new JDialog();
					    dialog.setModal(true);
					    dialog.setAlwaysOnTop(true);
					    dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
					    CallbackHandler pinDialogHandler = new CustomDialogCallbackHandler(dialog);

						// With type "PKCS11" and no provider given, the builder takes the first
						// installed provider offering that type, and CallbackHandlerProtection
						// routes the PIN prompt to the modal dialog.
						KeyStore.Builder ksBuilder = KeyStore.Builder.newInstance("PKCS11", null, new KeyStore.CallbackHandlerProtection(pinDialogHandler));
						this.keyStore = ksBuilder.getKeyStore();
						// An empty token keystore falls through to the isInitialized check at the
						// end.
						if (this.keyStore != null && this.keyStore.size() > 0) {
							return 1;
						}
					} catch (KeyStoreException e) {

						if (e.getCause() instanceof FailedLoginException) {
							throw new DSCException(1042, "Incorrect PIN!", e);
						}
						if (e.getCause() instanceof UnrecoverableKeyException) {
							throw new DSCException(1042, "Incorrect PIN!", e);
						}

						// A NoSuchAlgorithmException two causes deep is reported to the user as a
						// missing token, after which 0 is returned.
						if (e.getCause().getCause() instanceof NoSuchAlgorithmException) {
							JDialog topDialog = new JDialog();
							topDialog.setAlwaysOnTop(true);
							JOptionPane.showMessageDialog(topDialog, "Please ensure correct drivers are installed and verify the token selection settings.\nRemove and reconnect the token before trying again.",
									"No token detected.", JOptionPane.ERROR_MESSAGE);
						}

						logger.error(e);
						return 0;
					}
				}else {
					// The Windows default sound is read as a Runnable desktop property and played
					// only when present.
					Runnable SOUND = (Runnable) Toolkit.getDefaultToolkit().getDesktopProperty("win.sound.default");
					if (SOUND != null)
						SOUND.run();
					JDialog topDialog = new JDialog();
					topDialog.setAlwaysOnTop(true);
					JOptionPane.showMessageDialog(topDialog, "Unable to find any DSC token drivers installed.\nYou need to install and configure the driver manually for signing","No drivers found",JOptionPane.ERROR_MESSAGE);
					// Ends the whole JVM with status 0 once the modal message is closed, since no
					// listed driver opened the token.
					System.exit(0);
				}
				if (hasLoginCause(ex)) {
					throw new DSCException(1099, "User Cancelled the Login Request", ex);
				}
			}

			// Linux branch: a login-caused failure returns -1 unless its code is 1999, which
			// initialize uses on Linux for a failed login; with 1999 control falls to the
			// isInitialized check.
			if (SystemUtils.IS_OS_LINUX) {
				if (hasLoginCause(ex)) {

					// hasLoginCause held, so the exception is read as a DSCException to get its
					// code.
					DSCException dscException = (DSCException) ex;
					if (dscException.getErrorCode() != 1999) {
						return -1;
					}
				}else {

					// Same driver search and fallback as the Windows and macOS branch.
					if(isConfigDetected(signerConfig)) {
						try {
						    JDialog dialog = new JDialog();
						    dialog.setModal(true);
						    dialog.setAlwaysOnTop(true);
						    dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
						    CallbackHandler pinDialogHandler = new CustomDialogCallbackHandler(dialog);

							KeyStore.Builder ksBuilder = KeyStore.Builder.newInstance("PKCS11", null, new KeyStore.CallbackHandlerProtection(pinDialogHandler));
							this.keyStore = ksBuilder.getKeyStore();
							if (this.keyStore != null && this.keyStore.size() > 0) {
								return 1;
							}
						} catch (KeyStoreException e) {

							if (e.getCause() instanceof FailedLoginException) {
								throw new DSCException(1042, "Incorrect PIN!", e);
							}
							if (e.getCause() instanceof UnrecoverableKeyException) {
								throw new DSCException(1042, "Incorrect PIN!", e);
							}

							if (e.getCause().getCause() instanceof NoSuchAlgorithmException) {
								JDialog topDialog = new JDialog();
								topDialog.setAlwaysOnTop(true);
								JOptionPane.showMessageDialog(topDialog, "Please ensure correct drivers are installed and verify the token selection settings.\nRemove and reconnect the token before trying again.",
										"No token detected.", JOptionPane.ERROR_MESSAGE);
							}

							logger.error(e);
							return 0;
						}
					}else {
						Runnable SOUND = (Runnable) Toolkit.getDefaultToolkit().getDesktopProperty("win.sound.default");
						if (SOUND != null)
							SOUND.run();
						JDialog topDialog = new JDialog();
						topDialog.setAlwaysOnTop(true);
						JOptionPane.showMessageDialog(topDialog, "Unable to find any DSC token drivers installed.\nYou need to install and configure the driver manually for signing","No drivers found",JOptionPane.ERROR_MESSAGE);
						System.exit(0);
					}
					
				}
			}

			System.out.println("autoinitialize pkcs11  endssssssssssssssssssssssssss");

		}

		// Reached on success or when no branch returned; isInitialized comes from the superclass.
		if (isInitialized()) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * This method initializes the KeyStore keyStore through a PKCS11 keystore
	 * builder that asks for the PIN in a modal dialog.
	 *
	 * @throws DSCException
	 */
	@Override
	public void initialize() throws DSCException {
		System.out.println("initialize pkcs11 beginssssssssssssssssssssssss");

		try {

			// A fresh modal, always-on-top dialog becomes the owner of the PIN prompt shown by
			// CustomDialogCallbackHandler.
			JDialog dialog = new JDialog();
			dialog.setModal(true);
			dialog.setAlwaysOnTop(true);
			dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			CallbackHandler pinDialogHandler = new CustomDialogCallbackHandler(dialog);

			KeyStore.Builder ksBuilder = KeyStore.Builder.newInstance("PKCS11", null, new KeyStore.CallbackHandlerProtection(pinDialogHandler));
			// keyStore is set only when the token lists at least one entry, so an empty token
			// leaves any previous keyStore in place.
			if (ksBuilder.getKeyStore() != null && ksBuilder.getKeyStore().size() > 0) {
				this.keyStore = ksBuilder.getKeyStore();
			}

		} catch (KeyStoreException e) {

			// Login failures arrive as KeyStoreException, then IOException, then LoginException;
			// FailedLoginException, a LoginException subtype, is tested first so a wrong PIN is
			// not treated as a cancel.
			if (e.getCause() instanceof IOException) {

				if (e.getCause().getCause() instanceof FailedLoginException) {
					JDialog topDialog = new JDialog();
					topDialog.setAlwaysOnTop(true);
					JOptionPane.showMessageDialog(topDialog, "Incorrect Pin!!", "Login Failed", JOptionPane.ERROR_MESSAGE);
					// After the wrong-PIN message the whole automatic sequence restarts,
					// re-running setConfiguration and prompting again; its return code is
					// discarded.
					autoinitialize();
					return;
				}

				else if (e.getCause().getCause() instanceof LoginException) {
					// On Linux any other login error gets code 1999, which the Linux branch of
					// autoinitialize checks; elsewhere it gets 1099.
					if(SystemUtils.IS_OS_LINUX) {
						throw new DSCException(1999, "Login Failed", e);
					}
					throw new DSCException(1099, "User Cancelled Login Request", e);
				}
			}

			// Other KeyStoreExceptions become 1040 when the nested cause is
			// NoSuchAlgorithmException, else 1041.
			if (e.getCause().getCause() instanceof NoSuchAlgorithmException) {
				throw new DSCException(1040,
						"No token detected. Please ensure correct drivers are installed and verify the token selection settings." 
								+ " Remove and reconnect the token before trying again.",
						e);
			}
			throw new DSCException(1041, "Error while initializing", e);

		} catch (Exception e) {
			// Failures outside KeyStoreException, including runtime ones, are wrapped as 1041.
			throw new DSCException(1041, "Error while initializing", e);
		}

		System.out.println("initialize pkcs11 endssssssssssssssssssssssss");

	}


	/**
	 * This method initializes the KeyStore keyStore from the PKCS11 provider,
	 * loading it with the given PIN.
	 * 
	 * @param password
	 *                 user pin
	 * @throws DSCException
	 */
	@Override
	public void initialize(final String password) throws DSCException {
		System.out.println("initialize (string) pkcs11 beginssssssssssssssssssssssss");
		try {
			// Uses the provider instance stored by setConfiguration, so setConfiguration must have
			// run for this providerType first.
			this.keyStore = KeyStore.getInstance(keyStoreType, providers.get(this.providerType));
			// The PIN is kept for later private-key lookups even if the load below then fails.
			this.password = password;
			if (password != null) {
				this.keyStore.load(null, password.toCharArray());
				
			} else {
				this.keyStore.load(null, null);
			}
		} catch (KeyStoreException e) {
			// A direct NoSuchAlgorithmException cause means the provider offered no PKCS11
			// keystore and is reported as no token; every other KeyStoreException is reported as a
			// wrong PIN.
			if (e.getCause() instanceof NoSuchAlgorithmException) {
				throw new DSCException(1040,
						"No token detected. Please ensure correct drivers are installed and verify the token selection setting."
								+ " Remove and reconnect the token before trying again.",
						e);
			} else {
				throw new DSCException(1042, "Incorrect PIN!", e);
			}
		} catch (IOException e) {
			// Wrong-PIN errors from load come as an IOException caused by FailedLoginException or
			// UnrecoverableKeyException; other IO failures become 1041.
			if (e.getCause() instanceof FailedLoginException) {
				throw new DSCException(1042, "Incorrect PIN!", e);
			}
			if (e.getCause() instanceof UnrecoverableKeyException) {
				throw new DSCException(1042, "Incorrect PIN!", e);
			}
			throw new DSCException(1041, "Error while initializing", e);
		} catch (NoSuchAlgorithmException | CertificateException e) {
			throw new DSCException(1041, "Error while initializing", e);
		}
		System.out.println("initialize (string) pkcs11 endssssssssssssssssssssss");
	}



	/**
	 * Picks the last certificate, in map order, whose first KeyUsage bit (digitalSignature) is
	 * set, then scans the keystore aliases for one whose certificate equals it; returns "" when
	 * none matches.
	 */
	@Override
	public String getDefaultSigningAlias() throws NoSuchAlgorithmException, CertificateException, FileNotFoundException,
			IOException, KeyStoreException, UnrecoverableEntryException, CertificateException, DSCException {
		String alias = "";
		X509Certificate pcert = null;
		// getAllKeyCertificates comes from the superclass and maps aliases to certificates.
		Map<String, X509Certificate> certs = getAllKeyCertificates();
		for (Map.Entry<String, X509Certificate> e : certs.entrySet()) {
			try {
				boolean[] keyUsage = e.getValue().getKeyUsage();
				// keyUsage is null when the certificate has no KeyUsage extension, so such
				// certificates are skipped.
				if (keyUsage != null && keyUsage[0]) {
					pcert = e.getValue();
				}
			} catch (Exception ex) {
				logger.error("Error occurred while getting X509Certificate.");
			}
		}

		Enumeration<String> aliases = this.keyStore.aliases();
		boolean flag = false;

		while (aliases.hasMoreElements()) {
			alias = aliases.nextElement();
			Certificate myCer = this.keyStore.getCertificate(alias);

			// If no certificate qualified, pcert is null and equals returns false, so every alias
			// is tried and "" results.
			if (myCer.equals(pcert)) {
				flag = true;
				break;
			}
			flag = false;
		}
		if (flag) {
			return alias;
		}
		return "";
	}

	@Override
	public byte[] sign(byte[] plain, String type, String alias, String password) throws DSCException {

		// Delegates unchanged to the superclass implementation.
		return super.sign(plain, type, alias, password);
	}

	/**
	 * Resolves the alias through signingAlias, fetches its private key with the stored PIN, and
	 * signs without a visible stamp, naming the signer by the certificate's common name.
	 */
	@Override
	public byte[] signPDFNoStamping(byte[] pdfBytes, String cert_alias, String reason, String location, String tsaURL,
			String timeServerURL)
			throws KeyStoreException, IOException, GeneralSecurityException, DSCException {
		cert_alias = signingAlias(cert_alias);
		PrivateKey privateKey = getAssociatedPrivateKey(cert_alias, password);
		CreateVisibleSignature signing = new CreateVisibleSignature(this.keyStore, privateKey, cert_alias);

		X509Certificate x509Certificate = getCertificate(cert_alias);

		NoStampingConfig nsc = new NoStampingConfig(X509CertificateUtil.getCommonName(x509Certificate), location,
				reason, tsaURL, timeServerURL);

		return signing.signPdf(pdfBytes, nsc);
	}

	/**
	 * Like signPDFNoStamping but positions the signature at stampingX and stampingY, read from the
	 * JSON as strings; {"stampingX":"100","stampingY":"50"} gives 100 and 50. A missing key
	 * becomes an IOException, while a non-numeric value throws NumberFormatException.
	 */
	@Override
	public byte[] PDFNoStampingV2(byte[] pdfBytes, String cert_alias, String reason, String location, String tsaURL,
			String timeServerURL,JSONObject jsonObject) throws KeyStoreException, IOException, GeneralSecurityException, DSCException {
		cert_alias = signingAlias(cert_alias);
		PrivateKey privateKey = getAssociatedPrivateKey(cert_alias, password);
		CreateVisibleSignature signing = new CreateVisibleSignature(this.keyStore, privateKey, cert_alias);

		X509Certificate x509Certificate = getCertificate(cert_alias);
		byte[] signedPdfBytes = null;
		try {
			NoStampingConfig noStampingConfig = new NoStampingConfig(
					X509CertificateUtil.getCommonName(x509Certificate), location, reason, tsaURL, timeServerURL,
					Integer.valueOf(Integer.parseInt(jsonObject.getString("stampingX"))), Integer.valueOf(Integer.parseInt(jsonObject.getString("stampingY"))));
			signedPdfBytes = signing.signPdf(pdfBytes, noStampingConfig);
		}catch(JSONException e) {
			throw new IOException("Invalid signing request data", e);
		}

		return signedPdfBytes;
	}
	
	/**
	 * Same as PDFNoStampingV2 but passes the page number on to signPdfV3; the page value is not
	 * checked here.
	 */
	@Override
	public byte[] PDFNoStampingV3(byte[] pdfBytes, String cert_alias, String reason, String location, String tsaURL,
			String timeServerURL,int page,JSONObject jsonObject) throws KeyStoreException, IOException, GeneralSecurityException, DSCException {
		cert_alias = signingAlias(cert_alias);
		PrivateKey privateKey = getAssociatedPrivateKey(cert_alias, password);
		CreateVisibleSignature signing = new CreateVisibleSignature(this.keyStore, privateKey, cert_alias);

		X509Certificate x509Certificate = getCertificate(cert_alias);
		byte[] signedPdfBytes = null;
		try {
			NoStampingConfig noStampingConfig = new NoStampingConfig(
					X509CertificateUtil.getCommonName(x509Certificate), location, reason, tsaURL, timeServerURL,
					Integer.valueOf(Integer.parseInt(jsonObject.getString("stampingX"))), Integer.valueOf(Integer.parseInt(jsonObject.getString("stampingY"))));
			signedPdfBytes = signing.signPdfV3(pdfBytes, noStampingConfig, page);
		}catch(JSONException e) {
			throw new IOException("Invalid signing request data", e);
		}

		return signedPdfBytes;
	}

	/**
	 * Mode "A" builds an AllPagesStampingConfig and "L" a LastPageStampingConfig; any other mode
	 * signs nothing, so null is returned.
	 */
	@Override
	public byte[] signPDFStamping(byte[] pdfBytes, String cert_alias, String reason, String location, String tsaURL,
			String timeServerURL,JSONObject jsonObject) throws KeyStoreException, IOException, GeneralSecurityException, DSCException {
		cert_alias = signingAlias(cert_alias);
		PrivateKey privateKey = getAssociatedPrivateKey(cert_alias, password);
		CreateVisibleSignature signing = new CreateVisibleSignature(this.keyStore, privateKey, cert_alias);

		X509Certificate x509Certificate = getCertificate(cert_alias);
		byte[] signedPdfBytes = null;
		try {
			String mode = jsonObject.getString("mode");
			switch(mode) {
				case "A" : {
					// stampingImageData is Base64 text decoded to raw bytes; stampingX, stampingY
					// and scale are numeric strings, for example "1.5" for scale.
					AllPagesStampingConfig allPagesStampingConfig = new AllPagesStampingConfig(
							X509CertificateUtil.getCommonName(x509Certificate), location, reason, tsaURL,
							timeServerURL, Base64.decode(jsonObject.getString("stampingImageData")), Integer.parseInt(jsonObject.getString("stampingX")),
							Integer.parseInt(jsonObject.getString("stampingY")), Float.parseFloat(jsonObject.getString("scale")));
					signedPdfBytes = signing.signPdf(pdfBytes, allPagesStampingConfig);
				}
					break;

				case "L" : {
					LastPageStampingConfig lastPageStampingConfig = new LastPageStampingConfig(
							X509CertificateUtil.getCommonName(x509Certificate), location, reason, tsaURL,
							timeServerURL, Base64.decode(jsonObject.getString("stampingImageData")), Integer.parseInt(jsonObject.getString("stampingX")),
							Integer.parseInt(jsonObject.getString("stampingY")), Float.parseFloat(jsonObject.getString("scale")));
					signedPdfBytes = signing.signPdf(pdfBytes, lastPageStampingConfig);
				}
					break;

				default: break;

			}

		} catch (JSONException e) {
			throw new IOException("Invalid signing request data", e);
		}

		return signedPdfBytes;
	}

	/**
	 * Writes the XML to a temp file as UTF-8, parses it, and adds an enveloped XML-DSig signature
	 * with SHA-1 digest, RSA-SHA1 and inclusive canonicalization with comments, plus a KeyInfo
	 * holding the subject name, certificate and public key. The result goes to a second temp file
	 * that XMLSigning reads back.
	 */
	@Override
	public byte[] signXMLData(String xmlSource, String cert_alias)
			throws KeyStoreException, IOException, GeneralSecurityException, SAXException, ParserConfigurationException,
			MarshalException, XMLSignatureException, TransformerException, DSCException {
		cert_alias = signingAlias(cert_alias);
		File tempInputXmlFile = File.createTempFile("temp_inputXmlFile", ".xml");
		
		Writer out = new BufferedWriter(
				new OutputStreamWriter(
						new FileOutputStream(tempInputXmlFile.getAbsolutePath()), "UTF-8"));
		try {
			out.write(xmlSource);
		} finally {
			out.close();
		}


		File tempOutputXmlFile = File.createTempFile("temp_onputXmlFile", ".xml");

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// URI "" references the whole document, and the enveloped-signature transform leaves the
		// Signature element out of the digest so it can sit inside the signed element.
		Reference ref = fac.newReference("", fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null),
				Collections.singletonList(fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
						(TransformParameterSpec) null)),
				null, null);


		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
						(C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null),
				Collections.singletonList(ref));

		PrivateKey prikey = null;
		PublicKey pubKey = null;
		Enumeration<String> aliases = this.keyStore.aliases();

		X509Certificate cert = null;
		// If cert_alias has a chain it replaces each enumerated alias and the loop stops at once;
		// otherwise aliases are tried in order until one has a chain.
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (this.keyStore.getCertificateChain(cert_alias) != null) {
				alias = cert_alias;
			}
			// The key is fetched before the chain check, so it is also looked up for aliases that
			// are then skipped.
			prikey = getAssociatedPrivateKey(alias, password);
			Certificate[] certChain = this.keyStore.getCertificateChain(alias);

			if (certChain == null) {
				continue;
			}

			// certChain[0] is the end-entity certificate, whose key does the signing.
			cert = (X509Certificate) certChain[0];
			if (cert instanceof X509Certificate) {
				pubKey = cert.getPublicKey();

			}
			break;
		}

		KeyInfoFactory kif = fac.getKeyInfoFactory();
		List<Serializable> x509Content = new ArrayList<Serializable>();
		x509Content.add(cert.getSubjectX500Principal().getName());
		x509Content.add(cert);
		X509Data xd = kif.newX509Data(x509Content);

		KeyValue kv = kif.newKeyValue(pubKey);

		List<XMLStructure> al = new ArrayList<XMLStructure>();
		al.add(xd);
		al.add(kv);

		KeyInfo ki = kif.newKeyInfo(al);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		dbf.setNamespaceAware(true);
		// Do not resolve external entities from the caller's XML
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		Document doc = dbf.newDocumentBuilder().parse(tempInputXmlFile);



		// Create a DOMSignContext and specify the RSA PrivateKey and
		// location of the resulting XMLSignature's parent element.
		DOMSignContext dsc = new DOMSignContext(prikey, doc.getDocumentElement());

		// Create the XMLSignature (but don't sign it yet).
		XMLSignature signature = fac.newXMLSignature(si, ki);


		// Marshal, generate, and sign the enveloped signature.
		signature.sign(dsc);

		// The default Transformer copies the signed DOM to the output file without changes.
		OutputStream os = new FileOutputStream(tempOutputXmlFile);
		try {
			TransformerFactory tf = TransformerFactory.newInstance();

			Transformer trans = tf.newTransformer();

			trans.transform(new DOMSource(doc), new StreamResult(os));
		} finally {
			os.close();
		}

		XMLSigning xmlSigning = new XMLSigning();

		

		// The input temp file is removed once parsed; the output file is read by getXMLSigneddata.
		tempInputXmlFile.delete();

		return xmlSigning.getXMLSigneddata(tempOutputXmlFile);
	}

	/**
	 * Logs out of the token session through the provider registered for providerType and drops the
	 * keystore reference; a LoginException is only logged and leaves keyStore as it was.
	 */
	@Override
	public void logout() {
		try {
			Provider provider = providers.get(providerType);

			((AuthProvider) provider).logout();
			this.keyStore = null;
		} catch (LoginException e) {
			logger.error("Error occurred while Logging out", e);

		}
	}

	/**
	 * Tries each configured driver in order, writing its library and name into signerConfig and
	 * testing it with isValidConfiguration. On the first match it stores the library, calls
	 * setSwys(TRUE) and returns true; when no entry works or reading fails, it shows a mismatch
	 * message and returns false.
	 */
	private boolean isConfigDetected(SignerConfiguration signerConfig) {
		
		try {
			DriverConfiguration.init();
			driverConfigs = DriverConfiguration.getAllDrivers();

			for (JSONObject jsonObject : driverConfigs) {
				// getInt throws JSONException when "id" is missing, which ends the search through
				// the catch below.
				jsonObject.getInt("id");
				String driverName = (String) jsonObject.get("name");
				String driverFile = (String) jsonObject.get("driver");

				// Both keys are written before testing, so a failed candidate leaves its values in
				// signerConfig until the next entry overwrites them.
				signerConfig.put(SignerConfiguration.LIBRARY, driverFile);
				signerConfig.put("sample.applet.pkcs11Name", driverName);

				// checkForDriverFile accepts a blank path, so such an entry goes straight to the
				// token test.
				if (checkForDriverFile(driverFile) && isValidConfiguration(signerConfig)) {
					signerConfig.setLibrary(driverFile);
					signerConfig.setSwys(Boolean.TRUE);
					return true;
				}
			}
		} catch (Exception ex) {
			logger.error(ex);
		}
		
		JDialog topDialog = new JDialog();
		topDialog.setAlwaysOnTop(true);
		JOptionPane.showMessageDialog(topDialog, "Installed DSC token driver does not match with the token connected.", "DSC Token Mismatch", JOptionPane.ERROR_MESSAGE);

		return false;

	}

	/**
	 * Registers the candidate driver and opens the token with a PIN dialog, returning true only if
	 * both succeed. A failure whose direct cause is a DSCException becomes 1099; other failures
	 * return false.
	 */
	private boolean isValidConfiguration(SignerConfiguration signerConfig) throws DSCException {
		try {
			
			setConfiguration(signerConfig);
			initialize();
			return true;
		} catch (Exception ex) {
			if (ex.getCause() instanceof DSCException) {
				throw new DSCException(1099, "User Cancelled the Login Request", ex);
			}
			return false;
		}

	}

	/**
	 * Looks exactly three causes deep, matching the DSCException, KeyStoreException, IOException,
	 * LoginException chain built by initialize; a LoginException at another depth is not seen, and
	 * a missing link gives false.
	 */
	private static boolean hasLoginCause(Throwable ex) {
		Throwable c = ex.getCause();
		c = (c == null) ? null : c.getCause();
		c = (c == null) ? null : c.getCause();
		return c instanceof LoginException;
	}

	/**
	 * Returns true for a blank name and for an existing regular file; an existing directory or a
	 * missing path gives false.
	 */
	private boolean checkForDriverFile(String filename) {

		if (!StringUtils.isBlank(filename)) {
			File libFile = new File(filename);
			if (libFile.exists() && !libFile.isDirectory()) {
				return true;
			}
			return false;
		}

		return true;
	}
}
