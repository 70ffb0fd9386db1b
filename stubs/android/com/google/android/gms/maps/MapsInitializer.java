/*
 * Stand-in for the Google Maps MapsInitializer. There is no maps library to load, so there is
 * nothing to initialise.
 */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
