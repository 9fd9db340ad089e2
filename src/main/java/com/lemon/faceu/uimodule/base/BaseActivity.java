/*
 * Base activity that records itself in ActivityStack for its lifetime, logs each lifecycle
 * callback and passes pause and resume to statistics. A subclass that returns true from
 * isAccountRequired gets an account check in both onCreate and onResume. When no account is ready,
 * the check reports a login-page event and publishes NeedLoginEvent on the EventPool for listeners
 * to act on.
 */
package com.lemon.faceu.uimodule.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lemon.faceu.common.events.NeedLoginEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.statistics.FaceuStatistics;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity {

    protected boolean isAccountRequired(){
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so the login event can go out before any saved state is
        // restored; the activity is created either way.
        checkAccountReady();
        super.onCreate(savedInstanceState);
        ActivityStack.push(this);
        Logger.i("BaseActivity", this.getClass().getSimpleName() + " onCreate");
    }

    void checkAccountReady() {
        Logger.d("BaseActivity", "checkAccReady, " + AppContext.getInstance().isAccountReady());
        // The event fires only when the subclass requires an account and none is ready; with the
        // default false, only the debug log runs.
        if (isAccountRequired() && !AppContext.getInstance().isAccountReady()) {
            HashMap<String, String> reportArgs = new HashMap<String, String>();
            reportArgs.put("enter_from", "force_offline");
            StatisticsManager.peekInstance().reportTo("show_register_login_page", reportArgs, ReportType.FACEU, ReportType.TOUTIAO, ReportType.UM);
            NeedLoginEvent event = new NeedLoginEvent();

            EventPool.getInstance().publish(event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal, ActivityStack would keep holding the destroyed activity.
        ActivityStack.remove(this);
        Logger.i("BaseActivity", this.getClass().getSimpleName() + " onDestroy");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.i("BaseActivity", this.getClass().getSimpleName() + " onStop");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.i("BaseActivity", this.getClass().getSimpleName() + " onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.i("BaseActivity", this.getClass().getSimpleName() + " onRestart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.f.a.a.b.b_2.onPause(this);
        Logger.i("BaseActivity", this.getClass().getSimpleName() + " onPause");
        com.h.b.b_2.onPause(this);
        FaceuStatistics.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.f.a.a.b.b_2.onResume(this);
        // The check runs again on every resume, so an account that is no longer ready when the
        // activity returns still triggers a login prompt.
        checkAccountReady();
        Logger.i("BaseActivity", this.getClass().getSimpleName() + " onResume");
        com.h.b.b_2.onResume(this);

        FaceuStatistics.getInstance().onActivityResumed(this);
    }
}
