package app.payment;

import javax.microedition.midlet.MIDlet;

/** Holds the running MIDlet for the code that needs it (display, dialer). */
public final class App {
    public static MIDlet midlet;

    private App() {
    }
}
