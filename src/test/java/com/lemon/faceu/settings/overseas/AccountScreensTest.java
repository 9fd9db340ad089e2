/*
 * Four Robolectric tests over account screens and the external share plugin, each building its own
 * activity. The settings test reads a preference summary after saving an account. The sign-in test
 * publishes a third-party login event and reads what its caller started for result. The two share
 * tests call static launchers, then build the started share screen from that same intent and check
 * that it finishes by itself.
 */
package com.lemon.faceu.settings.overseas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lemon.faceu.common.events.LoginByThirdEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.plugin.externalshare.ExternalShareManager;
import com.lemon.faceu.plugin.externalshare.meipai.MeiPaiShareActivity;
import com.lemon.faceu.plugin.externalshare.meipai.MeiPaiShareLauncher;
import com.lemon.faceu.plugin.externalshare.qq.QQLoginActivity;
import com.lemon.faceu.plugin.externalshare.qq.QQShareActivity;
import com.lemon.faceu.plugin.externalshare.qq.QQShareHelper;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceuoversea.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/**
 * The account's screens: overseas settings (the account's sex in the list),
 * signing in by QQ, and sharing to QQ and Meipai on a device that has neither app.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {


    /**
     * Saves an account, builds the settings activity through create, start and resume, and idles
     * the main looper so posted work has run before the caller reads the preference fragment.
     */
    OverseasSettingAcitivity openSettings() {
        AppContext.getInstance().saveAccountInfo("u3", "cat@example.com", "cat", "13800000003", 2, "t3",
                "Cat", "", "key", "", "", false, 0, 0);
        OverseasSettingAcitivity activity = Robolectric.buildActivity(OverseasSettingAcitivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void theSettingsListShowsTheAccountsSex() {
        OverseasSettingAcitivity activity = openSettings();
        OverseasSettingsPreferenceFragment list = activity.settingsFragment.preferenceFragment;
        // The expected text is read from resources, so the assertion holds in any locale the test
        // runs under.
        assertEquals(activity.getString(R.string.str_female), list.sexPref.getSummary().toString());
    }

    @Test
    public void signingInByQqStartsTheQqSignInScreenWithTheCallersRequestCode() {
        // Constructed only for its side effect before the event is published; the instance itself
        // is not kept.
        new ExternalShareManager();
        Activity from = Robolectric.buildActivity(Activity.class).get();
        LoginByThirdEvent event = new LoginByThirdEvent();
        event.activity = from;
        event.type = 1;
        event.loginMode = 7;
        // No looper idle follows the publish, so the started intent must already be recorded by
        // the time the next line reads it.
        EventPool.getInstance().publish(event);

        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(QQLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code equals the event's loginMode of 7, so the result comes back to the
        // caller under the code it chose.
        assertEquals(7, started.requestCode);
    }

    @Test
    public void aPictureSharedToQqIsHandedOnAndTheScreenClosesOnQqsAnswer() {
        Activity from = Robolectric.buildActivity(Activity.class).get();
        QQShareHelper.shareImage(from, "/sdcard/faceu/pic.jpg");

        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(QQShareActivity.class.getName(), started.getComponent().getClassName());
        // The extra is read with -1 as its default, so a missing extra fails the check instead of
        // passing as 0.
        assertEquals(3, started.getIntExtra("type", -1));

        // Building the share screen from the intent that was actually started gives it exactly the
        // path and extras the helper set.
        QQShareActivity share = Robolectric.buildActivity(QQShareActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        // After setup and one idle, the screen is already finishing, with no user action needed.
        assertTrue(share.isFinishing());
    }

    @Test
    public void aVideoForMeipaiWithoutTheAppTellsTheUserAndCloses() {
        Activity from = Robolectric.buildActivity(Activity.class).get();
        MeiPaiShareLauncher.launch(from, "/sdcard/faceu/video.mp4");

        Intent started = shadowOf(from).getNextStartedActivity();
        // The screen is only set up, never idled, so the toast and the finish both happen inside
        // the lifecycle calls.
        MeiPaiShareActivity share = Robolectric.buildActivity(MeiPaiShareActivity.class, started).setup().get();

        // ShadowToast compares the exact shown text, so any change to that message breaks this
        // check.
        assertTrue(ShadowToast.showedToast("美拍尚未安装，请安装后重试"));
        assertTrue(share.isFinishing());
    }
}
