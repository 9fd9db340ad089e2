/*
 * Builds the settings activity under Robolectric with a saved account, then reads the summary of
 * the faceu-info preference. It then drives the logout preference's click listener and feeds the
 * settings fragment a confirming result. The logout check scans every broadcast the application
 * sent, so it passes if any one carries the force-offline action, whatever else was sent and in
 * whatever order.
 */
package com.lemon.faceu.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen shows the account's faceu id, and a confirmed logout asks the app to go offline. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void showsTheFaceuIdAndAConfirmedLogoutGoesOffline() throws Exception {
        // Runs before the account is saved and the activity is built, so any request their setup
        // sends already finds the server.
        LocalApiServer.get();  // the app's requests go to the local server
        AppContext.getInstance().saveAccountInfo("u1", "alice@example.com", "alice", "13800000000", 2, "tok1",
                "Alice", "", "key", "", "", false, 0, 0);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Runs the work that setup posted to the main looper, so the fragments and preferences are
        // in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        SettingsFragment settings = activity.contentFragment;
        SettingsPrefFragment list = settings.preferenceFragment;
        Preference faceu = list.findPreference(activity.getString(R.string.key_settings_faceu_info));
        // The expected summary is the third value passed to saveAccountInfo above.
        assertEquals("alice", faceu.getSummary().toString());

        Preference logout = list.findPreference(activity.getString(R.string.key_settings_logout));
        // Calling the listener directly skips any view click, and its boolean result is ignored.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 1 and result -1, which is Activity.RESULT_OK's value, are what the fragment
        // receives as the dialog's answer.
        settings.onFragmentResult(1, -1, new Bundle(), new Bundle());  // the confirmation's OK
        boolean offline = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The |= keeps offline true once any one broadcast matches.
            offline |= "com.lemon.faceu.action.force_offline".equals(sent.getAction());
        }
        assertTrue(offline);
    }
}
