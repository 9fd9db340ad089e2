package com.lemon.faceu.upgrade2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.download.SceneDispatcher;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.data.AppLauncher;
import com.lemon.faceu.services.ExtensionRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The server's imShieldFlag closes chat on this version: the chat message types are dropped, and an upgrade waits. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {

    @Test
    public void shieldFlagFromTheServerDropsChatUntilTheUpgrade() throws Exception {
        MockWebServer server = LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        Field client = SceneDispatcher.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        client.set(core.getHttpManager(), LocalApiServer.trust((OkHttpClient) client.get(core.getHttpManager())));
        server.enqueue(new MockResponse().setBody("{\"ret\":0,\"data\":{\"config_map\":{\"checkconfig\":{\"cd\":"
                + "{\"imShieldFlag\":1}},\"appcfg\":{\"cd\":{}},\"upgrade\":{\"cd\":{\"version\":\"2.6.0\"}}}}}"));
        AppLauncher.getInstance().startDelayedInit();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        assertNotNull("text messages are read before the config comes", ExtensionRegistry.get(0));
        UpgradeChecker checker = new UpgradeChecker();
        assertFalse(checker.needUpgrade());

        for (int i = 0; i < 500 && UpgradeManager.loadUpgradeInfo() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ExtensionRegistry.get(0));
        assertNull(ExtensionRegistry.get(700));
        assertNotNull("service messages stay", ExtensionRegistry.get(5000));
        assertTrue(checker.isUpgradeEnabled());
        assertTrue(UpgradeManager.loadUpgradeInfo().contains("2.6.0"));
        assertTrue(checker.needUpgrade());
    }
}
