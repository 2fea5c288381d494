package app.mobile;

import app.payment.PaymentForm;

/** The payment form for a mobile top-up (provider 21303); the general form's fields, amount and commission serve it. */
public class MobileForm extends PaymentForm {
}
