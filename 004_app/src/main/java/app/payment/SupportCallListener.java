package app.payment;

import app.faq.CommandListener;
import app.faq.Widget;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

final class SupportCallListener implements CommandListener {
    SupportCallListener() {
    }

    /**
     * On yes, asks the platform to dial support and then exits the MIDlet, whether or not the dial
     * request succeeded.
     */
    public void onPacket(Widget sender, short cmd) {
        if (sender.getSelectedCommand() == PaymentController.yesCommand) {
            try {
                ((MIDlet) PaymentController.midlet)
                        .platformRequest("tel:80000000000");
            } catch (ConnectionNotFoundException cnfe) {
                cnfe.printStackTrace();
            }
            ((MIDlet) PaymentController.midlet).notifyDestroyed();
        }
    }
}
