package com.lemon.faceu.settings.overseas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.statistics.FaceuStatistics;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceuoversea.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The overseas settings screen: the account's sex in the list, and a confirmed logout. */
@RunWith(RobolectricTestRunner.class)
public class OverseasSettingsTest {
    OverseasSettingAcitivity activity;

    @Before
    public void setUp() {
        try {
            FaceuStatistics.getInstance().init(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException alreadySetUp) {
            // set up by an earlier test
        }
        StatisticsManager.getInstance();
        AppContext.getInstance().saveAccountInfo("u3", "cat@example.com", "cat", "13800000003", 2, "t3",
                "Cat", "", "key", "", "", false, 0, 0);
        activity = Robolectric.buildActivity(OverseasSettingAcitivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theListShowsTheAccountsSex() {
        OverseasSettingsPreferenceFragment list = activity.settingsFragment.preferenceFragment;
        assertEquals(activity.getString(R.string.str_female), list.sexPref.getSummary().toString());
    }

    @Test
    public void aConfirmedLogoutSendsTheForceOfflineBroadcast() {
        activity.settingsFragment.onFragmentResult(1, -1, null, null);

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.size() > 0);
        assertEquals("com.lemon.faceu.action.force_offline", sent.get(sent.size() - 1).getAction());
    }
}
