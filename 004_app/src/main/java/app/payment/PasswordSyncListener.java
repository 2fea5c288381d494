package app.payment;

import app.faq.CommandListener;
import app.faq.Widget;

/** Once the user has seen that the password changed elsewhere, the change counts as known. */
final class PasswordSyncListener implements CommandListener {
    public void onCommand(Widget source, short event) {
        AppSettings.getInstance().confirmPassword = AppSettings.getInstance().password;
    }
}
