package stn.akj.app.sama.staticmethod;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a message to the user as a toast.
 */
public class MyCustomeToast {

    /**
     * The message is often the server's "message", which can be missing: a null message shows
     * nothing, since a toast without text cannot be shown.
     */
    public static void showToast(Context context, String message) {
        if (message == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
