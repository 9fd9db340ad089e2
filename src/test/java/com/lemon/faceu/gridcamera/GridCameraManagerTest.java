/*
 * Drives one GridCameraManager picture session on a preset grid and checks that the composed
 * bitmap reaches the callback even when the session is finished before any cell is shot and all
 * four pictures arrive afterwards.
 */
package com.lemon.faceu.gridcamera;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** One grid photo session: cells are shot one by one and put together once all are saved. */
@RunWith(RobolectricTestRunner.class)
public class GridCameraManagerTest {

    @Test
    public void finishingBeforeAllCellsAreShotStillTakesTheRestAndComposes() throws Exception {
        GridCameraManager grid = new GridCameraManager();
        grid.setGridStruct(GridPresets.getPreset(9));  // four square cells
        // A one-element array lets the anonymous callback store the result where the test method
        // can still read it.
        final Bitmap[] composed = new Bitmap[1];
        grid.setCallback(new GridCameraManager.GridCameraCallback() {
            public void onComposeStart() { }
            public void onComposeUpdate() { }
            public void onPicComposed(Bitmap result) { composed[0] = result; }
            public void onPicFailed() { }
            public void onVideoComposed(String result) { }
            public void onVideoFailed() { }
        });

        // Finishing here, before any addPicture, is the case under test: the test passes only if
        // the four later pictures are still taken in and composed.
        grid.finishPictureSession();  // nothing shot yet
        for (int i = 0; i < 4; i++) {
            grid.addPicture(Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888), "");
        }
        // The loop sleeps 50 ms and then runs queued main-thread work, up to 300 rounds (about 15
        // s), and stops as soon as onPicComposed has filled the slot.
        for (int i = 0; i < 300 && composed[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(composed[0]);
    }
}
