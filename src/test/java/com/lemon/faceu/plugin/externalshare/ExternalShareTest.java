package com.lemon.faceu.plugin.externalshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lemon.faceu.common.events.LoginByThirdEvent;
import com.lemon.faceu.plugin.externalshare.meipai.MeiPaiShareActivity;
import com.lemon.faceu.plugin.externalshare.meipai.MeiPaiShareLauncher;
import com.lemon.faceu.plugin.externalshare.qq.QQShareActivity;
import com.lemon.faceu.plugin.externalshare.qq.QQLoginActivity;
import com.lemon.faceu.plugin.externalshare.qq.QQShareHelper;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.statistics.FaceuStatistics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Signing in by QQ, sharing a picture to QQ and a video to Meipai, on a device that has neither app. */
@RunWith(RobolectricTestRunner.class)
public class ExternalShareTest {

    @Before
    public void setUpTheAppsStatistics() {
        try {
            FaceuStatistics.getInstance().init(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException alreadySetUp) {
            // set up by an earlier test
        }
    }

    @Test
    public void aPictureSharedToQqIsHandedOnAndTheScreenClosesOnQqsAnswer() {
        Activity from = Robolectric.buildActivity(Activity.class).get();
        QQShareHelper.shareImage(from, "/sdcard/faceu/pic.jpg");

        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(QQShareActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("type", -1));

        QQShareActivity share = Robolectric.buildActivity(QQShareActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(share.isFinishing());
    }

    @Test
    public void aVideoForMeipaiWithoutTheAppTellsTheUserAndCloses() {
        Activity from = Robolectric.buildActivity(Activity.class).get();
        MeiPaiShareLauncher.launch(from, "/sdcard/faceu/video.mp4");

        Intent started = shadowOf(from).getNextStartedActivity();
        MeiPaiShareActivity share = Robolectric.buildActivity(MeiPaiShareActivity.class, started).setup().get();

        assertTrue(ShadowToast.showedToast("美拍尚未安装，请安装后重试"));
        assertTrue(share.isFinishing());
    }

    @Test
    public void signingInByQqStartsTheQqSignInScreenWithTheCallersRequestCode() {
        new ExternalShareManager();
        Activity from = Robolectric.buildActivity(Activity.class).get();
        LoginByThirdEvent event = new LoginByThirdEvent();
        event.activity = from;
        event.type = 1;
        event.loginMode = 7;
        EventPool.getInstance().publish(event);

        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(QQLoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7, started.requestCode);
    }
}
