package com.lemon.faceu.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppLauncher;
import com.lemon.faceu.data.VersionInfo;
import com.lemon.faceu.data.VersionUpdateManager;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A login asks the server's global config for a newer version; the chat page then offers it once,
 * and its update button downloads the apk.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @After
    public void tearDown() {
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void newerVersionFromTheServerIsOfferedOnTheChatPage() throws Exception {
        MockWebServer server = LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        // 2.6.0 is newer than the installed 2.5.7
        final String config = "{\"ret\":0,\"data\":{\"config_map\":{\"checkconfig\":{\"cd\":{\"server\":"
                + "{\"version\":\"270557184\",\"isnew\":\"1\",\"ispopup\":\"1\"},\"popup\":{\"title\":\"Faceu 2.6\","
                + "\"content\":\"New stickers\",\"apkurl\":\"https://localhost:" + server.getPort() + "/faceu.apk\"}}},"
                + "\"appcfg\":{\"cd\":{}},\"upgrade\":{\"cd\":{}}}}}";
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().endsWith("globalconfig")) {
                    return new MockResponse().setBody(config);
                }
                return request.getPath().endsWith("faceu.apk")
                        ? new MockResponse().setBody("not an apk") : new MockResponse().setResponseCode(404);
            }
        });
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        AppLauncher.getInstance().startDelayedInit();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        for (int i = 0; i < 500 && VersionUpdateManager.loadVersionInfo().getStatus() != 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Faceu 2.6", VersionUpdateManager.loadVersionInfo().getTitle());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.rl_layout_three_tab_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Faceu 2.6", ((TextView) dialog.findViewById(R.id.tv_dialog_version_update_title)).getText().toString());
        VersionInfo shown = VersionUpdateManager.loadVersionInfo();
        assertEquals("offered once", 3, shown.getStatus());

        // the download is kept only when signed as the app is: this file is not, so it can be offered again
        dialog.findViewById(R.id.btn_dialog_version_update_ok).performClick();
        assertTrue(!dialog.isShowing());
        assertEquals(1, VersionUpdateManager.loadVersionInfo().getDownloadStatus());
        for (int i = 0; i < 500 && VersionUpdateManager.loadVersionInfo().getDownloadStatus() == 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, VersionUpdateManager.loadVersionInfo().getDownloadStatus());
        boolean fetched = false;
        for (RecordedRequest r; (r = server.takeRequest(0, TimeUnit.MILLISECONDS)) != null; ) {
            fetched |= r.getPath().endsWith("/faceu.apk");
        }
        assertTrue(fetched);
    }

    @Test
    public void anOfferOfTheInstalledVersionIsDropped() {
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        VersionInfo stored = new VersionInfo();
        stored.setVersion(PathConfig.versionCode);
        stored.setStatus(2);
        VersionUpdateManager.saveVersionInfo(stored);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        VersionUpdateManager.showUpdatePopupIfNeeded(activity, activity);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, VersionUpdateManager.loadVersionInfo().getStatus());
    }
}
