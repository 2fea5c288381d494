package app.internet;

import app.payment.PaymentForm;

/** The payment form for internet access (provider 198); the general form's fields, amount and commission serve it. */
public class InternetForm extends PaymentForm {
}
