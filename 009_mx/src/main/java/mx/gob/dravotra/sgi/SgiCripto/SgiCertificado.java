package mx.gob.dravotra.sgi.SgiCripto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Base64;

/**
 * An X.509 certificate of the authority's PKI: subject fields, validity, usages, type, and the
 * check that a private key belongs to it.
 */
public class SgiCertificado {

    /** Field ids of getTitular(int). */
    public static final int RFC = 1, CURP = 2, NOMBRE = 20, UNIDAD = 24, CORREO = 25;
    /** Types of getType(). */
    public static final int FIEL = 1, SELLO = 2, OTRO = 3;
    private static final String[] USOS = {"digitalSignature", "nonRepudiation", "keyEncipherment",
        "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};
    private static final ASN1ObjectIdentifier NETSCAPE_CERT_TYPE = new ASN1ObjectIdentifier("2.16.840.1.113730.1.1");

    private X509Certificate cert;
    private X509CertificateHolder holder;

    /**
     * @param formato 1 DER, 0 PEM or bare Base64
     */
    public void inicia(int formato, InputStream in) throws SgiCriptoException {
        try {
            byte[] datos = in.readAllBytes();
            if (formato == 0 && datos.length > 0 && datos[0] != '-') {
                datos = Base64.decode(new String(datos, "US-ASCII").trim());
            }
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(datos));
            holder = new X509CertificateHolder(cert.getEncoded());
        } catch (IOException ex) {
            throw new SgiCriptoException(ex.getMessage(), 2);
        } catch (Exception ex) {
            throw new SgiCriptoException("Certificado inválido: " + ex.getMessage(), 100);
        }
    }

    X509Certificate getX509() {
        return cert;
    }

    /** Subject as "label=value,label=value". */
    public String getTitular() {
        return X500Name.getInstance(BCStyle.INSTANCE, holder.getSubject()).toString();
    }

    /** One subject field by id (see RFC, CURP, NOMBRE, UNIDAD, CORREO); null when absent. */
    public String getTitular(int campo) throws SgiCriptoException {
        ASN1ObjectIdentifier oid;
        switch (campo) {
            case RFC: oid = BCStyle.UNIQUE_IDENTIFIER; break;
            case CURP: oid = BCStyle.SERIALNUMBER; break;
            case NOMBRE: oid = BCStyle.CN; break;
            case UNIDAD: oid = BCStyle.OU; break;
            case CORREO: oid = BCStyle.EmailAddress; break;
            default: throw new SgiCriptoException("Campo desconocido: " + campo, 102);
        }
        RDN[] rdns = holder.getSubject().getRDNs(oid);
        return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    public String getVigenciaInicial() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(cert.getNotBefore());
    }

    public String getVigenciaFinal() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(cert.getNotAfter());
    }

    /** Serial number; the authority writes it as ASCII digits, which are shown as such. */
    public String getNumSerie() {
        byte[] b = cert.getSerialNumber().toByteArray();
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            if (x < '0' || x > '9') {
                return cert.getSerialNumber().toString(16);
            }
            sb.append((char) x);
        }
        return sb.toString();
    }

    /** Names of the key usages set, or null without the extension. */
    public List getKeyUsageExt() {
        boolean[] ku = cert.getKeyUsage();
        if (ku == null) {
            return null;
        }
        List<String> usos = new ArrayList<String>();
        for (int i = 0; i < ku.length && i < USOS.length; i++) {
            if (ku[i]) {
                usos.add(USOS[i]);
            }
        }
        return usos;
    }

    /** The Netscape certificate-type bits as a binary string; throws when the extension is absent. */
    public String getNetscapeTypeCert() throws SgiCriptoException {
        Extension ext = holder.getExtension(NETSCAPE_CERT_TYPE);
        if (ext == null) {
            throw new SgiCriptoException("El certificado no tiene tipo Netscape", 102);
        }
        int bits = DERBitString.getInstance(ext.getParsedValue()).intValue();
        return Integer.toBinaryString(bits);
    }

    /**
     * FIEL: signing, non-repudiation, encipherment and key agreement with a Netscape type. SELLO:
     * signing and non-repudiation only, with a unit (branch). Any other certificate is OTRO.
     */
    public int getType() {
        KeyUsage ku = KeyUsage.fromExtensions(holder.getExtensions());
        if (ku == null || !ku.hasUsages(KeyUsage.digitalSignature | KeyUsage.nonRepudiation)) {
            return OTRO;
        }
        boolean cifrado = ku.hasUsages(KeyUsage.dataEncipherment) || ku.hasUsages(KeyUsage.keyEncipherment);
        if (cifrado && ku.hasUsages(KeyUsage.keyAgreement) && holder.getExtension(NETSCAPE_CERT_TYPE) != null) {
            return FIEL;
        }
        if (!cifrado && holder.getSubject().getRDNs(BCStyle.OU).length > 0) {
            return SELLO;
        }
        return OTRO;
    }

    /** True when the key's RSA modulus and exponent are those of this certificate's public key. */
    public boolean correspondeciaConLlavePrivada(SgiLlavePrivada llave) throws SgiCriptoException {
        if (llave == null || llave.getModulo() == null || !(cert.getPublicKey() instanceof RSAPublicKey)) {
            throw new SgiCriptoException("Llave o certificado no inicializados", 101);
        }
        RSAPublicKey pub = (RSAPublicKey) cert.getPublicKey();
        return pub.getModulus().equals(llave.getModulo())
                && (llave.getExponentePublico() == null || pub.getPublicExponent().equals(llave.getExponentePublico()));
    }
}
