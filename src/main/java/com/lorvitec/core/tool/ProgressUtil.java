package com.lorvitec.core.tool;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import com.lorvitec.core.Helper;
import com.lorvitec.core.R;

/**
 * One dialog is held statically for the whole process. Repeated show calls reuse it while it is
 * showing instead of stacking new dialogs.
 */
public class ProgressUtil {
    private static ProgressDialog progressDialog = null;
    private static ProgressBar progress = null;

    public ProgressUtil() {
    }

    public static void showProgressBar() {
        if (progress == null) ;

    }

    /**
     * True whenever a dialog is held, even if it is not currently showing.
     */
    public static boolean isShowingProgressDialog() {
        return progressDialog != null;
    }

    public static void showProgressDialog(Context context) {
        showProgressDialog(context, null);
    }

    /**
     * Failures while showing the dialog are logged, not thrown to the caller.
     */
    public static void showProgressDialog(Context context, DialogInterface.OnCancelListener onCancelListener) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(context, null, Helper.getString(R.string.processing), true);
            }

            progressDialog.setCancelable(true);
            if (onCancelListener != null) {
                progressDialog.setOnCancelListener(onCancelListener);
            }
            progressDialog.show();
        } catch (Exception e) {
            Helper.logE(e);
        }
    }

    /**
     * Posted to the main thread. The null check is repeated because the dialog may be hidden
     * before the runnable runs.
     */
    public static void setMessage(final String message) {
        if (progressDialog != null) {
            Helper.mainUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(message);
                    }
                }
            });

        }
    }

    /**
     * The reference is cleared only if the dialog is showing. A held dialog that is not showing,
     * such as one the user cancelled, is kept until the next show replaces it.
     */
    public static void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
