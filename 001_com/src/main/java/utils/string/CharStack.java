package utils.string;

/**
 * A tokenizer that takes text off the front of a string: up to a delimiter, whitespace, words,
 * numbers, identifiers, and the parts of XML tags. In the token pops, skipWhitespace first drops
 * any leading whitespace; an empty token is "".
 */
public class CharStack {

    final String s;
    int pos = 0;
    /** The name of the element last opened by popXmlElementStart, which popXmlSubTree closes. */
    String lastElement;

    public CharStack(String s) {
        this.s = s;
    }

    public boolean isEmpty() {
        return pos >= s.length();
    }

    public char pop() {
        return s.charAt(pos++);
    }

    /**
     * Takes everything up to the next delimiter, and the delimiter itself; without one, takes the
     * rest. Returns the text before the delimiter if returnText, else null.
     */
    public String popUntil(String delimiter, boolean returnText) {
        int idx = s.indexOf(delimiter, pos);
        int end = idx < 0 ? s.length() : idx;
        String text = returnText ? s.substring(pos, end) : null;
        pos = idx < 0 ? s.length() : idx + delimiter.length();
        return text;
    }

    public String popUntil(char delimiter, boolean returnText) {
        return popUntil(String.valueOf(delimiter), returnText);
    }

    public String popUntil(char[] delimiter, boolean returnText) {
        return popUntil(new String(delimiter), returnText);
    }

    public String popWhitespace() {
        int start = pos;
        while (!isEmpty() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
        return s.substring(start, pos);
    }

    private interface CharClass {
        boolean in(char c);
    }

    private String popWhile(boolean skipWhitespace, CharClass cc) {
        if (skipWhitespace) {
            popWhitespace();
        }
        int start = pos;
        while (!isEmpty() && cc.in(s.charAt(pos))) {
            pos++;
        }
        return s.substring(start, pos);
    }

    /** A run of non-whitespace characters. */
    public String popText(boolean skipWhitespace) {
        return popWhile(skipWhitespace, c -> !Character.isWhitespace(c));
    }

    /** A Java class name with its package (or a host name): letters, digits, '_', '$' and '.'. */
    public String popJavaFullClassname(boolean skipWhitespace) {
        return popWhile(skipWhitespace, c -> Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.');
    }

    /** A name: letters, digits, '_' and '-'. */
    public String popXmlIdentifier(boolean skipWhitespace) {
        return popWhile(skipWhitespace, c -> Character.isLetterOrDigit(c) || c == '_' || c == '-');
    }

    private String popSignedDigits(boolean fraction) {
        popWhitespace();
        int start = pos;
        if (!isEmpty() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
            pos++;
        }
        popWhile(false, Character::isDigit);
        if (fraction && !isEmpty() && s.charAt(pos) == '.') {
            pos++;
            popWhile(false, Character::isDigit);
        }
        return s.substring(start, pos);
    }

    /** A whole number, after any whitespace; NumberFormatException if there is none. */
    public long popInteger() {
        return Long.parseLong(popSignedDigits(false));
    }

    /** A number that may have a fractional part, after any whitespace. */
    public double popNumber() {
        return Double.parseDouble(popSignedDigits(true));
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':';
    }

    /**
     * Moves past the next '<' (skipping text, comments, declarations and processing instructions)
     * and returns the tag's name, with a leading '/' for an end tag; null when no tag is left.
     */
    public String popXmlElementStart() {
        while (true) {
            popUntil('<', false);
            if (isEmpty()) {
                return null;
            }
            char c = s.charAt(pos);
            if (c == '!' && s.startsWith("!--", pos)) {
                popUntil("-->", false);
            } else if (c == '!' || c == '?') {
                popUntil('>', false);
            } else {
                break;
            }
        }
        String slash = s.charAt(pos) == '/' ? "/" : "";
        pos += slash.length();
        lastElement = popWhile(false, CharStack::isNameChar);
        return slash + lastElement;
    }

    /** The name of the next attribute in the tag, or null if the tag has no more. */
    public String popXmlAttributeName() {
        popWhitespace();
        if (isEmpty() || !isNameChar(s.charAt(pos))) {
            return null;
        }
        return popWhile(false, CharStack::isNameChar);
    }

    /** The quoted value after '=', without its quotes (entities are left as they are). */
    public String popXmlAttributeValue() {
        popWhitespace();
        if (!isEmpty() && s.charAt(pos) == '=') {
            pos++;
        }
        popWhitespace();
        if (isEmpty()) {
            return null;
        }
        return popUntil(pop(), true);
    }

    /** Moves past the '>' that ends the current tag. */
    public void popXmlElementEnd() {
        popUntil('>', false);
    }

    /**
     * The raw content of the element last opened, up to its matching end tag (nested elements of
     * the same name are counted). With leaveEndTag the end tag stays to be popped, else it goes
     * too.
     */
    public String popXmlSubTree(boolean leaveEndTag) {
        int depth = 0;
        int i = pos;
        while (true) {
            i = s.indexOf('<', i);
            if (i < 0) {
                String rest = s.substring(pos);
                pos = s.length();
                return rest;
            }
            boolean end = s.startsWith("/", i + 1);
            int nameStart = i + (end ? 2 : 1);
            int nameEnd = nameStart;
            while (nameEnd < s.length() && isNameChar(s.charAt(nameEnd))) {
                nameEnd++;
            }
            if (s.substring(nameStart, nameEnd).equals(lastElement)) {
                if (!end) {
                    depth++;
                } else if (depth-- == 0) {
                    String sub = s.substring(pos, i);
                    pos = i;
                    if (!leaveEndTag) {
                        popXmlElementEnd();
                    }
                    return sub;
                }
            }
            i = nameEnd;
        }
    }
}
