package com.lemon.faceu.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An app update whose download the app's end cut short is offered for download again at the next login. */
@RunWith(RobolectricTestRunner.class)
public class VersionPendingTest {

    @Test
    public void interruptedDownloadIsOfferedAgain() throws Exception {
        LocalApiServer.get();
        AppLauncher.getInstance().startDelayedInit();
        AppContext core = AppContext.getInstance();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        VersionInfo downloading = new VersionInfo();
        downloading.setVersion(270557184);
        downloading.setStatus(3);
        downloading.setDownloadStatus(1);
        VersionUpdateManager.saveVersionInfo(downloading);
        core.getAccount().getSettings().flush();
        core.resetAccount();

        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        for (int i = 0; i < 500 && VersionUpdateManager.loadVersionInfo().getDownloadStatus() == 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, VersionUpdateManager.loadVersionInfo().getDownloadStatus());
        assertEquals(270557184, VersionUpdateManager.loadVersionInfo().getVersion());
    }
}
