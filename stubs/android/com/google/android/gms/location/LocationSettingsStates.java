/*
 * Stand-in for Google Play services' LocationSettingsStates. The callers only keep it, so it
 * carries nothing.
 */
package com.google.android.gms.location;

public class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
