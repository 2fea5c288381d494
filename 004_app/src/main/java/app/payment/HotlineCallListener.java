package app.payment;

import app.faq.CommandListener;
import app.faq.Widget;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

final class HotlineCallListener implements CommandListener {
    HotlineCallListener() {
    }

    /**
     * On yes, asks the platform to dial the hotline and then exits the MIDlet, whether or not the
     * dial request succeeded.
     */
    public void onPacket(Widget sender, short cmd) {
        if (sender.getSelectedCommand() == PaymentController.yesCommand) {
            try {
                ((MIDlet) PaymentController.midlet)
                        .platformRequest("tel:+70000000000");
            } catch (ConnectionNotFoundException cnfe) {
                cnfe.printStackTrace();
            }
            ((MIDlet) PaymentController.midlet).notifyDestroyed();
        }
    }
}
