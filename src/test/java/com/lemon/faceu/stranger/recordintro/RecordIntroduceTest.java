/*
 * Registers a front camera, saves an account, and builds the intro recorder with origin 1 through
 * create and start only. A captured bitmap handed to its fragment does not start the decorate
 * fragment at once. The test instead reads the pending action stored for that fragment and checks
 * its class and arguments, including the bitmap held in the app's bitmap cache. A down-then-up
 * touch on the back button then finishes the activity.
 */
package com.lemon.faceu.stranger.recordintro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.decorate.PhotoDecorateFragment;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.sdk.g.StateDataSaver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The intro camera opened from the strangers' page: a picture taken goes to the photo decorate
 * screen with its intro origin, and back closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordIntroduceTest {

    /**
     * Runs after each test, even a failing one, so the camera manager's camera and the registered
     * camera info do not carry over into later tests.
     */
    @After
    public void tearDown() {
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void aPictureGoesToDecorateAndBackCloses() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        AppContext.getInstance().saveAccountInfo("u3", "ann@example.com", "ann", "13800000003", 2, "t3",
                "Ann", "", "key", "", "", false, 0, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordIntroduceActivity.class);
        intent.putExtra("record_intro_from", 1);
        // not resumed: the preview's FuPi filters need their native library
        RecordIntroduceActivity activity = Robolectric.buildActivity(RecordIntroduceActivity.class, intent).create().start().get();
        ShadowLooper.idleMainLooper();
        RecordIntroduceFragment camera = activity.introFragment;
        // The origin extra from the intent ends up in the fragment's introFrom.
        assertEquals(1, camera.introFrom);

        Bitmap shot = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        camera.onPhotoCaptured(shot, 0, 90, "", 1f);
        // kept until the camera is on screen, then started
        List<Bundle> pending = AppContext.getInstance().getFragmentPendingStore().getPendingActions(
                "RecordIntroduceFragment{" + Integer.toHexString(System.identityHashCode(camera)) + "}");
        // The pending actions are looked up under the fragment's class name followed by its
        // identity hash in hex inside a brace, and the first queued action must name
        // PhotoDecorateFragment.
        assertEquals(PhotoDecorateFragment.class, pending.get(0).getSerializable(StateDataSaver.fragClassKey));
        Bundle args = pending.get(0).getBundle(StateDataSaver.fragParamsKey);
        // The origin 1 is passed on to the decorate fragment.
        assertEquals(1, args.getInt("record_intro_from"));
        // phoneOrigDegress carries the 90 passed as the third capture argument.
        assertEquals(90, args.getInt("phoneOrigDegress"));
        // The bitmap travels as an int key into the app's bitmap cache, and that key gives back
        // the same instance.
        assertEquals(shot, AppContext.getInstance().getBitmapCache().get(args.getInt("bitmap_key")));

        long t = android.os.SystemClock.uptimeMillis();
        camera.cameraBackButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A down, then an up 50 ms later at the same point, makes a full tap on the back button.
        camera.cameraBackButton.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling the looper for a second runs any delayed work the tap posted before the finish is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }
}
