package in.gov.selteza.gst;

import in.gov.selteza.gst.exception.DSCException;
import in.gov.selteza.gst.util.SignerConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.codehaus.jettison.json.JSONObject;
import org.xml.sax.SAXException;

public interface Signer {

	/**
	 * Method to set configuration parameters for the signer
	 * 
	 * @param config
	 * @throws DSCException
	 */
	void setConfiguration(SignerConfiguration config) throws DSCException;

	/**
	 * checks whether signer is initialized.
	 * 
	 * @return
	 */
	boolean isInitialized();

	/**
	 * initialize Signer. Can be a NOP if needed.
	 * 
	 * @param password
	 * @throws DSCException
	 */
	void initialize(String password) throws DSCException;

	/**
	 * checks whether signer object needs key password to gain access any private keys
	 * 
	 * @return
	 */
	boolean isKeyAccessNeeded();

	/**
	 * checks whether signer object needs keystore password
	 * 
	 * @return
	 */
	boolean isKeyStorePasswordNeeded();

	/**
	 * checks whether signer object needs key password to gain access to private keys is same as keystore password.
	 * 
	 * @return
	 */
	boolean useSamePasswordForKeys();

	/**
	 * 
	 * @return all key certificates
	 * @throws DSCException
	 */
	Map<String, X509Certificate> getAllKeyCertificates() throws DSCException;

	/**
	 * 
	 * @param alias
	 * @return X509 certificate associated with alias
	 * @throws KeyStoreException
	 */
	X509Certificate getCertificate(String alias) throws KeyStoreException;

	/**
	 * 
	 * @param alias
	 * @param password
	 * @return
	 * @throws DSCException
	 */
	PrivateKey getAssociatedPrivateKey(String alias, String password) throws DSCException;

	/**
	 * 
	 * @param plain
	 * @param type
	 * @param alias
	 * @param password
	 * @return
	 * @throws DSCException
	 */
	byte[] sign(byte[] plain, String type, String alias, String password) throws DSCException;

	/**
	 * 
	 * @param pdf
	 * @param alias
	 * @param reason
	 * @param location
	 * @param tsaURL
	 * @param timeServerURL
	 * @return
	 * @throws DSCException
	 */
	byte[] signPDFNoStamping(byte[] pdf, String alias, String reason, String location, String tsaURL, String timeServerURL)
			throws KeyStoreException, IOException, GeneralSecurityException, DSCException;

	/**
	 * 
	 * @param pdf
	 * @param alias
	 * @param reason
	 * @param location
	 * @param tsaURL
	 * @param timeServerURL
	 * @param json
	 * @return
	 * @throws DSCException
	 */
	byte[] signPDFStamping(byte[] pdf, String alias, String reason, String location, String tsaURL, String timeServerURL,
			JSONObject json)
			throws KeyStoreException, IOException, GeneralSecurityException, DSCException;

	/**
	 * 
	 * @param xml
	 * @param alias
	 * @return
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws MarshalException
	 * @throws XMLSignatureException
	 * @throws TransformerException
	 * @throws DSCException
	 */
	byte[] signXMLData(String xml, String alias) throws KeyStoreException, IOException, GeneralSecurityException,
			SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			DSCException;

	/**
	 * 
	 * @param signedData
	 * @param bPlainText
	 * @param type
	 * @param alias
	 * @return
	 * @throws DSCException
	 */
	boolean verify(byte[] signedData, byte[] bPlainText, String type, String alias) throws DSCException;

	void logout();

	/**
	 * 
	 * @return
	 * @throws DSCException
	 */
	int autoinitialize() throws DSCException;

	byte[] PDFNoStampingV2(byte[] pdf, String alias, String reason, String location, String tsaURL, String timeServerURL,
			JSONObject json) throws KeyStoreException, IOException, GeneralSecurityException, DSCException;

	byte[] PDFNoStampingV3(byte[] pdf, String alias, String reason, String location, String tsaURL, String timeServerURL,
			int signaturePageNumber, JSONObject json)
					throws KeyStoreException, IOException, GeneralSecurityException, DSCException;

	void initialize() throws DSCException;

}
