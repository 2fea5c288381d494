package app.payment;

import javax.microedition.lcdui.Command;

/** Commands of the multi-step forms. */
public final class Commands {
    public static final Command NEXT = new Command("Далее", Command.SCREEN, 1);

    private Commands() {
    }
}
