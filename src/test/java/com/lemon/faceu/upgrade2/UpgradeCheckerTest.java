/*
 * Runs the whole app with a forced update and the chat shield switched on through system
 * properties, signs up, and waits until the upgrade checker has its answer. It then checks three
 * things. Message types 0 and 700 are gone from the extension registry while 5000 stays. The
 * stored upgrade info names the offered version. The chats tab's upgrade button opens a page
 * titled with that version.
 */
package com.lemon.faceu.upgrade2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.data.AppLauncher;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.fragment.SessionFragment;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.services.ExtensionRegistry;
import com.lemon.faceu.upgrade.UpgradeRemindFragment;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;


/**
 * The server's imShieldFlag closes chat on this version: the chat message types are dropped, and
 * the chats page offers the upgrade the server sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {

    @Test
    public void shieldFlagFromTheServerDropsChatUntilTheUpgrade() throws Exception {
        System.setProperty("appserver.update", "2.6.0");
        System.setProperty("appserver.imshield", "true");  // the stand-in closes chat on this version
        // The shadow camera needs a front-facing camera at index 0 before the app core starts;
        // this info is cleared at the end together with the camera manager's release.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        AppLauncher.getInstance().startDelayedInit();  // the app core, as the camera starts it
        MainActivity activity = (MainActivity) AppStart.signUp("uma@example.com", "secret1").get();
        UpgradeChecker checker = new UpgradeChecker();
        AppStart.await(checker::needUpgrade);
        // The properties are cleared as soon as the check has finished, so the assertions and
        // later tests run without the forced update or the shield.
        System.clearProperty("appserver.update");
        System.clearProperty("appserver.imshield");
        assertNull(ExtensionRegistry.get(0));
        assertNull(ExtensionRegistry.get(700));
        assertNotNull("service messages stay", ExtensionRegistry.get(5000));
        assertTrue(UpgradeManager.loadUpgradeInfo().contains("2.6.0"));

        // the chats page says this version can't chat, and its button opens the upgrade
        activity.findViewById(R.id.rl_layout_three_tab_left).performClick();
        // Idling the main looper lets the tab switch and its page run before the upgrade button is
        // looked up by id.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_compatibility_upgrade).performClick();
        // 300 ms of looper time lets the upgrade page be added under the chats page before the
        // fragments are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        UpgradeRemindFragment remind = null;
        // Only child fragments of a SessionFragment are searched, and the last
        // UpgradeRemindFragment found is kept; if none is found, remind stays null and the title
        // check ends in a NullPointerException.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : page instanceof SessionFragment ? page.getChildFragmentManager().getFragments()
                    : new ArrayList<Fragment>()) {
                remind = child instanceof UpgradeRemindFragment ? (UpgradeRemindFragment) child : remind;
            }
        }
        assertEquals("Update 2.6.0", ((TextView) remind.getView().findViewById(R.id.tv_update_title)).getText().toString());
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }
}
