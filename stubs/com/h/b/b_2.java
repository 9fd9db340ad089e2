// Stand-in for the usage-report SDK under its shrunk name com.h.b.b_2 (the analytics agent: events,
// timed events, pages and activity sessions, sent to the SDK's servers). It is also the one usage
// event of com.analytics.event.ProcessHelper.onEvent, whose callers are pointed at ag. This stand-in
// queues what it is given in memory (the latest entries) and writes each to the debug log; nothing
// is sent.
package com.h.b;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class b_2 {
    private static final String TAG = "UsageReport";
    private static final int MAX_QUEUED = 512;
    private static final ArrayDeque<String> queue = new ArrayDeque<>();
    private static final Map<String, Long> pageStarts = new HashMap<>();
    private static final Map<String, Long> sessionStarts = new HashMap<>();
    private static b_3 config;
    private static boolean flagH;
    private static boolean flagI;

    /** The scenario the SDK is started for. */
    public enum a_2 {
        E_UM_NORMAL
    }

    /** The start settings: context, app key, channel, scenario and whether crashes are caught. */
    public static class b_3 {
        final Context context;
        final String appKey;
        final String channel;
        final a_2 scenario;
        final boolean catchCrash;

        public b_3(Context context, String appKey, String channel, a_2 scenario, boolean catchCrash) {
            this.context = context;
            this.appKey = appKey;
            this.channel = channel;
            this.scenario = scenario;
            this.catchCrash = catchCrash;
        }
    }

    /** Starts the SDK with its settings. */
    public static synchronized void a(b_3 settings) {
        config = settings;
        queue("start appKey=" + settings.appKey + " channel=" + settings.channel + " " + settings.scenario);
    }

    /** Two switches the app sets once after the start; kept, they change nothing here. */
    public static synchronized void fH(boolean on) {
        flagH = on;
    }

    public static synchronized void fI(boolean on) {
        flagI = on;
    }

    /** Reports one usage event. */
    public static void ag(Context context, String eventId) {
        queue("event " + eventId);
    }

    /** Reports one usage event with its values. */
    public static void d(Context context, String eventId, Map<String, String> values) {
        queue("event " + eventId + " " + values);
    }

    /** Reports one usage event with its values and a duration. */
    public static void a(Context context, String eventId, Map<String, String> values, int duration) {
        queue("event " + eventId + " " + values + " du=" + duration);
    }

    public static synchronized void onPageStart(String page) {
        pageStarts.put(page, System.currentTimeMillis());
    }

    /** Reports the page with how long it was shown; an end without a start reports nothing. */
    public static synchronized void onPageEnd(String page) {
        Long start = pageStarts.remove(page);
        if (start != null) {
            queue("page " + page + " " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    public static synchronized void onResume(Context context) {
        sessionStarts.put(context.getClass().getName(), System.currentTimeMillis());
    }

    /** Reports the activity with how long it was resumed; a pause without a resume reports nothing. */
    public static synchronized void onPause(Context context) {
        String name = context.getClass().getName();
        Long start = sessionStarts.remove(name);
        if (start != null) {
            queue("session " + name + " " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /** The app is about to kill its process: ends the open pages and sessions. */
    public static synchronized void eq(Context context) {
        for (String page : new java.util.ArrayList<>(pageStarts.keySet())) {
            onPageEnd(page);
        }
        for (String name : new java.util.ArrayList<>(sessionStarts.keySet())) {
            queue("session " + name + " " + (System.currentTimeMillis() - sessionStarts.remove(name)) + "ms");
        }
    }

    private static synchronized void queue(String entry) {
        if (queue.size() == MAX_QUEUED) {
            queue.removeFirst();
        }
        queue.addLast(entry);
        Log.d(TAG, entry);
    }
}
