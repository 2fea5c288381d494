package com.syrorio.shelp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.SafeResourceBundle;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The shipped server/lib/translations/en.txt holds every key that the code looks up: the keys are found by
 * scanning the sources for the lookups (Language.get, Language.DEFLANG.getString, the lang/bundle
 * ResourceBundles handed Language.DEFLANG, ServerLanguageCollection.getString and the server's
 * TranslationWrapper), including keys held in a String array that a lookup walks. Each key is written once.
 */
public class TranslationKeysTest {

	/** Left out on purpose: the login falls back to the administrator's name when the file has none. */
	private static final String MEANT_ABSENT = "DO_NOT_TRANSLATE_DEFAULT_USERNAME";

	private static final String LOOKUP = "(?:Language\\.get|Language\\.DEFLANG\\.getString|\\blang\\.getString|\\bbundle\\.getString"
			+ "|ServerLanguageCollection\\.getString\\([^,;]*?,)";
	private static final Pattern LITERAL = Pattern.compile(LOOKUP + "\\(?\\s*\"((?:[^\"\\\\]|\\\\.)+)\"");
	private static final Pattern VARIABLE = Pattern.compile(LOOKUP + "\\(?\\s*(\\w+)\\s*(\\[)?");

	@Test
	public void enTxtHoldsEveryKeyTheCodeLooksUpOnce() throws Exception {
		Map<String, String> used = new TreeMap<String, String>();
		try (Stream<Path> files = Files.walk(Paths.get("../../src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				String code = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
				String name = file.getFileName().toString();
				for (String key : lookedUp(code)) used.put(key, name);
			}
		}
		assertTrue("the scan finds the lookups", used.size() > 600);

		Path en = Paths.get("../../server/lib/translations/en.txt");
		SafeResourceBundle bundle;
		try (InputStream in = new FileInputStream(en.toFile())) {
			bundle = new SafeResourceBundle(in);
		}
		List<String> missing = new ArrayList<String>();
		for (Map.Entry<String, String> e : used.entrySet())
			if (!bundle.containsKey(e.getKey()) && !e.getKey().equals(MEANT_ABSENT)) missing.add(e.getKey() + " (" + e.getValue() + ")");
		assertEquals("keys the code looks up that en.txt lacks", "[]", missing.toString());

		TreeSet<String> seen = new TreeSet<String>(), twice = new TreeSet<String>();
		for (String line : Files.readAllLines(en, StandardCharsets.ISO_8859_1)) {
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			Properties one = new Properties();
			one.load(new java.io.StringReader(line));
			for (String key : one.stringPropertyNames()) if (!seen.add(key)) twice.add(key);
		}
		assertEquals("keys written more than once", "[]", twice.toString());
	}

	/** The keys one source file passes to the lookups: literals, and the literals of an array a lookup takes its key from. */
	static List<String> lookedUp(String code) {
		List<String> keys = new ArrayList<String>();
		Matcher m = LITERAL.matcher(code);
		while (m.find()) keys.add(m.group(1));
		m = VARIABLE.matcher(code);
		while (m.find()) {
			String array = m.group(1);
			if (m.group(2) == null) {
				// for (String key : ARRAY) ... Language.get(key)
				Matcher loop = Pattern.compile("for\\s*\\(\\s*String\\s+" + array + "\\s*:\\s*(\\w+)\\s*\\)").matcher(code);
				if (!loop.find()) continue;
				array = loop.group(1);
			}
			Matcher init = Pattern.compile("\\b" + array + "\\s*=\\s*(?:new\\s+String\\s*\\[\\s*\\]\\s*)?\\{([^}]*)\\}").matcher(code);
			if (!init.find()) continue;
			Matcher literal = Pattern.compile("\"([^\"]+)\"").matcher(init.group(1));
			while (literal.find()) keys.add(literal.group(1));
		}
		return keys;
	}
}
