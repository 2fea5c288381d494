package app.payment;

import app.faq.CommandListener;
import app.faq.CurrencyField;
import app.faq.ListWidget;
import app.faq.Widget;

final class BalanceReplyListener implements CommandListener {
    BalanceReplyListener() {
    }

    /**
     * On command 1, sets form item 3 to the currency number of the chosen name. sender must be a
     * ListWidget.
     */
    public void onPacket(Widget sender, short cmd) {
        if (cmd == 1) {
            CurrencyField form = (CurrencyField) sender.getForm().getItem(3);
            String curr = ((ListWidget) sender).getSelectedItem().getText();
            form.setCurrency(UserAccount.getInstance().getCurrencyNumber(curr));
        }
    }
}
