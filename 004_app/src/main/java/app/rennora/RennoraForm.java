package app.rennora;

import app.payment.PaymentForm;

/** The payment form for a Unistream transfer (provider 1472); the general form's fields, amount and commission serve it. */
public class RennoraForm extends PaymentForm {
}
