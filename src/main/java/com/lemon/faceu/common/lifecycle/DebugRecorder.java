package com.lemon.faceu.common.lifecycle;

import java.util.LinkedList;

/**
 * Keeps the last error lines the app recorded (failed log uploads and the like) for the
 * "//showerrorlog" command to show; the oldest line goes once MAX_LINES are held.
 */
public class DebugRecorder {

    static final int MAX_LINES = 100;

    private final LinkedList<String> lines = new LinkedList<>();

    public synchronized void record(String info) {
        lines.add(info);
        // One line is added per call, so removing one keeps the cap: the 101st record drops the
        // first.
        if (lines.size() > MAX_LINES) {
            lines.removeFirst();
        }
    }

    /** The recorded lines, oldest first, one a line; "" when none. */
    public synchronized String getErrorLog() {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append("\n");
        }
        return builder.toString();
    }
}
