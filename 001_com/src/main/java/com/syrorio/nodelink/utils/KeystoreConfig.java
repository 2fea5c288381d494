package com.syrorio.nodelink.utils;

import java.io.File;

/**
 * Where the TLS keystores of a NodeLink server are and how to open them: the configured keystore (with its store
 * and key passwords) and a default self-signed one to fall back on. isSelfSigned tells which was loaded.
 */
public class KeystoreConfig {

	public static final String DEFAULT_PASSWORD = "changeit";

	private File keystoreFile = new File("keystore");
	private File defaultKeystoreFile = new File("keystore_default");
	private String storePassword = DEFAULT_PASSWORD;
	private String keyPassword = DEFAULT_PASSWORD;
	private boolean selfSigned = true;

	public File getKeystoreFile() {
		return keystoreFile;
	}

	public void setKeystoreFile(File f) {
		keystoreFile = f;
	}

	public File getDefaultKeystoreFile() {
		return defaultKeystoreFile;
	}

	public void setDefaultKeystoreFile(File f) {
		defaultKeystoreFile = f;
	}

	public String getDefaultKeystorePassword() {
		return DEFAULT_PASSWORD;
	}

	public String getKeystoreStorePassword() {
		return storePassword;
	}

	public String getKeystoreKeyPassword() {
		return keyPassword;
	}

	public void setKeystorePasswords(String store, String key) {
		storePassword = store;
		keyPassword = key;
	}

	public boolean isSelfSigned() {
		return selfSigned;
	}

	public void setIsSelfSigned(boolean selfSigned) {
		this.selfSigned = selfSigned;
	}
}
