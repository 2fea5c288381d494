/*
 * Takes the card type reply carrying the recipient country. On success it fills the provider's
 * fields member directly, not through loadFields, from the saved card values. It then sets
 * rec_country and opens the payment form. Each error shows an alert.
 */
package app.payment;

import app.faq.Display;
import javax.microedition.lcdui.AlertType;

final class RecipientCountryMenuAltHandler implements ResponseListener {
    private final Provider provider;
    private final PaymentController payments;

    RecipientCountryMenuAltHandler(PaymentController payments, Provider provider) {
        this.payments = payments;
        this.provider = provider;
    }

    public boolean onSuccess(Cancelable reason, String country, RequestBuilder data, int status) {
        provider.fields.fill(payments.savedCardValues);
        // Written after fill, so the country from the reply is what the form gets.
        provider.fields.find("rec_country").value = country;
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
