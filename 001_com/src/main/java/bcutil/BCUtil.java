package bcutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

/**
 * Secure channel between the programs: the handshake agrees session keys under the server's RSA
 * key pair, whose public key hash clients may pin; wrap/unwrap and the BCUtil streams then
 * encrypt and authenticate with AES-256-GCM, one key per direction.
 *
 * Handshake (each step a DataOutputStream record):
 * 1. client: MAGIC, 32 random bytes, machine ID for key recovery ("" if none)
 * 2. server: MAGIC, RSA modulus and exponent, 32 random bytes, recovery proof (may be empty)
 * 3. client: premaster secret RSA-OAEP encrypted to the server key, client finished MAC
 * 4. server: server finished MAC
 * A client pinned to a key hash refuses any other server key, unless it holds a recovery key
 * for its machine ID and the server proves it knows the matching global recovery key.
 */
public class BCUtil {

	public static boolean CACHE_ENCODING_BUFFERS = true;
	public static boolean DEBUG_TIMING = false;

	private static final int MAGIC = 0x42435531;
	private static final int RSA_BITS = 2048;
	private static final int IV_LENGTH = 12;
	private static final int MAX_FRAME = 64 * 1024 * 1024;

	private static final SecureRandom RANDOM = new SecureRandom();

	// server side
	private AsymmetricCipherKeyPair serverKeys;
	private byte[] globalRecoveryKey;

	// client side
	private String pinnedHash;
	private String recoveryMachineID;
	private String recoveryKey;
	private String savedPublicKeyAuthHash;
	private boolean clientFailedPubkeyCheck = false;

	// session
	private byte[] encKey;
	private byte[] decKey;
	private Cipher encCipher, decCipher;

	public BCUtil() {
	}

	/******************** static helpers ********************/

	public static SecureRandom getSecureRandom() {
		return RANDOM;
	}

	/** A random non-negative long, used as a unique ID. */
	public static long getNextAbsID() {
		return RANDOM.nextLong() & Long.MAX_VALUE;
	}

	public static String generateBase64Salt(int bytes) {
		byte[] salt = new byte[bytes];
		RANDOM.nextBytes(salt);
		return Base64.getEncoder().encodeToString(salt);
	}

	/** SHA3-256 of the SHA-256 of the data. */
	public static byte[] getSha256Sha3HashOf(byte[] data) {
		SHA256Digest sha2 = new SHA256Digest();
		byte[] h = new byte[32];
		sha2.update(data, 0, data.length);
		sha2.doFinal(h, 0);
		SHA3Digest sha3 = new SHA3Digest(256);
		byte[] out = new byte[32];
		sha3.update(h, 0, h.length);
		sha3.doFinal(out, 0);
		return out;
	}

	/** The first 8 bytes of the SHA-256 of the data, as a big-endian long. */
	public static long getPartialSha256of(byte[] data) {
		byte[] h = sha256(data);
		long v = 0;
		for (int i = 0; i < 8; i++) v = (v << 8) | (h[i] & 0xFF);
		return v;
	}

