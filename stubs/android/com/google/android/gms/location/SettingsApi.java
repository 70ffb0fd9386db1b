/*
 * Stand-in for Google Play services' SettingsApi: the location settings check. It answers SUCCESS
 * when Android's GPS provider is on, and RESOLUTION_REQUIRED when it is off, with the system's
 * location settings screen as the resolution.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Status status;
        if (FusedLocationProviderApi.locationManager(client).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS, null);
        } else {
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        return new PendingResult<>(new LocationSettingsResult(status, new LocationSettingsStates()));
    }
}
