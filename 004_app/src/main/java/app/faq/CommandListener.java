package app.faq;

/**
 * Receives a widget's events: 0 the value changed, 1 an item was selected, 3 a command was
 * given (the widget's getCommand tells which).
 */
public interface CommandListener {
    void onCommand(Widget source, short event);
}
