// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl.instrumentation.NBSInstrumented:
// the annotation that marks classes whose calls the agent's build plugin rewrote.
package com.networkbench.agent.impl.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NBSInstrumented {
}
