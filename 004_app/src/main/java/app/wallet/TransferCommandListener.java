/*
 * When command 1 arrives from the currency choice list, this listener copies the selected item's
 * currency code into the owning form's amount field, then has the form recompute its rate display.
 */
package app.wallet;

import app.faq.ChoiceList;
import app.faq.Widget;
import app.faq.CommandListener;

final class TransferCommandListener implements CommandListener {
    private final WalletTransferForm owner;

    TransferCommandListener(WalletTransferForm form) {
        owner = form;
    }

    public final void onCommand(Widget source, short comm) {
        if (comm == 1) {
            int currency = ((Integer)((ChoiceList) source).getSelectedItem().value).intValue();
            WalletTransferForm.getAmountField(owner).setCurrency(currency);
            WalletTransferForm.refreshScreen(owner);
        }

    }
}
