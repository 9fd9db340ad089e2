/*
 * Drives CountdownTimer on Robolectric's main looper, advancing its clock with idleFor instead of
 * sleeping. A repeating start must tick once per period until stop. A one-shot start must tick
 * once after its delay and then report itself stopped.
 */
package com.lemon.faceu.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** start(delay) ticks once; start(delay, period) ticks every period until stop. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {

    static CountdownTimer counting(final AtomicInteger ticks) {
        return new CountdownTimer(Looper.getMainLooper(), new CountdownTimer.TimerListener() {
            @Override
            public void onTick() {
                ticks.incrementAndGet();
            }
        });
    }

    @Test
    public void repeatingTimerTicksEachPeriodUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        CountdownTimer timer = counting(ticks);
        timer.start(0, 500);
        // With delay 0 and period 500, ticks fall at 0, 500 and 1000 ms, so 1200 ms of idling
        // gives 3. The next one, due at 1500, would come only after stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(3, ticks.get());

        timer.stop();
        assertTrue(timer.isStopped());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks.get());
    }

    @Test
    public void oneShotTimerTicksOnceAfterTheDelay() {
        AtomicInteger ticks = new AtomicInteger();
        CountdownTimer timer = counting(ticks);
        timer.start(1000);
        assertFalse(timer.isStopped());
        // 999 ms is one short of the 1000 ms delay, so there is no tick yet. The further 5000 ms
        // shows it fires exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, ticks.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(1, ticks.get());
        assertTrue(timer.isStopped());
    }
}
