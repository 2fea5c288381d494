package app.faq;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Base of the toolkit's widgets. A widget shows itself through an lcdui Item (its peer) on the
 * Display it is appended to, keeps its commands, and reports events to one listener. Without a
 * listener, its commands go to the listener of its screen.
 */
public class Widget implements ItemCommandListener {
    public int id;
    public Object node;
    public Object tag;
    public Object value;
    public boolean editable = true;
    protected final Vector commands = new Vector();
    protected Command currentCommand;
    protected CommandListener listener;
    protected Display owner;
    protected Item peer;

    /** The lcdui item that shows this widget, made on first use. */
    public Item getItem() {
        if (peer == null) {
            peer = createPeer();
            for (int i = 0; i < commands.size(); i++) {
                peer.addCommand((Command) commands.elementAt(i));
            }
            peer.setItemCommandListener(this);
        }
        return peer;
    }

    protected Item createPeer() {
        return new StringItem(null, "");
    }

    public void addCommand(Command command) {
        if (!commands.contains(command)) {
            commands.addElement(command);
            if (peer != null) {
                peer.addCommand(command);
            }
        }
    }

    public Command getCommand() {
        return currentCommand;
    }

    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    public void setOwner(Display owner) {
        this.owner = owner;
    }

    public Display getDisplay() {
        return owner;
    }

    public Display getForm() {
        return owner;
    }

    /** Gives the command as the user would, e.g. from the item's menu. */
    public void commandAction(Command command, Item item) {
        currentCommand = command;
        if (listener == null && owner != null && owner.screen != this) {
            owner.screen.commandAction(command, item);
        } else {
            notifyEvent((short) 3);
        }
    }

    /** The user changed the item on the screen (a choice, a check, typed text); called by the Display. */
    void stateChanged() {
    }

    public void notifyEvent(short event) {
        if (listener != null) {
            listener.onCommand(this, event);
        }
    }

    /** Called when the screen holding the widget is shown again. */
    public void onShow() {
    }
}
