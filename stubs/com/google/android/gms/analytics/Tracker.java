// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker, Play services):
// send records each hit (the latest ones) and writes it to the debug log. Nothing is sent to Google.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final int MAX_HITS = 256;
    private final String trackingId;
    private final ArrayDeque<Map<String, String>> hits = new ArrayDeque<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> params) {
        if (hits.size() == MAX_HITS) {
            hits.removeFirst();
        }
        hits.addLast(new HashMap<>(params));
        Log.d("GoogleAnalytics", trackingId + " " + params);
    }
}
