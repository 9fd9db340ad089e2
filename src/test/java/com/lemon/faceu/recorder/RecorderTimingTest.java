package com.lemon.faceu.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recorder's frame-rate counter and the buffer pool its encoder drains. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTimingTest {

    @Test
    public void frameRateCountsOnlyTheMarkedTimeOncePerWindow() {
        FrameRateCounter counter = new FrameRateCounter(3);
        for (int i = 0; i < 3; i++) {
            counter.markStart();
            // Under Robolectric, SystemClock.sleep moves the simulated clock, so each frame lasts
            // exactly 20 ms.
            SystemClock.sleep(20);
            counter.markEnd();
            // Fps stays 0 until the third frame fills the window of 3. Then 3 frames over 3 × 20 =
            // 60 ms of marked time gives 50.
            assertEquals(i < 2 ? 0f : 50f, counter.getFps(), 0.001f);
            SystemClock.sleep(100); // time between frames does not count
        }
    }

    @Test
    public void fullPoolEvictsAQueuedBuffer() {
        // With these arguments, two queued buffers fill the pool.
        JitterBuffer pool = new JitterBuffer(4, 2, "test");
        assertNull(pool.pop());
        MediaBuffer first = pool.obtain();
        MediaBuffer second = pool.obtain();
        pool.push(first);
        pool.push(second);
        // the pool is full: the oldest queued buffer is taken back for the new data
        assertSame(first, pool.obtain());
        assertSame(second, pool.pop());
        assertNull(pool.pop());
        pool.recycle(second);
        assertSame(second, pool.obtain());
    }
}
