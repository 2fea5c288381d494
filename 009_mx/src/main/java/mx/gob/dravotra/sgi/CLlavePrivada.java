/*
 * Encrypts the private key held by a CGeneracionLlave under a password and writes it as DER laid
 * out as an encrypted PKCS#8 with PBES2: a PBKDF2 parameter block, a cipher identifier with its
 * IV, then the ciphertext. genLlavePrivada draws a random salt and IV and calls cifrado, which
 * calls cifradoSimetrico to pick AES or Triple-DES and record the matching identifier in
 * idSimetrico; it then assembles the ASN.1 sequences. That order matters, because idSimetrico is
 * only set during cifrado. The cipher is fixed at construction by the constructor argument.
 */
package mx.gob.dravotra.sgi;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.generators.OpenSSLPBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class CLlavePrivada {

    /**
     * AES and TDES are the values the constructor expects; any other value gets an AES engine in
     * cifradoSimetrico and leaves idSimetrico as it was.
     */
    public static int AES = 0;
    public static int TDES = 1;
    private int iSimetrico;
    /**
     * OID of the chosen cipher. It is written by cifradoSimetrico and read by genLlavePrivada, so
     * it stays null until cifrado has run.
     */
    private ASN1Encodable idSimetrico;

    public CLlavePrivada(int Simetrico) {
        iSimetrico = Simetrico;
    }

    /**
     * Returns a fresh engine for the chosen cipher and, as a side effect, stores its OID: 0 gives
     * AES with the AES-256-CBC identifier, and 1 gives DESede with the DES-EDE3-CBC identifier.
     */
    private BlockCipher cifradoSimetrico(int iSimetrico) {

        BlockCipher bBC = new AESEngine();

        switch (iSimetrico) {
            case 0: { //AES
                bBC = new AESEngine();
                idSimetrico = NISTObjectIdentifiers.id_aes256_CBC;
                break;
            }
            case 1: {
                bBC = new DESedeEngine();
                idSimetrico = PKCSObjectIdentifiers.des_EDE3_CBC;
                break;
            }
            default:
                break;
        }
        return bBC;
    }

    private byte[] cifrado(byte[] sal, byte[] vi, byte[] llaveSinCifrar,
            String sPassword, int iterations) throws CompCriptException {

        try {
            int iteraciones = iterations;
            byte[] enc = null;
            // Length in bits of the derived key: 192 for Triple-DES and 256 for AES, matching the
            // identifiers that cifradoSimetrico records.
            int iTam = (iSimetrico == TDES) ? 192 : 256;
            BlockCipher bBC = null;


            bBC = cifradoSimetrico(iSimetrico);
            OpenSSLPBEParametersGenerator openParams = null;

            openParams = new OpenSSLPBEParametersGenerator();

            openParams.init(sPassword.getBytes(), sal, iteraciones);

            PaddedBufferedBlockCipher cifrador =
                    new PaddedBufferedBlockCipher(new CBCBlockCipher(bBC));

            //PBE Gen
            PBEParametersGenerator genPBEParam = new PKCS5S2ParametersGenerator();

            // PBKDF2 derives the key from the password bytes in the platform default charset, the
            // salt and the iteration count; the derived key is then paired with the IV vi for CBC
            // mode.
            genPBEParam.init(sPassword.getBytes(), sal, iteraciones);

            ParametersWithIV cipherParam =
                    new ParametersWithIV(genPBEParam.generateDerivedParameters(iTam), vi);
            cifrador.init(true, cipherParam);

            // getOutputSize leaves room for the padding; for example, a 1217-byte encoded key
            // under AES's 16-byte blocks becomes 77 blocks, or 1232 bytes. doFinal then writes the
            // last padded block after whatever processBytes has already emitted.
            int tamCif = cifrador.getOutputSize(llaveSinCifrar.length);
            enc = new byte[tamCif];
            int tproc = cifrador.processBytes(llaveSinCifrar,
                    0, llaveSinCifrar.length, enc, 0);
            tproc += cifrador.doFinal(enc, tproc);

            return enc;
        } catch (DataLengthException ex) {
            throw new CompCriptException(
                    "El tamaño de la información es incorrecta. [ "
                    + ex.getMessage() + "]");
        } catch (IllegalStateException ex) {
            throw new CompCriptException(
                    "Estado inválido. [ "
                    + ex.getMessage() + "]");
        } catch (InvalidCipherTextException ex) {
            throw new CompCriptException(
                    "Texto de cifrado inválido. [ "
                    + ex.getMessage() + "]");
        }
    }

    public void genLlavePrivada(CGeneracionLlave llavePriv,
            String sPassword, OutputStream llavePrivada) throws CompCriptException {


        try {

            /***************************** PKCS5 **********************************/

            byte[] sal = new byte[8];
            SecureRandom aleatorio = new SecureRandom();

            int tamLlave = llavePriv.getTamllave();
            byte[] llave = llavePriv.getLlavePrivada().getEncoded();
            // The 8 random salt bytes go both into the PBKDF2 parameters that are written out and
            // into the real derivation in cifrado, so a reader of the output can derive the same
            // key.
            aleatorio.nextBytes(sal);

            ASN1EncodableVector partes = new ASN1EncodableVector();
            partes.add(PKCSObjectIdentifiers.id_PBKDF2);

            // The iteration count recorded here, and the one passed to cifrado, is the key size
            // from CGeneracionLlave; for example, a 2048-bit key gives 2048 iterations.
            PBKDF2Params param = new PBKDF2Params(sal, tamLlave);
            partes.add(param);

            DERSequence pbkdf2 = new DERSequence(partes);

            /**************************PKCS5******************************/

            /***************************** CIFRADO DE LA LLAVE **********************************/

            //Simetrico para de cifrado
            byte[] vIni = new byte[(iSimetrico == TDES) ? 8 : 16];

            // The IV is as long as the cipher's block: 8 bytes for Triple-DES and 16 for AES.
            aleatorio.nextBytes(vIni);
            // This call must come before idSimetrico is added below, because cifrado is what sets
            // it.
            byte[] llaveCifradaB = cifrado(sal, vIni, llave, sPassword, tamLlave);

            /* **************************CIFRADO DE LA LLAVE ****************************** */

            ASN1EncodableVector partesES = new ASN1EncodableVector();
            partesES.add(idSimetrico);

            DEROctetString oct = new DEROctetString(vIni);
            partesES.add(oct);
            DERSequence encS = new DERSequence(partesES);


            ASN1EncodableVector todo = new ASN1EncodableVector();
            todo.add(pbkdf2);
            todo.add(encS);
            // PBES2 parameters: the key-derivation sequence followed by the encryption-scheme
            // sequence of cipher OID and IV.
            DERSequence pbkdf2_final = new DERSequence(todo);

            //La llave cifrada se inserta en un DEROctetString

            DEROctetString llaveCifrada = new DEROctetString(llaveCifradaB);

            /**************************PKCS#8 **********************************/
            //Entrada de valores al pbkdf2
            ASN1EncodableVector pkcs8 = new ASN1EncodableVector();
            pkcs8.add(PKCSObjectIdentifiers.id_PBES2);
            pkcs8.add(pbkdf2_final);

            DERSequence dPkcs8 = new DERSequence(pkcs8);

            //Entrada del llave cifrada en un serie al final
            ASN1EncodableVector completo = new ASN1EncodableVector();
            completo.add(dPkcs8);
            completo.add(llaveCifrada);

            // Outer structure: the algorithm identifier sequence followed by the encrypted key as
            // an OCTET STRING. The stream is written but not flushed or closed here.
            DERSequence finalPKCS8 = new DERSequence(completo);

            //se obtiene el encoder de pkcs#8 y se escribe el arreglo de bytes en la salida
            llavePrivada.write(finalPKCS8.getEncoded());
        } catch (IOException ex) {
            throw new CompCriptException(
                    "Error de entrada y/o salida. [ "
                    + ex.getMessage() + "]");
        }

    }
}
