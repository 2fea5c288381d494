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

    /**
     * Copies the saved transfer address into the provider's own field set. These writes change the
     * shared provider, so the values remain on it after this payment.
     */
    public boolean onSuccess(Cancelable reason, String title, RequestBuilder data, int status) {
        System.out.println("Fields from protocol were loaded");
        provider.fields.getField("city").value = addressData.city;
        provider.fields.getField("country").value = addressData.country;
        provider.fields.getField("rec_code").value = addressData.recCode;
        provider.fields.getField("status").value = addressData.status;
        provider.fields.getField("to_addr").value = addressData.toAddr;
        provider.fields.getField("to_name").value = addressData.toName;
        provider.fields.getField("to_name_f").value = addressData.toNameFirst;
        provider.fields.getField("from_name").value = addressData.fromName;
        provider.fields.getField("from_name_p").value = addressData.fromPatronymic;
        provider.fields.getField("from_name_f").value = addressData.fromFirstName;
        // The account number goes into the provider's main field, not into a named one.
        provider.fields.getMainField().value = addressData.account;

        PaymentItem item = new PaymentItem(provider);
        // Carries the saved reference over to the new item.
        item.reference = addressData.reference;
        // The flag is set before startPayment runs.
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
