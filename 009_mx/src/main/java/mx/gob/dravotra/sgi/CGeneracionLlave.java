/*
 * Generates an RSA key pair through the BouncyCastle provider and keeps it in the instance, where
 * CRequerimiento and CLlavePrivada read it through the getters. generaLlave must run first; until
 * then both keys are null and the size is 0.
 */
package mx.gob.dravotra.sgi;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CGeneracionLlave {

    private int iTamLlave = 0;
    private PrivateKey llavePrivada = null;
    private PublicKey llavePublica = null;
    /**
     * Shared by all instances and seeded only on the first call, so the alea arrays of later calls
     * never reach the generator's seed.
     */
    private static SecureRandom secRand = null;


    public int getTamllave() {
        return iTamLlave;
    }


    public PrivateKey getLlavePrivada() {
        return llavePrivada;
    }


    public PublicKey getLlavePublica() {
        return llavePublica;
    }

    public void generaLlave(byte[] alea)
            throws CompCriptException {

        try {
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA",
                    "BC");
            if (secRand == null) {
                secRand = new SecureRandom();
                secRand.setSeed(secRand.generateSeed(32));
                secRand.setSeed(alea);
            }

            // The key size in bits is the length of alea, so a 2048-byte array asks for a 2048-bit
            // key; that same length is stored as iTamLlave.
            kpGen.initialize(alea.length, secRand);


            KeyPair parDeLlaves = kpGen.generateKeyPair();
            llavePrivada = parDeLlaves.getPrivate();
            llavePublica = parDeLlaves.getPublic();
            iTamLlave = alea.length;

        } catch (NoSuchAlgorithmException ex) {
            throw new CompCriptException(
                    "Algoritmo no cargado. [ "
                    + ex.getMessage() + "]");
        } catch (NoSuchProviderException ex) {
            throw new CompCriptException(
                    "El provedor criptográfico no se ha cargado.");
        }
    }
}
