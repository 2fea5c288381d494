package app.faq;

/** A part of a segmented input field's value. */
public abstract class Segment {
    protected int length;

    public int getLength() {
        return length;
    }
}
