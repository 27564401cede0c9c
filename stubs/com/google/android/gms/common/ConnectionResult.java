package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (a host service of the device, not served
 * here): only the result code that the app compares with.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
