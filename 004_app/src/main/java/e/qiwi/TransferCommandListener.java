package e.qiwi;

import ui.ChoiceList;
import ui.Widget;
import ui.WidgetListener;

final class TransferCommandListener implements WidgetListener {
    private final WalletTransferForm owner;

    TransferCommandListener(WalletTransferForm form) {
        owner = form;
    }

    public final void onCommand(Widget source, short comm) {
        if (comm == 1) {
            int currency = ((Integer)((ChoiceList) source).getSelected().data).intValue();
            WalletTransferForm.getPayAccount(owner).setCurrency(currency);
            WalletTransferForm.refreshScreen(owner);
        }

    }
}
