// Stand-in for Google Analytics' Tracker (not served): keeps the set fields and logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    public final String trackingId;
    public final Map<String, String> fields = new HashMap<>();
    public Map<String, String> lastHit;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        lastHit = hit;
        Log.d("Tracker", trackingId + " hit " + hit);
    }
}
