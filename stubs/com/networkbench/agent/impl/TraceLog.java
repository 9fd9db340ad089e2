// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl: the agent that traced
// activities, clicks, SQL, JSON and bitmap calls and sent them to Tingyun's servers. This stand-in
// keeps the traces in memory (the latest entries) and writes each to the verbose log.
package com.networkbench.agent.impl;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** The trace store shared by the stand-in's instrumentation classes. */
public final class TraceLog {
    private static final String TAG = "NBSAgent";
    private static final int MAX_ENTRIES = 512;
    private static final ArrayDeque<String> entries = new ArrayDeque<>();
    private static String currentTrace = "";

    private TraceLog() {
    }

    /** Starts a new trace named after what is traced (an activity's class name). */
    public static synchronized void begin(String name) {
        currentTrace = name == null ? "" : name;
        add("trace " + currentTrace);
    }

    /** Records one traced call with how long it took. */
    public static void record(String kind, String detail, long startNanos) {
        add(kind + " " + detail + " " + (System.nanoTime() - startNanos) / 1000L + "us");
    }

    public static void record(String kind, String detail) {
        add(kind + " " + detail);
    }

    private static synchronized void add(String entry) {
        String line = currentTrace + ": " + entry;
        if (entries.size() == MAX_ENTRIES) {
            entries.removeFirst();
        }
        entries.addLast(line);
        Log.v(TAG, line);
    }

    /** The entries recorded so far, oldest first. */
    public static synchronized List<String> entries() {
        return new ArrayList<>(entries);
    }
}
