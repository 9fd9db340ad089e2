/*
 * Hosts the overseas settings screen. The activity supplies the layout and remembers the content
 * frame. On start it places one OverseasSettingsFragment into fl_content_container, and that
 * fragment does the real work. Its lifecycle callbacks also report to a tracing agent, clear
 * OfficialAccountHelper's pending flag on resume, and hide the soft keyboard on stop.
 */
package com.lemon.faceu.settings.overseas;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class OverseasSettingAcitivity extends FuActivity implements TraceFieldInterface {
    /**
     * Set in onStart, either to the fragment already in the container or to a newly created one.
     */
    OverseasSettingsFragment settingsFragment;
    /**
     * The content frame handed to initContent, kept so onStop has a view to hide the keyboard for.
     */
    View rootView;

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initContent(FrameLayout frameLayout, Bundle param) {
        rootView = frameLayout;
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        // After a recreation the fragment manager can restore the fragment into the container, and
        // later starts find the one committed earlier, so this lookup keeps a second copy from
        // being stacked on top.
        settingsFragment = (OverseasSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_content_container);
        if (null == settingsFragment) {
            settingsFragment = new OverseasSettingsFragment();
            // Both flags are set before the transaction, so they are already in place when the
            // fragment is attached.
            settingsFragment.setInScreen(true);
            settingsFragment.setFragmentVisible();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.fl_content_container, settingsFragment);
            trans.commit();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first one, so coming back from another screen also
        // clears the pending flag.
        OfficialAccountHelper.getInstance().setPending(false);
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
        // Runs after super.onStop and uses the frame saved in initContent as the view to hide the
        // keyboard for.
        KeyboardUtils.hideKeyboardForView(this, rootView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NBSTraceEngine.startTracing(getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }
}
