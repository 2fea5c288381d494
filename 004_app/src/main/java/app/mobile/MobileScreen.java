package app.mobile;

import app.payment.PaymentForm;
import app.payment.PaymentItem;

/** Starts a payment for mobile top-ups (provider 21303) on the payment form chosen for its provider. */
public class MobileScreen {
    public void start(PaymentItem item) {
        PaymentForm.showPaymentForm(item);
    }
}
