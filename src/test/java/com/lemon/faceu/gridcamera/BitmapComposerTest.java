/*
 * Writes four blank 360 px square PNG shots to a temporary folder, hands their paths and a grid
 * preset to BitmapComposer, and waits for the callback to deliver a bitmap before checking that
 * the composed picture is 1440 by 1440. Between polls the test idles the Robolectric main looper,
 * so any result posted there gets delivered.
 */
package com.lemon.faceu.gridcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The grid camera's shots are put together into one picture at the standard size. */
@RunWith(RobolectricTestRunner.class)
public class BitmapComposerTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so the shot files never
     * outlive the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fourSquareShotsMakeOneLargePicture() throws Exception {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            File file = folder.newFile("shot" + i + ".png");
            Bitmap shot = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
            FileOutputStream out = new FileOutputStream(file);
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            paths.add(file.getAbsolutePath());
        }
        // The anonymous callback can only capture effectively final locals, so a one-element array
        // holds the bitmap it receives.
        final Bitmap[] result = new Bitmap[1];
        // 1:1 in four cells: square cells are scaled to the 1440 px standard
        new BitmapComposer(GridPresets.getPreset(9), paths, new BitmapComposer.ComposeCallback() {
            public void onSuccess(Bitmap bitmap) { result[0] = bitmap; }
            public void onFailed() { }
        }).start();
        // Polls at most 600 times at 50 ms, about 30 seconds. onFailed records nothing, so a
        // failed composition also ends as a null result that fails the assertNotNull below.
        for (int i = 0; i < 600 && result[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(result[0]);
        assertEquals(1440, result[0].getWidth());
        assertEquals(1440, result[0].getHeight());
    }
}
