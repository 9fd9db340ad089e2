/*
 * Full-screen activity that hosts ThirdLoginAddFriendsBaseFragment for the find-friends page after
 * a third-party login. In onStart it adds the fragment only when the container holds none, and
 * reports third_login_show_find_friends only on that add. It also takes confirm results as a
 * FlowManagerFragment.OnConfirmListener and forwards lifecycle events to a tracing agent.
 */
package com.lemon.faceu.uimodule.addfriends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.R;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceu.uimodule.widget.FlowManagerFragment;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class ThirdLoginAddFriendsActivity extends FuActivity implements FlowManagerFragment.OnConfirmListener,
        TraceFieldInterface {

    @Override
    protected boolean isFullScreen() {
        // No title bar: the page lays out under the status bar.
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_simple_container;
    }

    @Override
    protected void initContent(FrameLayout frameLayout, Bundle bundle) {

    }

    @Override
    protected void onStart(){
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();

        FragmentManager fm = getSupportFragmentManager();
        // The cast expects the container to hold only this fragment type. The lookup returns null
        // on the first start, and after recreation the restored fragment is reused without another
        // report.
        Fragment fragment = (ThirdLoginAddFriendsBaseFragment) fm.findFragmentById(R.id.rl_simple_container_root);

        if(fragment == null){
            fragment = new ThirdLoginAddFriendsBaseFragment();
            ThirdLoginAddFriendsBaseFragment thirdLoginAddFriendsBaseFragment = (ThirdLoginAddFriendsBaseFragment) fragment;
            // The flags are set on the new fragment before commit, which runs later, so they hold
            // when it attaches.
            thirdLoginAddFriendsBaseFragment.setFragmentVisible();
            thirdLoginAddFriendsBaseFragment.setInScreen(true);
            FragmentTransaction f = fm.beginTransaction();
            f.replace(R.id.rl_simple_container_root, fragment);
            f.commit();

             StatisticsManager.peekInstance().reportTo("third_login_show_find_friends");
        }
    }


    @Override
    public void onConfirmResult(boolean bConfirm) {

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Tracing starts only after the base class's onCreate has returned.
        NBSTraceEngine.startTracing(getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle bundle) {
        NBSEventTraceEngine.onPostCreateEvent(getClass().getName());
        super.onPostCreate(bundle);
    }

    @Override
    public void onPostResume() {
        NBSEventTraceEngine.onPostResumeEvent(getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
