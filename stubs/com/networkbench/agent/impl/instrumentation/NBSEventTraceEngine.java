// Stand-in for Tingyun's (NBS) APM agent, com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine:
// records clicks (with how long the handler took) and activity create/resume events in the trace.
package com.networkbench.agent.impl.instrumentation;

import android.view.View;

import com.networkbench.agent.impl.TraceLog;

import java.util.ArrayDeque;

public class NBSEventTraceEngine {
    private static final ThreadLocal<ArrayDeque<Object[]>> openEvents = new ThreadLocal<ArrayDeque<Object[]>>() {
        @Override
        protected ArrayDeque<Object[]> initialValue() {
            return new ArrayDeque<>();
        }
    };

    public static void onClickEventEnter(View view, Object target) {
        enter("click", describe(view, target));
    }

    public static void onClickEventExit() {
        exit();
    }

    public static void onItemClickEnter(View view, int position, Object target) {
        enter("itemClick", describe(view, target) + " position=" + position);
    }

    public static void onItemClickExit() {
        exit();
    }

    public static void onPostCreateEvent(String name) {
        TraceLog.record("postCreate", name);
    }

    public static void onPostResumeEvent(String name) {
        TraceLog.record("postResume", name);
    }

    private static void enter(String kind, String detail) {
        openEvents.get().push(new Object[]{kind, detail, System.nanoTime()});
    }

    /** Records the innermost open event; an exit without an enter records nothing. */
    private static void exit() {
        Object[] event = openEvents.get().poll();
        if (event != null) {
            TraceLog.record((String) event[0], (String) event[1], (Long) event[2]);
        }
    }

    private static String describe(View view, Object target) {
        String viewName = view == null ? "null" : view.getClass().getName() + "#" + view.getId();
        return viewName + " in " + (target == null ? "null" : target.getClass().getName());
    }
}
