package app.payment;

import app.util.XmlUtil;

import java.util.Vector;

/** The fields of a payment form, as a list of ExtraEntry. */
public class FieldList extends Vector {
    private static FieldList last;

    public FieldList() {
        last = this;
    }

    /** The list made last, e.g. by the last provider reply read. */
    public static FieldList getInstance() {
        return last == null ? new FieldList() : last;
    }

    public ExtraEntry find(String name) {
        for (int i = 0; i < size(); i++) {
            ExtraEntry e = (ExtraEntry) elementAt(i);
            if (e.name != null && e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }

    /** The account field, or else the first field. */
    public ExtraEntry getMainField() {
        ExtraEntry e = find("account");
        return e != null || size() == 0 ? e : (ExtraEntry) elementAt(0);
    }

    public ExtraEntry getPhone() {
        for (int i = 0; i < size(); i++) {
            if (((ExtraEntry) elementAt(i)).isPhone()) {
                return (ExtraEntry) elementAt(i);
            }
        }
        return null;
    }

    /** Puts a saved value back into the main field. */
    public void fill(String saved) {
        ExtraEntry main = getMainField();
        if (main != null) {
            main.value = saved;
        }
    }

    /** Clears what was entered: each field is back to its constant or empty. */
    public void reload() {
        for (int i = 0; i < size(); i++) {
            ExtraEntry e = (ExtraEntry) elementAt(i);
            if (!e.hidden) {
                e.value = e.constValue;
            }
            e.item = null;
        }
    }

    public void sort() {
        XmlUtil.sort(this);
    }

    public FieldList copy() {
        FieldList that = new FieldList();
        for (int i = 0; i < size(); i++) {
            that.addElement(((ExtraEntry) elementAt(i)).copy());
        }
        return that;
    }
}
