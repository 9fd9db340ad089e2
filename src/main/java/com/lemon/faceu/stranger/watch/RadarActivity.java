/*
 * Shows the radar screen by placing a RadarFragment in the fl_content_container view when the
 * activity starts, and reports create, start, resume and stop events to the NBS tracing agent. The
 * activity adds no layout of its own: getContentLayoutId returns 0 and initContent is empty, so
 * the fragment supplies the visible content.
 */
package com.lemon.faceu.stranger.watch;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class RadarActivity extends FuActivity implements TraceFieldInterface {

    RadarFragment radarFragment;

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void initContent(FrameLayout contentView, Bundle savedInstanceState) {
        // The radar fragment is attached in onStart()
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(this.getClass().getName());
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        // onStart runs each time the activity comes back to the foreground, and the fragment
        // manager may already hold a fragment in the container (restored with the activity or
        // added on an earlier start). Reusing that fragment keeps a second radar from being
        // stacked on top.
        radarFragment = (RadarFragment) getSupportFragmentManager().findFragmentById(R.id.fl_content_container);
        if( radarFragment == null ) {
            radarFragment = new RadarFragment();
            // These flags are set only on a newly created fragment, before it is added. A fragment
            // found in the container keeps the state it already had.
            radarFragment.setInScreen(true);
            radarFragment.setFragmentVisible();
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fl_content_container, radarFragment);
            transaction.commit();
        }
        super.onStart();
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
