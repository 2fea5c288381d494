/*
 * On the yes command it asks the platform to dial a fixed hotline number and prints the trace if
 * that fails. It then ends the MIDlet in either case.
 */
package app.payment;

import app.faq.CommandListener;
import app.faq.Widget;
import javax.microedition.io.ConnectionNotFoundException;

final class HotlineCallListener implements CommandListener {
    HotlineCallListener() {
    }

    public void onCommand(Widget sender, short cmd) {
        if (sender.getCommand() == PaymentController.yesCommand) {
            try {
                App.midlet
                        .platformRequest("tel:+70000000000");
            } catch (ConnectionNotFoundException cnfe) {
                cnfe.printStackTrace();
            }
            App.midlet.notifyDestroyed();
        }
    }
}
