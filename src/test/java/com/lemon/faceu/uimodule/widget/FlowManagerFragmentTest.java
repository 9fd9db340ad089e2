/*
 * Checks FlowManagerFragment with StepPage pages in a FuActivity host that listens for confirm
 * results. Each test passes StepPage under the "class" argument, shows the flow and idles. Going
 * forward, a page calls onPageSwitch, so the old page goes onto pageStack and is hidden. Going
 * back, the page finishes and calls onBackRequested, so the stacked page returns. The second test
 * checks that progress hides the positive button even when its text changes, and that an empty
 * title hides the title bar.
 */
package com.lemon.faceu.uimodule.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * FlowManagerFragment hosts form pages: the page named by "class" shows first, a page switch
 * stacks the page under the new one and back brings it again; the host hears a page's
 * attach and detach.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowManagerFragmentTest {

    public static class HostActivity extends FuActivity implements FlowManagerFragment.OnConfirmListener {
        /**
         * Each confirm result from the flow, in arrival order.
         */
        List<Boolean> results = new ArrayList<>();

        @Override
        protected int getContentLayoutId() {
            return 0;
        }

        @Override
        protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        }

        @Override
        public void onConfirmResult(boolean result) {
            results.add(result);
        }
    }

    /** A page whose positive button opens the next page and whose negative button goes back. */
    public static class StepPage extends BaseFormFragment {
        @Override
        protected int getContentLayoutId() {
            return -1;
        }

        @Override
        protected void onContentViewCreated(View contentView) {
            // After setting its texts, the page tells the flow it is attached; the host is
            // expected to hear this as a true result.
            setTitleText("step");
            setPositiveText("next");
            setNegativeText("back");
            ((DialogCallback) getParentFragment()).onChildAttached();
        }

        /**
         * Passes false and itself, and the new StepPage becomes the current page.
         */
        @Override
        protected void onPositiveClick() {
            ((DialogCallback) getParentFragment()).onPageSwitch(false, this, new StepPage());
        }

        @Override
        protected void onNegativeClick() {
            // finish comes before onBackRequested.
            finish();
            ((DialogCallback) getParentFragment()).onBackRequested();
        }
    }

    /** As in the app: the usage statistics are set up and a launcher is declared, since every resume and pause reports to them. */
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

    @Test
    public void pagesSwitchForwardAndBack() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Bundle args = new Bundle();
        // The flow reads its first page class from this key.
        args.putSerializable("class", StepPage.class);
        FlowManagerFragment flow = new FlowManagerFragment();
        flow.setArguments(args);
        activity.showFragment(flow);
        idle();

        StepPage first = (StepPage) flow.currentPage;
        Button next = (Button) first.getView().findViewById(R2.IdResources.btn_positive);
        assertEquals("next", next.getText().toString());
        // One result, true, from the first page's attach.
        assertEquals(1, activity.results.size());
        assertTrue(activity.results.get(0));

        next.performClick();
        idle();
        StepPage second = (StepPage) flow.currentPage;
        assertTrue(second != first);
        // The first page is stacked rather than removed, and is hidden as INVISIBLE.
        assertEquals(1, flow.pageStack.size());
        assertEquals(View.INVISIBLE, first.getView().getVisibility());

        second.getView().findViewById(R2.IdResources.btn_negative).performClick();
        idle();
        // Back brings the same instance back, not a new page.
        assertSame(first, flow.currentPage);
        assertEquals(0, flow.pageStack.size());
        assertEquals(View.VISIBLE, first.getView().getVisibility());
    }

    @Test
    public void progressHidesThePositiveButtonUntilDone() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putSerializable("class", StepPage.class);
        FlowManagerFragment flow = new FlowManagerFragment();
        flow.setArguments(args);
        activity.showFragment(flow);
        idle();

        StepPage page = (StepPage) flow.currentPage;
        View positive = page.getView().findViewById(R2.IdResources.btn_positive);
        page.showProgress();
        // Setting the text while progress shows must not bring the button back.
        page.setPositiveText("again");
        assertEquals(View.GONE, positive.getVisibility());
        page.hideProgress();
        assertEquals(View.VISIBLE, positive.getVisibility());
        // An empty title hides the whole title container.
        page.setTitleText("");
        assertEquals(View.GONE, page.getView().findViewById(R2.IdResources.rl_child_pull_down_fragment_title_ctn).getVisibility());
    }
}
