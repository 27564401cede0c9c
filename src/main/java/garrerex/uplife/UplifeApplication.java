/*
 * Caches analytics trackers in the application object, one per enum value, each made on its first
 * request.
 */
package garrerex.uplife;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: holds one analytics Tracker per TrackerName, made on first use.
 */
public class UplifeApplication extends Application {

    private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * Synchronized, so two threads asking at once cannot make two trackers for one key; every key
     * gets a tracker for the same property id.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}
