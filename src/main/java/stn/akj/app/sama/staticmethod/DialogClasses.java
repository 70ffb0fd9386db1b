package stn.akj.app.sama.staticmethod;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import stn.akj.app.sama.R;

/**
 * The alerts that many screens share. Each one has a single button that closes it.
 */
public class DialogClasses {

    public static void showDialog1(String message, String title, String button, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Tells the user that there is no internet connection.
     */
    public static void showDialogInternetAlert(Activity activity) {
        showDialog1(activity.getString(R.string.app_noConnection), activity.getString(R.string.app_name),
                activity.getString(R.string.btn_ok), activity);
    }

    /**
     * Used by the sign-up's address step; it shows the same alert as showDialogInternetAlert.
     */
    public static void showDialogInternetAlert2(Activity activity) {
        showDialogInternetAlert(activity);
    }

    /**
     * Shown when the server answers "active": false. The server's message is shown when there is
     * one, otherwise a fixed text that says the account is deactivated.
     */
    public static void showDialogDeactivate(Activity activity, String message) {
        if (message == null || message.trim().isEmpty()) {
            message = activity.getString(R.string.msg_account_deactivated);
        }
        showDialog1(message, activity.getString(R.string.app_name), activity.getString(R.string.btn_ok), activity);
    }
}
