/*
 * Schedules one message code on its own Handler. handleMessage reads stopped and period, which
 * start and stop set on the same looper. Timer ids come from a process-wide counter, so the first
 * timer gets 1.
 */
package com.lemon.faceu.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calls its listener's onTick on the given looper: once after a delay (start(delay)), or after a
 * delay and then every period until stop (start(delay, period)). Starting again replaces the
 * running schedule.
 */
public class CountdownTimer extends Handler {

    public interface TimerListener {
        void onTick();
    }

    static final AtomicInteger nextTimerId = new AtomicInteger();

    static final int MSG_TICK = 1;

    final TimerListener listener;
    final int timerId;
    long period;
    boolean stopped = true;

    public CountdownTimer(Looper looper, TimerListener listener) {
        super(looper);
        this.listener = listener;
        this.timerId = nextTimerId.incrementAndGet();
    }

    public int getTimerId() {
        return timerId;
    }

    public void start(long delay) {
        start(delay, 0);
    }

    public void start(long delay, long period) {
        // Drops any pending tick first, so a second start replaces the schedule instead of adding
        // a second chain of ticks.
        removeMessages(MSG_TICK);
        this.period = period;
        stopped = false;
        sendEmptyMessageDelayed(MSG_TICK, delay);
    }

    public void stop() {
        removeMessages(MSG_TICK);
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void handleMessage(Message msg) {
        // Ignores other message codes, and ticks that arrive after stop.
        if (msg.what != MSG_TICK || stopped) {
            return;
        }
        // The next tick is queued before onTick runs, so a listener that calls stop inside onTick
        // removes it. For example, start(500) ticks once at 500 ms, while start(500, 1000) ticks
        // at 500, 1500, 2500 ms and so on.
        if (period > 0) {
            sendEmptyMessageDelayed(MSG_TICK, period);
        } else {
            stopped = true;
        }
        if (null != listener) {
            listener.onTick();
        }
    }
}
