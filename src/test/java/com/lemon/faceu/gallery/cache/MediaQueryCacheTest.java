/*
 * Creates empty files with set modification times in the app's media folder and in the camera
 * folder, initializes the media scanner, and asks a MediaQueryCache for albums and for media. Only
 * file names with the app's prefix are expected to count. notes.jpg is therefore ignored, which
 * leaves two items in the first album and one screenshot in the second.
 */
package com.lemon.faceu.gallery.cache;

import static org.junit.Assert.assertEquals;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** The gallery groups Faceu's saved media and screenshots into albums, Faceu first. */
@RunWith(RobolectricTestRunner.class)
public class MediaQueryCacheTest {

    /**
     * Empty files are enough because the modification time sets the order. mkdirs creates the
     * folder the first time it is needed.
     */
    private static File touch(String dir, String name, long time) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(time);
        return file;
    }

    @Test
    public void mediaIsGroupedIntoAlbums() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        touch(PathConfig.faceuPath, "faceu_20260101.jpg", 1000000L);
        File video = touch(PathConfig.faceuPath, "faceu_20260102.mp4", 2000000L);
        touch(PathConfig.faceuPath, "notes.jpg", 3000000L);
        touch(PathConfig.cameraDirPath, "faceu_ss_20260103.png", 3000000L);
        // The scanner is initialized after the files exist, so its first scan sees all of them.
        MediaScanner.getInstance().init(RuntimeEnvironment.getApplication());

        MediaQueryCache cache = new MediaQueryCache(3);
        cache.init();
        ArrayList<MediaModel.Album> albums = cache.queryAlbums(null);
        assertEquals(2, albums.size());
        assertEquals("Faceu", albums.get(0).name);
        assertEquals(2, albums.get(0).count);
        // The video, with the latest modification time of the album's items, becomes the album's
        // cover item.
        assertEquals(video.getAbsolutePath(), albums.get(0).getMediaItem().getPath());
        assertEquals("Faceu Screenshot", albums.get(1).name);
        assertEquals(1, albums.get(1).count);

        // Of the two counted items in the app's album, only the jpg matches the filter, and its
        // asserted type is 1.
        ArrayList<MediaModel.MediaItem> pictures = cache.queryMedia("Faceu", 1, null);
        assertEquals(1, pictures.size());
        assertEquals(1, pictures.get(0).getType());
    }
}
