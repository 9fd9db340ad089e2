/*
 * Runs CameraManager against Robolectric's shadow Camera with one back and one front device
 * registered. Opening is asynchronous, so a helper polls the main looper until the callback
 * reports. The tests check that a front open yields a preview no larger than the requested view,
 * and that a second open on a manager that is already open is ignored until release. The manager
 * is a singleton shared by every test, so tearDown releases it and clears the devices.
 */
package com.lemon.faceu.plugin.camera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.lemon.faceu.plugin.camera.misc.PreviewParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.atomic.AtomicReference;

/** The camera device behind the camera screens: Robolectric's shadow Camera is the device. */
@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    Activity activity;

    @Before
    public void setUp() {
        // Id 0 is the back camera with orientation 90 and id 1 the front camera with 270, so the
        // front and back choices map to distinct devices.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Releasing the shared singleton here means the next test's open is not ignored because an
        // earlier device is still open.
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    /**
     * The callback only stores the result; the caller gets it by polling below, so a missing
     * answer returns null after 30 seconds instead of hanging.
     */
    CameraManager.OpenResult open(boolean front) throws InterruptedException {
        final AtomicReference<CameraManager.OpenResult> result = new AtomicReference<>();
        CameraManager.getInstance().open(activity, front, new PreviewParams(720, 1280, 30),
                new CameraManager.OpenCallback() {
                    @Override
                    public void onResult(CameraManager.OpenResult rst) {
                        result.set(rst);
                    }
                });
        // the device opens on the "init-camera" thread and answers on the main one
        long end = System.currentTimeMillis() + 30000;
        // Each pass sleeps 20 ms so the init thread can work, then idles the main looper to
        // deliver a callback it posted; at most about 1500 passes fit in the 30-second limit.
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    @Test
    public void opensTheCameraWithAPreviewThatFitsTheView() throws Exception {
        assertEquals(CameraManager.OpenResult.SUCESS, open(true));
        CameraManager manager = CameraManager.getInstance();
        assertTrue(manager.isCameraOpened());
        assertTrue(manager.isFrontFace());
        // the preview size is the device's, turned to the portrait display, and no larger than the view
        Camera.Size size = manager.getParameters().getPreviewSize();
        // Equal areas with width and height read from opposite sides allow for the swap; for
        // example, a device size of 1280 by 720 passes as a preview of 720 by 1280.
        assertEquals(size.height * size.width, manager.getPreviewWidth() * manager.getPreviewHeight());
        // The bound is the 720 by 1280 view requested in open, 921600 pixels.
        assertTrue(manager.getPreviewWidth() * manager.getPreviewHeight() <= 720 * 1280);
    }

    @Test
    public void secondOpenIsIgnoredAndReleaseClosesTheDevice() throws Exception {
        assertEquals(CameraManager.OpenResult.SUCESS, open(false));
        assertFalse(CameraManager.getInstance().isFrontFace());
        // only an unopened manager opens
        final AtomicReference<CameraManager.OpenResult> again = new AtomicReference<>();
        // This call asks for the front camera, so a still-false isFrontFace below shows the back
        // device was kept.
        CameraManager.getInstance().open(activity, true, PreviewParams.FullScreen, new CameraManager.OpenCallback() {
            @Override
            public void onResult(CameraManager.OpenResult rst) {
                again.set(rst);
            }
        });
        // One idle is enough here because an ignored open never posts a callback; the reference
        // stays null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, again.get());
        assertFalse(CameraManager.getInstance().isFrontFace());
        CameraManager.getInstance().release();
        assertFalse(CameraManager.getInstance().isCameraOpened());
    }
}
