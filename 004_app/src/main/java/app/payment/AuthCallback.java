/*
 * Wraps a caller's listener around a password-change request and the token request that can follow
 * it. After a successful pwd-change it shows the password screen, or, when the account was told to
 * invalidate tokens, asks UserAccount for a new OAuth token with itself as listener. A successful
 * oauth-token reply moves the account to step 4, saves it and asks the controller for a code.
 * Failures of pwd-change go to the wrapped listener, while any failure of the oauth-token request
 * goes through finishAuth.
 */
package app.payment;

import app.faq.Display;

final class AuthCallback implements ResponseListener {
    private final ResponseListener delegate;
    private final UserAccount account;

    public AuthCallback(UserAccount account, ResponseListener callback) {
        this.account = account;
        this.delegate = callback;
    }

    /**
     * Shared fallback for a failed token request: closes the dialog, resets the account to step 1,
     * persists that and reloads the controller.
     */
    private static void finishAuth() {
        Display.dismiss();
        UserAccount.getInstance().setStep(1);
        UserAccount.getInstance().getStorage().save();
        Main.controller.reload(null, null);
    }

    public boolean onSuccess(Cancelable cancelable, String stringError, RequestBuilder b, int responseCode) {
        if ("pwd-change".equals(cancelable.getRequestName())) {
            if (account.invalidateTokens) {
                // Passing this object routes the token reply back into onSuccess below.
                UserAccount.getInstance().confirmOAuthToken(this);
            } else {
                Display.show(Main.controller.passwordScreen);
            }
        }
        else if ("oauth-token".equals(cancelable.getRequestName())) {
            Display.dismiss();
            UserAccount.getInstance().setStep(4);
            UserAccount.getInstance().getStorage().save();
            Main.controller.requestCode(null, null);

        }
        return true;
    }

    public boolean onTimeout(Cancelable cancelable, String stringResult, RequestBuilder b) {
        if ("pwd-change".equals(cancelable.getRequestName())) {
            return delegate.onTimeout(cancelable, stringResult, b);
        } else if ("oauth-token".equals(cancelable.getRequestName())) {
            finishAuth();
        }
        return true;
    }

    public boolean onFailure(Cancelable cancelable, String stringError, RequestBuilder b) {
        if ("pwd-change".equals(cancelable.getRequestName())) {
            return delegate.onFailure(cancelable, stringError, b);
        } else if ("oauth-token".equals(cancelable.getRequestName())) {
            finishAuth();
        }
        return true;
    }

    public boolean onServerError(Cancelable cancelable, String stringStatus, int responseCode) {
        if ("pwd-change".equals(cancelable.getRequestName())) {
            return delegate.onServerError(cancelable, stringStatus, responseCode);
        } else if ("oauth-token".equals(cancelable.getRequestName())) {
            finishAuth();
        }
        return true;
    }
}
