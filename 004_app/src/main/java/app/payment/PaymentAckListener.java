/*
 * When the yes command confirms, deletes the held payment item from the controller's shared
 * address book through the payment batch singleton. Other commands do nothing.
 */
package app.payment;

import app.faq.CommandListener;
import app.faq.Widget;

final class PaymentAckListener implements CommandListener {
    private final PaymentItem request;

    PaymentAckListener(PaymentItem item) {
        request = item;
    }

    public void onCommand(Widget sender, short cmd) {
        if (sender.getCommand() == PaymentController.yesCommand) {
            PaymentBatch.getInstance().deleteAddressBookItem(request, PaymentController.addressBook);
        }
    }
}
