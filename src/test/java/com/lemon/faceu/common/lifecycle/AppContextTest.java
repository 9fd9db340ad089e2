/*
 * Drives the AppContext singleton through an account's life. saveAccountInfo logs in, opens the
 * account's storages and notifies registered sub-cores, and resetAccount clears the account and
 * its kept login. At a later start, initialize restores the account only if a login is still kept.
 * A counting AccountLifecycle records how many times each callback runs.
 */
package com.lemon.faceu.common.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lemon.faceu.common.storage.LoginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The core's account: set up on login (and at a start after one), reset on logout. */
@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

    /**
     * Counts each callback, so the test can check that one login and one reset each notify a
     * registered sub-core exactly once.
     */
    static class CountingSubCore implements AccountLifecycle {
        int postSet;
        int reset;

        @Override
        public void onAccountPostSet() {
            postSet++;
        }

        @Override
        public void onAccountReset() {
            reset++;
        }
    }

    /**
     * Only uid and token vary between calls; the other arguments are fixed profile values, among
     * them the figure URL that the restart test checks.
     */
    static void login(String uid, String token) {
        AppContext.getInstance().saveAccountInfo(uid, "alice@example.com", "alice", "13800000000", 2, token,
                "Alice", "https://img.service.example/a.png", "key", "", "", false, 0, 3);
    }

    @Test
    public void loginSetsUpTheAccountAndLogoutResetsIt() {
        AppContext core = AppContext.getInstance();
        CountingSubCore subCore = new CountingSubCore();
        // Registered before login, so it is present when saveAccountInfo notifies sub-cores.
        core.registerSubCore("subcoretest", subCore);
        assertFalse(core.isAccountReady());

        login("u1", "tok1");
        assertTrue(core.isAccountReady());
        assertEquals("u1", core.getAccount().getUid());
        assertEquals("alice", core.getAccount().getFaceuid());
        assertEquals(1, subCore.postSet);
        assertEquals("tok1", LoginHelper.loadLoginByUid("u1").getToken());
        // the account's own database is open, with its tables
        assertTrue(core.getAccount().getSessionStorage().createSession("10000@user", 0, false));
        assertTrue(core.getAccount().getSessionStorage().exists("10000@user"));
        // -1 is the answer for a talker that has no messages yet.
        assertEquals(-1, core.getAccount().getMsgStorage().getLastLocalId("10000@user"));

        core.resetAccount();
        assertFalse(core.isAccountReady());
        assertNull(core.getAccount().getUid());
        assertNull(core.getAccount().getSettings());
        assertNull(core.getAccount().getFigureUrl());
        assertEquals(1, subCore.reset);
        // the token is cleared, so the login is no longer kept
        assertNull(LoginHelper.loadLoginByUid("u1"));
    }

    @Test
    public void aStartRestoresTheLastLoginButNotALogout() {
        login("u2", "tok2");
        AppContext.getInstance().getAccount().getSettings().setInt(5, 2);
        // The setting is flushed before initialize, so the restarted core can read the value back
        // from storage.
        AppContext.getInstance().getAccount().getSettings().flush();

        AppContext.initialize(RuntimeEnvironment.getApplication());
        // The core is fetched again after initialize rather than reusing an earlier reference.
        AppContext core = AppContext.getInstance();
        assertTrue(core.isAccountReady());
        assertEquals("u2", core.getAccount().getUid());
        assertEquals(2, core.getAccount().getSettings().getInt(5, 0));
        assertEquals("https://img.service.example/a.png", core.getAccount().getFigureUrl());

        core.resetAccount();
        AppContext.initialize(RuntimeEnvironment.getApplication());
        // resetAccount cleared the token, so this restart finds no login to restore, yet config
        // storage is still set up.
        assertFalse(AppContext.getInstance().isAccountReady());
        assertNotNull(AppContext.getInstance().getConfigStorage());
    }
}
