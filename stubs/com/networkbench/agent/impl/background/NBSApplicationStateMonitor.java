// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl.background.NBSApplicationStateMonitor:
// counts started activities to tell foreground from background, and records each change in the trace.
package com.networkbench.agent.impl.background;

import com.networkbench.agent.impl.TraceLog;

public class NBSApplicationStateMonitor {
    private static final NBSApplicationStateMonitor instance = new NBSApplicationStateMonitor();
    private int startedActivities = 0;

    public static NBSApplicationStateMonitor getInstance() {
        return instance;
    }

    public synchronized void activityStarted(String name) {
        startedActivities++;
        TraceLog.record("activityStarted", name);
        if (startedActivities == 1) {
            TraceLog.record("foreground", name);
        }
    }

    /** A stop without a start is ignored, so the count never goes below zero. */
    public synchronized void activityStopped(String name) {
        if (startedActivities == 0) {
            return;
        }
        startedActivities--;
        TraceLog.record("activityStopped", name);
        if (startedActivities == 0) {
            TraceLog.record("background", name);
        }
    }
}
