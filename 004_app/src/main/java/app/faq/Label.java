package app.faq;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * A line of text, optionally with an image: plain text, a link that toggles a check mark, a
 * button that gives a command, or an entry of a ChoiceList. value is the entry's value (its text
 * unless set). A link is a check box the phone can focus and select; a button's command is also
 * on its screen's soft keys (see Display).
 */
public class Label extends Widget {
    private static final Command SELECT = new Command("Выбрать", Command.ITEM, 1);
    private String text;
    private Image image;
    private boolean link;
    private boolean checked;
    /** Position in its ChoiceList. */
    public int index;

    public Label(String text) {
        this.text = text == null ? "" : text;
        value = this.text;
    }

    /** A text with an id, e.g. to find it on its screen. */
    public Label(String text, int id) {
        this(text);
        this.id = id;
    }

    public static Label create(String text, Image image) {
        Label label = new Label(text);
        label.image = image;
        return label;
    }

    public static Label createText(String text) {
        return new Label(text);
    }

    /** A link the user checks and unchecks; the listener gets event 1. */
    public static Label createLink(String text) {
        Label label = new Label(text);
        label.link = true;
        label.addCommand(SELECT);
        return label;
    }

    /** A button that gives the command. */
    public static Label createButton(Command command) {
        Label label = new Label(command.getLabel());
        label.addCommand(command);
        return label;
    }

    /** An option of a bank form list; id is its kind. */
    public static Label createChoice(String text, boolean selected, int id) {
        Label label = createLink(text);
        label.checked = selected;
        label.id = id;
        return label;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        refresh();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setSelected(boolean selected) {
        checked = selected;
        refresh();
    }

    private void refresh() {
        if (peer instanceof StringItem) {
            ((StringItem) peer).setText(text);
        } else if (peer instanceof ChoiceGroup) {
            ((ChoiceGroup) peer).set(0, text, image);
            ((ChoiceGroup) peer).setSelectedIndex(0, checked);
        }
    }

    protected Item createPeer() {
        if (link) {
            ChoiceGroup check = new ChoiceGroup(null, Choice.MULTIPLE);
            check.append(text, image);
            check.setSelectedIndex(0, checked);
            return check;
        }
        if (image != null) {
            return new ImageItem(text, image, Item.LAYOUT_DEFAULT, text);
        }
        return new StringItem(null, text, commands.size() > 0 ? Item.BUTTON : Item.PLAIN);
    }

    /** The link checked or unchecked on the screen: as its SELECT command. */
    void stateChanged() {
        checked = ((ChoiceGroup) peer).isSelected(0);
        currentCommand = SELECT;
        notifyEvent((short) 1);
    }

    public void commandAction(Command command, javax.microedition.lcdui.Item item) {
        if (command == SELECT) {
            setSelected(!checked);
            currentCommand = command;
            notifyEvent((short) 1);
        } else {
            super.commandAction(command, item);
        }
    }

    public String toString() {
        return text;
    }
}
