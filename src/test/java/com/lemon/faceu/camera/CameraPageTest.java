package com.lemon.faceu.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

import android.view.View;
import android.view.ViewGroup;

import com.lemon.faceu.gridcamera.GridCameraManager;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera page the launcher opens on: resumed, it opens the camera and its controls work. */
@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {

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
        CameraPage.waitFor(() -> device.isCameraOpened() && device.isFrontFace() != front);
        assertNotEquals(front, device.isFrontFace());

        CameraPage.tap(page.findViewById(R.id.btn_camera_setting));
        assertTrue(page.findViewById(R.id.rl_camera_setting_content).isShown());
        ViewGroup grids = (ViewGroup) page.findViewById(R.id.multi_grid_view).findViewById(R.id.ll_gridcamera_mutilgrid);
        assertFalse(GridCameraManager.getInstance().getGridStruct().isMultiCell());
        CameraPage.tap(grids.getChildAt(8));  // the 3:4 grid of four
        assertTrue(GridCameraManager.getInstance().getGridStruct().isMultiCell());
        assertFalse(page.findViewById(R.id.rl_camera_setting_content).isShown());
    }
}
