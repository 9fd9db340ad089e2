package com.lemon.faceu.audio;

import static org.junit.Assert.assertEquals;

import com.lemon.faceu.plugin.camera.device.CameraRenderer;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.TrackInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** A decoded video reaches the camera preview at no more than the render's frame rate. */
public class CameraFrameRenderTest {

    @Test
    public void framesFasterThanTheRateAreSkipped() {
        final List<String> sink = new ArrayList<>();
        // The renderer records what reaches it, in order, so the sink can be compared as one
        // string.
        CameraFrameRender render = new CameraFrameRender(new CameraRenderer() {
            public void setParameter(String key, String extra) { sink.add(key + "=" + extra); }
            public void pushFrame(byte[] frame, int size, int width, int height) { sink.add("frame " + size); }
        }, 20); // one frame every 50 ms
        TrackInfo track = new TrackInfo();
        track.isVideoType = true;
        track.videoRotaion = 90;
        // The track's rotation is passed once, as a parameter, before any frame.
        render.configure(track);
        FrameInfo frame = new FrameInfo();
        frame.data = new byte[4];
        frame.len = 4;
        long[] ptsUs = {0, 20000, 49000, 50000, 120000, 30000};
        for (long pts : ptsUs) {
            render.renderFrame(frame, pts);
        }
        // 0 passes, 20 and 49 ms are too soon, 50 and 120 ms pass, a seek back to 30 ms passes
        assertEquals("[key_image_rotation_degree=90, frame 4, frame 4, frame 4, frame 4]", sink.toString());
    }
}
