package mx.gob.dravotra.sgi.SgiCripto;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * An RSA private key read from a password-protected PKCS#8 file (PBES2 with PBKDF2 and
 * DES-EDE3-CBC or AES-CBC), as CLlavePrivada writes it.
 */
public class SgiLlavePrivada {

    private PrivateKey llave;

    /** Reads and decrypts the key; a wrong password gives error 150. */
    public void inicia(InputStream in, byte[] password) throws SgiCriptoException {
        byte[] datos;
        try {
            datos = in.readAllBytes();
        } catch (IOException ex) {
            throw new SgiCriptoException(ex.getMessage(), 2);
        }
        PBES2Parameters pbes2;
        byte[] cifrada;
        try {
            EncryptedPrivateKeyInfo epki = EncryptedPrivateKeyInfo.getInstance(datos);
            if (!PKCSObjectIdentifiers.id_PBES2.equals(epki.getEncryptionAlgorithm().getAlgorithm())) {
                throw new IllegalArgumentException("cifrado no soportado " + epki.getEncryptionAlgorithm().getAlgorithm());
            }
            pbes2 = PBES2Parameters.getInstance(epki.getEncryptionAlgorithm().getParameters());
            cifrada = epki.getEncryptedData();
        } catch (RuntimeException ex) {
            throw new SgiCriptoException("Llave privada inválida: " + ex.getMessage(), 101);
        }
        byte[] clara;
        try {
            clara = descifra(pbes2, password, cifrada);
        } catch (InvalidCipherTextException ex) {
            throw new SgiCriptoException("Contraseña de la llave privada incorrecta", SgiCriptoException.CONTRASENIA_INCORRECTA);
        }
        try {
            PrivateKeyInfo.getInstance(clara);
            llave = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(clara));
        } catch (Exception ex) {
            // Padding that happens to look right under a wrong password leaves no valid key.
            throw new SgiCriptoException("Contraseña de la llave privada incorrecta", SgiCriptoException.CONTRASENIA_INCORRECTA);
        }
    }

    private static byte[] descifra(PBES2Parameters pbes2, byte[] password, byte[] cifrada) throws SgiCriptoException, InvalidCipherTextException {
        PBKDF2Params kdf = PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters());
        EncryptionScheme esquema = pbes2.getEncryptionScheme();
        BlockCipher motor;
        int bitsLlave;
        if (PKCSObjectIdentifiers.des_EDE3_CBC.equals(esquema.getAlgorithm())) {
            motor = new DESedeEngine();
            bitsLlave = 192;
        } else if (NISTObjectIdentifiers.id_aes128_CBC.equals(esquema.getAlgorithm())) {
            motor = new AESEngine();
            bitsLlave = 128;
        } else if (NISTObjectIdentifiers.id_aes256_CBC.equals(esquema.getAlgorithm())) {
            motor = new AESEngine();
            bitsLlave = 256;
        } else {
            throw new SgiCriptoException("Cifrado no soportado " + esquema.getAlgorithm(), 101);
        }
        Digest prf = kdf.isDefaultPrf() ? new SHA1Digest() : new SHA256Digest();
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(prf);
        gen.init(password, kdf.getSalt(), kdf.getIterationCount().intValue());
        byte[] iv = ASN1OctetString.getInstance(esquema.getParameters()).getOctets();
        KeyParameter k = (KeyParameter) gen.generateDerivedParameters(bitsLlave);
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(motor));
        c.init(false, new ParametersWithIV(k, iv));
        byte[] out = new byte[c.getOutputSize(cifrada.length)];
        int n = c.processBytes(cifrada, 0, cifrada.length, out, 0);
        n += c.doFinal(out, n);
        byte[] r = new byte[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    PrivateKey getLlave() {
        return llave;
    }

    BigInteger getModulo() {
        return llave == null ? null : ((RSAPrivateKey) llave).getModulus();
    }

    BigInteger getExponentePublico() {
        return llave instanceof RSAPrivateCrtKey ? ((RSAPrivateCrtKey) llave).getPublicExponent() : null;
    }

    public boolean correspondenciaConCertificado(SgiCertificado cert) throws SgiCriptoException {
        return cert.correspondeciaConLlavePrivada(this);
    }
}
