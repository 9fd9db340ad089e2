// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl.api.v2.TraceFieldInterface:
// the marker that the agent's build plugin put on traced activities.
package com.networkbench.agent.impl.api.v2;

public interface TraceFieldInterface {
}
