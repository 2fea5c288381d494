/*
 * After a password change request succeeds, clears the user account's storage and shows a
 * confirmation. It then closes screens 88 and 101 if they are open. Every error callback shows the
 * reply title in an error alert.
 */
package app.payment;

import app.faq.Display;
import javax.microedition.lcdui.AlertType;

final class PasswordChangedHandler implements ResponseListener {
    public boolean onSuccess(Cancelable reason, String title, RequestBuilder data, int status) {
        UserAccount.getInstance().getStorage().clear();
        Display.showAlert("Pocket Purse", AlertType.INFO, "Пароль успешно изменен.");
        // The null check keeps close from being called when the screen is not open; find is then
        // called again to get the screen to close.
        if (Display.find(88) != null) {
            Display.close(Display.find(88));
        }
        if (Display.find(101) != null) {
            Display.close(Display.find(101));
        }
        return false;
    }

    public boolean onServerError(Cancelable reason, String title, int status) {
        Display.showAlert("Ошибка", AlertType.ERROR, title);
        return true;
    }

    public boolean onFailure(Cancelable reason, String title, RequestBuilder data) {
        Display.showAlert("Ошибка", AlertType.ERROR, title);
        return true;
    }

    public boolean onTimeout(Cancelable reason, String title, RequestBuilder data) {
        Display.showAlert("Ошибка", AlertType.ERROR, title);
        return true;
    }
}
