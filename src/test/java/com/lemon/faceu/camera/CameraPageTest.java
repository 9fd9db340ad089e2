package com.lemon.faceu.camera;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The camera page of the main page after sign-up: its filter button opens the filter bar. */
@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {

    /** A tap on a button of the camera page (they act once their release animation ends). */
    public static void tap(View button) throws Exception {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppStart.await(() -> button.getAnimation() == null);
    }

    @Test
    public void theFilterButtonOpensTheFilterBar() throws Exception {
        MainActivity main = (MainActivity) AppStart.signUp("fil@example.com", "secret7").get();
        tap(main.findViewById(R.id.btn_switch_filter));
        CameraFragment camera = null;
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            camera = page instanceof CameraFragment ? (CameraFragment) page : camera;
        }
        assertTrue(camera.filterBar.isFilterBarShown());
    }
}
