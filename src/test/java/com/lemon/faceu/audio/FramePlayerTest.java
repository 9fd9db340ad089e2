/*
 * Robolectric tests of FramePlayer. Each builds a player from a path, a requested width and
 * height, and separate audio and video FrameRender implementations. Results come back on the
 * player's own thread, so each test waits on a CountDownLatch for up to 30 seconds, passes values
 * across through atomics, and destroys the player at the end.
 */
package com.lemon.faceu.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.common.media.FrameLoaderException;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.TrackInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The music player reports a file it cannot play through its listener, on its own thread. */
@RunWith(RobolectricTestRunner.class)
public class FramePlayerTest {

    @Test
    public void missingFileEndsInAnError() throws Exception {
        final CountDownLatch failed = new CountDownLatch(1);
        final AtomicReference<Throwable> error = new AtomicReference<>();
        FrameRender audio = new FrameRender() {
            // Accepts only non-video tracks, fitting its place as the fourth constructor argument;
            // the second test passes its video render fifth.
            public boolean accepts(TrackInfo track) { return !track.isVideoType; }
            public void configure(TrackInfo track) { }
            public void renderFrame(FrameInfo frame, long pts) { }
            public void reset() { }
            public void stop() { }
        };
        // -1 for width and height, and a path that does not exist, so preparing must end in
        // onError rather than playback.
        FramePlayer player = new FramePlayer("/no/such/song.mp3", -1, -1, audio, null);
        player.setListener(new FramePlayer.PlayerListener() {
            public void onPlaying() { }
            public void onPaused() { }
            public void onBuffering() { }
            public void onCompleted() { }
            public void onVideoSize(int width, int height) { }
            // Stores the error before counting down, so the test thread sees it once await
            // returns.
            public void onError(Throwable e) { error.set(e); failed.countDown(); }
            public boolean onHardwareDecodeError(FrameLoaderException e) { return false; }
        });
        player.prepare();
        // false here means no error was reported within 30 seconds.
        assertTrue(failed.await(30, TimeUnit.SECONDS));
        assertNotNull(error.get());
        System.out.println("player error: " + error.get());
        player.destroy();
    }

    @Test
    public void firstFrameComesAtTheAskedSize() throws Exception {
        final CountDownLatch shown = new CountDownLatch(1);
        final AtomicInteger shownWidth = new AtomicInteger();
        FrameRender video = new FrameRender() {
            public boolean accepts(TrackInfo track) { return track.isVideoType; }
            public void configure(TrackInfo track) { }
            // Records a frame's width; the latch opens on the first frame rendered.
            public void renderFrame(FrameInfo frame, long pts) { shownWidth.set(frame.width); shown.countDown(); }
            public void reset() { }
            public void stop() { }
        };
        // The clip is 16x16; the player asks for half of it.
        FramePlayer player = new FramePlayer(new File("src/main/res/raw/qrcode_help.mp4").getAbsolutePath(), 8, 8, null, video);
        player.prepare();
        assertTrue(shown.await(30, TimeUnit.SECONDS));
        // 8 is half the clip's 16-pixel width, so frames must arrive at the requested size rather
        // than the file's own.
        assertEquals(8, shownWidth.get());
        player.destroy();
    }
}
