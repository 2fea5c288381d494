package app.faq;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;

import app.payment.App;

/**
 * A screen of widgets (an lcdui Form), and, on the static side, the screen navigation of the
 * application: a stack of the screens shown, alerts and dialogs. screen is the widget that
 * holds the screen's own commands; a command given there reaches its listener as event 3.
 */
public class Display extends Form implements javax.microedition.lcdui.CommandListener, ItemStateListener {
    private static final Vector history = new Vector();

    public int id;
    public final Vector items = new Vector();
    public final Action screen;
    public final Widget displayable;
    public Object nodes;
    public Object source;

    public Display() {
        this(0, "");
    }

    public Display(int id, String title) {
        super(title);
        this.id = id;
        screen = new Action(this);
        displayable = screen;
        setCommandListener(this);
        setItemStateListener(this);
    }

    /** A soft-key command: a button's goes to the button, the others to the screen. */
    public void commandAction(Command command, Displayable d) {
        for (int i = 0; i < items.size(); i++) {
            Widget w = (Widget) items.elementAt(i);
            if (onSoftKeys(w) && w.commands.contains(command)) {
                w.commandAction(command, w.peer);
                return;
            }
        }
        screen.commandAction(command, null);
    }

    public void itemStateChanged(Item item) {
        for (int i = 0; i < items.size(); i++) {
            Widget w = (Widget) items.elementAt(i);
            if (w.peer == item) {
                w.stateChanged();
            }
        }
    }

    /**
     * A button (a label shown as text) cannot take the focus on a phone, so its commands also go
     * on the screen's soft keys; links and fields are items the phone can focus and select.
     */
    private static boolean onSoftKeys(Widget w) {
        return w instanceof Label && !(w.getItem() instanceof ChoiceGroup);
    }

    public void append(Widget w) {
        insert(w, -1);
    }

    /** Inserts at the index; -1 appends. A widget already here is not added twice. */
    public void insert(Widget w, int index) {
        if (w == null || items.contains(w)) {
            return;
        }
        if (index < 0 || index > items.size()) {
            index = items.size();
        }
        w.setOwner(this);
        items.insertElementAt(w, index);
        insert(index, w.getItem());
        for (int i = 0; onSoftKeys(w) && i < w.commands.size(); i++) {
            addCommand((Command) w.commands.elementAt(i));
        }
    }

    public void remove(Widget w) {
        int index = items.indexOf(w);
        if (index != -1) {
            items.removeElementAt(index);
            delete(index);
            for (int i = 0; onSoftKeys(w) && i < w.commands.size(); i++) {
                if (!screen.commands.contains(w.commands.elementAt(i))) {
                    removeCommand((Command) w.commands.elementAt(i));
                }
            }
        }
    }

    public Widget getItem(int index) {
        return (Widget) items.elementAt(index);
    }

    public Widget findById(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (((Widget) items.elementAt(i)).id == id) {
                return (Widget) items.elementAt(i);
            }
        }
        return null;
    }

    public void focus(Widget w) {
        if (getInstance() != null && items.contains(w)) {
            getInstance().setCurrentItem(w.getItem());
        }
    }

    /** Marks the label and moves the focus to it. */
    public boolean selectItem(Label label) {
        label.setSelected(true);
        focus(label);
        return true;
    }

    public void addText(String text) {
        append(Label.createText(text));
    }

    public Widget createSpacer(final int height) {
        return new Widget() {
            protected Item createPeer() {
                return new Spacer(1, height);
            }
        };
    }

    /** Redraws every widget. */
    public void refresh() {
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof FormBase) {
                ((FormBase) items.elementAt(i)).refresh();
            }
        }
    }

    /** Called when the screen is shown again. */
    public void onShow() {
        refresh();
    }

    public static javax.microedition.lcdui.Display getInstance() {
        return App.midlet == null ? null : javax.microedition.lcdui.Display.getDisplay(App.midlet);
    }

    /** Shows the screen on top of the ones shown before. */
    public static void show(Displayable d) {
        history.removeElement(d);
        history.addElement(d);
        if (getInstance() != null) {
            getInstance().setCurrent(d);
        }
    }

    public static void showScreen(Displayable d) {
        show(d);
    }

    public static Displayable getCurrent() {
        return history.size() == 0 ? null : (Displayable) history.lastElement();
    }

    public static Display current() {
        Displayable d = getCurrent();
        return d instanceof Display ? (Display) d : null;
    }

    /** Shows the screen on top again, e.g. after an alert or input screen. */
    private static void showTop() {
        if (getCurrent() != null && getInstance() != null) {
            getInstance().setCurrent(getCurrent());
        }
        if (current() != null) {
            current().onShow();
        }
    }

    /** Closes the top screen and shows the one before. */
    public static void back() {
        if (history.size() > 1) {
            history.removeElementAt(history.size() - 1);
        }
        showTop();
    }

    /** Restores the screen shown before the top one, e.g. when a payment form is left. */
    public static void restore() {
        back();
    }

    /** Closes a dialog or the top screen. */
    public static void dismiss() {
        back();
    }

    /** Closes the screen wherever it stands; null is ignored. */
    public static void close(Display d) {
        if (d == null) {
            return;
        }
        boolean top = d == getCurrent();
        history.removeElement(d);
        if (top) {
            showTop();
        }
    }

    public static Display find(int id) {
        for (int i = history.size() - 1; i >= 0; i--) {
            Object d = history.elementAt(i);
            if (d instanceof Display && ((Display) d).id == id) {
                return (Display) d;
            }
        }
        return null;
    }

    /** The text last shown in an alert or dialog, for logs and tests. */
    public static String lastMessage;

    public static void showAlert(String title, AlertType type, String text) {
        showAlert(title, type, text, null);
    }

    /** An alert over the current screen; the listener, if any, gets event 3 when it closes. */
    public static void showAlert(String title, AlertType type, String text, CommandListener listener) {
        showDialog(-1, title, type, text, null, listener);
    }

    public static void showAlertWithListener(String title, AlertType type, String text, CommandListener listener) {
        showAlert(title, type, text, listener);
    }

    /**
     * A dialog screen with the text and the commands (OK when there are none). A command closes
     * the dialog, then goes to the listener as event 3.
     */
    public static void showDialog(int id, String title, AlertType type, String text, Command[] commands,
                                  final CommandListener listener) {
        lastMessage = text;
        System.out.println("[" + title + "] " + text);
        final Display dialog = new Display(id, title);
        dialog.append(Label.createText(text));
        if (commands == null) {
            commands = new Command[]{CommonCommands.okCommand};
        }
        for (int i = 0; i < commands.length; i++) {
            dialog.screen.addCommand(commands[i]);
        }
        dialog.screen.setListener(new CommandListener() {
            public void onCommand(Widget source, short event) {
                close(dialog);
                if (listener != null) {
                    listener.onCommand(source, event);
                }
            }
        });
        show(dialog);
    }
}
