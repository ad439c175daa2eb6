// Stand-in for Google Analytics' Tracker: each hit is written to the log under the tag "GAv4",
// with the screen name set last. Nothing leaves the machine.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.d("GAv4", trackingId + " advertising id collection " + enabled);
    }

    public void send(Map<String, String> hit) {
        Log.d("GAv4", trackingId + " screen=" + screenName + " " + hit);
    }
}
