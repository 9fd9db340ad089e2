/*
 * Robolectric tests of the launcher's camera page, each starting from CameraPage.open, which signs
 * a new user up and returns the CameraFragment with its camera open. The first test checks the
 * keep-screen-on flag and the visible controls. It then switches the camera facing and picks a
 * multi-cell grid from the settings panel. The second test opens the filter bar. tearDown runs
 * CameraPage.close so no camera open outlives a test.
 */
package com.lemon.faceu.camera;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.gridcamera.GridCameraManager;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera page the launcher opens on after sign-up: resumed, it opens the camera, and its
 * controls work (switching the camera, the grids, the filter bar).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {

    @After
    public void tearDown() throws Exception {
        CameraPage.close();
    }

    /** A tap on a button of the camera page (they act once their release animation ends). */
    public static void tap(View button) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at (1, 1) inside the button, then a wait until its release
        // animation is cleared, which is when the button acts.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppStart.await(() -> button.getAnimation() == null);
    }

    @Test
    public void resumedItOpensTheCameraSwitchesItAndPicksAGrid() throws Exception {
        CameraFragment camera = CameraPage.open();
        final CameraManager device = CameraManager.getInstance();
        assertTrue(device.isCameraOpened());
        View page = camera.getView();
        assertTrue((camera.getActivity().getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);
        for (int id : new int[]{R.id.btn_shutter, R.id.btn_switch_camera, R.id.btn_camera_setting,
                R.id.btn_switch_filter, R.id.btn_switch_face}) {
            assertTrue(page.findViewById(id).isShown());
        }

        final boolean front = device.isFrontFace();
        CameraPage.tap(page.findViewById(R.id.btn_switch_camera));
        // Switching reopens the camera on its own thread, so this polls until the camera is open
        // again with the other facing.
        CameraPage.waitFor(() -> device.isCameraOpened() && device.isFrontFace() != front);
        assertNotEquals(front, device.isFrontFace());

        CameraPage.tap(page.findViewById(R.id.btn_camera_setting));
        assertTrue(page.findViewById(R.id.rl_camera_setting_content).isShown());
        assertTrue(page.findViewById(R.id.multi_grid_view).isShown());  // the template strip
        ViewGroup grids = (ViewGroup) page.findViewById(R.id.multi_grid_view).findViewById(R.id.ll_gridcamera_mutilgrid);
        // No multi-cell grid before the pick, so the check below shows that the tap made the
        // change.
        assertFalse(GridCameraManager.getInstance().getGridStruct().isMultiCell());
        CameraPage.tap(grids.getChildAt(8));  // the 3:4 grid of four
        assertTrue(GridCameraManager.getInstance().getGridStruct().isMultiCell());
        // Picking a grid also closes the settings panel.
        assertFalse(page.findViewById(R.id.rl_camera_setting_content).isShown());
    }

    @Test
    public void theFilterButtonOpensTheFilterBar() throws Exception {
        CameraFragment camera = CameraPage.open();
        // Uses this class's tap, which waits for the button's animation to clear rather than
        // idling the looper for a fixed second.
        tap(camera.getView().findViewById(R.id.btn_switch_filter));
        assertTrue(camera.filterBar.isFilterBarShown());
    }
}
