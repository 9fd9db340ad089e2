package com.lemon.faceu.common.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.events.UpdateResultEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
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

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** An upgrade the server announces: its apk fetched from the local server on wifi, and told of. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    MockWebServer server;
    final CountDownLatch told = new CountDownLatch(1);
    String toldInfo;

    @Before
    public void setUp() throws Exception {
        server = LocalApiServer.get();
        HttpsURLConnection.setDefaultSSLSocketFactory(LocalApiServer.trustedSocketFactory());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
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

    JSONObject upgrade(String version, String path) throws Exception {
        return new JSONObject().put("version", version).put("warntype", 1).put("title", "New")
                .put("downloadurl", server.url(path).toString());
    }

    @Test
    public void anAnnouncedUpgradeIsDownloadedAndToldOf_andAFailedDownloadCanBeRetried() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        UpgradeManager.onUpgradeMessage(upgrade("9.9.8", "/apk/9.9.8.apk"));
        assertEquals("/apk/9.9.8.apk", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        for (int i = 0; i < 100 && UpgradeManager.getDownloading().get(); i++) {
            Thread.sleep(50);
        }
        assertFalse(UpgradeManager.getDownloading().get());
        assertFalse(new File(PathConfig.upgradePath, "faceu_9.9.8.apk").exists());

        server.enqueue(new MockResponse().setBody("apk bytes"));
        JSONObject info = upgrade("9.9.9", "/apk/9.9.9.apk");
        UpgradeManager.onUpgradeMessage(info);
        assertTrue("no upgrade event", told.await(10, TimeUnit.SECONDS));
        assertEquals(info.toString(), toldInfo);
        assertEquals("apk bytes", new String(Files.readAllBytes(
                new File(PathConfig.upgradePath, "faceu_9.9.9.apk").toPath()), "UTF-8"));
        assertEquals(info.toString(), UpgradeManager.loadUpgradeInfo());
        assertEquals(1, AppContext.getInstance().getConfigStorage().getInt(42, 0));
    }

    @Test
    public void aVersionLeavingTheUpgradeDirectoryIsIgnored() throws Exception {
        UpgradeManager.onUpgradeMessage(upgrade("1/../../../evil", "/apk/evil.apk"));
        assertEquals(null, server.takeRequest(300, TimeUnit.MILLISECONDS));
        assertFalse(UpgradeManager.getDownloading().get());
    }
}
