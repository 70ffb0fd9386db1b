/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service. There are no
 * Google servers to push messages here; the host (a test) delivers a message by calling
 * onMessageReceived on the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
