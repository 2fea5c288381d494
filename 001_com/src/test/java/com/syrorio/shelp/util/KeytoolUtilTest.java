package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeytoolUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void selfSignedKeystoreServesTlsThroughSslToTcp() throws Exception {
		File ks = new File(tmp.getRoot(), "keystore");
		new KeytoolUtil().generateSelfSignedCertificate("localhost", "Remote Access", ks.getPath(), "storepass1");
		KeytoolUtil.KeyStoreResult result = KeytoolUtil.testKeystore(ks.getPath(), "storepass1", "storepass1");
		assertEquals(KeytoolUtil.OK, result.success);
		assertTrue(result.expiryDate > System.currentTimeMillis());

		SslToTcp.KEYSTORE.setKeystoreFile(ks);
		SslToTcp.setKeystorePasswords("storepass1", "storepass1");
		assertFalse("the made keystore is the one loaded", SslToTcp.KEYSTORE.isSelfSigned());

		final ServerSocket tcpServ = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			Future<String> server = exec.submit(new Callable<String>() {
				public String call() throws Exception {
					Socket tcp = tcpServ.accept();
					byte[] first = new byte[4];
					new DataInputStream(tcp.getInputStream()).readFully(first);
					Socket mapped = SslToTcp.mapTcpToSsl(tcp, first);
					DataUtils.writeString(mapped.getOutputStream(), "hello client");
					mapped.getOutputStream().flush();
					return DataUtils.readNString(mapped.getInputStream(), 1000);
				}
			});
			Socket client = SslToTcp.createSslMappedTcpSocket("127.0.0.1", tcpServ.getLocalPort());
			assertEquals("hello client", DataUtils.readNString(client.getInputStream(), 1000));
			DataUtils.writeString(client.getOutputStream(), "hello server");
			client.getOutputStream().flush();
			assertEquals("hello server", server.get(30, TimeUnit.SECONDS));
			client.close();
		} finally {
			exec.shutdownNow();
			tcpServ.close();
		}
	}

	@Test
	public void testKeystoreRefusesWrongPasswordsAndNonKeystores() throws Exception {
		File ks = new File(tmp.getRoot(), "keystore");
		new KeytoolUtil().generateSelfSignedCertificate("localhost", "Remote Access", ks.getPath(), "storepass1");
		assertEquals(KeytoolUtil.UNABLE_TO_OPEN, KeytoolUtil.testKeystore(ks, "wrong", "storepass1").success);
		assertEquals(KeytoolUtil.NO_USABLE_KEY, KeytoolUtil.testKeystore(ks, "storepass1", "wrong").success);
		File junk = tmp.newFile("junk");
		assertEquals(KeytoolUtil.UNABLE_TO_OPEN, KeytoolUtil.testKeystore(junk, "storepass1", "storepass1").success);
	}
}
