// Stand-in for Tingyun's (NBS) APM agent entry point, com.networkbench.agent.impl.NBSAppAgent:
// the user data attached to crash reports is kept here and recorded in the trace.
package com.networkbench.agent.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NBSAppAgent {
    private static final Map<String, String> userCrashMessages = new ConcurrentHashMap<>();

    /** Attaches a key and value to later crash reports; a null value removes the key. */
    public static void setUserCrashMessage(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            userCrashMessages.remove(key);
        } else {
            userCrashMessages.put(key, value);
        }
        TraceLog.record("crashMessage", key + "=" + value);
    }
}
