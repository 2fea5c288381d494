/*
 * On event 0, the entered digits are matched against the account's countries. Exactly one match
 * sets that country's flag as the form icon, while none or several clear it, and the form is
 * refreshed. Every event, not only 0, marks the form dirty.
 */
package app.faq;

import app.payment.CountryCode;
import app.payment.UserAccount;

import java.util.Vector;

/**
 * Shows the flag of the country matching the entered phone number.
 */
final class OperatorListener implements CommandListener {
    private final PaymentForm form;

    OperatorListener(PaymentForm form) {
        this.form = form;
    }

    public final void onCommand(Widget screen, short event) {
        if (event == 0) {
            Vector v = UserAccount.getInstance().findCountries(form.getDigits());
            if (v.size() == 1) {
                CountryCode code = (CountryCode) v.elementAt(0);
                form.icon = code.getFlag();
            } else {
            	form.icon = null;
            }

            form.refresh();
        }

        form.dirty = true;
    }
}
