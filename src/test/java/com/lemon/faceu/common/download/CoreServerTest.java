/*
 * Every test shares the one local server from LocalApiServer, with the device made to look
 * connected on wifi. An EventPool listener records the first UpdateResultEvent. The upgrade tests
 * feed UpgradeManager a message whose download URL points at the server, then poll its downloading
 * flag or wait on the event. The spread test runs SpreadProcessor's fetch and polls
 * AdvertisementManager and config key 12 through waitFor, which also runs the main looper.
 */
package com.lemon.faceu.common.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.events.UpdateResultEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.spread.SpreadProcessor;
import com.lemon.faceu.spread.manager.AdvertisementManager;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Core jobs that talk to the app's server (the local https one): an announced upgrade fetched on
 * wifi and told of; the spread (advertisement) list fetched and kept.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServerTest {
    MockWebServer server;
    /**
     * The latch has a count of one because the test waits only for the first upgrade event.
     */
    final CountDownLatch told = new CountDownLatch(1);
    String toldInfo;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is installed both as the active network and as the network of type wifi, so either
        // way of asking sees it connected.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // The download needs the upgrade directory to exist before the apk can be written there.
        new File(PathConfig.upgradePath).mkdirs();
        EventPool.getInstance().addListener("UpdateResultEvent", new EventListener() {
            @Override
            public boolean onEvent(BaseEvent event) {
                toldInfo = ((UpdateResultEvent) event).result;
                told.countDown();
                return false;
            }
        });
    }

    /**
     * Builds the message the way the server announces an upgrade: version, warn type 1, title, and
     * a download URL on the local server.
     */
    JSONObject upgrade(String version, String path) throws Exception {
        return new JSONObject().put("version", version).put("warntype", 1).put("title", "New")
                .put("downloadurl", server.url(path).toString());
    }

    @Test
    public void anAnnouncedUpgradeIsDownloadedAndToldOf_andAFailedDownloadCanBeRetried() throws Exception {
        // A 500 answer makes the first download fail. The loop waits up to 600 × 50 ms (30 s) for
        // the flag to clear, and no faceu_9.9.8.apk is left behind.
        LocalApiServer.answer("apk/9.9.8.apk", new MockResponse().setResponseCode(500));
        UpgradeManager.onUpgradeMessage(upgrade("9.9.8", "/apk/9.9.8.apk"));
        assertNotNull(LocalApiServer.request("/apk/9.9.8.apk"));
        for (int i = 0; i < 600 && UpgradeManager.getDownloading().get(); i++) {
            Thread.sleep(50);
        }
        assertFalse(UpgradeManager.getDownloading().get());
        assertFalse(new File(PathConfig.upgradePath, "faceu_9.9.8.apk").exists());

        // A second, successful version after the failure shows that a failed download does not
        // block a later one.
        LocalApiServer.answer("apk/9.9.9.apk", new MockResponse().setBody("apk bytes"));
        JSONObject info = upgrade("9.9.9", "/apk/9.9.9.apk");
        UpgradeManager.onUpgradeMessage(info);
        assertTrue("no upgrade event", told.await(30, TimeUnit.SECONDS));
        // The event carries the message JSON as a string. The file is named "faceu_" + version +
        // ".apk", loadUpgradeInfo returns the stored message, and config key 42 is set to 1.
        assertEquals(info.toString(), toldInfo);
        assertEquals("apk bytes", new String(Files.readAllBytes(
                new File(PathConfig.upgradePath, "faceu_9.9.9.apk").toPath()), "UTF-8"));
        assertEquals(info.toString(), UpgradeManager.loadUpgradeInfo());
        assertEquals(1, AppContext.getInstance().getConfigStorage().getInt(42, 0));
    }

    @Test
    public void aVersionLeavingTheUpgradeDirectoryIsIgnored() throws Exception {
        // A version containing "../" would build a file path outside upgradePath. The message is
        // ignored: no request arrives within 300 ms and the flag stays false.
        UpgradeManager.onUpgradeMessage(upgrade("1/../../../evil", "/apk/evil.apk"));
        assertEquals(null, server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertFalse(UpgradeManager.getDownloading().get());
    }

    @Test
    public void spreadListIsFetchedAndKept_andAFailureAllowsARetryAnHourEarlier() throws Exception {
        AppContext.getInstance().saveAccountInfo("u5", "13800000005", "u5", "13800000005", 2, "tok5",
                "u5", null, null, null, null, false, 0, 0);
        // The answer lists one ad, whose play.bigid "story1" should become the first active
        // effect.
        LocalApiServer.answer("getmsg.php", new MockResponse().setBody("{\"ret\":0,\"data\":[{\"name\":\"ad1\",\"url\":\"https://localhost/ad1.mp4\","
                + "\"play\":{\"url\":\"https://localhost/p1\",\"type\":1,\"bigid\":\"story1\"}}]}"));
        SpreadProcessor.getInstance().fetchSpreadInfo();
        assertNotNull(LocalApiServer.request("getmsg.php"));
        waitFor(new Check() {
            public boolean done() {
                return !AdvertisementManager.getInstance().getActiveEffects().isEmpty();
            }
        });
        assertEquals("story1", AdvertisementManager.getInstance().getActiveEffects().get(0).bigId);
        // Key 12 holds the fetch time in seconds, and after a success it must lie within 5 s of
        // now.
        int now = CommonUtils.currentTimeSeconds();
        assertTrue(now - AppContext.getInstance().getConfigStorage().getInt(12, 0) <= 5);

        // After a 500, key 12 is moved back by more than an hour. A value of now at the success
        // becomes now − 3601 or earlier, so the next fetch is allowed an hour sooner.
        LocalApiServer.answer("getmsg.php", new MockResponse().setResponseCode(500));
        SpreadProcessor.getInstance().fetchSpreadInfo();
        waitFor(new Check() {
            public boolean done() {
                return CommonUtils.currentTimeSeconds() - AppContext.getInstance().getConfigStorage().getInt(12, 0) > 3600;
            }
        });
        // the list held before the failure stays
        assertEquals(1, AdvertisementManager.getInstance().getActiveEffects().size());
    }

    interface Check {
        boolean done();
    }

    /**
     * Up to 600 rounds of running main-looper work and sleeping 50 ms (about 30 s). The final
     * assertion makes a timeout fail as "timed out".
     */
    static void waitFor(Check check) throws InterruptedException {
        for (int i = 0; i < 600 && !check.done(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", check.done());
    }
}
