/*
 * Builds a PKCS#10 certification request, signed with SHA1withRSA, from a CGeneracionLlave key
 * pair and the values in CDatosContrib, and writes its DER encoding to a stream. The subject
 * always holds the rfc as unique identifier and the curp as serial number; a tipo of "FIEL" adds
 * an email address, and "SELLO" adds a common or organization name plus an organizational unit. A
 * challenge-password attribute is derived from the rfc and a revocation password through SHA-1 and
 * Base64. generaRequerimiento needs the key pair to be generated first.
 */
package mx.gob.dravotra.sgi;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class CRequerimiento {

    /**
     * Compared exactly, and case-sensitively, with "FIEL" and "SELLO"; any other value yields a
     * subject that holds only the rfc and the curp.
     */
    private String tipo;

    public CRequerimiento(String tipo) {
        this.tipo = tipo;
    }

    public void generaRequerimiento(CGeneracionLlave llave,
            CDatosContrib datosC, OutputStream requerimiento) throws CompCriptException {

        // Registers BouncyCastle before the request is signed; Security.addProvider does nothing
        // if a provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());

        try {

            String sPassRev = null;
            DERSet comN = null;
            DERSet dou = null;
            DERSet correo = null;

            // Each subject attribute is a SET holding one SEQUENCE of OID and value, that is, a
            // relative distinguished name with a single entry.
            ASN1EncodableVector x509 = new ASN1EncodableVector();
            x509.add(X509Name.UNIQUE_IDENTIFIER);
            x509.add(new DERPrintableString(datosC.getRfc()));
            DERSequence sx509 = new DERSequence(x509);
            DERSet unique = new DERSet(sx509);

            ASN1EncodableVector serialNumber = new ASN1EncodableVector();
            serialNumber.add(X509Name.SERIALNUMBER);
            serialNumber.add(new DERPrintableString(datosC.getCurp()));
            DERSequence sserialNumber = new DERSequence(serialNumber);
            DERSet serial = new DERSet(sserialNumber);
            //Email para el sat.

            if (tipo.compareTo("FIEL") == 0) {
                ASN1EncodableVector datos = new ASN1EncodableVector();
                datos.add(X509Name.EmailAddress);
                datos.add(new DERIA5String(datosC.getCorreo()));
                DERSequence sdatos = new DERSequence(datos);
                correo = new DERSet(sdatos);
            }

            if (tipo.compareTo("SELLO") == 0) {
                ASN1EncodableVector com = new ASN1EncodableVector();

                // A personal rfc is stored as CN and any other as O, both with the same nombre
                // value.
                boolean esFisica = moralofisica(datosC.getRfc()); //true fisica
                if (esFisica) {
                    com.add(X509Name.CN);
                } else {
                    com.add(X509Name.O);
                }

                // Encoding and decoding with ISO-8859-1 returns the same string for characters
                // inside that charset, while characters outside it come back as '?'.
                com.add(new DERUTF8String(
                        new String(datosC.getNombre().getBytes("ISO-8859-1"), "ISO-8859-1")));
                DERSequence sCom = new DERSequence(com);
                comN = new DERSet(sCom);

                //Unidad Organizacional
                ASN1EncodableVector ou = new ASN1EncodableVector();
                ou.add(X509Name.OU);
                ou.add(new DERUTF8String(datosC.getUnidadOrganizacional()));
                DERSequence sOU = new DERSequence(ou);
                dou = new DERSet(sOU);
            }

            // With no passRev a random 28-character string is used; otherwise passRev is first
            // hashed with the rfc. Either result is hashed with the rfc once more when the
            // challenge password is built below.
            String pwdRev = datosC.getPassRev();
            if (pwdRev == null) {
                sPassRev = passwordRev();
            } else {
                sPassRev = passwordRevocacion(datosC.getRfc(), datosC.getPassRev());
            }

            ASN1EncodableVector password = new ASN1EncodableVector();
            password.add(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
            // The Base64 form of a 20-byte SHA-1 digest is 28 characters, including '+', '/' and
            // '=', all of which PrintableString allows.
            password.add(new DERSet(new DERPrintableString(
                    passwordRevocacion(datosC.getRfc(), sPassRev))));
            
            DERSequence sec4 = new DERSequence(password);

            ASN1EncodableVector todos = new ASN1EncodableVector();
            todos.add(sec4);

            // The request's attributes field is a SET holding only the challengePassword
            // attribute.
            DERSet sec5 = new DERSet(sec4);
            
            ASN1EncodableVector todos1 = new ASN1EncodableVector();

            todos1.add(unique);
            todos1.add(serial);

            // The order of the adds fixes the order of the subject: rfc, curp, then the email, or
            // the name and the unit.
            if (tipo.compareTo("FIEL") == 0) {
                todos1.add(correo);
            }

            if (tipo.compareTo("SELLO") == 0) {
                todos1.add(comN);
                todos1.add(dou);
            }

            DERSequence sSujeto = new DERSequence(todos1);
            X509Name name1 = new X509Name(sSujeto);
            // Carries the public key and is signed with the private key, both from the same
            // CGeneracionLlave; if generaLlave has not run, both are null.
            PKCS10CertificationRequest req = new PKCS10CertificationRequest(
                    "SHA1withRSA", name1, llave.getLlavePublica(), sec5,
                    llave.getLlavePrivada());
            
            requerimiento.write(req.getEncoded());

        } catch (IOException ex) {
            throw new CompCriptException(
                    "Error de entrada y/o salida. [ "
                    + ex.getMessage() + "]");
        } catch (NoSuchAlgorithmException ex) {
            throw new CompCriptException(
                    "Algoritmo no cargado. [ "
                    + ex.getMessage() + "]");
        } catch (NoSuchProviderException ex) {
            throw new CompCriptException(
                    "El provedor criptográfico no se ha cargado.");
        } catch (InvalidKeyException ex) {
            throw new CompCriptException(
                    "Llaves inválidas. [ "
                    + ex.getMessage() + "]");
        } catch (SignatureException ex) {
            throw new CompCriptException(
                    "Error en firma. [ "
                    + ex.getMessage() + "]");
        }
    }

    /**
     * Concatenates the rfc and the password, hashes the bytes (platform default charset) with
     * SHA-1 and returns the 20-byte digest as 28 Base64 characters.
     */
    private String passwordRevocacion(String sRFC, String sPassword) {

        String sPasswordRev = null;
        sPasswordRev = sRFC + sPassword;
        SHA1Digest shA1Digest = new SHA1Digest();
        byte[] bPasswordRev = sPasswordRev.getBytes();
        shA1Digest.update(bPasswordRev, 0, bPasswordRev.length);
        int iDig = shA1Digest.getDigestSize();
        byte[] bDig = new byte[iDig];
        shA1Digest.doFinal(bDig, 0);
        return new String(Base64.encode(bDig));
    }

    /**
     * 21 random bytes encode to exactly 28 Base64 characters with no '=' padding, because 21 is a
     * multiple of 3.
     */
    private String passwordRev() {
        SecureRandom ran = new SecureRandom();
        byte[] num = new byte[21];

        ran.nextBytes(num);

        byte[] encode = Base64.encode(num);
        return new String(encode);
    }

    // RFC de 13 caracteres (o con alias separado por '/') indica persona fisica
    private static boolean moralofisica(String rfc) {
        boolean fisica = false;
        // Example: a 13-character rfc counts as personal and a 12-character one does not; a longer
        // value such as "X/Y" is split on '/', and its first part, once trimmed, must have exactly
        // 13 characters.
        if (rfc.length() == 13) {
            fisica = true;
        } else if (rfc.length() > 12) {
            String[] split = rfc.split("/");
            if (split[0].trim().length() == 13) {
                fisica = true;
            }
        }
        return fisica;
    }
}
