package app.card;

import app.payment.PaymentForm;
import app.payment.PaymentItem;

/** Starts a payment for card payments (provider 1715) on the payment form chosen for its provider. */
public class CardScreen {
    public void start(PaymentItem item) {
        PaymentForm.showPaymentForm(item);
    }
}
