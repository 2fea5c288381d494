package utils.encryption.aes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (Rijndael) over a stream: a random 16-byte IV first, then AES-256-CTR with the SHA-256
 * of the password as key. RijndaelDecryptionStream with the same password reads it back.
 */
public class RijndaelEncryptionStream extends OutputStream {

	OutputStream out;
	Cipher cipher;

	public RijndaelEncryptionStream(OutputStream out, String password) throws IOException {
		this.out = out;
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		cipher = cipher(Cipher.ENCRYPT_MODE, password, iv);
		out.write(iv);
	}

	static Cipher cipher(int mode, String password, byte[] iv) throws IOException {
		try {
			byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return c;
		} catch (GeneralSecurityException x) {
			throw new IOException("AES unavailable", x);
		}
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		byte[] enc = cipher.update(b, off, len);
		if (enc != null) out.write(enc);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.flush();
		out.close();
	}
}
