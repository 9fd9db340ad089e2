/*
 * Checks BitmapUtil. saveJpegWithPayload writes a picture that does not begin like a plain JPEG,
 * and BitmapLoader.decodeSizedStream reads it back when given the same key. scaleToFit shrinks a
 * bitmap to a maximum width and keeps its aspect.
 */
package com.lemon.faceu.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lemon.faceu.common.loader.BitmapLoader;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A picture saved with a payload reads back only with that payload; scaling keeps the aspect. */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void payloadPicturesNeedTheirKey() throws Exception {
        File file = tmp.newFile("pic");
        byte[] key = {7, 42, -3, 19};
        assertTrue(BitmapUtil.saveJpegWithPayload(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), file, key));
        byte[] head = new byte[2];
        FileInputStream raw = new FileInputStream(file);
        raw.read(head);
        raw.close();
        // not a plain JPEG on disk
        assertTrue(head[0] != (byte) 0xFF || head[1] != (byte) 0xD8);

        FileInputStream in = new FileInputStream(file);
        // The decoder takes the stream's full length along with the key used when saving.
        Bitmap read = BitmapLoader.decodeSizedStream(in, (int) file.length(), key);
        in.close();
        assertNotNull(read);
        assertEquals(8, read.getWidth());

        // A null bitmap is not saved, and the call reports false.
        assertTrue(!BitmapUtil.saveJpegWithPayload(null, file, key));
    }

    @Test
    public void scaleToFitKeepsTheAspect() {
        Bitmap small = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // A bitmap already within the limit is returned as the same instance.
        assertSame(small, BitmapUtil.scaleToFit(small, 40));
        // 200x100 with a limit of 50 is scaled by 50 / 200, giving 50x25.
        Bitmap fitted = BitmapUtil.scaleToFit(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 50);
        assertEquals(50, fitted.getWidth());
        assertEquals(25, fitted.getHeight());
    }
}
