/*
 * Runs EffectManager's update against a local mock HTTP server that stands in for the app's API.
 * Each test scripts answers for the index and change-detail endpoints, calls checkUpdate and waits
 * on a listener for the outcome. The index request must carry the signed-in token and the detail
 * request the changed group's id; fetched items land in effect storage as not yet downloaded, and
 * the kept list is read back through EffectData. An index with no groups must fail without any
 * detail request. Managers are cached per type across tests, so tearDown waits for a running
 * update to end before the next test starts.
 */
package com.lemon.faceu.effect;

import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The effect list asked of the app's server: the index names the changed groups, their items are
 * fetched next, stored as effects to download and kept in the effect file the effect bar reads.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectManagerServerTest {
    /**
     * This is the shared server from LocalApiServer; it is used directly only to check that no
     * further request arrives.
     */
    MockWebServer server;
    /** Each test signs in an account of its own: an account's folder is named by its uid and the second of its first sign-in, which two tests can share. */
    static int run;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        // The pre-increment gives the first test uid suffix 1, the second 2, and so on, so no two
        // tests sign in the same uid.
        core.saveAccountInfo("u1-" + ++run, "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
    }

    @After
    public void tearDown() throws Exception {
        // the managers are kept for the whole run: the next test starts once this one's update ended
        for (EffectManager manager : EffectManager.instances.values()) {
            // Polls in 10 ms steps with no time limit, so an update that never clears the flag
            // stalls the run here.
            while (manager.updating) {
                Thread.sleep(10);
            }
        }
    }

    /**
     * A one-shot listener: whichever callback comes first records the outcome and releases the
     * latch; a later callback can still overwrite succeeded.
     */
    static class Result implements EffectManager.EffectUpdateListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * It is written on the thread that runs the update and read on the test thread, so it is
         * volatile. It is boxed so that null means no answer yet.
         */
        volatile Boolean succeeded;

        @Override
        public void onSuccess() {
            succeeded = true;
            done.countDown();
        }

        @Override
        public void onFailure() {
            succeeded = false;
            done.countDown();
        }

        boolean await() throws InterruptedException {
            // After 30 seconds without a callback the test fails with "no answer" instead of
            // hanging; once the latch opens, succeeded is set and unboxes without error.
            assertTrue("no answer", done.await(30, TimeUnit.SECONDS));
            return succeeded;
        }
    }

    /**
     * The index announces list version 7 and one group under "first" whose "i" is 11; the test
     * later expects 7 as the kept version and 11 as the first group's id.
     */
    static final String INDEX = "{\"ret\":0,\"data\":{\"effect2\":{\"effectvr2\":7,\"urlpre\":\"https://cdn.example/e/\","
            + "\"check\":0,\"first\":[{\"i\":11,\"n\":\"cute\",\"p\":\"g11.png\",\"cp\":\"g11s.png\",\"c\":1,\"r\":0,\"v\":3}]}}}";

    @Test
    public void changedGroupsAreFetchedStoredAndKept() throws Exception {
        LocalApiServer.answer("onlineindex.php", new MockResponse().setBody(INDEX));
        // The detail answer holds one item list per group. The single item's "i" 301, "z" and "v"
        // 2 are expected back as effect id, zip path and version in storage.
        LocalApiServer.answer("getchangeeffect.php", new MockResponse().setBody("{\"ret\":0,\"data\":{\"effect\":[[{\"i\":301,\"n\":\"ears\","
                + "\"z\":\"301.zip\",\"v\":2,\"p\":\"301.png\",\"t\":0,\"cp\":\"301s.png\",\"a\":1}]]}}"));
        EffectManager manager = EffectManager.getInstance(0);
        Result result = new Result();
        manager.addListener(result);
        manager.checkUpdate();

        assertTrue(result.await());
        RecordedRequest index = LocalApiServer.request("/onlineindex.php");
        // The token given at sign-in must travel in the index request body.
        assertTrue(index.getBody().readUtf8().contains("tok1"));
        RecordedRequest details = LocalApiServer.request("/getchangeeffect.php");
        // This is a loose check that the changed group's id, 11, is sent in the detail request.
        assertTrue(details.getBody().readUtf8().contains("11"));

        InterEffectInfo stored = AppContext.getInstance().getEffectStorage().getEffectInfo(301);
        assertEquals("301.zip", stored.getZipPath());
        assertEquals(2, stored.getVersion());
        // Newly fetched effects are stored with downloaded 0, meaning they still have to be
        // downloaded.
        assertEquals(0, stored.getDownloaded());

        // A new EffectData for type 0 reads the list back from what was kept, not from the
        // manager's own copy.
        CameraEffectData.EffectList kept = new EffectData(0).getEffectData();
        assertEquals(7, kept.version);
        assertEquals(11, kept.groups[0].groupId);
        assertEquals(301, kept.groups[0].items[0].effectId);
    }

    @Test
    public void aChangedGroupWithoutItemsIsKept() throws Exception {
        LocalApiServer.answer("onlineindex.php", new MockResponse().setBody("{\"ret\":0,\"data\":{\"effect2\":{\"effectvr2\":9,"
                + "\"urlpre\":\"https://cdn.example/e/\",\"check\":0,\"first\":[{\"i\":12,\"n\":\"new\",\"p\":\"g12.png\","
                + "\"cp\":\"g12s.png\",\"c\":1,\"r\":0,\"v\":1}]}}}"));
        // The answer has one group whose item list is empty; the group must still be kept, with
        // version 9 and zero items.
        LocalApiServer.answer("getchangeeffect.php", new MockResponse().setBody("{\"ret\":0,\"data\":{\"effect\":[[]]}}"));
        EffectManager manager = EffectManager.getInstance(0);
        Result result = new Result();
        manager.addListener(result);
        manager.checkUpdate();

        assertTrue(result.await());
        CameraEffectData.EffectList kept = new EffectData(0).getEffectData();
        assertEquals(9, kept.version);
        assertEquals(12, kept.groups[0].groupId);
        assertEquals(0, kept.groups[0].items.length);
    }

    @Test
    public void anIndexWithoutGroupsFailsTheUpdate() throws Exception {
        // The index has a version but no "first" groups; type 1 asks a different index endpoint
        // from type 0.
        LocalApiServer.answer("onlineindex_2.php", new MockResponse().setBody("{\"ret\":0,\"data\":{\"effect2\":{\"effectvr2\":8}}}"));
        // the second effect list (type 1): the managers are kept per type for the whole run
        EffectManager manager = EffectManager.getInstance(1);
        Result result = new Result();
        manager.addListener(result);
        manager.checkUpdate();

        assertFalse(result.await());
        assertNotNull(LocalApiServer.request("onlineindex_2.php"));
        // The index request has already been taken, so any request that arrives within 300 ms
        // would be a detail request, and none may come.
        assertNull("no item request after a bad index", server.takeRequest(300, TimeUnit.MILLISECONDS));
    }
}
