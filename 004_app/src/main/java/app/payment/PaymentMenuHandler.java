/*
 * Routes replies to payment requests. On success it picks a follow-up listener and reloads
 * payments or cards, or closes payment screens, by request name, then shows an info dialog with
 * the title. Status 330 or 150 triggers reauthorization, and a failed or timed-out pay request
 * returns to the main screen with an error dialog.
 */
package app.payment;

import app.faq.CommandListener;
import app.faq.CommonCommands;
import app.faq.Display;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

final class PaymentMenuHandler implements ResponseListener {
    private final PaymentController payments;

    PaymentMenuHandler(PaymentController payments) {
        this.payments = payments;
    }

    public boolean onSuccess(Cancelable reason, String title, RequestBuilder data, int status) {
        // Stays null, so the dialog gets no listener, when reason is null or neither condition
        // below holds.
        CommandListener l = null;
        if (reason != null) {
            // A pending password change with auto login takes priority over a provider list update
            // in secure mode.
            if (AppSettings.getInstance().isPasswordChanged()
                    && AppSettings.getInstance().autoLogin) {
                l = new PasswordSyncListener();
            } else if (ProviderList.getInstance().hasUpdate()
                    && AppSettings.getInstance().secureMode) {
                l = payments;

            }
            if ("qvc-get-payments".equals(reason.getRequestName())) {
                payments.loadPayments(null, null);
            } else if ("qvc-get-cards".equals(reason.getRequestName())) {
                payments.loadCards();
            } else if ("pay".equals(reason.getRequestName())
                    || "qvc-recreate".equals(reason.getRequestName())
                    || "qvc-block".equals(reason.getRequestName())) {
                Display.close(Display.find(517));
                Display.close(Display.find(510));
                Display.close(Display.find(518));
                Display.close(Display.find(511));
                Display.close(Display.find(512));
                Display.close(Display.find(516));
                Display.close(Display.find(517));
                Display.close(Display.find(513));
                Display.close(Display.find(514));
                Display.close(Display.find(515));
            }
        }
        Display.showDialog(-1, "Pocket Purse", AlertType.INFO, title, null,
                l);
        return true;
    }

    public boolean onServerError(Cancelable reason, String title, int status) {
        // Only statuses 330 and 150 lead to reauthorization; any other status just shows the title
        // as an error.
        if ((status == 330) || (status == 150)) {
            payments.reauthorize(null, null);
        } else {
            Display.showAlert("Ошибка", AlertType.ERROR, title);
        }
        return false;
    }

    public boolean onFailure(Cancelable reason, String title, RequestBuilder data) {
        if ((reason != null) && ("pay".equals(reason.getRequestName()))) {
            Command[] apc = null;
            int cmdId = -1;

            // With no reply, the title points to the report and the transaction id, plus details
            // if present, and the dialog gets OK and report commands under id 1100. Otherwise the
            // dialog keeps the title, has no commands and uses id -1.
            if (data.noReply) {
                title = new StringBuffer("Ответ от сервера не получен. Состояние данного платежа можно узнать в отчете\n (")
                        .append(data.transactionId).append(").").toString();
                if (data.details != null) {
                    title = new StringBuffer().append(title).append(data.details.toString()).toString();
                }
                apc = new Command[]{CommonCommands.okCommand, PaymentController.reportCommand};
                cmdId = 1100;
            }
            // The main screen is shown first so the dialog appears over it, and the dialog's
            // commands go to the controller.
            Display.show(payments.mainScreen);
            Display.showDialog(cmdId, "Pocket Purse",
                    AlertType.ERROR, title, apc,
                    payments);

        } else {
            Display.showAlert("Ошибка", AlertType.ERROR, title);
        }
        return false;
    }

    public boolean onTimeout(Cancelable reason, String title, RequestBuilder data) {
        if ((reason != null) && ("pay".equals(reason.getRequestName()))) {
            // A timed-out pay request takes the failure path and returns false, while other
            // timeouts return true.
            return onFailure(reason, title, data);
        } else {
            Display.showAlert("Ошибка", AlertType.ERROR, title);
            return true;
        }

    }
}
