/*
 * Loads translation strings from a properties stream and answers lookups in three layers. An
 * optional substitution bundle is asked first, then the bundle's own properties are used, with
 * their text re-decoded in a declared charset. Last, global find-and-replace runs over the text.
 * The replacement map and ignore list are static, so strings registered through addReplaceString
 * apply to every bundle at once. A key found nowhere comes back as the key itself rather than
 * null, so getString does not fail for a missing key.
 */
package com.syrorio;

import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.shelp.common.Language;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.Set;

public class SafeResourceBundle extends PropertyResourceBundle {

	/*
	 * Shared Replacement Strings (case sensitive)
	 */
	private static Map REPLACE_MAP = Collections.synchronizedMap(new HashMap());
	/**
	 * Entries are appended on every registration, so registering the same ignore string twice
	 * stores it twice. Any listed substring found in a text turns off all replacements for that
	 * text.
	 */
	private static List IGNORE_LIST = Collections.synchronizedList(new ArrayList());

	public static void main(String[] args) throws IOException {
		File f = new File("lib/translations/en.txt");
		FileInputStream fin = new FileInputStream(f);
		SafeResourceBundle bundle1 = new SafeResourceBundle(fin);
		fin.close();

		f = new File("configuration/translations/en.txt");
		fin = new FileInputStream(f);
		SafeResourceBundle bundle2 = new SafeResourceBundle(fin);
		fin.close();

		bundle1.setSubstitutionBundle(bundle2);
		System.out.println(bundle1.getString("ALLTIME"));
	}

	/*
	 * Set a substitution String.
	 * key must be unique. All instances of key in the text will be substituted.
	 * ignorekey is a substring of the original string to be translated. If this becomes present, 
	 * the entire line will be skipped.
	 */
	public static void addReplaceString(String key, String target, String ignore[]) {
		// A null key or target is dropped quietly. The ignore array's length is read directly, so
		// pass an empty array when there is nothing to ignore.
		if (key == null || target == null) return;
		// Registering an existing key again overwrites its target.
		REPLACE_MAP.put(key, target);
		for (int i = 0; i < ignore.length; i++) IGNORE_LIST.add(ignore[i]);
	}

	/*
	 * Performs all registered substitutions in original, unless it contains an ignore key.
	 */
	public static String replaceAll(String original) {
		// With nothing registered the text is returned unchanged, and the ignore list is not
		// consulted.
		if (REPLACE_MAP.size() == 0) return original;
		//check against ignore list
		for (int i = 0; i < IGNORE_LIST.size(); i++) {
			String ignoreKey = (String) IGNORE_LIST.get(i);
			if (original.indexOf(ignoreKey) != -1) {
				return original;
			}
		}
		StringBuffer buffer = new StringBuffer(original);
		Set set = REPLACE_MAP.keySet();
		Iterator it = set.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = (String) REPLACE_MAP.get(key);
			// Keys are visited in HashMap order, so a later key can match text inserted by an
			// earlier one. A value equal to its key is skipped because the rewrite would change
			// nothing.
			if (value == null || key.equals(value)) continue;
			int startIndex = buffer.indexOf(key);
			while (startIndex != -1) {
				buffer = buffer.replace(startIndex, startIndex + key.length(), value);
				// The search resumes after the inserted value, so a value containing its own key
				// is not replaced again. For example, key "ab" with value "xab" turns "ab ab" into
				// "xab ab", resumes at index 3, then gives "xab xab" and stops at index 7.
				startIndex = buffer.indexOf(key, startIndex + value.length());
			}
		}
		return buffer.toString();
	}

	private SafeResourceBundle substitutionBundle = null;

	public SafeResourceBundle(InputStream stream) throws IOException {
		super(stream);
		try {
			// If the stream has no charset entry, the field becomes null and values are used as
			// loaded. The UTF-8 default set by the field initializer survives only if this lookup
			// throws.
			charset = (String) super.handleGetObject("charset");
			if (charset != null) {
				charset = charset.trim();
				if (charset.length() == 0) charset = null;
			}
		} catch (Exception e) {
			charset = "UTF-8";
		}
	}

	/**
	 * Backs getEmptyBundle. The stream is empty, so every lookup falls through to returning the
	 * key.
	 */
	private SafeResourceBundle() throws IOException {
		super(new ByteArrayInputStream(new byte[0]));
	}

	public static SafeResourceBundle getEmptyBundle() {
		try {
			return new SafeResourceBundle();
		} catch (Exception ex) {
			// Callers must cope with a null result if construction fails.
			return null;
		}
	}

	public static void loadTestBundle() throws IOException {
		loadTestBundle("en");
	}

	/**
	 * Reads the whole file into memory, parses it and installs it as the default language. Any
	 * failure only prints a stack trace and leaves the previous defaults in place, so the declared
	 * IOException does not escape.
	 */
	public static void loadTestBundle(String lang) throws IOException {
		try {
			InputStream urlin = new FileInputStream("lib/translations/" + lang + ".txt");
			byte[] tmp = DataUtils.readAll(urlin);
			urlin.close();
			SafeResourceBundle language = new SafeResourceBundle(new ByteArrayInputStream(tmp));
			Language.DEFLANG = language;
			Language.DEFLANG_ID = lang;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Null turns off re-decoding. The field is set to null at runtime after an unsupported-charset
	 * warning.
	 */
	String charset = "UTF-8";

	/**
	 * The substitution bundle's answer is kept unless it equals the key, which is what that bundle
	 * returns on a miss. In that case the local properties are used.
	 */
	public Object handleGetObject(String key) {
		Object result = null;
		if (substitutionBundle != null) {
			result = substitutionBundle.getString(key);
		}
		if (result == null || result.equals(key)) {
			Object o = super.handleGetObject(key);
			// A miss returns the key directly, so keys are never run through replaceAll.
			if (o == null) return key;
			try {
				if ((charset == null)) {
					result = o;
				} else {
					// Treats the loaded value's characters as ISO-8859-1 bytes and decodes those
					// bytes in the charset. For example, a UTF-8 é read as two Latin-1 characters
					// becomes one character again.
					result = new String(((String) o).getBytes("ISO-8859-1"), charset);
				}
			} catch (UnsupportedEncodingException e) {
				System.out.println("Warning - charset " + charset + " not supported");
				// Re-decoding is turned off for this bundle, so the warning prints only once.
				charset = null;
				result = o;
			} catch (Exception e) {
				result = o;
			}
		}
		if (result instanceof String) return replaceAll((String) result);
		else return result;
	}

	/**
	 * MessageFormat fills {0}-style placeholders from arguments, and single quotes in the value
	 * act as escapes.
	 */
	public String getString(String key, Object[] arguments) {
		String value = super.getString(key);
		return MessageFormat.format(value, arguments);
	}

	/**
	 * Passing null removes the substitution layer.
	 */
	public void setSubstitutionBundle(SafeResourceBundle additionalBundle) {
		substitutionBundle = additionalBundle;
	}
}
