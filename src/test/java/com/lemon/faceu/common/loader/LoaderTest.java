/*
 * Exercises image loading. ImageOptions is a disk store whose entries become readable only after a
 * committed write, and it drops its oldest files once the byte limit is passed.
 * BitmapLoader.loadFile decodes a file scaled to a requested size, or answers from the AppContext
 * memory cache when it holds an entry for that path and size. ImageDownloader answers every
 * listener of concurrent loads.
 */
package com.lemon.faceu.common.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.ValueHolders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The disk store keeps only committed files within its limit; the loaders fit and cache what they read. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storeCommitsAbortsAndTrims() throws Exception {
        // A limit of 10 bytes is small enough that two 6-byte files exceed it.
        ImageOptions store = new ImageOptions(tmp.getRoot().getPath(), 10);
        write(store, "a", 6, true);
        // An uncommitted write is aborted, so b never becomes readable.
        write(store, "b", 3, false);
        assertNull(ImageOptions.openStream(store, "b", null));

        // openStream reports the entry's length through this holder when one is passed.
        ValueHolders.LongValue size = new ValueHolders.LongValue(0);
        InputStream in = ImageOptions.openStream(store, "a", size);
        assertNotNull(in);
        in.close();
        assertEquals(6, size.value);

        // a second committed file passes the limit: the older one goes
        new File(tmp.getRoot(), "a").setLastModified(1000);
        // With a backdated, writing c brings the total to 6 + 6 = 12 bytes, over the limit of 10,
        // so the oldest file a is dropped and 6 bytes remain.
        write(store, "c", 6, true);
        assertNull(store.open("a", null));
        assertEquals(6, store.getSize());
        store.clearCache();
        assertEquals(0, store.getSize());
    }

    @Test
    public void fileLoadsAreFittedAndCachedInMemory() throws Exception {
        File png = tmp.newFile("p.png");
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(png);
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        LoadParams.ImageSize size = new LoadParams.ImageSize();
        size.width = 80;
        size.height = 40;
        // The 40x20 source is scaled up to the requested 80x40.
        Bitmap fitted = BitmapLoader.loadFile(png.getPath(), size);
        assertEquals(80, fitted.getWidth());
        assertNull(BitmapLoader.loadFile(png.getPath() + ".missing", null));

        // A bitmap cached for this path and size is returned as the same instance, without
        // decoding the file again.
        com.lemon.faceu.common.lifecycle.AppContext.getCache().put(png.getPath(), null, size, fitted);
        assertSame(fitted, BitmapLoader.loadFile(png.getPath(), size));
        // A lookup without the size misses, so the size is part of the cache key.
        assertNull(com.lemon.faceu.common.lifecycle.AppContext.getCache().get(png.getPath(), null, null));
    }

    @Test
    public void downloaderAnswersEveryListener() throws Exception {
        File png = tmp.newFile("q.png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // Each listener counts the latch down; the same file is requested twice before either
        // answer arrives, and both must be answered within 30 seconds.
        final CountDownLatch latch = new CountDownLatch(2);
        final Bitmap[] got = new Bitmap[2];
        ImageDownloader downloader = ImageDownloader.getInstance();
        for (int i = 0; i < 2; i++) {
            final int n = i;
            downloader.loadBitmap("file://" + png.getPath(), (LoadParams.ImageSize) null, new ImageLoader.BitmapListener() {
                @Override
                public void onBitmapLoaded(String id, Bitmap bitmap) {
                    got[n] = bitmap;
                    latch.countDown();
                }
            });
        }
        assertTrue(latch.await(30, TimeUnit.SECONDS));
        assertNotNull(got[0]);
        assertNotNull(got[1]);
        assertEquals(4, got[1].getWidth());

        final boolean[] called = {false};
        // An empty URL is answered with a null bitmap before loadBitmap returns, since the flag is
        // checked right after the call.
        ImageDownloader.getInstance().loadBitmap("", (LoadParams.ImageSize) null, new ImageLoader.BitmapListener() {
            @Override
            public void onBitmapLoaded(String id, Bitmap bitmap) {
                called[0] = bitmap == null;
            }
        });
        assertTrue(called[0]);
    }

    /**
     * Writes the given number of zero bytes under key, then commits or aborts the entry through
     * writeTo.
     */
    private static void write(ImageOptions store, String key, int bytes, boolean commit) throws Exception {
        OutputStream os = store.openOutput(key);
        os.write(new byte[bytes]);
        store.writeTo(os, commit);
    }
}
