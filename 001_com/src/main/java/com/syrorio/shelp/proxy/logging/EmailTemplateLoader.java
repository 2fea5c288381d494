/*
 * Reads an email template from disk, falling back to a ".default" sibling file when the named one
 * is missing. It splits the template into a first line and a body, dropping lines that start with
 * "#".
 */
package com.syrorio.shelp.proxy.logging;

import com.syrorio.utils.Debugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class EmailTemplateLoader {
	// Returns { first non-comment line, remaining non-comment lines joined by newlines }
	public static String[] processTemplateFile(File templateFile) {
		// The fallback appends to the absolute path, so /cfg/mail.txt becomes
		// /cfg/mail.txt.default.
		if (!templateFile.exists())
			templateFile = new File(templateFile.getAbsolutePath() + ".default");
		// Missing or unreadable files leave both entries as empty strings, never null.
		String[] template = { "", "" };
		if (!templateFile.exists()) {
			Debugger.info("[Server Config] Email template not found: " + templateFile);
		} else {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(templateFile), "UTF8"));
				boolean isFirst = true;
				String line = reader.readLine();
				while (line != null) {
					// Trimming runs before the "#" test, so indented comment lines are skipped
					// too. A blank line still counts and can become the first entry.
					line = line.trim();
					String original = line;
					if ((!original.startsWith("#")) && (isFirst)) {
						template[0] = original;
						isFirst = false;
					} else if (!original.startsWith("#")) {
						// The newline is added only between body lines, so the body never starts
						// with one.
						if (template[1].length() > 0) {
							template[1] = (template[1] + "\n" + original);
						} else {
							template[1] = (template[1] + original);
						}
					}
					line = reader.readLine();
				}
				Debugger.info("[Server Config] Processed email template file: " + templateFile);
			} catch (Throwable e) {
				// Errors are logged, not thrown, and whatever was read before the failure is still
				// returned.
				Debugger.error("[Server Config] Error reading template '" + templateFile + "' (" + e.getMessage() + ")");
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (Throwable e) {
				}
			}
		}
		return template;
	}
}
