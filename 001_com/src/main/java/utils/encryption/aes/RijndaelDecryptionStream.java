package utils.encryption.aes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;

/** Reads what a RijndaelEncryptionStream with the same password wrote. */
public class RijndaelDecryptionStream extends InputStream {

	InputStream in;
	Cipher cipher;

	public RijndaelDecryptionStream(InputStream in, String password) throws IOException {
		this.in = in;
		byte[] iv = new byte[16];
		new DataInputStream(in).readFully(iv);
		cipher = RijndaelEncryptionStream.cipher(Cipher.DECRYPT_MODE, password, iv);
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int n;
		while ((n = read(b, 0, 1)) == 0) { }
		return n < 0 ? -1 : b[0] & 0xFF;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n <= 0) return n;
		byte[] dec = cipher.update(b, off, n);
		System.arraycopy(dec, 0, b, off, dec.length);
		return dec.length;
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}
}
