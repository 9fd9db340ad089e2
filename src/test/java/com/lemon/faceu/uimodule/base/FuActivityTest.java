/*
 * Checks FuActivity's fragment handling with a bare host and a FullScreenFragment page. A started
 * fragment must appear in the popup container with its request code and one back stack entry.
 * After it sets a result and finishes, the host's onFragmentResult must get the code and result. A
 * start made while paused must wait until resume. setUp declares the host as launcher, which the
 * statistics reporting on resume and pause needs.
 */
package com.lemon.faceu.uimodule.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import com.lemon.faceu.uimodule.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** FuActivity shows started fragments in its popup container and hears their results when they finish. */
@RunWith(RobolectricTestRunner.class)
public class FuActivityTest {

    public static class HostActivity extends FuActivity {
        /**
         * Sentinels outside the values used, so a result that never arrived is visible.
         */
        int resultReq = -1;
        int resultCode = -100;

        @Override
        protected int getContentLayoutId() {
            return 0;
        }

        @Override
        protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        }

        @Override
        protected void onFragmentResult(int reqCode, int result, Bundle data) {
            resultReq = reqCode;
            resultCode = result;
        }
    }

    public static class PageFragment extends FullScreenFragment {
        @Override
        protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        }

        @Override
        protected int getContentLayoutId() {
            // A real layout, so the page has content to show.
            return R.layout.layout_confirm_fragment;
        }
    }

    /**
     * As in the app: a launcher activity is declared and the usage statistics are set up, since
     * every resume and pause reports to them.
     */
    @Before
    public void setUpTheAppsStatistics() throws Exception {
        ComponentName launcher = new ComponentName(RuntimeEnvironment.getApplication(), HostActivity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment shown(HostActivity activity) {
        // The fragment now in the popup container, or null.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_popup_windows_container);
    }

    @Test
    public void startsAFragmentAndGetsItsResultWhenItFinishes() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        activity.startFragment(7, PageFragment.class, null);
        // The fragment transaction runs on the main looper, so it must be idled first.
        idle();
        PageFragment page = (PageFragment) shown(activity);
        assertEquals(7, page.getRequestCode());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(page.getView().findViewById(R.id.fl_popup_tips_container) != null);

        // The result is set before finish so that finishing passes it back.
        page.setResult(Activity.RESULT_OK);
        page.finish();
        idle();
        // Finishing pops the entry, which empties the container and the back stack.
        assertNull(shown(activity));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(7, activity.resultReq);
        assertEquals(Activity.RESULT_OK, activity.resultCode);
    }

    @Test
    public void aStartWhilePausedWaitsForResume() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        // Paused after setup, so the start below is held.
        controller.pause();

        activity.startFragment(3, PageFragment.class, null);
        idle();
        assertNull(shown(activity));

        // On resume the held start runs.
        controller.resume();
        idle();
        assertTrue(shown(activity) instanceof PageFragment);
    }
}
