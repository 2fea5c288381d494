/*
 * Pairs RSA with AES: encryptToken and decryptToken wrap and unwrap a key using RSA keys read from
 * classpath resources, and encrypt and decrypt run AES with the key that decryptToken returns.
 * Each key resource holds two Java-serialized BigIntegers, modulus first and exponent second,
 * which the private readers turn into keys through KeyFactory. The AES methods log failures and
 * return null, while the token methods rethrow crypto failures as IOException.
 */
package in.gov.selteza.gst.util;

import in.gov.selteza.gst.SignerDaemon;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SignerEncryption {

	private static final Logger logger = LogManager.getLogger(SignerDaemon.class);

	/**
	 * Uses the provider's default mode and padding for the bare name AES, as decrypt does, so both
	 * sides agree. Any crypto failure is logged and null is returned, so callers must check for
	 * null.
	 */
	public static byte[] encrypt(Key aesKey, byte[] value) {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);
			return cipher.doFinal(value);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException e) {
			logger.error(e);
		}
		return null;
	}

	/**
	 * Reverses encrypt with the same key; a wrong key or altered input usually surfaces as
	 * BadPaddingException, which is logged and becomes a null result.
	 */
	public static byte[] decrypt(Key aesKey, byte[] encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, aesKey);
			return cipher.doFinal(encrypted);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException e) {
			logger.error(e);
		}
		return null;
	}

	/**
	 * RSA-encrypts the bytes with the key from the Public.key resource and returns them Base64
	 * encoded; input longer than the key's RSA block allows makes doFinal throw, reported as
	 * IOException.
	 */
	public static String encryptToken(byte[] dataToEncrypt) throws IOException {
		byte[] encryptedData = null;
		try (InputStream fis = SignerEncryption.class.getClassLoader().getResourceAsStream("Public.key")) {
			PublicKey pubKey = readPublicKeyFromFile(fis);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			encryptedData = cipher.doFinal(dataToEncrypt);
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException e) {
			logger.error(e);
			throw new IOException("Token encryption failed", e);
		}
		return Base64.getEncoder().encodeToString(encryptedData);
	}

	/**
	 * Reads exactly two objects, modulus then exponent; class or key-spec errors are logged and
	 * null is returned instead of a key. Closing the object stream also closes the resource
	 * stream.
	 */
	private static PublicKey readPublicKeyFromFile(InputStream fis) throws IOException {
		try (ObjectInputStream ois = new ObjectInputStream(fis)) {
			final BigInteger modulus  = (BigInteger) ois.readObject();
			final BigInteger exponent = (BigInteger) ois.readObject();

			//Get Public Key
			final RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
			final KeyFactory       fact             = KeyFactory.getInstance("RSA");
			final PublicKey  publicKey        = fact.generatePublic(rsaPublicKeySpec);
			return publicKey;
		}catch (ClassNotFoundException | NoSuchAlgorithmException | InvalidKeySpecException e) {
			logger.error(e);
		}
		return null;
	}

	/**
	 * Takes raw bytes, not Base64, and RSA-decrypts them with the Private.key resource. Every
	 * recovered byte becomes the AES key, so the plaintext length sets the key size; for example,
	 * 16 bytes gives AES-128.
	 */
	public static SecretKeySpec decryptToken(byte[] data) throws IOException {
		byte[] descryptedData = null;
		try (InputStream fis = SignerEncryption.class.getClassLoader().getResourceAsStream("Private.key")) {
			PrivateKey privateKey = readPrivateKeyFromFile(fis);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			descryptedData = cipher.doFinal(data);
		}
		catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException
				| BadPaddingException e) {
			logger.error(e);
			throw new IOException("Token decryption failed", e);
		}
		return new SecretKeySpec(descryptedData,"AES");
	}

	/**
	 * Same file layout as the public key, but the second number is used as the private exponent.
	 */
	private static PrivateKey readPrivateKeyFromFile(InputStream fis) throws IOException {
		try (ObjectInputStream ois = new ObjectInputStream(fis)) {
			final BigInteger modulus  = (BigInteger) ois.readObject();
			final BigInteger exponent = (BigInteger) ois.readObject();

			//Get Private Key
			final RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, exponent);
			final KeyFactory        fact              = KeyFactory.getInstance("RSA");
			final PrivateKey  privateKey        = fact.generatePrivate(rsaPrivateKeySpec);
			return privateKey;
		}catch (ClassNotFoundException | NoSuchAlgorithmException | InvalidKeySpecException e) {
			logger.error(e);
		}
		return null;
	}
}
