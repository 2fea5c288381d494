package app.rennora;

import app.payment.PaymentForm;
import app.payment.PaymentItem;

/** Starts a Unistream transfer on its payment form. */
public class RennoraScreen {
    public RennoraScreen(PaymentItem item) {
        PaymentForm.showPaymentForm(item);
    }
}
