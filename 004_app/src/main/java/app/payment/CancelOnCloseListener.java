/*
 * Waits on a request's reply. On success it reopens the held payment item through the controller.
 * On a server error, failure or timeout it closes the stored screen instead of showing an alert,
 * and returns true.
 */
package app.payment;

import app.faq.Display;

final class CancelOnCloseListener implements ResponseListener {
    private final PaymentItem request;
    private final Display form;
    private final PaymentController payments;

    CancelOnCloseListener(PaymentController payments, PaymentItem item, Display dForm) {
        this.payments = payments;
        request = item;
        form = dForm;
    }

    public boolean onSuccess(Cancelable reason, String title, RequestBuilder data, int status) {
        // Only the second argument is supplied; the first and third are null.
        payments.openPayment(null, request, null);
        return false;
    }

    public boolean onServerError(Cancelable reason, String title, int status) {
        Display.close(form);
        return true;
    }

    public boolean onFailure(Cancelable reason, String title, RequestBuilder data) {
        Display.close(form);
        return true;
    }

    public boolean onTimeout(Cancelable reason, String title, RequestBuilder data) {
        Display.close(form);
        return true;
    }
}
