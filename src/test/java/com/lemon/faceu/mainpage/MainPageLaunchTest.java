/*
 * Signs up, then launches MainActivity with page_index and activity_index extras. It checks that
 * the chosen tab is current and that the activity for that index is started on top. Later intents
 * reach the same activity through newIntent, and the shadow's queue of started activities is read
 * after each one. The current tab is read both from the pager and by publishing a
 * QueryMainActivityCurIndexEvent that the activity fills in.
 */
package com.lemon.faceu.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import com.lemon.faceu.activity.AddFriendActivity;
import com.lemon.faceu.activity.DeepLinkWebViewActivity;
import com.lemon.faceu.common.events.QueryMainActivityCurIndexEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.stranger.watch.MeetMrsRightActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/** The main page opened on a chosen tab with a page on top; a later start moves it to another tab. */
@RunWith(RobolectricTestRunner.class)
public class MainPageLaunchTest {

    /**
     * The same static camera cleanup as the other main-page test.
     */
    @After
    public void tearDown() {
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void launchExtrasPickTheTabAndThePageOnTop() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // The activity returned by signUp is not used; the test builds its own from an explicit
        // intent.
        AppStart.signUp("alice@example.com", "secret1");

        // activity_index 1 on the contacts tab is expected to put AddFriendActivity on top.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("page_index", MainActivity.TAB_CONTACTS).putExtra("activity_index", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(AddFriendActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        QueryMainActivityCurIndexEvent query = new QueryMainActivityCurIndexEvent();
        // currentIndex is read right after publish, so the test relies on the activity answering
        // during the call.
        EventPool.getInstance().publish(query);
        assertEquals(MainActivity.TAB_CONTACTS, query.currentIndex);
        // The chat notify flag stays off while the contacts tab is current; below it turns on once
        // the chats tab is shown.
        assertFalse(AppContext.getInstance().isChatNotifyHidden());

        // a push: the chats tab, and the web page its link names
        controller.newIntent(new Intent().putExtra("page_index", MainActivity.TAB_CHAT).putExtra("activity_index", 6)
                .putExtra("uri_cmd_full", Uri.parse("faceu://web?url=https%3A%2F%2Flocalhost%2Fevent")));
        // Idles the looper before checking, so work posted while handling the new intent has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.TAB_CHAT, activity.viewPager.getCurrentItem());
        assertTrue("the chats page is shown", AppContext.getInstance().isChatNotifyHidden());
        // The web page is started for a result with request code 14, for the link passed in
        // uri_cmd_full.
        ShadowActivity.IntentForResult web = shadow.getNextStartedActivityForResult();
        assertEquals(DeepLinkWebViewActivity.class.getName(), web.intent.getComponent().getClassName());
        assertEquals(14, web.requestCode);

        // a stranger notice with no new likes opens the stranger page, told to fetch
        controller.newIntent(new Intent().putExtra("page_index", MainActivity.TAB_CHAT).putExtra("activity_index", 7));
        // No idle comes before this read, so the stranger page is expected to start while
        // newIntent is delivered, with force_pull_strangers set.
        Intent strangers = shadow.getNextStartedActivity();
        assertEquals(MeetMrsRightActivity.class.getName(), strangers.getComponent().getClassName());
        assertTrue(strangers.getBooleanExtra("force_pull_strangers", false));
    }
}
