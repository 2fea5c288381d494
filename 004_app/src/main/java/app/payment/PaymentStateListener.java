/*
 * Runs when a currency is chosen in a list (command 1). It switches the held payment item to the
 * provider for that currency and refreshes the payment screen. Nothing changes if the chosen code
 * matches the code of the current provider's default rate.
 */
package app.payment;

import app.faq.CommandListener;
import app.faq.Display;
import app.faq.ChoiceList;
import app.faq.Widget;
import app.payment.model.Amount;

final class PaymentStateListener implements CommandListener {
    private final PaymentItem request;
    private final Display form;
    private final PaymentController payments;

    PaymentStateListener(PaymentController payments, PaymentItem item, Display scr) {
        this.payments = payments;
        request = item;
        form = scr;
    }

    public void onCommand(Widget sender, short cmd) {
        if (cmd == 1) {
            // The list index is reused to pick from UserAccount's currencies, so both must be in
            // the same order.
            int index = ((ChoiceList) sender).getSelectedItem().index;
            String text = ((ChoiceList) sender).getSelectedItem().getText();

            int curr = request.getProvider().getDefaultRate().getCode();
            // currency code of the selected entry, just before its last character
            String res = text.substring(text.length() - 4, text.length() - 1);
            String currentCode = UserAccount.getInstance().getCurrencyCode(curr);
            // For example, "Dollar (USD)" has length 12, so substring(8, 11) gives "USD", which is
            // compared with the current code.
            if (!res.equals(currentCode)) {
                Currency currency = (Currency) UserAccount.getInstance().currencies.elementAt(index);
                request.provider = request.providers.findById(currency.getCode());
                payments.refreshPayment(form, request);
            }
        }
    }
}
