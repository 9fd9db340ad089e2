/*
 * Serves filter and effect zips from a local mock HTTP server, runs the real downloaders against
 * it, and waits on a latch for their callback. A filter zip holds a params.txt that names frame
 * images and a shader. After the download, the test reads back the stored record, the frame index
 * file and the server's request log, then loads the filter through FilterDataLoader. A broken zip
 * must fail and leave a different stored state. An effect zip must unpack into per-part folders
 * that FilterParser reads as separate filters.
 */
package com.lemon.faceu.filter;

import com.lemon.faceu.common.database.FilterInfo;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.openglfilter.gpuimage.base.FilterParser;
import com.lemon.faceu.openglfilter.gpuimage.model.ModelFilter;
import com.lemon.faceu.plugin.camera.misc.FilterParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Filters and effects fetched from the app's server as zips: unpacked, their frames merged,
 * registered in storage, and a downloaded filter loaded for the camera's filter group.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterDownloadTest {
    /**
     * Comes from LocalApiServer, and each test registers its answers per path before it starts a
     * download.
     */
    MockWebServer server;
    String urlPrefix;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        // urlPrefix is passed to the downloaders as their base URL and is also written into
        // params.txt as urlpre, so both zip and frame requests reach this same server.
        urlPrefix = server.url("/res").toString();
    }

    /**
     * Builds an in-memory zip from alternating entry names and UTF-8 text contents. An odd count
     * throws when it reads the missing content. try-with-resources closes the stream, which
     * finishes the zip before the bytes are taken.
     */
    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Returns a blank ARGB image of the given size. Only its dimensions matter, because the
        // frame index records them.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", bytes);
        return bytes.toByteArray();
    }

    static MockResponse body(byte[] data) {
        // Wraps the raw bytes in an okio Buffer, so the binary content is sent unchanged instead
        // of as a string.
        return new MockResponse().setBody(new Buffer().write(data));
    }

    /**
     * A single object serves as the callback for both downloaders. The filter callback methods
     * forward to the effect listener methods, so either path sets succeeded and counts the latch
     * down once.
     */
    static class Done implements FilterDownloader.DownloadCallback, EffectDownloader.DownloadListener {
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile because the callback runs on a download thread while await reads the flag on
         * the test thread. The flag is null until a callback arrives.
         */
        volatile Boolean succeeded;

        @Override
        public void onDownloadSuccess() {
            onSuccess();
        }

        @Override
        public void onDownloadFailed() {
            onFailure();
        }

        @Override
        public void onSuccess() {
            succeeded = true;
            latch.countDown();
        }

        @Override
        public void onFailure() {
            succeeded = false;
            latch.countDown();
        }

        boolean await() throws InterruptedException {
            // Fails the test if no callback arrives within 20 seconds. Since succeeded is set
            // before countDown, unboxing it after a successful await never sees null.
            assertTrue("no callback", latch.await(20, TimeUnit.SECONDS));
            return succeeded;
        }
    }

    /**
     * The zip path is relative to urlPrefix: id 7 gives /filter/f7.zip, which the test answers at
     * res/filter/f7.zip.
     */
    FilterInfo filterInfo(long id) {
        FilterInfo info = new FilterInfo();
        info.setId(id);
        info.setVersion(1);
        info.setType(0);
        info.setZipPath("/filter/f" + id + ".zip");
        return info;
    }

    @Test
    public void filterIsUnpackedMergedRegisteredAndLoaded() throws Exception {
        // Each res entry is appended to urlpre, so frames/0.png is fetched from urlPrefix +
        // /frames/0.png. The fragmentShader names the shader file inside the zip.
        String params = "{\"urlpre\":\"" + urlPrefix + "/\",\"res\":[\"frames/0.png\",\"frames/1.png\"],"
                + "\"fragmentShader\":\"lut.glsl\"}";
        LocalApiServer.answer("res/filter/f7.zip", body(zip("f7/params.txt", params, "f7/lut.glsl", "void main() {}")));
        LocalApiServer.answer("res/frames/0.png", body(png(4, 2)));
        LocalApiServer.answer("res/frames/1.png", body(png(4, 2)));

        Done done = new Done();
        new FilterDownloader(done).start(urlPrefix, filterInfo(7));
        assertTrue(done.await());

        FilterInfo stored = AppContext.getInstance().getFilterStorage().queryById(7);
        // 3 is the stored download state after a success, while the failing download below leaves
        // 2.
        assertEquals(3, stored.getDownloaded());
        File frames = new File(stored.getUnzipPath(), "frames");
        // frames.idx holds one line per frame, and each line ends with that frame's width and
        // height, here 4 and 2.
        List<String> index = Files.readAllLines(new File(frames, "frames.idx").toPath());
        assertEquals(2, index.size());
        assertTrue(index.get(1).endsWith(" 4 2"));
        // The individual frame files are not kept after merging.
        assertFalse(new File(frames, "0.png").exists());
        // Confirms that the zip really was fetched from the server.
        assertNotNull(LocalApiServer.request("/res/filter/f7.zip"));

        // chosen in the filter bar, the downloaded filter is read for the camera's filter group
        FilterManager.FilterGroup group = new FilterManager.FilterGroup();
        group.groupId = 3;
        final FilterParams[] loaded = new FilterParams[1];
        final CountDownLatch ready = new CountDownLatch(1);
        new FilterDataLoader(group, 7, new FilterDataLoader.FilterReadyCallback() {
            @Override
            public void onFilterReady(int groupId, int filterId, FilterParams params) {
                loaded[0] = params;
                ready.countDown();
            }
        }).startLoad();
        // The loader calls back asynchronously, so the test waits up to 30 seconds before it reads
        // the loaded params.
        assertTrue(ready.await(30, TimeUnit.SECONDS));
        assertEquals("void main() {}", loaded[0].fragmentShader);
        assertEquals(stored.getUnzipPath(), loaded[0].dirPath);
        // The uniforms carry the frame URLs built from urlpre and res, in the same order as res.
        assertArrayEquals(new String[]{urlPrefix + "/frames/0.png", urlPrefix + "/frames/1.png"}, loaded[0].uniforms);
    }

    @Test
    public void aFilterZipThatIsNoZipFailsAndIsMarkedSo() throws Exception {
        // The body is plain text, so unpacking it must fail.
        LocalApiServer.answer("res/filter/f8.zip", body("not a zip".getBytes("UTF-8")));

        Done done = new Done();
        new FilterDownloader(done).start(urlPrefix, filterInfo(8));

        assertFalse(done.await());
        // The stored state of 2 marks the failed download.
        assertEquals(2, AppContext.getInstance().getFilterStorage().queryById(8).getDownloaded());
    }

    @Test
    public void effectIsUnpackedRegisteredAndItsFiltersRead() throws Exception {
        // One effect zip holds two parts: the head part's params declare a model type and the
        // frame part's params declare a sticker type.
        LocalApiServer.answer("res/effect/e5.zip", body(zip("e5/head/params.txt", "{\"type\":\"model\",\"needHeadModel\":false}",
                "e5/frame/params.txt", "{\"type\":\"sticker\"}")));
        InterEffectInfo effect = new InterEffectInfo();
        effect.setId(5);
        effect.setVersion(2);
        effect.setType(0);
        effect.setZipPath("/effect/e5.zip");

        Done done = new Done();
        new EffectDownloader(done).download(urlPrefix, effect);
        assertTrue(done.await());

        InterEffectInfo stored = AppContext.getInstance().getEffectStorage().getEffectInfo(5);
        assertEquals(3, stored.getDownloaded());
        // The unzip folder is named from the id and the version, so id 5 with version 2 gives
        // effect/5_2.
        assertTrue(stored.getUnzipPath().endsWith("/effect/5_2"));
        FilterParser.ParseFilterData data = FilterParser.parse(stored.getUnzipPath());
        assertEquals(2, data.filterMap.size());
        // Only the part whose params declare the model type parses to a ModelFilter.
        assertTrue(data.filterMap.get("head").filter instanceof ModelFilter);
        assertFalse(data.filterMap.get("frame").filter instanceof ModelFilter);
    }
}
