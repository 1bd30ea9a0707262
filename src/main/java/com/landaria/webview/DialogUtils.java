package com.landaria.webview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtils {

    /**
     * Show loading dialog
     */
    public static ProgressDialog showLoadingDialog(Context context, String message) {
        // The dialog is returned, for the caller to pass to hideLoadingDialog.
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Set the ProgressDialog to indeterminate mode, which displays an infinite animation
        progressDialog.setIndeterminate(true);
        // Set the ProgressDialog to be non-cancelable
        progressDialog.setCancelable(false);

        progressDialog.show();
        return progressDialog;
    }

    /**
     * Hide loading dialog
     */
    public static void hideLoadingDialog(ProgressDialog progressDialog) {
        // Dismissing only while showing avoids errors from dismissing a dialog that is already
        // closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Show error dialog
     */
    public static void showErrorDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Show alert dialog
     */
    public static void showAlertLoading(Context context, String title, String message) {
        // This dialog has no buttons; it closes through its default cancel behavior.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alert;
        builder.setTitle(title).setMessage(message);

        alert = builder.create();
        alert.show();


    }

}
