/*
 * Once the held provider's fields have loaded, opens the payment form with a fresh item for that
 * provider, and success returns false. Server errors, failures and timeouts each show the reply
 * title in an error alert and return true.
 */
package app.payment;

import app.faq.Display;
import javax.microedition.lcdui.AlertType;

final class ProviderFieldsHandler implements ResponseListener {
    private final Provider provider;

    ProviderFieldsHandler(Provider provider) {
        this.provider = provider;
    }

    public boolean onSuccess(Cancelable reason, String title, RequestBuilder data, int status) {
        System.out.println("Fields from protocol were loaded");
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
