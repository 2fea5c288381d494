/*
 * Handles the reply to a request made for a saved recipient. On success it copies the recipient's
 * city, country, codes, names and account into the provider's fields. It then builds a payment
 * item that carries the recipient's reference, marks the address as loaded and opens the payment
 * form. Server errors, failures and timeouts show the reply title in an error alert and return
 * true.
 */
package app.payment;

import app.faq.Display;
import app.transfer.Recipient;
import javax.microedition.lcdui.AlertType;

final class AddressLoadHandler implements ResponseListener {
    private final Recipient addressData;
    private final Provider provider;

    AddressLoadHandler(Provider provider, Recipient item) {
        this.provider = provider;
        addressData = item;
    }

    public boolean onSuccess(Cancelable reason, String title, RequestBuilder data, int status) {
        System.out.println("Fields from protocol were loaded");
        // The code assumes the provider's field set holds every name written here, since each find
        // result is used directly.
        provider.fields.find("city").value = addressData.city;
        provider.fields.find("country").value = addressData.country;
        provider.fields.find("rec_code").value = addressData.recCode;
        provider.fields.find("status").value = addressData.status;
        provider.fields.find("to_addr").value = addressData.toAddr;
        provider.fields.find("to_name").value = addressData.toName;
        provider.fields.find("to_name_f").value = addressData.toNameFirst;
        provider.fields.find("from_name").value = addressData.fromName;
        provider.fields.find("from_name_p").value = addressData.fromPatronymic;
        provider.fields.find("from_name_f").value = addressData.fromFirstName;
        provider.fields.getMainField().value = addressData.account;

        PaymentItem item = new PaymentItem(provider);
        item.reference = addressData.reference;
        // Set before startPayment, so the flag already reads true while the form is being opened.
        PaymentController.addressLoaded = true;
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
