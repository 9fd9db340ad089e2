package com.lemon.faceu.upgrade2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.upgrade.UpgradeManager;
import com.lemon.faceu.data.AppLauncher;
import com.lemon.faceu.fragment.SessionFragment;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.services.ExtensionRegistry;
import com.lemon.faceu.upgrade.UpgradeRemindFragment;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;

import appserver.AppServer;
import okhttp3.mockwebserver.MockResponse;

/**
 * The server's imShieldFlag closes chat on this version: the chat message types are dropped, and
 * the chats page offers the upgrade the server sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {

    @Test
    public void shieldFlagFromTheServerDropsChatUntilTheUpgrade() throws Exception {
        LocalApiServer.get();
        AppContext core = AppContext.getInstance();
        // the global config answers the shield flag (the account's other first requests go on as they are)
        AppServer.start().register("globalconfig", request -> new MockResponse().setBody("{\"ret\":0,\"data\":{\"config_map\":{\"checkconfig\":{\"cd\":"
                + "{\"imShieldFlag\":1}},\"appcfg\":{\"cd\":{}},\"upgrade\":{\"cd\":{\"version\":\"2.6.0\",\"title\":\"Faceu 2.6\","
                + "\"content\":\"New stickers\"}}}}}"));
        AppLauncher.getInstance().startDelayedInit();
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        assertNotNull("text messages are read before the config comes", ExtensionRegistry.get(0));
        UpgradeChecker checker = new UpgradeChecker();
        assertFalse(checker.needUpgrade());

        for (int i = 0; i < 500 && UpgradeManager.loadUpgradeInfo() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ExtensionRegistry.get(0));
        assertNull(ExtensionRegistry.get(700));
        assertNotNull("service messages stay", ExtensionRegistry.get(5000));
        assertTrue(checker.isUpgradeEnabled());
        assertTrue(UpgradeManager.loadUpgradeInfo().contains("2.6.0"));
        assertTrue(checker.needUpgrade());

        // the chats page says this version can't chat, and its button opens the upgrade
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.rl_layout_three_tab_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_compatibility_upgrade).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        UpgradeRemindFragment remind = null;
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment child : page instanceof SessionFragment ? page.getChildFragmentManager().getFragments()
                    : new ArrayList<Fragment>()) {
                remind = child instanceof UpgradeRemindFragment ? (UpgradeRemindFragment) child : remind;
            }
        }
        assertEquals("Faceu 2.6", ((TextView) remind.getView().findViewById(R.id.tv_update_title)).getText().toString());
        CameraManager.getInstance().release();
        ShadowCamera.clearCameraInfo();
    }
}
