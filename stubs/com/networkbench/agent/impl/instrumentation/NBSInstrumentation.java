// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl.instrumentation.NBSInstrumentation:
// hands back the connection it is given and records its URL in the trace.
package com.networkbench.agent.impl.instrumentation;

import com.networkbench.agent.impl.TraceLog;

import java.net.URLConnection;

public class NBSInstrumentation {
    public static URLConnection openConnection(URLConnection connection) {
        TraceLog.record("http.openConnection", String.valueOf(connection.getURL()));
        return connection;
    }
}
