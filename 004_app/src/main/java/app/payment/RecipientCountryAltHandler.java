/*
 * Takes the card type reply for a card transfer, whose second argument carries the recipient
 * country. On success it fills the provider's loaded fields from the controller's saved card
 * values, sets rec_country to that country and opens the payment form with a new item. Errors show
 * an alert.
 */
package app.payment;

import app.faq.Display;
import javax.microedition.lcdui.AlertType;

final class RecipientCountryAltHandler implements ResponseListener {
    private final Provider provider;
    private final PaymentController payments;

    RecipientCountryAltHandler(PaymentController payments, Provider provider) {
        this.payments = payments;
        this.provider = provider;
    }

    public boolean onSuccess(Cancelable reason, String country, RequestBuilder data, int status) {
        System.out.println("Fields from protocol were loaded");
        provider.loadFields().fill(payments.savedCardValues);
        // Must follow fill, so that a saved value cannot replace the country from the reply.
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
