/*
 * Chooses the next step after a payment item's request succeeds, by provider id. Provider 1895
 * reopens the item through the controller. Providers 1960, 1963, 21012 and 21013 save the entered
 * values and the item, then ask for the card type. All other providers open the payment form
 * directly, and errors show an alert.
 */
package app.payment;

import app.faq.Display;
import javax.microedition.lcdui.AlertType;

final class ResponseRouterHandler implements ResponseListener {
    private final PaymentItem request;
    private final PaymentController payments;

    ResponseRouterHandler(PaymentController payments, PaymentItem item) {
        this.payments = payments;
        request = item;
    }

    public boolean onSuccess(Cancelable reason, String title, RequestBuilder data, int status) {
        // some providers need a follow-up request before the payment form opens
        switch (request.getProvider().providerId) {
            case 1895:
                // The item goes in the third argument with the first two null.
                payments.openPayment(null, null, request);
                break;
            // Stores the entered values and the item, then asks for the card type; the country it
            // answers goes to RecipientCountryHandler, which opens the payment form.
            case 1960:
            case 1963:
                // Must be set before the request, because RecipientCountryHandler fills the fields
                // from savedValues when the reply arrives.
                payments.savedValues = request.getValues();
                PaymentController.rememberItem(payments, request);
                new PaymentBatch()
                        .getCardTypeWithRef(payments.savedValues, request.getProvider().providerId,
                                new RecipientCountryHandler(payments, request.getProvider()));
                break;
            // Card providers keep their values in savedCardValues, apart from savedValues, and
            // their reply goes to RecipientCountryAltHandler.
            case 21012:
            case 21013:
                payments.savedCardValues = request.getValues();
                PaymentController.rememberItem(payments, request);
                new PaymentBatch()
                        .getCardTypeForCardWithRef(payments.savedCardValues,
                                request.getProvider().providerId,
                                new RecipientCountryAltHandler(payments, request.getProvider()));
                break;
            default:
                PaymentForm.startPayment(request);
                break;
        }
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
