package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check (a host service of the device, not served
 * here): the device is taken to have Play services.
 */
public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
