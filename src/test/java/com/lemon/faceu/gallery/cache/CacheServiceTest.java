/*
 * Writes a 40 by 20 PNG into the cache directory, wraps it as a media item, and loads it twice
 * through a CacheService bound to the main looper. The gallery cache starts without an entry for
 * the path. The first load must fill that entry, and the second must return the same Bitmap object
 * instead of decoding again.
 */
package com.lemon.faceu.gallery.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.os.Looper;

import com.lemon.faceu.common.lifecycle.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** A picture opened in the gallery is decoded once, then served from the memory cache. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    @Test
    public void decodedPictureIsCached() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "faceu_1.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MediaModel.MediaItem item = MediaModel.MediaItem.create(1, 1, file.getAbsolutePath(), null);

        CacheService service = new CacheService(Looper.getMainLooper());
        assertNull(service.galleryCache.getBitmap(item.getPath()));
        // blockingFirst waits on the test thread for the first bitmap the observable emits.
        Bitmap first = service.loadBitmap(item).blockingFirst();
        assertNotNull(first);
        // The decoded bitmap is stored under the item's path, the same key the lookup above used.
        assertSame(first, service.galleryCache.getBitmap(item.getPath()));
        // assertSame checks identity, which proves that the cached instance was served rather than
        // an equal fresh decode.
        assertSame(first, service.loadBitmap(item).blockingFirst());
    }
}
