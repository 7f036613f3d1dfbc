// Stand-in for Google Analytics' Tracker: keeps the screen name and the last hit in memory only.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;
    private Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        copy.put("tracking_id", trackingId);
        if (screenName != null) copy.put("screen", screenName);
        lastHit = copy;
    }
}
