/*
 * Takes the card type reply carrying the recipient country. On success it fills the provider's
 * fields member directly from the controller's saved values, sets rec_country and opens the
 * payment form with a new item. Error callbacks show an alert and return true.
 */
package app.payment;

import app.faq.Display;
import javax.microedition.lcdui.AlertType;

final class RecipientCountryMenuHandler implements ResponseListener {
    private final Provider provider;
    private final PaymentController payments;

    RecipientCountryMenuHandler(PaymentController payments, Provider provider) {
        this.payments = payments;
        this.provider = provider;
    }

    public boolean onSuccess(Cancelable reason, String country, RequestBuilder data, int status) {
        provider.fields.fill(payments.savedValues);
        // Written after fill, so a saved value cannot replace the country from the reply.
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
