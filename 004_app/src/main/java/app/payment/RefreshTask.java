/*
 * Timer task that, on each run, hands the controller's access token to the user account.
 */
package app.payment;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private final PaymentController payments;

    RefreshTask(PaymentController payments) {
        this.payments = payments;
    }

    public void run() {
        UserAccount.getInstance().setAccessToken(PaymentController.accessTokenOf(payments));
    }
}
