package app.billing;

import app.payment.PaymentForm;
import app.payment.PaymentItem;

/** Starts a payment for bills (provider 1973) on the payment form chosen for its provider. */
public class BillingScreen {
    public void start(PaymentItem item) {
        PaymentForm.showPaymentForm(item);
    }
}
