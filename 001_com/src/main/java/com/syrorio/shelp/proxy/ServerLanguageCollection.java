package com.syrorio.shelp.proxy;

import com.syrorio.SafeResourceBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The translations the server's pages are written in: lib/translations/<lang>.txt, with
 * configuration/translations/<lang>.txt (the server's own wording) taking precedence. The language
 * is the "language" parameter of the request; one that has no file falls back to English, and a key
 * that has no text stays as it is.
 */
public class ServerLanguageCollection {

	private static final HashMap<String, SafeResourceBundle> BUNDLES = new HashMap<String, SafeResourceBundle>();

	public static String getLanguageCode(HashMap paramsMap) {
		Object lang = paramsMap == null ? null : paramsMap.get("language");
		if (!(lang instanceof String) || !((String) lang).matches("[A-Za-z_-]{1,20}")) return "en";
		return (String) lang;
	}

	public static String getString(HashMap paramsMap, String key) {
		return getString(getLanguageCode(paramsMap), key);
	}

	public static String getString(String language, String key) {
		return getBundle(language).getString(key);
	}

	/** Whether the language's text is UTF-8 (its file names no other charset). */
	public static boolean isUTF8(HashMap paramsMap) {
		String charset = getBundle(getLanguageCode(paramsMap)).getString("charset");
		return charset.equals("charset") || charset.trim().length() == 0 || charset.trim().equalsIgnoreCase("UTF-8");
	}

	private static synchronized SafeResourceBundle getBundle(String language) {
		if (language == null || !language.matches("[A-Za-z_-]{1,20}")) language = "en";
		SafeResourceBundle bundle = BUNDLES.get(language);
		if (bundle == null) {
			bundle = load(new File("lib/translations", language + ".txt"));
			if (bundle == null) {
				bundle = language.equals("en") ? SafeResourceBundle.getEmptyBundle() : getBundle("en");
			} else {
				SafeResourceBundle own = load(new File("configuration/translations", language + ".txt"));
				if (own != null) bundle.setSubstitutionBundle(own);
			}
			BUNDLES.put(language, bundle);
		}
		return bundle;
	}

	private static SafeResourceBundle load(File file) {
		if (!file.isFile()) return null;
		try (InputStream in = new FileInputStream(file)) {
			return new SafeResourceBundle(in);
		} catch (Exception x) {
			System.out.println("[ServerLanguageCollection] Unable to read " + file + ": " + x);
			return null;
		}
	}
}
