package com.vmware.vshield.vsm.secure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Integrity check of the jar that holds KAT.class: every entry outside META-INF must be signed, by
 * the same signers as KAT.class, and must match its signed digest. A class directory or an
 * unsigned jar fails. Failures are thrown as SecurityException.
 */
public class JarVerifier {

	private static final String KAT_ENTRY = KAT.class.getName().replace('.', '/') + ".class";

	File getJarFile() throws URISyntaxException {
		CodeSource codeSource = KAT.class.getProtectionDomain().getCodeSource();
		if (codeSource == null || codeSource.getLocation() == null) {
			throw new SecurityException("No code source for " + KAT_ENTRY);
		}
		File file = new File(codeSource.getLocation().toURI());
		if (!file.isFile()) {
			throw new SecurityException("Not loaded from a jar: " + file);
		}
		return file;
	}

	/**
	 * Reads the entry to its end (a digest mismatch throws a SecurityException there) and returns
	 * its signers, which are known only then.
	 */
	private CodeSigner[] readSigners(JarFile jarFile, JarEntry entry) throws IOException {
		try (InputStream in = jarFile.getInputStream(entry)) {
			byte[] buffer = new byte[8192];
			while (in.read(buffer) != -1) {
				// read through
			}
		}
		CodeSigner[] signers = entry.getCodeSigners();
		if (signers == null || signers.length == 0) {
			throw new SecurityException("Unsigned entry " + entry.getName() + " in " + jarFile.getName());
		}
		return signers;
	}

	public void verifyJar() throws IOException, URISyntaxException {
		File file = getJarFile();
		try (JarFile jarFile = new JarFile(file, true)) {
			if (jarFile.getManifest() == null) {
				throw new SecurityException("No manifest in " + file);
			}
			JarEntry katEntry = jarFile.getJarEntry(KAT_ENTRY);
			if (katEntry == null) {
				throw new SecurityException(KAT_ENTRY + " not found in " + file);
			}
			CodeSigner[] katSigners = readSigners(jarFile, katEntry);

			int verified = 0;
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				if (!Arrays.equals(readSigners(jarFile, entry), katSigners)) {
					throw new SecurityException("Entry " + entry.getName() + " is not signed by the signers of "
							+ KAT_ENTRY);
				}
				verified++;
			}
			KAT.debug("Jar {}: {} signed entries verified.", file, verified);
		}
	}
}
