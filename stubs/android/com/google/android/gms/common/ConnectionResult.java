/*
 * Stand-in for Google Play services' ConnectionResult: the outcome of a Play services check or of
 * a client connection. Only SUCCESS ever happens here.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
