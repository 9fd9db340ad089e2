/*
 * Robolectric tests of InnerNotifyHelper's queue of in-app notices and of showNotify's choice
 * between an in-app notice and a status-bar notification. A shared callback records each text it
 * accepts and can be told to decline, standing in for the app's screens. The queue test steps the
 * helper by hand: it rewinds lastShowTime so the current notice expires without waiting, and idles
 * the main looper to run what the helper posts.
 */
package com.lemon.faceu.common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.lemon.faceu.common.lifecycle.AppContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which notice is shown when, and whether a message goes to the app's screens or to the status bar. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Texts the callback accepted, in the order shown.
     */
    final List<String> shown = new ArrayList<>();
    /**
     * Cleared to make the callback decline.
     */
    boolean accept = true;

    final InnerNotifyHelper.InnerNotifyCallBack screen = new InnerNotifyHelper.InnerNotifyCallBack() {
        @Override
        public boolean onShow(String text, int color, int length, int id) {
            if (accept) {
                shown.add(text);
            }
            // The return value tells the helper whether the notice was shown.
            return accept;
        }
    };

    @Before
    public void setUp() {
        // The helper is reached through AppContext, so it is initialized with the Robolectric
        // application before each test.
        AppContext.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void noticesShowNewestFirstOneAtATime() {
        InnerNotifyHelper helper = new InnerNotifyHelper();
        helper.addNotify("a", -1, 1500, 1, 0);
        // Same text and id twice; the final assertion shows the copy is never shown.
        helper.addNotify("a", -1, 1500, 1, 0);
        helper.addNotify("b", -1, 1500, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isEmpty()); // no screen to show them on

        accept = false;
        helper.addCallBack(screen);
        // Nothing is shown until tryStartShow is called by hand after a callback is added.
        helper.tryStartShow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isEmpty()); // declined: "b" waits again

        accept = true;
        helper.tryStartShow();
        shadowOf(Looper.getMainLooper()).idle();
        // A second start while a notice is up shows nothing new: one notice at a time.
        helper.tryStartShow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown.size());
        assertEquals("b", shown.get(0));

        // the notice's time runs out (the helper reads the wall clock)
        helper.lastShowTime -= 1600;
        // idleFor advances the looper clock so the helper's delayed check runs; the rewind makes
        // its wall-clock comparison see the time as elapsed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(2, shown.size());
        assertEquals("a", shown.get(1));
        // the notice's time runs out (the helper reads the wall clock)
        helper.lastShowTime -= 1600;
        helper.lastShowTime -= 1600;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(2, shown.size()); // the duplicate was dropped
    }

    @Test
    public void inTheBackgroundMessagesGoToTheStatusBar() {
        // With no activity started the message goes to NotificationManager, whose shadow records
        // what was posted.
        InnerNotifyHelper.showNotify("u1", "Ann", 20, 1, 0, Activity.class);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Ann 申请成为你的好友", posted.get(0).tickerText.toString());
    }

    @Test
    public void inTheForegroundTheyBecomeNotices() {
        // A started activity puts the app in the foreground.
        Robolectric.buildActivity(Activity.class).setup();
        AppContext.getInstance().getInnerNotifyHelper().addCallBack(screen);
        InnerNotifyHelper.showNotify("u1", "Ann", 20, 1, 0, Activity.class);
        // By the assertions below only the first message becomes a notice, and neither reaches the
        // status bar.
        InnerNotifyHelper.showNotify("u1", "hello", 10000, 2, 0, Activity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown.size());
        assertEquals("Ann 好友申请", shown.get(0));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void twoNoticesAddedTogetherAreEachShown() {
        InnerNotifyHelper helper = new InnerNotifyHelper();
        helper.addCallBack(screen);
        // With the callback registered first, one idle shows both; their order is not checked.
        helper.addNotify("a", -1, 1500, 1, 0);
        helper.addNotify("b", -1, 1500, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shown.size());
        assertTrue(shown.toString(), shown.contains("a") && shown.contains("b"));
    }
}
