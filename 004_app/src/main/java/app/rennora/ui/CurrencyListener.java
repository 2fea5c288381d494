/*
 * Handles changes to the card currency choice: it sets the amount field's currency, resets the
 * provider rate for RUB or USD and recalculates, then reloads the form.
 */
package app.rennora.ui;

import app.faq.CommandListener;
import app.faq.ChoiceList;
import app.faq.Widget;

final class CurrencyListener implements CommandListener {
    private final CardTransferForm form;
    CurrencyListener(CardTransferForm cardForm) {
        form = cardForm;
    }

    public final void onCommand(Widget source, short event) {
        // Only event 1 is handled; other events are ignored.
        if(event == 1) {
            // The cast needs each choice item's value to be an Integer, as updateAmount sets.
            int currencyId = (Integer)((ChoiceList)source).getSelectedItem().value;
            CardTransferForm.getAmountField(form).setCurrency(currencyId);
            // 643 is RUB, 840 is USD
            switch(currencyId) {
            case 643:
                CardTransferForm.getReceipt(form).getProvider().initRate(643, 2.500000D, 2500L, 30000L, 1500000L);
                CardTransferForm.refreshView(form);
                break;

            case 840:
                CardTransferForm.getSummary(form).getProvider().initRate(840, 2.500000D, 100L, 1000L, 50000L);
                CardTransferForm.refreshSummary(form);

            default:
                break;
            }

            // Runs for any code, including codes with no case, which only get the currency update.
            CardTransferForm.reload(form);
        }
    }
}
