package app.faq;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * A list of Label entries of which one is selected; selecting reports event 1.
 */
public class ChoiceList extends Widget {
    private final String title;
    private final Vector labels;
    private int selected = -1;

    public ChoiceList(String title, Vector labels) {
        this.title = title;
        this.labels = labels;
        for (int i = 0; i < labels.size(); i++) {
            ((Label) labels.elementAt(i)).index = i;
        }
    }

    public ChoiceList(String title, Vector labels, Object selected) {
        this(title, labels);
        select(selected);
    }

    protected Item createPeer() {
        ChoiceGroup group = new ChoiceGroup(title, Choice.EXCLUSIVE);
        for (int i = 0; i < labels.size(); i++) {
            group.append(((Label) labels.elementAt(i)).getText(), null);
        }
        if (selected >= 0) {
            group.setSelectedIndex(selected, true);
        }
        return group;
    }

    /** Selects the entry that is, or whose value equals, the object; null selects nothing. */
    public void select(Object o) {
        selected = -1;
        for (int i = 0; i < labels.size(); i++) {
            Label label = (Label) labels.elementAt(i);
            if (label == o || (o != null && o.equals(label.value))) {
                selected = i;
            }
        }
        if (peer != null && selected >= 0) {
            ((ChoiceGroup) peer).setSelectedIndex(selected, true);
        }
    }

    /** The user picks the entry at the index. */
    public void choose(int index) {
        select(labels.elementAt(index));
        notifyEvent((short) 1);
    }

    /** Called by the Display when the user changed the choice on the screen. */
    void stateChanged() {
        choose(((ChoiceGroup) peer).getSelectedIndex());
    }

    public Label getSelectedItem() {
        return selected < 0 ? null : (Label) labels.elementAt(selected);
    }

    public Object getSelectedValue() {
        return selected < 0 ? null : getSelectedItem().value;
    }

    /** Moves the focus to the list. */
    public void open() {
        if (owner != null) {
            owner.focus(this);
        }
    }
}
