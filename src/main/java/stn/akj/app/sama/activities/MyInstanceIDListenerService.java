/*
 * Keeps the Firebase registration token in a static field: onTokenRefresh overwrites it when a new
 * token is issued, and getRefreshedToken fetches it lazily when empty.
 */
package stn.akj.app.sama.activities;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    private final String TAG = "MyInstanceIDListener";

    public static String refreshedToken = "";

    public static String getRefreshedToken() {
        try {
            // If the fetch throws or returns null, the stored value is returned unchanged or as
            // null.
            if (refreshedToken == null || refreshedToken.isEmpty()) {
                refreshedToken = FirebaseInstanceId.getInstance().getToken();
            }

            Log.d("MyInstanceIDListener", "Refreshed token: " + refreshedToken);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return refreshedToken;
    }

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
    }

}
