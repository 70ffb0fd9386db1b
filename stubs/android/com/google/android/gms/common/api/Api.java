/*
 * Stand-in for Google Play services' Api: an API that a GoogleApiClient is built with
 * (LocationServices.API). The client tells it when it disconnects, so that the API can drop what
 * was requested through that client.
 */
package com.google.android.gms.common.api;

public class Api {

    /**
     * Called when a client built with this API disconnects.
     */
    protected void onDisconnect(GoogleApiClient client) {
    }
}
