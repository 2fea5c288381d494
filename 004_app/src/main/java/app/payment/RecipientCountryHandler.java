/*
 * Takes the card type reply whose second argument is the recipient country. On success it fills
 * the provider's loaded fields from the controller's saved values, writes the country into
 * rec_country and opens the payment form with a new item. Every error callback shows an alert.
 */
package app.payment;

import app.faq.Display;
import javax.microedition.lcdui.AlertType;

final class RecipientCountryHandler implements ResponseListener {
    private final Provider provider;
    private final PaymentController payments;

    RecipientCountryHandler(PaymentController payments, Provider provider) {
        this.payments = payments;
        this.provider = provider;
    }

    public boolean onSuccess(Cancelable reason, String country, RequestBuilder data, int status) {
        System.out.println("Fields from protocol were loaded");
        // savedValues must already be set when the reply arrives, or the form opens without the
        // entered values.
        provider.loadFields().fill(payments.savedValues);
        provider.loadFields().find("rec_country").value = country;
        PaymentForm.startPayment(new PaymentItem(provider));
        return false;
    }

    public boolean onServerError(Cancelable reason, String title, int status) {
        Display.showAlert("Ошибка", AlertType.ERROR, title);
        return true;
    }

    public boolean onFailure(Cancelable reason, String title, RequestBuilder data) {
        Display.showAlert("Ошибка", AlertType.ERROR, title);
        return true;
    }

    public boolean onTimeout(Cancelable reason, String title, RequestBuilder data) {
        Display.showAlert("Ошибка", AlertType.ERROR, title);
        return true;
    }
}
