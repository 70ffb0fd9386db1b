/*
 * Stand-in for the Google Maps UiSettings. No map controls are drawn, so there is nothing to set.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
