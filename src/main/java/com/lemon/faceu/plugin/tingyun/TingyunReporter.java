/*
 * Sets up a single TingyunReporter registered with AppContext as the sub-core subcoretingyun. As
 * an AccountLifecycle it receives onAccountPostSet, where it attaches manufacturer, model, fixed
 * build labels and the current uid to NBSAppAgent crash messages.
 */
package com.lemon.faceu.plugin.tingyun;

import android.os.Build;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.lifecycle.AccountLifecycle;
import com.networkbench.agent.impl.NBSAppAgent;

public class TingyunReporter implements AccountLifecycle {

    static TingyunReporter instance = null;

    /**
     * Not synchronized; registration happens only on the call that finds instance null.
     */
    static TingyunReporter getInstance() {
        if (instance == null) {
            instance = new TingyunReporter();
            AppContext.getInstance().registerSubCore("subcoretingyun", instance);
        }
        return instance;
    }

    // Attaches device, build and user info to crash reports
    @Override
    public void onAccountPostSet() {
        NBSAppAgent.setUserCrashMessage("manufacturer", Build.MANUFACTURER);
        NBSAppAgent.setUserCrashMessage("model", Build.MODEL);
        NBSAppAgent.setUserCrashMessage("branch", "HEAD");
        NBSAppAgent.setUserCrashMessage("rev", "8102");
        NBSAppAgent.setUserCrashMessage("build", "2017/12/19 17:58:20.924");
        // The uid is read from the session at the time onAccountPostSet runs.
        NBSAppAgent.setUserCrashMessage("uid", AppContext.getInstance().getAccount().getUid());
    }
}
