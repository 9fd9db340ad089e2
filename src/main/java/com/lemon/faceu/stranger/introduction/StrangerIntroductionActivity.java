/*
 * Hosts the stranger introduction screen. On start it places a StrangerIntroductionFragment in the
 * root container if none is there yet and reports a "meet_introduction" event. The other overrides
 * pass lifecycle events to the networkbench monitoring agent around the normal super calls.
 */
package com.lemon.faceu.stranger.introduction;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class StrangerIntroductionActivity extends FuActivity implements TraceFieldInterface {

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up the existing fragment first means a restart or a restored instance reuses it,
        // so the fragment is added and the event reported once per fragment.
        StrangerIntroductionFragment strangerIntroductionFragment = (StrangerIntroductionFragment) fragmentManager.findFragmentById(R.id.rl_simple_container_root);
        if (strangerIntroductionFragment == null) {
            strangerIntroductionFragment = new StrangerIntroductionFragment();
            // Both flags are set on the new fragment before the transaction commits.
            strangerIntroductionFragment.setFragmentVisible();
            strangerIntroductionFragment.setInScreen(true);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.rl_simple_container_root, strangerIntroductionFragment);
            fragmentTransaction.commit();

            StatisticsManager.peekInstance().reportTo("meet_introduction");
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_simple_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracing starts after super.onCreate has run.
        NBSTraceEngine.startTracing(this.getClass().getName());
    }

    /**
     * Content comes from the fragment added in onStart, so nothing is built here.
     */
    @Override
    protected void initContent(FrameLayout frameLayout, Bundle bundle) {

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
        // The agent is told of the stop before super.onStop runs.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());

        super.onStop();
    }

}
