/*
 * Answers false when the service is missing or no network is active, and otherwise whether the
 * active network reports itself connected; it does not test whether any server can be reached.
 */
package stn.akj.app.sama.staticmethod;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, from Android's ConnectivityManager.
 */
public class CheckInternetConection {

    public static boolean isInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
