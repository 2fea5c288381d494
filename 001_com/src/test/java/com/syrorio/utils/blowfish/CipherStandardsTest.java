package com.syrorio.utils.blowfish;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.syrorio.utils.crc.CRC32;
import com.syrorio.utils.crc.CRC64;
import com.syrorio.utils.random.ISAAC;
import com.syrorio.utils.rsa.RSADecryptor;
import com.syrorio.utils.rsa.RSAEncryptor;
import com.syrorio.utils.rsa.RSAKeyGen;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;

public class CipherStandardsTest {

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}

	/** Schneier's published Blowfish vectors. */
	@Test
	public void blowfishMatchesStandardVectors() {
		Blowfish bf = new Blowfish();
		byte[] out = new byte[8];
		bf.init(new byte[8]);
		bf.encryptBlock(new byte[8], 0, out, 0);
		assertEquals("4EF997456198DD78", hex(out));
		byte[] ff = { -1, -1, -1, -1, -1, -1, -1, -1 };
		bf.init(ff);
		bf.encryptBlock(ff, 0, out, 0);
		assertEquals("51866FD5B85ECB8A", hex(out));
		byte[] back = new byte[8];
		bf.decryptBlock(out, 0, back, 0);
		assertArrayEquals(ff, back);
	}

	@Test
	public void blowfishSecureFormatRoundTripsAndRefusesWrongKey() {
		Blowfish a = new Blowfish();
		a.init("licence key text longer than fifty-six bytes, as the program's keys are");
		byte[] enc = a.encryptSecure("some data".getBytes(), true);
		assertEquals("some data", new String(a.decryptSecure(enc, 0, true)));
		Blowfish b = new Blowfish();
		b.init("another key");
		try {
			b.decryptSecure(enc, 0, true);
			fail("decrypted with the wrong key");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void blowfishAndAesStreamsRoundTrip() throws Exception {
		byte[] key = "stream key".getBytes();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		BlowfishEncryptionStream enc = new BlowfishEncryptionStream(bout, key);
		enc.write("abcdefghijk".getBytes());
		enc.write('!');
		assertFalse(new String(bout.toByteArray()).startsWith("abc"));
		byte[] buf = new byte[12];
		new java.io.DataInputStream(new BlowfishDecryptionStream(new ByteArrayInputStream(bout.toByteArray()), key)).readFully(buf);
		assertEquals("abcdefghijk!", new String(buf));

		bout = new ByteArrayOutputStream();
		RijndaelEncryptionStream aes = new RijndaelEncryptionStream(bout, "pw");
		aes.write("alerts file".getBytes());
		aes.close();
		buf = new byte[11];
		new java.io.DataInputStream(new RijndaelDecryptionStream(new ByteArrayInputStream(bout.toByteArray()), "pw")).readFully(buf);
		assertEquals("alerts file", new String(buf));
	}

	/** Check values of CRC-32 and CRC-64/XZ for "123456789". */
	@Test
	public void crcsMatchStandardCheckValues() {
		CRC32 crc = new CRC32();
		crc.add("123456789".getBytes());
		assertEquals(0xCBF43926, crc.getVal32());
		CRC64 crc64 = new CRC64();
		for (byte b : "123456789".getBytes()) crc64.add(b);
		assertEquals("995DC9BBDF1939FA", hex(crc64.getDigest()));
	}

	/** ISAAC with an all-zero seed gives the reference generator's first outputs. */
	@Test
	public void isaacMatchesReferenceOutput() {
		ISAAC r = new ISAAC();
		r.init(new byte[1024]);
		assertEquals(0x182600f3, r.nextInt());
		assertEquals(0x300b4a8d, r.nextInt());
	}

	/** RSAKeyGen's keys carry data longer than one block through RSAEncryptor and RSADecryptor. */
	@Test
	public void rsaKeysFromKeyGenRoundTripLongData() {
		RSAKeyGen gen = new RSAKeyGen(384);
		byte[] data = new byte[300];
		new java.util.Random(1).nextBytes(data);
		byte[] enc = new RSAEncryptor(gen.getPublicKey()).encrypt(data);
		assertArrayEquals(data, new RSADecryptor(gen.getPrivateKeyCRT()).decrypt(enc));
	}
}
