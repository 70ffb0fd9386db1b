/*
 * Stand-in for Google Play services' LocationServices: the location API that a GoogleApiClient is
 * built with, the fused location provider (fixes of Android's GPS provider) and the location
 * settings check. Disconnecting a client drops the updates requested through it.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api() {
        @Override
        protected void onDisconnect(GoogleApiClient client) {
            FusedLocationApi.removeLocationUpdates(client);
        }
    };

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
