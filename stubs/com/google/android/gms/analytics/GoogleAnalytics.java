package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics of Play services (a host service of the device, not served here):
 * it makes the trackers whose hits are logged.
 */
public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
