/*
 * Registers one front-facing camera with the shadow camera, signs up through AppStart to get the
 * main activity and drains the main looper. It then checks that the pager has three pages and
 * starts on the camera tab. It also checks that three page fragments with views are attached: the
 * camera page with a ShutterButton, plus the session and contacts pages.
 */
package com.lemon.faceu.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lemon.faceu.camera.CameraFragment;
import com.lemon.faceu.camera.ShutterButton;
import com.lemon.faceu.contacts.search.ContactsFragment;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.fragment.SessionFragment;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The main page once signed up: it opens on the camera page, with chats and contacts beside it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Releases the CameraManager singleton and clears the shadow camera info, both static state
     * that would otherwise carry into other tests.
     */
    @After
    public void tearDown() {
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void startsOnTheCameraWithItsThreePages() throws Exception {
        // Without registered camera info the shadow camera reports no cameras, so one front camera
        // is added at id 0.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        MainActivity activity = (MainActivity) AppStart.signUp("alice@example.com", "secret1").get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, activity.viewPager.getAdapter().getCount());
        assertEquals(MainActivity.TAB_CAMERA, activity.viewPager.getCurrentItem());
        // Only the three page types are counted, so any other fragment the activity attaches does
        // not change the total.
        int pages = 0;
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof CameraFragment) {
                assertTrue(page.getView().findViewById(R.id.btn_shutter) instanceof ShutterButton);
                pages++;
            } else if (page instanceof SessionFragment || page instanceof ContactsFragment) {
                assertNotNull(page.getView());
                pages++;
            }
        }
        assertEquals(3, pages);
    }
}
