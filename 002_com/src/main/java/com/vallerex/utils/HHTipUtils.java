package com.vallerex.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/** Shows the SDK screens' toasts and their one progress dialog. */
public final class HHTipUtils {
    private static final HHTipUtils INSTANCE = new HHTipUtils();
    private ProgressDialog progressDialog;

    private HHTipUtils() {
    }

    public static HHTipUtils getInstance() {
        return INSTANCE;
    }

    public void showToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void showProgressDialog(Context context, String msg) {
        showProgressDialog(context, msg, false);
    }

    public void showProgressDialog(Context context, String msg, boolean cancelable) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public boolean progressDialogIsShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
