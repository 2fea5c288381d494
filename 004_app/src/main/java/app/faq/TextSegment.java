package app.faq;

/**
 * A segment of a segmented input field: type 1 is literal text, type 2 input of a fixed length,
 * or of a range {a,b} (length b, getMaxLength a: from a to b characters), type 3 input of up to
 * its length. charClass 1 takes digits only.
 */
public class TextSegment extends Segment {
    public byte type;
    public int charClass = 65535;
    public boolean repeatable;
    private int maxLength;
    private char fill;
    private String text = "";

    /** Open digit input, e.g. the whole part of an amount. */
    public TextSegment() {
        this((byte) 3, 9);
        charClass = 1;
    }

    public TextSegment(String literal) {
        type = 1;
        text = literal;
        length = maxLength = literal.length();
    }

    public TextSegment(byte type, int length) {
        this.type = type;
        this.length = maxLength = length;
    }

    /** Input padded on the left with the fill character, e.g. the cents of an amount. */
    public TextSegment(byte type, int length, char fill, int charClass) {
        this(type, length);
        this.fill = fill;
        this.charClass = charClass;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        text = text == null ? "" : text;
        if (type != 1 && text.length() > length) {
            throw new IllegalArgumentException(text);
        }
        for (int i = 0; type != 1 && charClass == 1 && i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                throw new IllegalArgumentException(text);
            }
        }
        while (fill != 0 && text.length() > 0 && text.length() < length) {
            text = fill + text;
        }
        this.text = text;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isComplete() {
        return type == 1 || (type == 2 ? text.length() >= Math.min(maxLength, length) : text.length() > 0);
    }
}