	/** Password-based encryption: PBKDF2-HMAC-SHA256(secret, salt, iterations), AES-256-GCM. */
	public static byte[] encryptWithSecret(byte[] data, String salt, String secret, int iterations) throws IOException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, deriveSecretKey(salt, secret, iterations), new GCMParameterSpec(128, iv));
			byte[] ct = c.doFinal(data);
			byte[] out = new byte[IV_LENGTH + ct.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(ct, 0, out, IV_LENGTH, ct.length);
			return out;
		} catch (GeneralSecurityException x) {
			throw new IOException("Unable to encrypt with secret", x);
		}
	}

	public static byte[] decryptWithSecret(byte[] data, String salt, String secret, int iterations) throws IOException {
		if (data == null || data.length < IV_LENGTH + 16) throw new IOException("Encrypted data too short");
		try {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, deriveSecretKey(salt, secret, iterations), new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return c.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException x) {
			throw new IOException("Unable to decrypt with secret", x);
		}
	}

	private static SecretKeySpec deriveSecretKey(String salt, String secret, int iterations) throws GeneralSecurityException {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] k = f.generateSecret(new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
				Math.max(1, iterations), 256)).getEncoded();
		return new SecretKeySpec(k, "AES");
	}

	/******************** RSA keys ********************/

	public static AsymmetricCipherKeyPair generateRsaKeyPair() {
		RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
		gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, RSA_BITS, 100));
		return gen.generateKeyPair();
	}

	/** Hex SHA-256 of the public key (modulus and exponent); what clients pin. */
	public static String getHashOfRsaPublicKey(AsymmetricCipherKeyPair keys) {
		RSAKeyParameters pub = (RSAKeyParameters) keys.getPublic();
		return hashOfPublicKey(pub.getModulus(), pub.getExponent());
	}

	private static String hashOfPublicKey(BigInteger modulus, BigInteger exponent) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			writeBytes(dout, modulus.toByteArray());
			writeBytes(dout, exponent.toByteArray());
			return toHex(sha256(bout.toByteArray()));
		} catch (IOException x) {
			throw new IllegalStateException(x);
		}
	}

	/** Stores the key pair, encrypted under a key derived from the given secret. */
	public void saveServerRsaKeys(AsymmetricCipherKeyPair keys, File file, byte[] secret) throws IOException {
		RSAPrivateCrtKeyParameters p = (RSAPrivateCrtKeyParameters) keys.getPrivate();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeInt(MAGIC);
		BigInteger[] parts = { p.getModulus(), p.getPublicExponent(), p.getExponent(), p.getP(), p.getQ(),
				p.getDP(), p.getDQ(), p.getQInv() };
		for (BigInteger b : parts) writeBytes(dout, b.toByteArray());
		byte[] enc = gcm(true, sha256(secret), bout.toByteArray());
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		Files.write(file.toPath(), enc);
	}

	public AsymmetricCipherKeyPair loadServerRsaKeys(File file, byte[] secret) throws IOException {
		byte[] dat = gcm(false, sha256(secret), Files.readAllBytes(file.toPath()));
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(dat));
		if (din.readInt() != MAGIC) throw new IOException("Not a server key file");
		BigInteger[] v = new BigInteger[8];
		for (int i = 0; i < v.length; i++) v[i] = new BigInteger(readBytes(din, 4096));
		return new AsymmetricCipherKeyPair(new RSAKeyParameters(false, v[0], v[1]),
				new RSAPrivateCrtKeyParameters(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]));
	}

	/******************** roles ********************/

	public void setServerRsaKeyPair(AsymmetricCipherKeyPair keys, byte[] globalRecoveryKey) {
		this.serverKeys = keys;
		this.globalRecoveryKey = globalRecoveryKey;
	}

	/** Server: the recovery key a client with this machine ID is given; null without a global key. */
	public String buildClientRecoveryKeyFrom(String machineID) {
		if (globalRecoveryKey == null || machineID == null) return null;
		return Base64.getEncoder().encodeToString(hmac(globalRecoveryKey, utf8("BCU-RECOVERY:" + machineID)));
	}

	/** Client: accept only a server whose public key hash is this one. */
	public void setClientRsaKeyPairHashNoRecovery(String hash) {
		this.pinnedHash = hash;
		this.savedPublicKeyAuthHash = hash;
		this.recoveryMachineID = null;
		this.recoveryKey = null;
	}

	/** Client: as above, but a server that proves the recovery key for machineID may change key. */
	public void setClientRsaKeyPairHash(String hash, String machineID, String recoveryKey) {
		this.pinnedHash = hash;
		this.savedPublicKeyAuthHash = hash;
		this.recoveryMachineID = machineID;
		this.recoveryKey = recoveryKey;
	}

	/** The public key hash accepted by the last handshake (or the pinned one before it). */
	public String getSavedPublicKeyAuthHash() {
		return savedPublicKeyAuthHash;
	}

	public boolean didClientFailDuringPubkeyCheck() {
		return clientFailedPubkeyCheck;
	}

	public boolean canSendSecureData() {
		return encKey != null && decKey != null;
	}

	/** Short fingerprints of the encryption and decryption keys, for logs. */
	public byte[][] getIdentifyingHash() {
		return new byte[][] { fingerprint(encKey), fingerprint(decKey) };
	}

	private static byte[] fingerprint(byte[] key) {
		if (key == null) return new byte[0];
		return Arrays.copyOf(sha256(key), 8);
	}

	/******************** handshake ********************/

	/**
	 * Agrees session keys. With a messenger the handshake bytes go through it (see
	 * BCUtilHandshakeMessenger); without one, in and out are the two directions of a connection.
	 */
	public void handshake(InputStream in, OutputStream out, boolean client, BCUtilHandshakeMessenger messenger) throws IOException {
		long t = System.currentTimeMillis();
		DataInputStream din = new DataInputStream(in);
		DataOutputStream dout = new DataOutputStream(out);
		try {
			if (client) clientHandshake(din, dout, out, messenger);
			else serverHandshake(din, dout, out, messenger);
		} catch (IOException x) {
			throw x;
		} catch (Exception x) {
			throw new IOException("Handshake failed", x);
		}
		if (DEBUG_TIMING) System.out.println("[BCUtil] handshake (" + (client ? "client" : "server") + ") took " + (System.currentTimeMillis() - t) + "ms");
	}

	private void clientSend(DataOutputStream dout, BCUtilHandshakeMessenger messenger) throws IOException {
		dout.flush();
		if (messenger != null) messenger.clientSendAndReceive();
	}

	private void serverSend(DataOutputStream dout, BCUtilHandshakeMessenger messenger) throws IOException {
		dout.flush();
		if (messenger != null) messenger.serverRespond();
	}

	private void clientHandshake(DataInputStream din, DataOutputStream dout, OutputStream out, BCUtilHandshakeMessenger messenger) throws Exception {
		clientFailedPubkeyCheck = false;
		byte[] clientRandom = new byte[32];
		RANDOM.nextBytes(clientRandom);
		dout.writeInt(MAGIC);
		dout.write(clientRandom);
		dout.writeUTF(recoveryMachineID == null ? "" : recoveryMachineID);
		clientSend(dout, messenger);

		if (din.readInt() != MAGIC) throw new IOException("Not a BCUtil server");
		BigInteger modulus = new BigInteger(1, readBytes(din, 2048));
		BigInteger exponent = new BigInteger(1, readBytes(din, 2048));
		byte[] serverRandom = new byte[32];
		din.readFully(serverRandom);
		byte[] proof = readBytes(din, 64);

		String hash = hashOfPublicKey(modulus, exponent);
		if (pinnedHash != null && !pinnedHash.equalsIgnoreCase(hash)) {
			boolean recovered = recoveryKey != null && proof.length > 0
					&& MessageDigest.isEqual(proof, hmac(utf8(recoveryKey), concat(clientRandom, utf8(hash))));
			if (!recovered) {
				clientFailedPubkeyCheck = true;
				throw new IOException("Server public key hash " + hash + " does not match the expected " + pinnedHash);
			}
		}

		byte[] premaster = new byte[48];
		RANDOM.nextBytes(premaster);
		OAEPEncoding oaep = new OAEPEncoding(new RSAEngine(), new SHA256Digest());
		oaep.init(true, new ParametersWithRandom(new RSAKeyParameters(false, modulus, exponent), RANDOM));
		byte[] encPremaster = oaep.processBlock(premaster, 0, premaster.length);
		byte[] master = sha256(concat(premaster, clientRandom, serverRandom));
		byte[] transcript = concat(clientRandom, serverRandom, utf8(hash));

		writeBytes(dout, encPremaster);
		writeBytes(dout, hmac(master, concat(utf8("client finished"), transcript)));
		clientSend(dout, messenger);

		byte[] serverFinished = readBytes(din, 64);
		if (!MessageDigest.isEqual(serverFinished, hmac(master, concat(utf8("server finished"), transcript))))
			throw new IOException("Server did not confirm the session keys");

		setSessionKeys(sha256(concat(master, utf8("c2s"))), sha256(concat(master, utf8("s2c"))));
		savedPublicKeyAuthHash = hash;
	}

	private void serverHandshake(DataInputStream din, DataOutputStream dout, OutputStream out, BCUtilHandshakeMessenger messenger) throws Exception {
		if (serverKeys == null) throw new IOException("No server RSA key pair set");
		RSAKeyParameters pub = (RSAKeyParameters) serverKeys.getPublic();
		String hash = hashOfPublicKey(pub.getModulus(), pub.getExponent());

		if (messenger != null) messenger.serverReceive();
		if (din.readInt() != MAGIC) throw new IOException("Not a BCUtil client");
		byte[] clientRandom = new byte[32];
		din.readFully(clientRandom);
		String machineID = din.readUTF();

		byte[] serverRandom = new byte[32];
		RANDOM.nextBytes(serverRandom);
		byte[] proof = new byte[0];
		if (machineID.length() > 0 && globalRecoveryKey != null)
			proof = hmac(utf8(buildClientRecoveryKeyFrom(machineID)), concat(clientRandom, utf8(hash)));
		dout.writeInt(MAGIC);
		writeBytes(dout, pub.getModulus().toByteArray());
		writeBytes(dout, pub.getExponent().toByteArray());
		dout.write(serverRandom);
		writeBytes(dout, proof);
		serverSend(dout, messenger);

		if (messenger != null) messenger.serverReceive();
		byte[] encPremaster = readBytes(din, 2048);
		byte[] clientFinished = readBytes(din, 64);
		OAEPEncoding oaep = new OAEPEncoding(new RSAEngine(), new SHA256Digest());
		oaep.init(false, serverKeys.getPrivate());
		byte[] premaster;
		try {
			premaster = oaep.processBlock(encPremaster, 0, encPremaster.length);
		} catch (Exception x) {
			throw new IOException("Client key exchange could not be decrypted", x);
		}
		byte[] master = sha256(concat(premaster, clientRandom, serverRandom));
		byte[] transcript = concat(clientRandom, serverRandom, utf8(hash));
		if (!MessageDigest.isEqual(clientFinished, hmac(master, concat(utf8("client finished"), transcript))))
			throw new IOException("Client did not confirm the session keys");

		writeBytes(dout, hmac(master, concat(utf8("server finished"), transcript)));
		serverSend(dout, messenger);

		setSessionKeys(sha256(concat(master, utf8("s2c"))), sha256(concat(master, utf8("c2s"))));
	}

	private synchronized void setSessionKeys(byte[] enc, byte[] dec) {
		encKey = enc;
		decKey = dec;
		encCipher = null;
		decCipher = null;
	}

	/******************** session data ********************/

	/** Encrypts one frame: length, IV, AES-GCM ciphertext and tag. */
	public byte[] wrap(byte[] data) throws IOException {
		if (!canSendSecureData()) throw new IOException("No secure session established");
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		byte[] ct;
		try {
			synchronized (this) {
				Cipher c = (CACHE_ENCODING_BUFFERS && encCipher != null) ? encCipher : Cipher.getInstance("AES/GCM/NoPadding");
				encCipher = c;
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encKey, "AES"), new GCMParameterSpec(128, iv));
				ct = c.doFinal(data);
			}
		} catch (GeneralSecurityException x) {
			throw new IOException("Unable to encrypt", x);
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream(ct.length + IV_LENGTH + 4);
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeInt(IV_LENGTH + ct.length);
		dout.write(iv);
		dout.write(ct);
		return bout.toByteArray();
	}

	public byte[] unwrap(byte[] data) throws IOException {
		return unwrap(new DataInputStream(new ByteArrayInputStream(data)));
	}

	/** Reads and decrypts one frame; a frame that fails authentication throws. */
	public byte[] unwrap(DataInputStream din) throws IOException {
		if (!canSendSecureData()) throw new IOException("No secure session established");
		byte[] frame = readBytes(din, MAX_FRAME);
		if (frame.length < IV_LENGTH + 16) throw new IOException("Encrypted frame too short");
		try {
			synchronized (this) {
				Cipher c = (CACHE_ENCODING_BUFFERS && decCipher != null) ? decCipher : Cipher.getInstance("AES/GCM/NoPadding");
				decCipher = c;
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decKey, "AES"), new GCMParameterSpec(128, frame, 0, IV_LENGTH));
				return c.doFinal(frame, IV_LENGTH, frame.length - IV_LENGTH);
			}
		} catch (GeneralSecurityException x) {
			throw new IOException("Unable to decrypt frame", x);
		}
	}

	/** The session keys, so that another program can take over this end of the session. */
	public byte[] writeToBytes() throws IOException {
		if (!canSendSecureData()) throw new IOException("No secure session established");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		dout.writeInt(MAGIC);
		writeBytes(dout, encKey);
		writeBytes(dout, decKey);
		dout.writeUTF(savedPublicKeyAuthHash == null ? "" : savedPublicKeyAuthHash);
		return bout.toByteArray();
	}

	public void readFromBytes(byte[] dat) throws IOException {
		DataInputStream din = new DataInputStream(new ByteArrayInputStream(dat));
		if (din.readInt() != MAGIC) throw new IOException("Not BCUtil session data");
		byte[] enc = readBytes(din, 64);
		byte[] dec = readBytes(din, 64);
		String hash = din.readUTF();
		setSessionKeys(enc, dec);
		savedPublicKeyAuthHash = hash.length() == 0 ? null : hash;
	}

	/******************** primitives ********************/

	private static byte[] gcm(boolean encrypt, byte[] key, byte[] data) throws IOException {
		try {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			if (encrypt) {
				byte[] iv = new byte[IV_LENGTH];
				RANDOM.nextBytes(iv);
				c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
				return concat(iv, c.doFinal(data));
			}
			if (data.length < IV_LENGTH + 16) throw new IOException("Encrypted data too short");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return c.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException x) {
			throw new IOException(encrypt ? "Unable to encrypt" : "Unable to decrypt (wrong secret or damaged data)", x);
		}
	}

	private static byte[] sha256(byte[] data) {
		SHA256Digest d = new SHA256Digest();
		byte[] out = new byte[32];
		d.update(data, 0, data.length);
		d.doFinal(out, 0);
		return out;
	}

	private static byte[] hmac(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException x) {
			throw new IllegalStateException(x);
		}
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		for (byte[] p : parts) bout.write(p, 0, p.length);
		return bout.toByteArray();
	}

	private static void writeBytes(DataOutputStream dout, byte[] b) throws IOException {
		dout.writeInt(b.length);
		dout.write(b);
	}

	private static byte[] readBytes(DataInputStream din, int max) throws IOException {
		int n = din.readInt();
		if (n < 0 || n > max) throw new IOException("Bad length " + n);
		byte[] b = new byte[n];
		din.readFully(b);
		return b;
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}
}
