package com.vmware.vshield.vsm.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The self test runs from a jar signed as a whole: the library's classes with Bouncy Castle's,
 * the way the library ships (the patched RSAKeyPairGenerator must share its package's signer).
 */
public class KATTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static File location(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/** target/classes and the Bouncy Castle jar (less its signature files) in one jar. */
	private File buildJar() throws Exception {
		File jar = folder.newFile("unsigned.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		Set<String> names = new HashSet<String>();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			Path classes = location(KAT.class).toPath();
			try (Stream<Path> files = Files.walk(classes)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
					names.add(name);
					out.putNextEntry(new JarEntry(name));
					Files.copy(file, out);
				}
			}
			try (JarFile bc = new JarFile(location(org.bouncycastle.crypto.Digest.class))) {
				for (JarEntry entry : java.util.Collections.list(bc.entries())) {
					if (entry.isDirectory() || entry.getName().startsWith("META-INF/") || !names.add(entry.getName())) {
						continue;
					}
					out.putNextEntry(new JarEntry(entry.getName()));
					try (InputStream in = bc.getInputStream(entry)) {
						in.transferTo(out);
					}
				}
			}
		}
		return jar;
	}

	private File sign(File jar) throws Exception {
		File keyStore = new File(folder.getRoot(), "kat.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias",
				"kat", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=KAT test", "-validity", "2")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			store.load(in, "changeit".toCharArray());
		}
		JarSigner signer = new JarSigner.Builder(
				(PrivateKey) store.getKey("kat", "changeit".toCharArray()),
				CertificateFactory.getInstance("X.509")
						.generateCertPath(Arrays.asList(store.getCertificateChain("kat")))).build();
		File signed = new File(folder.getRoot(), "signed.jar");
		try (ZipFile in = new ZipFile(jar); OutputStream out = new FileOutputStream(signed)) {
			signer.sign(in, out);
		}
		return signed;
	}

	private static void selfTestFrom(File jar) throws Throwable {
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
				ClassLoader.getPlatformClassLoader())) {
			loader.loadClass(KAT.class.getName()).getMethod("selfTest").invoke(null);
		} catch (InvocationTargetException exception) {
			throw exception.getCause();
		}
	}

	@Test
	public void selfTestPassesFromTheSignedJarOnly() throws Throwable {
		File unsigned = buildJar();
		selfTestFrom(sign(unsigned));

		RuntimeException fromJar = assertThrows(RuntimeException.class, () -> selfTestFrom(unsigned));
		assertEquals(SecurityException.class, fromJar.getCause().getClass());
		// Run from target/classes, as the tests are: a class directory fails the jar check.
		RuntimeException fromDirectory = assertThrows(RuntimeException.class, KAT::selfTest);
		assertEquals(SecurityException.class, fromDirectory.getCause().getClass());
	}
}
