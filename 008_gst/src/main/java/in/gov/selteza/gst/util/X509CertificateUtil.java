package in.gov.selteza.gst.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Class for x509 certificate related operations
 */
public class X509CertificateUtil {
	private static final Logger logger = LogManager.getLogger(X509CertificateUtil.class);

	/**
	 * Get PAN Number from the X.509 certificate
	 * 
	 * @param x509Certificate
	 * @return PAN number present in the certificate
	 */
	public static String getPanNumber(final X509Certificate x509Certificate) {
		String value = null;
		try {
			final X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
			final RDN rdn_serialNumber = x500name.getRDNs(BCStyle.SERIALNUMBER)[0];
			return IETFUtils.valueToString(rdn_serialNumber.getFirst().getValue());
		} catch (CertificateEncodingException e) {
			logger.error("Error while getting serial number", e); //$NON-NLS-1$
		} catch(Exception ex) {
			//unknown exception
		}
		return value;
	}

	/**
	 * Get Serial Number of x509 Certificate
	 * 
	 * @param x509Certificate
	 * @return Serial number of X509 Certificate
	 */
	public static BigInteger getSerialNumber(final X509Certificate x509Certificate) {
		return x509Certificate.getSerialNumber();
	}

	/**
	 * Get Common Name from CN field of X509 Certificate
	 * 
	 * @param x509Certificate
	 * @return CN from CN field of X509 Certificate
	 */
	public static String getCommonName(final X509Certificate x509Certificate) {
		String value = null;
		try {
			final X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
			final RDN rdn_commonName = x500name.getRDNs(BCStyle.CN)[0];
			return IETFUtils.valueToString(rdn_commonName.getFirst().getValue());
		} catch (CertificateEncodingException e) {
			logger.error("Error while getting common name", e); //$NON-NLS-1$
		} catch(Exception ex) {
			//unknown exception
		}
		return value;
	}

	/**
	 * Get Organisation from O field of X509 Certificate
	 * 
	 * @param x509Certificate
	 * @return O from O field of X509 Certificate
	 */
	public static String getOrganisation(final X509Certificate x509Certificate) {
		String value = null;
		try {
			final X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
			final RDN rdn_organisation = x500name.getRDNs(BCStyle.O)[0];
			return IETFUtils.valueToString(rdn_organisation.getFirst().getValue());
		} catch (CertificateEncodingException e) {
			logger.error("Error while getting organisation", e); //$NON-NLS-1$
		} catch(Exception ex) {
			//unknown exception
		}
		return value;
	}

	/**
	 * Get Organisation Unit from OU field of X509 Certificate
	 * 
	 * @param x509Certificate
	 * @return OU from OU field of X509 Certificate
	 */
	public static String getOrganisationUnit(final X509Certificate x509Certificate) {
		String value = null;
		try {
			final X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
			final RDN rdn_organisationUnit = x500name.getRDNs(BCStyle.OU)[0];
			return IETFUtils.valueToString(rdn_organisationUnit.getFirst().getValue());
		} catch (CertificateEncodingException e) {
			logger.error("Error while getting organisation unit", e); //$NON-NLS-1$
		} catch(Exception ex) {
			//unknown exception
		}
		return value;
	}

	/**
	 * Get State from ST field of X509 Certificate
	 * 
	 * @param x509Certificate
	 * @return ST from ST field of X509 Certificate
	 */
	public static String getState(final X509Certificate x509Certificate) {
		String value = null;
		try {
			final X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
			final RDN rdn_state = x500name.getRDNs(BCStyle.ST)[0];
			return IETFUtils.valueToString(rdn_state.getFirst().getValue());
		} catch (CertificateEncodingException e) {
			logger.error("Error while getting organisation unit", e); //$NON-NLS-1$
		} catch(Exception ex) {
			//unknown exception
		}
		return value;
	}
	
	/**
	 * Get Postal Code from POSTALCODE field of X509 Certificate
	 * 
	 * @param x509Certificate
	 * @return POSTALCODE from POSTALCODE field of X509 Certificate
	 */
	public static String getPostalCode(final X509Certificate x509Certificate) {
		String value = null;
		try {
			final X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
			final RDN rdn_postalCode = x500name.getRDNs(BCStyle.POSTAL_CODE)[0];
			return IETFUtils.valueToString(rdn_postalCode.getFirst().getValue());
		} catch (CertificateEncodingException e) {
			logger.error("Error while getting organisation unit", e); //$NON-NLS-1$
		} catch(Exception ex) {
			//unknown exception
		}
		return value;
	}
	
	/**
	 * Get Country from C field of X509 Certificate
	 * 
	 * @param x509Certificate
	 * @return C from C field of X509 Certificate
	 */
	public static String getCountry(final X509Certificate x509Certificate) {
		String value = null;
		try {
			final X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
			final RDN rdn_country = x500name.getRDNs(BCStyle.C)[0];
			return IETFUtils.valueToString(rdn_country.getFirst().getValue());
		} catch (CertificateEncodingException e) {
			logger.error("Error while getting organisation unit", e); //$NON-NLS-1$
		} catch(Exception ex) {
			//unknown exception
		}
		return value;
	}
	
	/**
	 * Get Issuer from O field of X509 Certificate
	 * 
	 * @param x509Certificate
	 * @return O from O field of X509 Certificate
	 */
	public static String getIssuer(final X509Certificate x509Certificate) {
		String value = null;
		try {
			final X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getIssuer();
			final RDN rdn_issuerOrganisation = x500name.getRDNs(BCStyle.O)[0];
			return IETFUtils.valueToString(rdn_issuerOrganisation.getFirst().getValue());
		} catch (CertificateEncodingException e) {
			logger.error("Error while getting common name", e); //$NON-NLS-1$
		} catch(Exception ex) {
			//unknown exception
		}
		return value;
	}
	
	/**
	 * Read the Base64 String and parse into a X509 Certificate
	 * 
	 * @param content Base64 string containing certificate
	 * @return parsed X509 Certificate
	 * @throws CertificateException
	 */
	public static X509Certificate readCertificate(final byte[] content) throws CertificateException {
		final byte[] parseBase64Binary = DatatypeConverter.parseBase64Binary(new String(content));
		final CertificateFactory factory = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
		final InputStream inStream = new ByteArrayInputStream(parseBase64Binary);
		return (X509Certificate) factory.generateCertificate(inStream);
	}
}
