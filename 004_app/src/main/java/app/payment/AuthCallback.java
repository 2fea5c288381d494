package app.payment;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import ui.Display;

final class AuthCallback implements ResponseListener {
    private final ResponseListener delegate;
    private final UserAccount account;

    public AuthCallback(UserAccount account, ResponseListener callback) {
        this.account = account;
        this.delegate = callback;
    }

    private static void finishAuth() {
        Display.dismiss();
        UserAccount.getInstance().setStep(1);
        UserAccount.getInstance().getStorage().save();
        Main.controller.reload((Display) null, (Command) null);
    }

    public boolean onResultCode(Cancelable cancelable, String stringError, RequestBuilder b, int responseCode) {
        if ("pwd-change".equals(cancelable.getRequestType())) {
            if (account.invalidateTokens) {
                UserAccount.getInstance().confirmOAuthToken(this);
            } else {
                Display.show((Displayable) Main.controller.passwordScreen);
            }
        }
        else if ("oauth-token".equals(cancelable.getRequestType())) {
            Display.dismiss();
            UserAccount.getInstance().setStep(4);
            UserAccount.getInstance().getStorage().save();
            Main.controller.requestCode((Display) null, (Command) null);

        }
        return true;
    }

    public boolean onSuccess(Cancelable cancelable, String stringResult, RequestBuilder b) {
        if ("pwd-change".equals(cancelable.getRequestType())) {
            return delegate.onSuccess(cancelable, stringResult, b);
        } else if ("oauth-token".equals(cancelable.getRequestType())) {
            finishAuth();
        }
        return true;
    }

    public boolean onFailure(Cancelable cancelable, String stringError, RequestBuilder b) {
        if ("pwd-change".equals(cancelable.getRequestType())) {
            return delegate.onFailure(cancelable, stringError, b);
        } else if ("oauth-token".equals(cancelable.getRequestType())) {
            finishAuth();
        }
        return true;
    }

    public boolean onStatus(Cancelable cancelable, String stringStatus, int responseCode) {
        if ("pwd-change".equals(cancelable.getRequestType())) {
            return delegate.onStatus(cancelable, stringStatus, responseCode);
        } else if ("oauth-token".equals(cancelable.getRequestType())) {
            finishAuth();
        }
        return true;
    }
}
