/*
 * Checks the stranger-call entry screen and MatchTimeUtils against a matching window held in
 * setting slots 130 and 131 as minutes of the day. setUp registers one front camera and an
 * account, and tearDown releases the camera manager and clears the camera list so tests do not
 * share them. One test puts the window just ahead of now and expects its hours plus a close
 * dialog. The other traces the window status values, including a window that wraps past midnight.
 */
package com.lemon.faceu.strangervoip;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceuoversea.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stranger call entry: own info, the daily matching window, and closing it. */
@RunWith(RobolectricTestRunner.class)
public class StrangerVoipActivityTest {

    @Before
    public void setUp() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera at index 0 so the screen can find one.
        ShadowCamera.addCameraInfo(0, front);
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
    }

    @After
    public void tearDown() {
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void outsideTheMatchingWindowItsHoursAreShown() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Start is one hour from now and end two hours from now, both wrapped into a day: at 23:30
        // (minute 1410) start is 30 (00:30) and end is 90 (01:30).
        AppContext.getInstance().getAccount().getSettings().setInt(130, (minute + 60) % 1440);
        AppContext.getInstance().getAccount().getSettings().setInt(131, (minute + 120) % 1440);

        // not resumed: the preview's FuPi filters need their native library
        StrangerVoipActivity activity = Robolectric.buildActivity(StrangerVoipActivity.class).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        StrangerUserOperateFragment operate = activity.operateFragment;
        assertEquals(View.VISIBLE, operate.matchTimeContainer.getVisibility());
        // Adding whole hours keeps the minute part, so both bounds print minute % 60, with hours
        // as the wrapped value / 60.
        assertEquals(String.format("%02d:%02d ~ %02d:%02d", (minute + 60) % 1440 / 60, minute % 60,
                (minute + 120) % 1440 / 60, minute % 60), operate.matchTimeText.getText().toString());
        assertTrue(activity.closeDialog.isShowing());

        // OK on the close dialog finishes the activity.
        activity.closeDialog.findViewById(com.lemon.faceu.uimodule.R.id.btn_inform_dialog_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Millis for the given hour and minute on one fixed day, with seconds set to 0.
     */
    long at(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.MARCH, 3, hour, minute, 0);
        return time.getTimeInMillis();
    }

    @Test
    public void matchingWindowMayCrossMidnightAndEqualBoundsMeanAllDay() {
        AppContext.getInstance().getAccount().getSettings().setInt(130, 21 * 60 + 30);
        AppContext.getInstance().getAccount().getSettings().setInt(131, 90);
        // The window runs from 21:30 (1290) to 01:30 (90). At 23:00 (1380) the status is the
        // minutes left: 1440 - 1380 + 90 = 150.
        assertEquals(150, MatchTimeUtils.getMatchTimeStatus(at(23, 0)));
        // At 00:59, 90 - 59 = 31 minutes are left; at 01:30 the end is reached, and -1 means
        // outside.
        assertEquals(31, MatchTimeUtils.getMatchTimeStatus(at(0, 59)));
        assertEquals(-1, MatchTimeUtils.getMatchTimeStatus(at(1, 30)));
        assertEquals(-1, MatchTimeUtils.getMatchTimeStatus(at(12, 0)));

        AppContext.getInstance().getAccount().getSettings().setInt(131, 21 * 60 + 30);
        // Equal bounds give a full day, 1440.
        assertEquals(1440, MatchTimeUtils.getMatchTimeStatus(at(21, 30)));
    }
}
