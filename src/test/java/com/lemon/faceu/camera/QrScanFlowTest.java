/*
 * Robolectric test of the QR-scan flow end to end: it starts CameraActivity, takes the camera
 * controller from the fragment's private gpuImageView field, and feeds QrScanFlow synthetic
 * preview frames drawn from QR bitmaps made by the app's own generator. A local mock API server
 * scripts the user-info and friend-request replies, and each scan returns the tip text the camera
 * fragment shows. All scenarios share one activity, flow and server, so order matters: requests
 * recorded in one step are drained before the next step checks what was sent.
 */
package com.lemon.faceu.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.events.GenerateQrCodeEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.data.TwoPhones;
import com.lemon.faceu.plugin.camera.device.CameraController;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.plugin.camera.device.GPUImageView;
import com.lemon.faceu.plugin.camera.effect.CuteCameraFragment;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A user's QR code seen by the camera: the user is looked up and asked to be friends, unless a
 * friend already; the camera says how it went.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanFlowTest {

    @After
    public void tearDown() {
        // Released so a later test can open the camera again; clearCameraInfo resets the shadowed
        // camera list.
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void scannedCodeAsksToBeFriendsUnlessFriendsAlready() throws Exception {
        TwoPhones phones = new TwoPhones("qia", "qib");
        // After this the other phone's uid counts as a friend, which the second scenario relies
        // on.
        phones.befriend();
        MockWebServer server = LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        CameraManager.getInstance().release();  // the main page's camera, for the scanner's
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Runs pending main-thread work so the fragment exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SingleCameraFragment camera = (SingleCameraFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.rl_simple_container_root);

        // The view field is private in CuteCameraFragment, so it is read by reflection.
        Field view = CuteCameraFragment.class.getDeclaredField("gpuImageView");
        view.setAccessible(true);
        CameraController controller = ((GPUImageView) TwoPhones.until(() -> view.get(camera))).getGPUImage().cameraController;
        QrScanFlow flow = new QrScanFlow();

        // Bob is asked to be friends
        LocalApiServer.answer("userinfo.php", new MockResponse().setBody(userInfo("u2", "Bob")));
        LocalApiServer.answer("applyfrd.php", new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\"}"));
        assertEquals("Request sent", scan(flow, camera, controller, "u2"));
        assertEquals(View.VISIBLE, camera.scannerLayout.getVisibility());
        assertNotNull(LocalApiServer.request("userinfo.php"));
        RecordedRequest apply = LocalApiServer.request("/applyfrd.php");
        assertTrue(apply.getBody().readUtf8().contains("u2"));

        // qib, befriended on the other phone, is a friend already: nothing is sent
        assertEquals("qib You are already friends", scan(flow, camera, controller, phones.otherUid));
        // Drains everything already recorded, waiting zero ms, and checks that none of it is a
        // friend application.
        for (RecordedRequest sent; (sent = server.takeRequest(0, TimeUnit.MILLISECONDS)) != null; ) {
            assertFalse(sent.getPath(), sent.getPath().endsWith("applyfrd.php"));
        }

        // Dave has asked Alice already: his request is accepted instead
        ModContactInfo dave = new ModContactInfo();
        dave.setUid("u5");
        dave.setNickname("Dave");
        // A stored contact with accept type 0 makes the flow answer that user's request through
        // repapplyfrd instead of sending a new one.
        dave.setAcceptType(0);
        core.getAccount().getModContactStorage().save(dave);
        LocalApiServer.answer("userinfo.php", new MockResponse().setBody(userInfo("u5", "Dave")));
        LocalApiServer.answer("repapplyfrd.php", new MockResponse().setBody("{\"ret\":0,\"errmsg\":\"\"}"));
        assertEquals("Accept", scan(flow, camera, controller, "u5"));
        assertNotNull(LocalApiServer.request("userinfo.php"));
        assertNotNull(LocalApiServer.request("repapplyfrd.php"));
        // Waiting up to a second per request keeps the late fetch from leaking into the next
        // scenario.
        while (server.takeRequest(1, TimeUnit.SECONDS) != null) {  // his profile, fetched again
        }

        // a code of nobody: the lookup fails
        assertEquals("Network error, please try again", scan(flow, camera, controller, "u4"));
    }

    static String userInfo(String uid, String name) {
        // Minimal successful reply; only uid and nickname vary, all other fields are fixed.
        return "{\"ret\":0,\"data\":{\"uid\":\"" + uid + "\",\"nickname\":\"" + name + "\",\"faceid\":\"f\","
                + "\"sendscore\":\"0\",\"revscore\":\"0\",\"bestfrd\":\"\",\"if\":0}}";
    }

    /** The camera hands the flow one preview frame showing the user's code, as their add-friends page draws it. */
    static String scan(QrScanFlow flow, SingleCameraFragment camera, CameraController controller, String uid)
            throws InterruptedException {
        GenerateQrCodeEvent code = new GenerateQrCodeEvent();
        // The code encodes just the uid, at 200x200.
        code.qrContent = uid;
        code.width = 200;
        code.height = 200;
        EventPool.getInstance().publish(code);
        // qrBitmap is read below, after the event is published, the flow started and the main
        // looper idled once.
        flow.start(camera.scanCallback, controller);
        shadowOf(Looper.getMainLooper()).idle();
        // Frame size includes the 20-pixel margin that frameOf adds around the bitmap.
        flow.frameCallback.onPreviewData(frameOf(code.qrBitmap), code.qrBitmap.getWidth() + 20, code.qrBitmap.getHeight() + 20);
        // Polls up to 500 times at 20 ms (about 10 s) until the flow clears decodeThread, idling
        // the main looper each time so results posted there reach the fragment.
        for (int i = 0; i < 500 && flow.decodeThread != null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return camera.scanTipsText.getText().toString();
    }

    /** The luminance plane of a camera frame showing the bitmap with a white margin of 10. */
    static byte[] frameOf(Bitmap bitmap) {
        int width = bitmap.getWidth() + 20;
        // Sized as a YUV 4:2:0 frame: width*height luminance bytes plus half as many chroma bytes.
        // Example: a 200x200 code gives 220x220, 48400 luma bytes and 72600 in all; everything
        // starts at 255.
        byte[] data = new byte[width * (bitmap.getHeight() + 20) * 3 / 2];
        Arrays.fill(data, (byte) 255);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Pixels with alpha above 128 and red below 128 become 0 (dark), all others stay
                // 255, offset by the 10-pixel margin on both axes.
                data[(y + 10) * width + x + 10] = (byte) (Color.alpha(pixel) > 128 && Color.red(pixel) < 128 ? 0 : 255);
            }
        }
        return data;
    }
}
