/*
 * Robolectric tests of the version-update offer. The first sets the appserver.update property,
 * then starts the app core and signs up through the app's screens. It then checks the update
 * dialog on the camera page and that its button makes the app request the apk from the local
 * server. The second stores an offer equal to the installed version code and checks that it is
 * dropped without a dialog. The camera singleton and the shadow camera list are static state that
 * both tests share, so they are reset after each test.
 */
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
import com.lemon.faceu.data.AppStart;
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

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A new account's app core asks the server's global config for a newer version; the camera page then
 * offers it once, and its update button downloads the apk.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @After
    public void tearDown() {
        // Releasing the camera and clearing the shadow camera list stops a camera set up by one
        // test from staying open in the next, since both are static.
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void newerVersionFromTheServerIsOfferedOnTheCameraPage() throws Exception {
        System.setProperty("appserver.update", "2.6.0");  // the stand-in offers 2.6.0, newer than the installed 2.5.7
        // LocalApiServer.get() returns the MockWebServer that records the app's requests; its
        // queue is drained at the end to look for the apk download.
        MockWebServer server = LocalApiServer.get();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera at id 0 lets the camera page open on this shadow device.
        ShadowCamera.addCameraInfo(0, front);
        AppLauncher.getInstance().startDelayedInit();  // the app core, as the camera starts it
        // signUp blocks until the main page has started, so the account exists before the status
        // is polled below.
        AppStart.signUp("vic@example.com", "secret7").get();
        // the camera page that the app opens on offers it
        AppStart.await(() -> VersionUpdateManager.loadVersionInfo().getStatus() == 3);
        // Idling the main looper runs the posted work that shows the dialog after the status has
        // changed.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update 2.6.0", ((TextView) dialog.findViewById(R.id.tv_dialog_version_update_title)).getText().toString());
        // The status is still 3 after the dialog has shown, which the test reads as the offer
        // being recorded once.
        assertEquals("offered once", 3, VersionUpdateManager.loadVersionInfo().getStatus());

        // the stand-in's package is not signed as the app: it is dropped, and the update can be offered again
        dialog.findViewById(R.id.btn_dialog_version_update_ok).performClick();
        assertTrue(!dialog.isShowing());
        // Right after the click the download status is 1; the await below polls until it falls
        // back to 0.
        assertEquals(1, VersionUpdateManager.loadVersionInfo().getDownloadStatus());
        AppStart.await(() -> VersionUpdateManager.loadVersionInfo().getDownloadStatus() == 0);
        boolean fetched = false;
        // takeRequest with a zero timeout returns null once no recorded request is left, so the
        // loop drains every request made so far and ORs in whether any path ended in the apk name.
        for (RecordedRequest r; (r = server.takeRequest(0, TimeUnit.MILLISECONDS)) != null; ) {
            fetched |= r.getPath().endsWith("/files/app-2.6.0.apk");
        }
        assertTrue(fetched);
        System.clearProperty("appserver.update");
    }

    @Test
    public void anOfferOfTheInstalledVersionIsDropped() {
        // Saves an account so that AppContext has one while the offer is checked.
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        VersionInfo stored = new VersionInfo();
        // Storing PathConfig.versionCode makes the offered version equal to the installed one, so
        // the manager drops the offer instead of showing it.
        stored.setVersion(PathConfig.versionCode);
        stored.setStatus(2);
        VersionUpdateManager.saveVersionInfo(stored);
        // A plain Activity that is built and set up serves as both arguments of the popup call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        VersionUpdateManager.showUpdatePopupIfNeeded(activity, activity);
        assertNull(ShadowDialog.getLatestDialog());
        // The stored status goes from 2 to 0, which shows the dropped offer was written back.
        assertEquals(0, VersionUpdateManager.loadVersionInfo().getStatus());
    }
}
