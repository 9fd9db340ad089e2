// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation:
// parses and prints JSON objects with org.json and records each call, with its time, in the trace.
package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.TraceLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NBSJSONObjectInstrumentation {
    public static JSONObject init(String json) throws JSONException {
        long start = System.nanoTime();
        JSONObject object = new JSONObject(json);
        TraceLog.record("json.init", "JSONObject", start);
        return object;
    }

    public static String toString(JSONObject object) {
        long start = System.nanoTime();
        String text = object.toString();
        TraceLog.record("json.toString", "JSONObject", start);
        return text;
    }
}
