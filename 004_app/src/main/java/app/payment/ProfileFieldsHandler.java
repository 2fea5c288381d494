/*
 * Once fields have loaded, opens the payment form for the controller's provider with the given
 * login in the main field. Mode 1 is used when screen 60 is open and its source is the
 * controller's menu source. Each error callback shows an alert.
 */
package app.payment;

import app.faq.Display;
import javax.microedition.lcdui.AlertType;

final class ProfileFieldsHandler
        implements ResponseListener {
    private final String login;
    private final PaymentController payments;

    ProfileFieldsHandler(PaymentController payments, String login) {
        this.payments = payments;
        this.login = login;
    }

    public boolean onSuccess(Cancelable reason, String title, RequestBuilder data, int status) {
        System.out.println("Fields from protocol were loaded");
        // The item is built on the controller's provider, not on one passed to this handler.
        PaymentItem item = new PaymentItem(PaymentController.providerOf(payments));
        item.getExtras().getMainField().value = login;
        Display menu = Display.find(60);
        // Otherwise mode keeps whatever PaymentItem's constructor gives it.
        if ((menu != null) && (menu.source == PaymentController.menuSource)) {
            item.mode = 1;
        }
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
