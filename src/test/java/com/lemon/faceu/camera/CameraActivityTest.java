/*
 * Builds CameraActivity with one front camera registered and a saved account, taking it only as
 * far as started. It then checks the SingleCameraFragment it hosts: its bars hide and show the
 * back button, and the back key finishes the activity with RESULT_CANCELED.
 */
package com.lemon.faceu.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The camera opened to send one friend a picture: its back button and the back key close it unsent. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @After
    public void tearDown() {
        // The camera manager and the shadow camera list outlive a test, so both are reset after
        // each one.
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void backClosesTheCameraUnsent() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a single front-facing camera under id 0 for the camera code to find.
        ShadowCamera.addCameraInfo(0, front);
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);

        // not resumed: the preview's FuPi filters need their native library
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).create().start().get();
        // Runs pending main-looper work so the fragment is attached and its view built before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SingleCameraFragment camera = (SingleCameraFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.rl_simple_container_root);
        assertNotNull(camera.getView().findViewById(R.id.btn_shutter));
        View back = camera.getView().findViewById(R.id.btn_cameraBack);
        camera.hideBars();
        assertEquals(View.GONE, back.getVisibility());
        camera.showBars();
        assertEquals(View.VISIBLE, back.getVisibility());

        // The key goes to the fragment directly, not through the activity; the activity must then
        // be finishing with a cancelled result.
        camera.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
