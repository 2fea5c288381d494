package app.faq;

import javax.microedition.lcdui.Command;

/**
 * The widget that holds a screen's own commands: they show in the screen's menu, and giving one
 * reports event 3 to the listener set here.
 */
public class Action extends Widget {
    public static final Command BACK = new Command("Назад", Command.BACK, 1);

    Action(Display display) {
        owner = display;
    }

    public void addCommand(Command command) {
        super.addCommand(command);
        owner.addCommand(command);
    }
}
