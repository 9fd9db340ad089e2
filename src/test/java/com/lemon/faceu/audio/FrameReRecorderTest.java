/*
 * Robolectric test that FrameReRecorder destroys the filter group it was given once per
 * start-and-stop cycle, counting onDestroy calls on a NestedFilterGroup subclass.
 */
package com.lemon.faceu.audio;

import static org.junit.Assert.assertEquals;

import com.lemon.faceu.openglfilter.gpuimage.multisection.NestedFilterGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The re-recorder can be started again, and each run still holds the user's filter. */
@RunWith(RobolectricTestRunner.class)
public class FrameReRecorderTest {

    @Test
    public void eachRunReleasesTheUserFilter() {
        // A one-element array, because the anonymous class can capture only effectively final
        // locals but must still change the count.
        final int[] destroyed = {0};
        NestedFilterGroup userFilter = new NestedFilterGroup() {
            @Override
            public void onDestroy() {
                destroyed[0]++;
                super.onDestroy();
            }
        };
        FrameReRecorder recorder = new FrameReRecorder("/no/such/clip.mp4", userFilter, 1, null,
                0, 10000000, 0, 0, "/no/such/out.mp4", false);
        recorder.start();
        recorder.stop();
        recorder.start();
        recorder.stop();
        // Two cycles, two destroys: one per run, not one in all.
        assertEquals(2, destroyed[0]);
    }
}
