/*
 * Shows a blocking update prompt. It copies the image URL and download URL from the launching
 * intent into arguments for ForceUpdateFragment and starts that fragment under request code 1.
 * When the fragment reports back under that code, the activity finishes. If the intent carried
 * cleartoken 1, it first broadcasts the force_offline action. The back key is consumed, and the
 * lifecycle overrides report create, resume, start and stop events to the tracing library.
 */
package com.lemon.faceu.uimodule.forceupdate;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.lemon.faceu.uimodule.R2;
import com.lemon.faceu.uimodule.base.FuActivity;
import com.networkbench.agent.impl.api.v2.TraceFieldInterface;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

/**
 * 强制更新 Activity
 */
@NBSInstrumented

public class ForceUpdateActivity extends FuActivity implements TraceFieldInterface {
    /**
     * Set once in initContent and read in onFragmentResult. Only an extra of exactly 1 turns it
     * on, so a missing extra (default 0) or a value such as 2 leaves it false.
     */
    boolean clearToken = false;
    @Override
    protected int getContentLayoutId() {
        return R2.LayoutResources.activity_force_update;
    }

    @Override
    protected void initContent(FrameLayout frameLayout, Bundle bundle) {
        // These keys must match the ones ForceUpdateFragment reads from its arguments. The ok
        // label is resolved from resources here, so the fragment receives plain text.
        Bundle params = new Bundle();
        params.putString("updateversion:picurl", getIntent().getStringExtra("pic_url"));
        params.putString("updateversion:jumpurl", getIntent().getStringExtra("downloadurl"));
        params.putString("updateversion:oktext", getString(R2.StringResources.str_ok));

        int nClear = getIntent().getIntExtra("cleartoken", 0);

        clearToken = (1 == nClear);

        // Request code 1 is the value onFragmentResult checks before acting.
        startFragment(1, ForceUpdateFragment.class, params);
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // The offline broadcast is sent only when the launching intent asked for it, and
            // always before the activity finishes.
            if (clearToken) {
                Intent intent = new Intent();
                intent.setAction("com.lemon.faceu.action.force_offline");
                sendBroadcast(intent);
            }

            finish();
        }
    }

    @Override
    protected boolean isAccountRequired() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true swallows the back key, so pressing back does not close the prompt.
            // Every other key goes to the default handling.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     *  NBS 的相关代码
     * */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        NBSTraceEngine.startTracing(this.getClass().getName());
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState){
        NBSEventTraceEngine.onPostCreateEvent(this.getClass().getName());
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume(){
        NBSEventTraceEngine.onPostResumeEvent(this.getClass().getName());
        super.onPostResume();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
