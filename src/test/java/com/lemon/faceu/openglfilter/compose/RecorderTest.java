/*
 * Exercises the recorders against a temporary folder. The GifRecorder gets its GL renderer swapped
 * for one that logs each frame timestamp. The MovieRecorder is simply started and stopped. A
 * constructor given a folder that does not exist must throw IOException. drawFrame returns null
 * for a dropped frame or one after stop, and non-null for a frame passed on to the renderer.
 */
package com.lemon.faceu.openglfilter.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.render.GlRenderer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

/** Recorders: start, frames handed to the encoder, stop, and a file that cannot be written. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * A fresh output folder for each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gifRecorderKeepsTheFirstFramesThenOneAnInterval() throws Exception {
        GifRecorder recorder = new GifRecorder(new File(tmp.getRoot(), "a.mp4"), 640, 480, Rotation.ROTATION_90);
        final List<Long> drawn = new ArrayList<>();
        recorder.glRenderer = new GlRenderer() {
            @Override
            public Semaphore drawFrame(int textureId, long timestampNs, FloatBuffer v, FloatBuffer t) {
                drawn.add(timestampNs);
                return new Semaphore(1);
            }
        };
        recorder.start();
        // Timestamps are in nanoseconds; one millisecond is 1,000,000 ns.
        long ms = 1000000L;
        // Frames at 0 and 10 ms are kept and 20 ms is dropped. The 220 ms frame, passed with true,
        // is kept. So three of four calls reach the renderer, stamped 100, 200 and 300 ms.
        assertNotNull(recorder.drawFrame(1, 0, false));
        assertNotNull(recorder.drawFrame(1, 10 * ms, false));
        assertNull(recorder.drawFrame(1, 20 * ms, false));
        assertNotNull(recorder.drawFrame(1, 220 * ms, true));
        // kept frames are stamped 100 ms apart, whatever their capture time
        assertEquals(Arrays.asList(100 * ms, 200 * ms, 300 * ms), drawn);
        // A second stop is accepted, and a frame after stop returns null.
        recorder.stop();
        recorder.stop();
        assertNull(recorder.drawFrame(1, 900 * ms, false));
    }

    @Test
    public void movieRecorderStartsAndStopsWithItsOwnAudio() throws Exception {
        File out = new File(tmp.getRoot(), "b.mp4");
        // Only checks that start and stop run with these arguments and that drawFrame afterwards
        // returns null.
        MovieRecorder recorder = new MovieRecorder(out, 640, 480, 720, 1280, Rotation.ROTATION_90, 30, null, false, 1);
        recorder.start();
        recorder.stop();
        assertNull(recorder.drawFrame(1, 0, false));
    }

    @Test
    public void recorderOnAnUnwritableFileFails() throws Exception {
        File out = new File(tmp.getRoot(), "missing/dir/c.mp4");
        // The missing parent folders are not created for the recorder, so constructing it must
        // throw IOException.
        try {
            new GifRecorder(out, 640, 480, Rotation.NORMAL);
            fail();
        } catch (IOException expected) {
        }
    }
}
