/*
 * After the provider's fields load, starts a transfer for the held provider through the
 * controller's static startTransfer instead of opening the payment form. Error callbacks show the
 * title in an error alert and return true.
 */
package app.payment;

import app.faq.Display;
import javax.microedition.lcdui.AlertType;

final class ProviderTransferHandler implements ResponseListener {
    private final Provider provider;
    private final PaymentController payments;

    ProviderTransferHandler(PaymentController payments, Provider provider) {
        this.payments = payments;
        this.provider = provider;
    }

    public boolean onSuccess(Cancelable reason, String title, RequestBuilder data, int status) {
        System.out.println("Fields from protocol were loaded");
        // Passing the stored controller makes the transfer run against the instance this handler
        // was built with.
        PaymentController.startTransfer(payments, provider);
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
