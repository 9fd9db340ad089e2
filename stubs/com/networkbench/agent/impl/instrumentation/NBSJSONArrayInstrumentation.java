// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation:
// parses JSON arrays with org.json and records each call, with its time, in the trace.
package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.TraceLog;

import org.json.JSONArray;
import org.json.JSONException;

public class NBSJSONArrayInstrumentation {
    public static JSONArray init(String json) throws JSONException {
        long start = System.nanoTime();
        JSONArray array = new JSONArray(json);
        TraceLog.record("json.init", "JSONArray", start);
        return array;
    }
}
