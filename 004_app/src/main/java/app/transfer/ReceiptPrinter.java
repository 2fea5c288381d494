package app.transfer;

import app.faq.Label;
import app.payment.FieldList;
import app.payment.PaymentForm;
import app.payment.Provider;

/**
 * Отображает форму с данными получателя перевода денег 
 * на банковский счет.
 */
public final class ReceiptPrinter
extends PaymentForm {
    // The recipient block, replaced where it stands when the amount is updated again.
    private Label recipient;

    protected final void initFields() {
    }

    protected final void updateAmount() {
        // Type 1 takes the recipient data from the payment's own fields; any other type reads them
        // from the provider's field list.
        if (payment.kind == 1) {
            FieldList extras = payment.getExtras();

            StringBuffer str = new StringBuffer();
            str.append(extras.find("to_name_f").value);
            str.append(" ").append(extras.find("to_name").value);
            str.append("\n").append(extras.find("to_addr").value);
            str.append("\n").append(extras.find("city").value);
            str.append("\n").append(extras.find("country").value);
            // The text reads: to_name_f and to_name on one line, then address, city, country and
            // the payment note (when there is one), each on its own line.
            str.append(payment.note == null ? "" : "\n" + payment.note);
            
            int at = form.items.indexOf(recipient);
            form.remove(recipient);
            form.insert(recipient = new Label(str.toString(), 0), at);

            // The recipient block is added to the form before the base update runs.
            super.updateAmount();
            return;
        }

        Provider p = payment.getProvider();
        StringBuffer str = new StringBuffer();
        str.append(p.loadFields().find("to_name_f").value);
        str.append(" ").append(p.loadFields().find("to_name").value);
        str.append("\n").append(p.loadFields().find("to_addr").value);
        str.append("\n").append(p.loadFields().find("city").value);
        str.append("\n").append(p.loadFields().find("country").value);
        str.append(payment.note == null ? "" : "\n" + payment.note);

        int at = form.items.indexOf(recipient);
        form.remove(recipient);
        form.insert(recipient = new Label(str.toString(), 0), at);

        super.updateAmount();
    }
}
