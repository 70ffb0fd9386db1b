/*
 * Stand-in for Google Play services' Status: a status code and, when the user can fix the cause, the
 * screen that fixes it (here the system's location settings). startResolutionForResult opens that
 * screen for a result; its answer comes back to the activity's onActivityResult.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class Status {

    private final int statusCode;
    private final Intent resolution;

    /**
     * @param resolution the screen that fixes the cause, or null if there is none
     */
    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startActivityForResult(resolution, requestCode);
        }
    }
}
