// Stand-in for the Toutiao usage-report SDK (AppLog) under its shrunk name com.f.a.a.c.a_2: reports
// one event with its JSON values. The stand-in queues the events in memory (the latest entries) and
// writes each to the debug log; nothing is sent.
package com.f.a.a.c;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayDeque;

public class a_2 {
    private static final String TAG = "AppLog";
    private static final int MAX_QUEUED = 512;
    private static final ArrayDeque<String> queue = new ArrayDeque<>();

    public static synchronized void o(String eventId, JSONObject values) {
        String entry = "event " + eventId + " " + values;
        if (queue.size() == MAX_QUEUED) {
            queue.removeFirst();
        }
        queue.addLast(entry);
        Log.d(TAG, entry);
    }
}
