package app.billing;

import app.payment.PaymentForm;

/** The payment form for a bill to be paid (provider 1973); the general form's fields, amount and commission serve it. */
public class BillingForm extends PaymentForm {
}
