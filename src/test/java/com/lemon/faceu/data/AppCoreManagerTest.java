/*
 * One test takes an account through login and logout. After delayed init, the manager exists but
 * nothing is registered under 5000. Saving account info makes the account ready and registers the
 * extensions found under 5000 and 3000. A StartMainActivityEvent then starts MainActivity with its
 * tab name. resetAccount leaves the account not ready, with no login stored for the uid.
 */
package com.lemon.faceu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.events.StartMainActivityEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.services.CustomerExtension;
import com.lemon.faceu.services.ExtensionRegistry;
import com.lemon.faceu.services.StateChangeMsgExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account's life, registered with AppContext as "subcoreapp": a login sets the app's parts up, a logout closes the account. */
@RunWith(RobolectricTestRunner.class)
public class AppCoreManagerTest {

    @Test
    public void loginSetsTheAccountUpAndLogoutClosesIt() throws Exception {
        LocalApiServer.get();  // the start-up requests of the login go to the local server
        // registered at the start (FuApplication.patch) or, without it, once the camera is up
        AppLauncher.getInstance().startDelayedInit();
        assertNotNull(AppCoreManager.getInstance());
        // Nothing is registered under 5000 before an account is saved, so the check after
        // saveAccountInfo shows that the login did the registering.
        assertNull(ExtensionRegistry.get(5000));
        AppContext core = AppContext.getInstance();

        // Calling saveAccountInfo is the whole login here; no sign-in screen runs.
        core.saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        assertTrue(core.isAccountReady());
        assertTrue(ExtensionRegistry.get(5000) instanceof CustomerExtension);
        assertTrue(ExtensionRegistry.get(3000) instanceof StateChangeMsgExtension);
        StartMainActivityEvent start = new StartMainActivityEvent();
        start.context = RuntimeEnvironment.getApplication();
        start.tabName = "push";
        // The started intent is read right after publish with no idling, so MainActivity must be
        // started during the publish call.
        EventPool.getInstance().publish(start);
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The event's tabName, push, is carried into the intent as the launch_case extra.
        assertEquals("push", main.getStringExtra("launch_case"));

        core.resetAccount();
        assertFalse(core.isAccountReady());
        // After resetAccount no saved login remains for u1, so a later start finds none to
        // restore.
        assertNull("the next start restores no login", LoginHelper.loadLoginByUid("u1"));
    }
}
