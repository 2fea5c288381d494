package app.faq;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * A text input field. Made with a text, the user types into it on the screen. A subclass with
 * segments (a SegmentList) shows their joined text and is edited through its commands, which
 * open an input screen: on the phone the field is an item it can focus, and selecting it gives
 * the field's default command (updateCommands). Its own listeners (setCommandListener) get every
 * event, and a value change (event 0) also goes to the widget's listener.
 */
public class FormBase extends Widget implements CommandListener, javax.microedition.lcdui.CommandListener {
    public static final int DEFAULT_STYLE = 0;
    public static final Command OK_COMMAND = new Command("OK", Command.OK, 1);
    public static final Command CANCEL_COMMAND = new Command("Отмена", Command.CANCEL, 2);
    public static final Command INPUT_COMMAND = new Command("Ввести", Command.ITEM, 1);
    public static final Command AMOUNT_COMMAND = new Command("Ввести сумму", Command.ITEM, 1);

    public int defaultStyle;
    public String hint;
    public boolean active;
    public boolean keepFocus;
    public boolean dirty;
    public Image icon;
    /** The SegmentList of a segmented field; null for a plain text field. */
    public Object segments;
    /** TextField constraints of a plain text field, e.g. TextField.PASSWORD. */
    public int constraints = TextField.ANY;
    private final Vector commandListeners = new Vector();
    private String text;

    protected FormBase() {
        this("");
    }

    public FormBase(String text) {
        this.text = text == null ? "" : text;
    }

    protected Item createPeer() {
        if (segments == null) {
            return new TextField(hint, text, 255, constraints);
        } else if (editable) {
            ChoiceGroup field = new ChoiceGroup(hint, Choice.EXCLUSIVE);
            field.append(getValue(), icon);
            return field;
        }
        return new StringItem(hint, getValue());
    }

    /** The whole value: the typed text, or the joined text of all segments. */
    public String getValue() {
        if (segments == null) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        TextSegment[] items = ((SegmentList) segments).items;
        for (int i = 0; i < items.length; i++) {
            sb.append(items[i].getText());
        }
        return sb.toString();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        if (peer instanceof TextField) {
            ((TextField) peer).setString(this.text);
        }
    }

    public String getText() {
        return getValue();
    }

    /** Text typed on the screen, or a segmented field selected; called by the Display. */
    void stateChanged() {
        if (segments != null) {
            refresh();
            if (editable) {
                updateCommands();
            }
            return;
        }
        text = ((TextField) peer).getString();
        notifyEvent((short) 0);
    }

    /** Gives the field's default command, e.g. the one that opens its input screen. */
    protected boolean updateCommands() {
        return false;
    }

    /** The field's own command (from its item) goes to its own listeners first, as every event. */
    public void commandAction(Command command, Item item) {
        currentCommand = command;
        notifyEvent((short) 3);
    }

    public void setCommandListener(CommandListener listener) {
        if (!commandListeners.contains(listener)) {
            commandListeners.addElement(listener);
        }
    }

    public void clearCommands() {
        for (int i = 0; peer != null && i < commands.size(); i++) {
            peer.removeCommand((Command) commands.elementAt(i));
        }
        commands.removeAllElements();
        commandListeners.removeAllElements();
    }

    public void notifyEvent(short event) {
        for (int i = 0; i < commandListeners.size(); i++) {
            ((CommandListener) commandListeners.elementAt(i)).onCommand(this, event);
        }
        if (event == 0) {
            onValueChanged();
        }
        if (commandListeners.size() == 0 || event == 0) {
            super.notifyEvent(event);
        }
    }

    public void onValueChanged() {
        dirty = true;
        refresh();
    }

    /** Shows the current value on the screen. */
    public void refresh() {
        if (peer instanceof StringItem) {
            ((StringItem) peer).setText(getValue());
        } else if (peer instanceof ChoiceGroup) {
            ((ChoiceGroup) peer).set(0, getValue(), icon);
        }
    }

    /** Events the field itself does not handle go to its listener. */
    public void onCommand(Widget source, short event) {
        if (event != 0) {
            super.notifyEvent(event);
        }
    }

    /** The screen the field is on, shown again when an input screen closes. */
    public Display getPreviousScreen() {
        return owner;
    }

    /**
     * TextField constraints for a character class: 1 is digits, typed as a phone number is (a
     * NUMERIC field holds an int only, too short for account and phone numbers).
     */
    public int lengthFor(int charClass) {
        return charClass == 1 ? TextField.PHONENUMBER : TextField.ANY;
    }

    /** Cancel on an input screen returns to the field's screen. */
    public void commandAction(Command command, Displayable d) {
        if (getPreviousScreen() != null) {
            Display.getInstance().setCurrent(getPreviousScreen());
        }
    }
}
