package com.lemon.faceu.data;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lemon.faceu.common.download.LocalApiServer;
import com.lemon.faceu.overseas.login.EmailCheckFragment;
import com.lemon.faceu.overseas.login.LoginFragment;
import com.lemon.faceu.overseas.login.OSChooseEntryActivity;
import com.lemon.faceu.overseas.register.RegisterFragment;
import com.lemon.faceu.overseas.register.RegisterIdentifyCodeFragment;
import com.lemon.faceu.overseas.register.RegisterSetIdFragment;
import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.view.IdentifyCodeView;
import com.lemon.faceuoversea.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;

/**
 * The app as a user starts it, for the tests of its jobs: the launcher from its launcher intent,
 * then the app's own sign-in screens against the server stand-in.
 */
public class AppStart {

    /**
     * Opens the manifest's launcher activity from its launcher intent, as the home screen does
     * (one that finishes in onCreate goes no further, as on a device).
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        // Registered before the launcher is built, so its start finds the provider.
        LocalApiServer.registerAssistProvider();
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher intent, so the test follows whatever
        // activity the manifest names.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).create();
        // An activity that finishes in onCreate is left only created, as the system would not
        // start or resume it.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // Runs what the launcher posted to the main thread before the controller is handed back.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The app's process started again, the user still signed in: the application made anew, and no launcher state. */
    public static void restart() {
        // Cleared so that onCreate builds a fresh AppLauncher instead of reusing the old one.
        AppLauncher.instance = null;
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The next screen that the app started, opened. */
    public static <T extends Activity> ActivityController<T> started(Class<T> screen) throws Exception {
        // Started intents for other screens are dropped from the queue while waiting, so one
        // queued earlier never hides the wanted one.
        await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && !screen.getName().equals(next.getComponent().getClassName())) {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            return next != null && screen.getName().equals(next.getComponent().getClassName());
        });
        // getNextStartedActivity takes the matched intent off the queue, and setup runs the screen
        // through create, start, resume and visible.
        return Robolectric.buildActivity(screen, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** From a start with nobody signed in: the sign-in entry that the launcher leads to, on its e-mail page. */
    public static OSChooseEntryActivity mailEntry() throws Exception {
        launch();
        OSChooseEntryActivity entry = started(OSChooseEntryActivity.class).get();
        // The e-mail entry; the check below waits until its first page is on top.
        entry.findViewById(R.id.rl_email_login).performClick();
        page(entry, EmailCheckFragment.class);
        return entry;
    }

    /** Signs up with this address through the e-mail pages and the code the stand-in printed; returns the main page. */
    public static ActivityController<? extends Activity> signUp(String mail, String password) throws Exception {
        OSChooseEntryActivity entry = mailEntry();
        next(type(page(entry, EmailCheckFragment.class), R.id.cet_login_account, mail));
        next(type(page(entry, RegisterFragment.class), R.id.pet_register_password, password));
        typeCode(page(entry, RegisterIdentifyCodeFragment.class), R.id.icv_identify_code, code(mail));
        next(type(page(entry, RegisterSetIdFragment.class), R.id.et_set_faceu, mail.replaceAll("@.*|\\W", "")));
        return started(com.lemon.faceu.mainpage.MainActivity.class);
    }

    /** Logs in with this account (e-mail or faceu id) and password; returns the main page. */
    public static ActivityController<? extends Activity> logIn(String account, String password) throws Exception {
        OSChooseEntryActivity entry = mailEntry();
        next(type(page(entry, EmailCheckFragment.class), R.id.cet_login_account, account));
        next(type(page(entry, LoginFragment.class), R.id.cet_login_password, password));
        return started(com.lemon.faceu.mainpage.MainActivity.class);
    }

    /** The last code that the stand-in printed for this address or phone. */
    public static String code(String to) {
        List<String> printed = AppServer.start().printed;
        // Searched from the newest line back, so a code printed again for the same address wins
        // over an older one.
        for (int i = printed.size() - 1; i >= 0; i--) {
            if (printed.get(i).startsWith("code for " + to + ": ")) {
                return printed.get(i).substring(("code for " + to + ": ").length());
            }
        }
        // No code for this address means none was sent, and the test fails here.
        throw new AssertionError("no code printed for " + to);
    }

    /** Types a code into the code boxes with this id, one digit a box. */
    public static void typeCode(Fragment page, int id, String code) {
        IdentifyCodeView boxes = page.getView().findViewById(id);
        // One setText per digit, in order.
        for (char digit : code.toCharArray()) {
            boxes.getActivityEdit().setText(String.valueOf(digit));
        }
    }

    /** The page of the sign-in flow on top, once it is this one. */
    public static Fragment page(FragmentActivity activity, Class<? extends Fragment> page) throws Exception {
        Fragment[] top = new Fragment[1];
        await(() -> {
            Fragment flow = activity.getSupportFragmentManager().findFragmentById(R.id.fl_popup_windows_container);
            List<Fragment> pages = flow == null ? null : flow.getChildFragmentManager().getFragments();
            // The last fragment in the flow's child manager is the page on top; null while the
            // flow or its pages are not there yet.
            top[0] = pages == null || pages.isEmpty() ? null : pages.get(pages.size() - 1);
            // The page also needs its view, since callers look up fields in it at once.
            return page.isInstance(top[0]) && top[0].getView() != null;
        });
        return top[0];
    }

    /** Types into the field with this id (or the first text box inside it). */
    public static Fragment type(Fragment page, int id, String text) {
        EditText field = editText(page.getView().findViewById(id));
        // Fails here when the id has no text box in or under it.
        assertNotNull(field);
        field.setText(text);
        return page;
    }

    static EditText editText(View view) {
        // Depth first, children before the view itself; null when no EditText is found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText inside = editText(((ViewGroup) view).getChildAt(i));
            if (inside != null) {
                return inside;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    /** A finger's tap on the view (for buttons that act on touch), then the main thread runs its animation. */
    public static void tap(View view) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up at the view's centre; each is followed by 200 ms of main-looper time so
            // the touch animation runs.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    /** Taps the page's positive button (next, OK, finish). */
    public static void next(Fragment page) {
        page.getView().findViewById(R2.IdResources.btn_positive).performClick();
    }

    /** Runs the main thread until this holds (requests go to the stand-in on other threads). */
    public static void await(Callable<Boolean> done) throws Exception {
        // A real-time deadline of 30 s, since the server's requests run on other threads and
        // finish in wall-clock time.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round sleeps 20 ms for those threads, then gives the main looper 100 ms.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
