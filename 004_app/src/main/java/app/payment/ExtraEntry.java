package app.payment;

import java.util.Vector;

/**
 * One field of a payment form: its name in the request, title, pattern and length, the value
 * entered, and the control that shows it (item). A server field may be a list (enumValues with
 * their enumTitles) or a constant (constValue); options and optionLabels are the images and
 * labels of a choice list.
 */
public class ExtraEntry implements Comparable {
    public String name;
    public String title;
    public String value;
    public String pattern;
    public int maxLength;
    /** The group or kind of the field. */
    public int level;
    public int order;
    public boolean required;
    public boolean hidden;
    public Vector options;
    public Vector optionLabels;
    public Vector enumValues;
    public Vector enumTitles;
    public String constValue;
    public boolean isConst;
    /** The control on the form that edits this field. */
    public Object item;
    private boolean processed;

    public ExtraEntry() {
    }

    public ExtraEntry(String name, String pattern, String title, int level) {
        this(name, pattern, title, 0, (byte) level);
    }

    public ExtraEntry(String name, String pattern, String title, int maxLength, byte level) {
        this.name = name;
        this.pattern = pattern;
        this.title = title;
        this.maxLength = maxLength;
        this.level = level;
        this.required = true;
    }

    /** A hidden field that always sends the given value. */
    public static ExtraEntry create(String name, String value) {
        ExtraEntry e = new ExtraEntry();
        e.name = name;
        e.value = value;
        e.hidden = true;
        return e;
    }

    public boolean isVisible() {
        return !hidden && !isConst;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** True once prepare has run for the value now held. */
    public boolean isProcessed() {
        return processed;
    }

    public boolean isPhone() {
        return "phone".equals(name);
    }

    public boolean isInput() {
        return isVisible() && (enumValues == null || enumValues.size() == 0);
    }

    /** Makes the value ready to send: a constant field takes its constant. */
    public void prepare() {
        if (isConst && constValue != null) {
            value = constValue;
        }
        processed = true;
    }

    public String getLabel() {
        return title;
    }

    public ExtraEntry copy() {
        ExtraEntry that = new ExtraEntry();
        that.copyFrom(this);
        return that;
    }

    /** Takes every value of the other field; the control is not shared. */
    public void copyFrom(ExtraEntry other) {
        name = other.name;
        title = other.title;
        value = other.value;
        pattern = other.pattern;
        maxLength = other.maxLength;
        level = other.level;
        order = other.order;
        required = other.required;
        hidden = other.hidden;
        options = other.options;
        optionLabels = other.optionLabels;
        enumValues = other.enumValues;
        enumTitles = other.enumTitles;
        constValue = other.constValue;
        isConst = other.isConst;
        processed = other.processed;
    }

    /** Orders by the order attribute, smallest first. */
    public int compareTo(Object other) {
        return order - ((ExtraEntry) other).order;
    }

    public String toString() {
        return name + "=" + value;
    }
}
