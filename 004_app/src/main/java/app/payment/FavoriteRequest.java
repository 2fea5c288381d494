package app.payment;

import app.faq.Display;

import javax.microedition.lcdui.AlertType;

/** Saves the payment as a favourite, then pays it. */
final class FavoriteRequest implements ResponseListener {
    private final PaymentForm form;

    FavoriteRequest(PaymentForm form) {
        this.form = form;
    }

    public boolean onSuccess(Cancelable request, String message, RequestBuilder builder, int status) {
        form.release();
        return true;
    }

    public boolean onServerError(Cancelable request, String message, int status) {
        Display.showAlert("Ошибка", AlertType.ERROR, message);
        return true;
    }

    public boolean onFailure(Cancelable request, String message, RequestBuilder builder) {
        return onServerError(request, message, 0);
    }

    public boolean onTimeout(Cancelable request, String message, RequestBuilder builder) {
        return onServerError(request, message, 0);
    }
}
