package com.syrorio.shelp.util;

import java.util.regex.Pattern;

/**
 * An allowed-address rule of the server configuration, matched against client IP addresses. The
 * text is a regular expression when isRegularExpression is set, otherwise a wildcard pattern
 * ("192.168.1.*": '*' any run of characters, '?' one character). The text is kept as given, to
 * be written back to the configuration.
 */
public class PatternWrapper {

	private final String expression;
	private final Pattern pattern;

	public PatternWrapper(String expression, boolean isRegularExpression) {
		this.expression = expression;
		this.pattern = Pattern.compile(isRegularExpression ? expression : wildcardToRegex(expression));
	}

	private static String wildcardToRegex(String wildcard) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < wildcard.length(); i++) {
			char c = wildcard.charAt(i);
			if (c == '*') sb.append(".*");
			else if (c == '?') sb.append('.');
			else sb.append(Pattern.quote(String.valueOf(c)));
		}
		return sb.toString();
	}

	public Pattern getPattern() {
		return pattern;
	}

	public String getRegularExpression() {
		return expression;
	}

	public String toString() {
		return expression;
	}
}
