/*
 * DownloadManager's shared instance fetches a URL on the local server into a file in the cache
 * directory. A Result listener records the success path or the failed URL. The tests check what
 * the listener hears and what ends up on disk.
 */
package com.lemon.faceu.common.download2;

import com.lemon.faceu.common.download.LocalApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The shared downloader fetching a file from the local server, and what its listener hears. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerServerTest {
    MockWebServer server;
    File target;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        // The target is deleted before each test, so the exists check after a failure can only see
        // a file written by that test.
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "effect.zip");
        target.delete();
    }

    /**
     * Only one of the two outcome methods should fire per download. The latch lets await wait up
     * to 30 s for whichever fires first.
     */
    static class Result implements DownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        String successPath;
        String failedUrl;

        @Override
        public void onSuccess(String url, String path) {
            successPath = path;
            done.countDown();
        }

        @Override
        public void onFailure(String url) {
            failedUrl = url;
            done.countDown();
        }

        @Override
        public void onProgress(float percent) {
        }

        Result await() throws InterruptedException {
            assertTrue("no callback", done.await(30, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void downloadsToTheFile() throws Exception {
        LocalApiServer.answer("effect/1.zip", new MockResponse().setBody("zip bytes"));
        // server.url builds the URL on the local server's host and port, so the downloader talks
        // to the same server that holds the queued answer.
        String url = server.url("/effect/1.zip").toString();
        Result result = new Result();
        DownloadManager.getInstance().download(url, target.getPath(), result);

        // The listener gets back the same path it was given, and the file holds the body exactly.
        assertEquals(target.getPath(), result.await().successPath);
        assertEquals("zip bytes", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
    }

    @Test
    public void aMissingFileFailsAndWritesNothing() throws Exception {
        LocalApiServer.answer("effect/2.zip", new MockResponse().setResponseCode(404));
        String url = server.url("/effect/2.zip").toString();
        Result result = new Result();
        DownloadManager.getInstance().download(url, target.getPath(), result);

        // A 404 reaches onFailure with the requested URL, and no target file is created.
        assertEquals(url, result.await().failedUrl);
        assertFalse(target.exists());
    }
}
