package app.faq;

/** The segments of an input field and the one being filled (position). */
public class SegmentList {
    private final FormBase owner;
    public TextSegment[] items;
    public int position;

    public SegmentList(FormBase owner, TextSegment[] items) {
        this.owner = owner;
        this.items = items;
    }

    /** Moves position to the first input segment not yet complete, and redraws the field. */
    public void update() {
        position = 0;
        for (int i = items.length - 1; i >= 0; i--) {
            if (items[i].type != 1 && !items[i].isComplete()) {
                position = i;
            }
        }
        owner.refresh();
    }

    public boolean isComplete() {
        for (int i = 0; i < items.length; i++) {
            if (!items[i].isComplete()) {
                return false;
            }
        }
        return true;
    }
}
