/*
 * Keeps lists of preferred TLS cipher suites and protocols, loaded from text files or taken from
 * built-in defaults. It writes those lists back out and narrows them to what a server socket
 * supports. A load call stores the parsed list in a static field, which later save calls write in
 * place of the defaults; a missing file returns the defaults and leaves that field as it was.
 * Filtering intersects the wanted list with the socket's supported list.
 */
package com.syrorio.nodelink.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.SSLServerSocket;

public class SSLCipherSuiteHelper {


	public static final String[] DEFAULT_GOOD_CIPHERS = new String[] { // used if no cipher list file is found
																      "TLS_RSA_WITH_AES_128_CBC_SHA",
																      "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
																      "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
																      "TLS_RSA_WITH_AES_256_CBC_SHA",
																      };

	public static final String[] DEFAULT_GOOD_PROTOCOLS = new String[] { // used if no protocol list file is found
																      "SSLv2Hello",
																      "TLSv1.2",
																      };

	/**
	 * Lists loaded from file; when set they are saved instead of the defaults
	 */
	private static String[] CURRENT_CIPHERS = null;
	private static String[] CURRENT_PROTOCOLS = null;


	public static void saveCipherListTo(File targetFile, boolean overwrite) throws IOException {
		save (targetFile, overwrite, CURRENT_CIPHERS, DEFAULT_GOOD_CIPHERS);
	}


	public static void saveProtocolListTo(File targetFile, boolean overwrite) throws IOException {
		save (targetFile, overwrite, CURRENT_PROTOCOLS, DEFAULT_GOOD_PROTOCOLS);
	}

	private static void save(File targetFile, boolean overwrite, String[] current, String[] defaultGood) throws IOException {
		// An existing file is left untouched unless overwrite is set, in which case it is deleted
		// and rewritten.
		if (targetFile.exists()) {
			if (!overwrite) return;
			targetFile.delete();
		}

		OutputStream fout;
			fout = new BufferedOutputStream(new FileOutputStream(targetFile));
		try {
			String[] list = current;
			// Writes the last loaded list if there is one, else the defaults, as one ASCII line
			// per entry.
			if (list == null) list = defaultGood;
			for (String s : list) {
				String line = s+"\n";
				fout.write(line.getBytes("ASCII"));
			}
		}
		finally {
			fout.close();
		}
	}


	public static String[] getGoodAvailableCiphers(String[] possibleCiphersToUse, SSLServerSocket engine) {
		String[] supportedCiphers = engine.getSupportedCipherSuites(); //Returns the names of the cipher suites which could be enabled for use on an SSL connection.
		return pickOut(possibleCiphersToUse, supportedCiphers);
	}



	/**
	 * This is a set intersection, so duplicates collapse, the order of the wanted list is lost,
	 * and unsupported names are dropped. For example, {A, B, B} against {B, C} gives {B}, and no
	 * overlap gives an empty array.
	 */
	private static String[] pickOut(String[] possibleCiphersToUse, String[] supportedCiphers) {
		HashSet<String> set = new HashSet<String>();
		for (String s : possibleCiphersToUse) set.add(s);
		set.retainAll(Arrays.asList(supportedCiphers));
		return set.toArray(new String[0]);
	}


	public static String[] getGoodAvailableProtocols(String[] possibleAcceptedProtocols, SSLServerSocket ssock) {
		String[] supportedProtocols = ssock.getSupportedProtocols();
		return pickOut(possibleAcceptedProtocols, supportedProtocols);
	}


	public static String[] loadCipherListFrom(File targetFile) throws IOException {
		if (targetFile.exists()) {
			InputStream fin = new FileInputStream(targetFile);
			String data=null;
			try {
				byte[] byteData = readAll(fin);
				data = new String(byteData, "ASCII");
				// Cipher files may separate names with newlines or commas. Each piece is trimmed,
				// which also strips a "\r" left by CRLF line ends. split drops trailing empty
				// pieces, but a blank line in the middle stays as an empty string.
				CURRENT_CIPHERS = data.split("\n|\\,");
				for (int i=0; i<CURRENT_CIPHERS.length; i++) {

					if (CURRENT_CIPHERS[i] != null) {
						CURRENT_CIPHERS[i] = CURRENT_CIPHERS[i].trim();
					}
				}
				return CURRENT_CIPHERS;
			}
			finally {
				fin.close();
			}
		}
		else {
			return DEFAULT_GOOD_CIPHERS;
		}
	}


	public static String[] loadProtocolListFrom(File targetFile) throws IOException {
		if (targetFile.exists()) {
			InputStream fin = new FileInputStream(targetFile);
			String data=null;
			try {
				byte[] byteData = readAll(fin);
				data = new String(byteData, "ASCII");
				// Unlike the cipher file, the protocol file is split on newlines only, so commas
				// stay part of a name.
				CURRENT_PROTOCOLS = data.split("\n");
				for (int i=0; i<CURRENT_PROTOCOLS.length; i++) {
					CURRENT_PROTOCOLS[i] = CURRENT_PROTOCOLS[i].trim();
				}
				return CURRENT_PROTOCOLS;
			}
			finally {
				fin.close();
			}
		}
		else {
			return DEFAULT_GOOD_PROTOCOLS;
		}
	}



	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n=0;
		// Loops until read reports end of stream (-1); a zero-length read simply repeats.
		while (n!=-1) {
			n=in.read(buf, 0, buf.length);
			if (n>0) {
				bout.write(buf, 0, n);
			}
		}
		return bout.toByteArray();
	}

}
