/*
 * Robolectric test of FrameLoader over a fake media source: ShadowMediaExtractor is given one
 * 160x120 AVC video track for a path, and once initialised the loader must report that track's
 * type and width.
 */
package com.lemon.faceu.common.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.lemon.faceu.sdk.media.TrackInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The hardware frame loader opens the file it is made for and reads its tracks. */
@RunWith(RobolectricTestRunner.class)
public class FrameLoaderTest {

    @Test
    public void initReadsTheVideoTrackOfItsFile() throws Exception {
        String path = "/sdcard/DCIM/clip.mp4";
        // Registers the track under the same path the loader opens, so no real file is needed; the
        // empty byte array gives the track no sample data.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 160, 120), new byte[0]);
        FrameLoader loader = new FrameLoader(path);
        loader.init();
        TrackInfo video = loader.getTrackInfo(loader.getTrackIndices()[0]);
        assertTrue(video.isVideoType);
        assertEquals(160, video.videoWidth);
        // Pairs with init to release what the loader opened.
        loader.uninit();
    }
}
