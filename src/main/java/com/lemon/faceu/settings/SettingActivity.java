/*
 * Hosts the settings screen. It supplies its layout and keeps the content wrapper so the soft
 * keyboard can be hidden when the activity stops. It adds a SettingsFragment to
 * fl_content_container only when the container holds none. On resume it clears the pending flag of
 * OfficialAccountHelper, which the feedback screen sets. The remaining overrides bracket lifecycle
 * steps with NBS tracing calls.
 */
package com.lemon.faceu.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.util.KeyboardUtils;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

/**
 * 
 * 设置页面activity
 *
 */
@NBSInstrumented
public class SettingActivity extends FuActivity {

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_setting;
	}

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        // A fragment restored by the fragment manager after recreation is found here and reused,
        // so a second one is not added on top of it.
        contentFragment = (SettingsFragment)getSupportFragmentManager().findFragmentById(R.id.fl_content_container);
        if (contentFragment == null) {
            contentFragment = new SettingsFragment();
            contentFragment.setInScreen(true);
            contentFragment.setFragmentVisible();
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.add(R.id.fl_content_container, contentFragment);
            fm.commit();
        }
        super.onStart();
    }

    @Override
	protected void initContent(FrameLayout frameWrapper, Bundle savedInstanceState) {
		// Kept for onStop, which hides the soft keyboard for this view.
		rootView = frameWrapper;
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// UserFeedBackActivity sets this flag to true in its initContent; coming back to this
		// screen clears it.
		OfficialAccountHelper.getInstance().setPending(false);
	}

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
        /*
         * 隐藏软键盘
         */
        KeyboardUtils.hideKeyboardForView(this, rootView);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	View rootView;
	SettingsFragment contentFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Starts tracing for this activity; the post-create, post-resume, start and stop hooks
        // report to the same tracing agent.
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
