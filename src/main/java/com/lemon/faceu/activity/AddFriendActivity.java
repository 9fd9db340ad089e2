/*
 * Shows AddFriendsFragment inside the fl_content_container view and attaches it from onStart
 * rather than through a layout, since getContentLayoutId returns 0 and initContent does nothing.
 * Each lifecycle override reports to the NBS tracing agent and then defers to FuActivity. onCreate
 * is the exception: it starts tracing only after the base call.
 */
package com.lemon.faceu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.lemon.faceu.fragment.AddFriendsFragment;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class AddFriendActivity extends FuActivity implements TraceFieldInterface {

    /**
     * Set in onStart, either to the fragment found in the container or to the one created there.
     */
    AddFriendsFragment contentFragment;
    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void initContent(FrameLayout rootView, Bundle savedInstanceState) {

    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        // Looking the fragment up first means a fragment the manager already holds, for example
        // after the activity is recreated, is reused instead of a second copy being added.
        contentFragment = (AddFriendsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_content_container);
        if (contentFragment == null) {
            contentFragment = new AddFriendsFragment();
            contentFragment.setInScreen(true);
            contentFragment.setFragmentVisible();

            // commit schedules the add rather than running it at once.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fl_content_container, contentFragment);
            transaction.commit();
        }
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(this.getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(this.getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(this.getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
