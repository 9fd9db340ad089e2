/*
 * Each test drives the command code the way a user's typed text would, after a login that runs
 * before every test. dispatchCommand gets the activity and the raw text and returns whether the
 * text was a command. The checks read what the command left behind: an intent that starts
 * SimpleTextActivity with a "text" extra, values in config storage, and the DebugConfig flags. The
 * second test calls ManualLogCallback directly. It then watches the account's failed-scene storage
 * for type-1 upload tasks, running the main looper until the queued task is dropped.
 */
package com.lemon.faceu.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.FailedSceneStorage;
import com.lemon.faceu.openglfilter.config.DebugConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Typed "//" commands: which are known, what they change or show, and the manual log upload. */
@RunWith(RobolectricTestRunner.class)
public class CommandProcessorTest {

    Application app;
    Activity activity;

    /**
     * Runs before each test, so both tests work with the same logged-in account "u7" and the same
     * fresh activity.
     */
    @Before
    public void login() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.getInstance().saveAccountInfo("u7", "13800000007", "dave", "13800000007", 1, "tok7",
                "dave", null, null, null, null, false, 0, 0);
    }

    /**
     * Takes the next started intent off the shadow's list, so each call uses up one shown screen.
     * If the command opened another activity, the assertion fails. If it opened nothing, reading
     * the component of the null intent fails.
     */
    String shownText() {
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(SimpleTextActivity.class.getName(), shown.getComponent().getClassName());
        return shown.getStringExtra("text");
    }

    @Test
    public void commandsAreParsedByPrefix_andUnknownTextIsNotACommand() {
        // The text after "//version" is ignored, because commands are matched by prefix.
        assertTrue(CommandProcessor.dispatchCommand(activity, "//versionabc"));
        assertTrue(shownText().contains("[ch    ] Release"));

        assertTrue(CommandProcessor.dispatchCommand(activity, "//goindebugmode"));
        // Key 22 is read with the opposite default each time (0 here, 1 after "//gooutdebugmode"),
        // so a missing key cannot make either assertion pass.
        assertEquals(1, AppContext.getInstance().getConfigStorage().getInt(22, 0));
        assertTrue(DebugConfig.DEBUG && DebugConfig.PROFILE);
        assertTrue(CommandProcessor.dispatchCommand(activity, "//gooutdebugmode"));
        assertEquals(0, AppContext.getInstance().getConfigStorage().getInt(22, 1));
        assertFalse(DebugConfig.DEBUG);

        // The argument is trimmed before it is stored, so "  gpu=low " is saved under key 1 as
        // "gpu=low".
        assertTrue(CommandProcessor.dispatchCommand(activity, "//setdeviceinfo  gpu=low "));
        assertEquals("gpu=low", AppContext.getInstance().getConfigStorage().getString(1, null));

        AppContext.getInstance().getDebugRecorder().record("upload log failed, fileSvrPath:x");
        assertTrue(CommandProcessor.dispatchCommand(activity, "//showerrorlog"));
        assertTrue(shownText().contains("upload log failed, fileSvrPath:x"));

        // "//version" counts only at the start of the text, so this returns false and no screen is
        // started.
        assertFalse(CommandProcessor.dispatchCommand(activity, "hello //version"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void manualLogTokenQueuesAnUploadTask_andAFailedTokenOnlyTellsTheUser() throws Exception {
        FailedSceneStorage tasks = AppContext.getInstance().getAccount().getFailedSceneStorage();

        // A successful result with a key and a token shows a toast and queues exactly one type-1
        // task; the constructor argument is passed through as it stands.
        new CommandProcessor.ManualLogCallback(3).onResult(true, "key1", "token1");
        assertEquals("Logs sent", ShadowToast.getTextOfLatestToast());
        List<Long> queued = tasks.findIdsByType(1);
        assertEquals(1, queued.size());
        long id = queued.get(0);
        // the task's params were stored in msgpack and read back by the upload; with no log file
        // of those days to send, the upload ends and drops the task
        for (int i = 0; i < 500 && tasks.findScene(id) != null; i++) {
            // Each round runs the posted main-looper work and then sleeps 20 ms, for at most 500
            // rounds (about 10 s).
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(tasks.findScene(id));

        // A failed result only shows a toast, so the type-1 list stays empty after the earlier
        // task was dropped.
        new CommandProcessor.ManualLogCallback(1).onResult(false, null, null);
        assertEquals("Failed to send logs", ShadowToast.getTextOfLatestToast());
        assertTrue(tasks.findIdsByType(1).isEmpty());
    }
}
