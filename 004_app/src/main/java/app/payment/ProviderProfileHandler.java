/*
 * After the provider's fields load, opens the payment form with a new item whose main field holds
 * the user account's phone. Each error callback shows the reply title in an error alert and
 * returns true.
 */
package app.payment;

import app.faq.Display;
import javax.microedition.lcdui.AlertType;

final class ProviderProfileHandler implements ResponseListener {
    private final Provider provider;

    ProviderProfileHandler(Provider provider) {
        this.provider = provider;
    }

    public boolean onSuccess(Cancelable reason, String title, RequestBuilder data, int status) {
        System.out.println("Fields from protocol were loaded");
        PaymentItem item = new PaymentItem(provider);
        // The phone goes into the item's extras and is set before startPayment, so the form opens
        // with it already filled in.
        item.getExtras().getMainField().value = UserAccount.getInstance().getPhone();
        PaymentForm.startPayment(item);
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
