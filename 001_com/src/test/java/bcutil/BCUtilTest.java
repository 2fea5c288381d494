package bcutil;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BCUtilTest {

	static AsymmetricCipherKeyPair keys;
	static ExecutorService pool = Executors.newCachedThreadPool();

	@BeforeClass
	public static void makeKeys() {
		keys = BCUtil.generateRsaKeyPair();
	}

	@AfterClass
	public static void stop() {
		pool.shutdownNow();
	}

	/** Client and server ends joined by two pipes; returns {client, server} after the handshake. */
	private BCUtil[] connect(BCUtil client, BCUtil server, InputStream[] ins, OutputStream[] outs) throws Exception {
		final PipedInputStream c2sIn = new PipedInputStream(65536), s2cIn = new PipedInputStream(65536);
		final PipedOutputStream c2sOut = new PipedOutputStream(c2sIn), s2cOut = new PipedOutputStream(s2cIn);
		server.setServerRsaKeyPair(keys, null);
		Future<Void> s = pool.submit(new Callable<Void>() {
			public Void call() throws Exception {
				server.handshake(c2sIn, s2cOut, false, null);
				return null;
			}
		});
		try {
			client.handshake(s2cIn, c2sOut, true, null);
		} finally {
			c2sOut.close(); // lets a waiting server end when the client gives up
		}
		s.get();
		ins[0] = s2cIn; outs[0] = c2sOut; ins[1] = c2sIn; outs[1] = s2cOut;
		return new BCUtil[] { client, server };
	}

	@Test
	public void handshakeThenStreamsCarryDataBothWays() throws Exception {
		final PipedInputStream c2sIn = new PipedInputStream(65536), s2cIn = new PipedInputStream(65536);
		final PipedOutputStream c2sOut = new PipedOutputStream(c2sIn), s2cOut = new PipedOutputStream(s2cIn);
		final BCUtil server = new BCUtil();
		server.setServerRsaKeyPair(keys, null);
		BCUtil client = new BCUtil();
		client.setClientRsaKeyPairHashNoRecovery(BCUtil.getHashOfRsaPublicKey(keys));

		Future<String> s = pool.submit(new Callable<String>() {
			public String call() throws Exception {
				server.handshake(c2sIn, s2cOut, false, null);
				InputStream in = new BCUtilInputStream(c2sIn, server);
				OutputStream out = new BCUtilOutputStream(s2cOut, server);
				byte[] buf = new byte[5];
				new DataInputStream(in).readFully(buf);
				out.write(("echo " + new String(buf, "UTF-8")).getBytes("UTF-8"));
				out.flush();
				return new String(buf, "UTF-8");
			}
		});
		client.handshake(s2cIn, c2sOut, true, null);
		assertTrue(client.canSendSecureData());
		OutputStream out = new BCUtilOutputStream(c2sOut, client);
		InputStream in = new BCUtilInputStream(s2cIn, client);
		out.write("hello".getBytes("UTF-8"));
		out.flush();
		byte[] back = new byte[10];
		new DataInputStream(in).readFully(back);
		assertEquals("hello", s.get());
		assertEquals("echo hello", new String(back, "UTF-8"));
		assertEquals(BCUtil.getHashOfRsaPublicKey(keys), client.getSavedPublicKeyAuthHash());
	}

	@Test
	public void clientPinnedToAnotherKeyIsRefused() throws Exception {
		BCUtil client = new BCUtil();
		client.setClientRsaKeyPairHashNoRecovery(BCUtil.getHashOfRsaPublicKey(BCUtil.generateRsaKeyPair()));
		try {
			connect(client, new BCUtil(), new InputStream[2], new OutputStream[2]);
			fail("handshake with an unpinned server key succeeded");
		} catch (Exception x) {
			assertTrue(client.didClientFailDuringPubkeyCheck());
			assertFalse(client.canSendSecureData());
		}
	}

	@Test
	public void tamperedOrForeignFramesAreRejected() throws Exception {
		BCUtil[] ends = connect(new BCUtil(), new BCUtil(), new InputStream[2], new OutputStream[2]);
		byte[] frame = ends[0].wrap("secret".getBytes("UTF-8"));
		assertEquals("secret", new String(ends[1].unwrap(frame), "UTF-8"));
		// a taken-over copy of the server end reads the client's frames too
		BCUtil copy = new BCUtil();
		copy.readFromBytes(ends[1].writeToBytes());
		assertEquals("secret", new String(copy.unwrap(frame), "UTF-8"));
		// the sender cannot read its own frame (one key per direction), and a flipped bit fails
		try { ends[0].unwrap(frame); fail(); } catch (IOException expected) { }
		frame[frame.length - 1] ^= 1;
		try { ends[1].unwrap(frame); fail(); } catch (IOException expected) { }
	}

	@Test
	public void secretEncryptionNeedsTheSameSecretAndSalt() throws Exception {
		byte[] enc = BCUtil.encryptWithSecret("marker".getBytes("UTF-8"), "salt", "secret", 10);
		assertEquals("marker", new String(BCUtil.decryptWithSecret(enc, "salt", "secret", 10), "UTF-8"));
		try { BCUtil.decryptWithSecret(enc, "salt", "other", 10); fail(); } catch (IOException expected) { }
	}
}
