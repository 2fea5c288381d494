package app.faq;

import javax.microedition.lcdui.Command;

/** Dialog commands shared by the screens. */
public final class CommonCommands {
    public static final Command okCommand = new Command("OK", Command.OK, 1);

    private CommonCommands() {
    }
}
