package com.lemon.faceu.plugin.camera.effect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The camera page under the camera screens: shown, it opens the device (Robolectric's shadow Camera). */
@RunWith(RobolectricTestRunner.class)
public class CuteCameraFragmentTest {

    public static class HostActivity extends FuActivity {
        @Override
        protected int getContentLayoutId() {
            return 0;
        }

        @Override
        protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        }
    }

    @After
    public void tearDown() {
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void shownPageOpensTheCamera() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // the page reads the signed-in user's camera settings
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.startFragment(0, CuteCameraFragment.class, null);
        shadowOf(Looper.getMainLooper()).idle();

        CuteCameraFragment page = null;
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CuteCameraFragment) {
                page = (CuteCameraFragment) fragment;
            }
        }
        assertNotNull(page);
        assertNotNull(page.getView().findViewById(R.id.rl_activity_gpuimage_container));
        // the device opens on the camera thread and answers on the main one
        long end = System.currentTimeMillis() + 5000;
        while (!CameraManager.getInstance().isCameraOpened() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(CameraManager.getInstance().isCameraOpened());
    }
}
