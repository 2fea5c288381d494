package app.text.regex;

import java.util.regex.Pattern;

/** Checks a whole input against a field's pattern. */
public final class RegexMatcher {
    private final Pattern pattern;

    public RegexMatcher(String regex) {
        pattern = Pattern.compile(regex == null ? ".*" : regex);
    }

    public boolean matches(String input) {
        return pattern.matcher(input == null ? "" : input).matches();
    }
}
