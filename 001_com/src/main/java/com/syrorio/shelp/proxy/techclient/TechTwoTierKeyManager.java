/*
 * Stores one two-tier key string per server URL and technician username, in an encrypted file.
 * setKeyFor deletes any existing file, and for a non-null key writes the key as UTF-8 through a
 * Rijndael stream into an atomic file. getKeyFor reverses this and returns null when the file is
 * missing or cannot be read. Both methods replace a null username with the OEM admin username
 * before building the path.
 */
package com.syrorio.shelp.proxy.techclient;

import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.shelp.licence.OemBranding;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jwrapper.jwutils.JWSystem;

import utils.encryption.aes.RijndaelDecryptionStream;
import utils.encryption.aes.RijndaelEncryptionStream;
import utils.files.AtomicFileOutputStream;
import utils.string.Normaliser;

public class TechTwoTierKeyManager {

	public TechTwoTierKeyManager() {}

	public static String getKeyFor(String techUsername, String url) {
		if (techUsername == null)
			techUsername = OemBranding.OEM_ADMIN_USERNAME;

		String KEY = "TWO_TIER_KEY_PLACEHOLDER";

		File f = getFileLocation(url,techUsername);
		// A missing file is reported as null, the same as a read failure.
		if (!f.exists())
			return null;

		FileInputStream fin = null;

		try {
			// Patch broken files automatically
			AtomicFileOutputStream.prepareForReading(f);

			fin = new FileInputStream(f);
			RijndaelDecryptionStream bfin = new RijndaelDecryptionStream(new BufferedInputStream(fin), KEY);
			return DataUtils.readStringUTF8(bfin);
		} catch (IOException ex) {
			return null;
		} finally {
			try {
				fin.close();
			} catch (Throwable wm) {
			}
		}

	}

	public static void setKeyFor(String techUsername, String url, String key) throws IOException {
		if (techUsername == null)
			techUsername = OemBranding.OEM_ADMIN_USERNAME;

		String KEY = "TWO_TIER_KEY_PLACEHOLDER";

		File f = getFileLocation(url,techUsername);
		// Because the file is deleted first, a null key clears the stored key and nothing new is
		// written.
		if (f.exists())
			f.delete();

		if (key == null)
			return;

		AtomicFileOutputStream fout = new AtomicFileOutputStream(f);
		RijndaelEncryptionStream bfout = new RijndaelEncryptionStream(new BufferedOutputStream(fout), KEY);
		DataUtils.writeStringUTF8(bfout, key);
		bfout.flush();
		bfout.close();
	}

	private static final File getFileLocation(String url, String techUsername) {
		System.out.println("[TwoTierKeyRepository] Retrieving ID file location");
		File parent = JWSystem.getAllAppVersionsSharedFolder();
		// With no shared folder the file is relative to the working directory. For url "a" and
		// user "b", if Normaliser keeps them unchanged, the file name is twotiera-b.key.
		if (parent == null)
			return new File("twotier" + Normaliser.safeWithoutNormalising(url) + '-' + Normaliser.safeWithoutNormalising(techUsername) + ".key");
		else
			return new File(parent, "twotier" + Normaliser.safeWithoutNormalising(url) + '-' + Normaliser.safeWithoutNormalising(techUsername) + ".key");
	}
}
