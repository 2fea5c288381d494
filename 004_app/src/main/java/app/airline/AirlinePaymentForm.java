package app.airline;

import app.payment.PaymentForm;

/** The payment form for an air ticket (provider group 930): the booking code and the amount; the general form's fields, amount and commission serve it. */
public class AirlinePaymentForm extends PaymentForm {
}
