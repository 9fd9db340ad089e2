package com.lemon.faceu.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.overseas.login.OSChooseEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the server stand-in and the assist app's provider are up before the manifest's
 * application runs; the launcher opens from its launcher intent and, with nobody signed in on a
 * fresh install, leads to the sign-in entry. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aFreshInstallOpensTheSignInEntryOverTheMainPage() throws Exception {
        FuApplication app = (FuApplication) RuntimeEnvironment.getApplication();
        // Robolectric made the manifest's application, and FuApplication.getInstance hands back
        // that same object.
        assertSame(app, FuApplication.getInstance());
        Activity main = AppStart.launch().get();
        print(main);
        // A fresh install has no saved login, so the launcher must lead to the sign-in entry next.
        assertFalse(AppContext.getInstance().isAccountReady());
        print(AppStart.started(OSChooseEntryActivity.class).get());
    }

    static void print(Activity screen) {
        System.out.println("screen " + screen.getClass().getName() + ":");
        print(screen.getWindow().getDecorView(), "  ");
    }

    /** The shown views that have an id or a text, indented by depth. */
    static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        // Only views with an id (View.NO_ID is -1) or some text are printed; the rest just add
        // depth.
        if (view.getId() > 0 || !text.isEmpty()) {
            String id = "";
            try {
                id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            } catch (android.content.res.Resources.NotFoundException generated) {
                id = "#" + view.getId();
            }
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + (text.isEmpty() ? "" : " \"" + text + "\""));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
