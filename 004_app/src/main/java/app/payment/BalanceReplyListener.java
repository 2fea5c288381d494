package app.payment;

import app.faq.CommandListener;
import app.faq.PaymentForm;
import app.faq.ChoiceList;
import app.faq.Widget;

final class BalanceReplyListener implements CommandListener {
    BalanceReplyListener() {
    }

    /**
     * On command 1, sets form item 3 to the currency number of the chosen name. sender must be a
     * ChoiceList.
     */
    public void onCommand(Widget sender, short cmd) {
        if (cmd == 1) {
            PaymentForm form = (PaymentForm) sender.getForm().getItem(3);
            String curr = ((ChoiceList) sender).getSelectedItem().getText();
            form.setCurrency(UserAccount.getInstance().getCurrencyNumber(curr));
        }
    }
}
