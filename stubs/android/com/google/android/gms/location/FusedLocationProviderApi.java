/*
 * Stand-in for Google Play services' FusedLocationProviderApi. The fixes are those of Android's own
 * LocationManager, GPS provider (a device, or a test through Robolectric's ShadowLocationManager):
 * requestLocationUpdates registers with it on the main looper and hands each fix to the listener;
 * getLastLocation answers its last known GPS fix, or null.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final class Registration {
        final GoogleApiClient client;
        final android.location.LocationListener forward;

        Registration(GoogleApiClient client, android.location.LocationListener forward) {
            this.client = client;
            this.forward = forward;
        }
    }

    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * A listener that is already registered is registered again with the new request.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        Registration previous = registrations.remove(listener);
        if (previous != null) {
            locationManager(previous.client).removeUpdates(previous.forward);
        }
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, 0f, forward, Looper.getMainLooper());
        registrations.put(listener, new Registration(client, forward));
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Drops every update requested through the client (it has disconnected).
     */
    void removeLocationUpdates(GoogleApiClient client) {
        Iterator<Registration> it = registrations.values().iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.client == client) {
                locationManager(client).removeUpdates(registration.forward);
                it.remove();
            }
        }
    }

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
