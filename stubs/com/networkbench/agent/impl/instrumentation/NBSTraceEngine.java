// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl.instrumentation.NBSTraceEngine:
// starts the trace of an activity; later calls are recorded under it.
package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.TraceLog;

public class NBSTraceEngine {
    public static void startTracing(String name) {
        TraceLog.begin(name);
    }
}
