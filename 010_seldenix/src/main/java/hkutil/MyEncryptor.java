package hkutil;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Locks and unlocks a file's bytes with a password: AES-GCM under a key derived by PBKDF2 from the
 * password and a random salt. The output is salt, nonce, then ciphertext with its tag, so decrypting
 * with a wrong password or altered bytes throws.
 */
public class MyEncryptor {
	private static final int SALT_LENGTH = 16;
	private static final int NONCE_LENGTH = 12;
	private static final int ITERATIONS = 65536;

	private final char[] password;

	public MyEncryptor(String password) {
		this.password = password.toCharArray();
	}

	public byte[] encrypt(byte[] plain) throws Exception {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_LENGTH];
		byte[] nonce = new byte[NONCE_LENGTH];
		random.nextBytes(salt);
		random.nextBytes(nonce);
		byte[] body = cipher(Cipher.ENCRYPT_MODE, salt, nonce).doFinal(plain);
		byte[] out = new byte[SALT_LENGTH + NONCE_LENGTH + body.length];
		System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
		System.arraycopy(nonce, 0, out, SALT_LENGTH, NONCE_LENGTH);
		System.arraycopy(body, 0, out, SALT_LENGTH + NONCE_LENGTH, body.length);
		return out;
	}

	public byte[] decrypt(byte[] data) throws Exception {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] nonce = new byte[NONCE_LENGTH];
		System.arraycopy(data, 0, salt, 0, SALT_LENGTH);
		System.arraycopy(data, SALT_LENGTH, nonce, 0, NONCE_LENGTH);
		return cipher(Cipher.DECRYPT_MODE, salt, nonce).doFinal(data, SALT_LENGTH + NONCE_LENGTH,
				data.length - SALT_LENGTH - NONCE_LENGTH);
	}

	private Cipher cipher(int mode, byte[] salt, byte[] nonce) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] key = factory.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
		return cipher;
	}
}
