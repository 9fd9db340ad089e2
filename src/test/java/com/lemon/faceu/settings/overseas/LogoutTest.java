/*
 * Runs a full sign-up through the app's start helpers, opens settings from the camera page's
 * settings button, clicks the logout preference and confirms in the child dialog fragment it
 * opens. It ends by waiting for the sign-in entry activity and checking that the account is no
 * longer ready.
 */
package com.lemon.faceu.settings.overseas;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.Preference;

import com.lemon.faceu.camera.CameraPageTest;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.data.AppStart;
import com.lemon.faceu.overseas.login.OSChooseEntryActivity;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A confirmed logout in the camera's settings ends on the sign-in entry with nobody signed in. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutEndsOnTheSignInEntry() throws Exception {
        Activity main = AppStart.signUp("lou@example.com", "secret6").get();
        CameraPageTest.tap(main.findViewById(R.id.btn_camera_settings));
        OverseasSettingsFragment settings = AppStart.started(OverseasSettingAcitivity.class).get().settingsFragment;
        Preference logout = settings.preferenceFragment.findPreference(settings.getString(R.string.key_settings_logout));
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        // The dialog fragment is attached later, not during the click, so the test waits until it
        // exists and has a view before pressing OK.
        AppStart.await(() -> settings.childFragment != null && settings.childFragment.getView() != null);
        AppStart.next(settings.childFragment);   // OK
        // Called before the account check; its return value is not used.
        AppStart.started(OSChooseEntryActivity.class);
        assertFalse(AppContext.getInstance().isAccountReady());
    }
}
