package app.payment;

import app.faq.ChoiceList;
import app.faq.CommandListener;
import app.faq.Widget;
import app.payment.model.Option;

/** Applies the payment option chosen in the form's list. */
final class MethodSelectListener implements CommandListener {
    private final PaymentForm form;

    MethodSelectListener(PaymentForm form) {
        this.form = form;
    }

    public void onCommand(Widget source, short event) {
        if (event == 1 && ((ChoiceList) source).getSelectedItem() != null) {
            form.selectMethod((Option) ((ChoiceList) source).getSelectedItem().tag);
        }
    }
}
