// Stand-in for the Toutiao usage-report SDK (AppLog) under its shrunk name com.f.a.a.b.b_2: its
// start, the header sent with each event, and activity sessions. The stand-in keeps the settings
// and headers, writes sessions to the debug log, and opens the local A/B settings store
// (com.f.a.a.b.a_2) on the context it is started with; nothing is sent.
package com.f.a.a.b;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    private static final String TAG = "AppLog";
    private static final Map<String, Object> headers = new HashMap<>();
    private static final Map<String, Long> sessionStarts = new HashMap<>();
    private static String channel;
    private static int appId;
    private static boolean flagF;

    /** Starts the SDK with the app's channel and id. */
    public static synchronized void a(Context context, com.f.a.a.a_2 settings) {
        channel = settings.WE();
        appId = settings.agt();
        a_2.init(context);
        Log.d(TAG, "start channel=" + channel + " aid=" + appId);
    }

    /** Sets the header fields sent with every event; a later call replaces given keys. */
    public static synchronized void q(Map<String, Object> fields) {
        headers.putAll(fields);
    }

    /** A switch the app sets once after the start; kept, it changes nothing here. */
    public static synchronized void fF(boolean on) {
        flagF = on;
    }

    public static synchronized void onResume(Context context) {
        sessionStarts.put(context.getClass().getName(), System.currentTimeMillis());
    }

    /** Writes the activity with how long it was resumed; a pause without a resume writes nothing. */
    public static synchronized void onPause(Context context) {
        String name = context.getClass().getName();
        Long start = sessionStarts.remove(name);
        if (start != null) {
            Log.d(TAG, "session " + name + " " + (System.currentTimeMillis() - start) + "ms");
        }
    }
}
