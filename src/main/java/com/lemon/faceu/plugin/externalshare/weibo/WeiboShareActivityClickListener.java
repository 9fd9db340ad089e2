/*
 * Click handler for WeiboShareActivity that closes the activity only when its finishOnClick flag
 * is set.
 */
package com.lemon.faceu.plugin.externalshare.weibo;

import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
class WeiboShareActivityClickListener implements View.OnClickListener {

    final WeiboShareActivity activity;

    WeiboShareActivityClickListener(WeiboShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The trace engine's enter and exit calls bracket the handler, and exit runs on both
        // branches of the flag check.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        if (this.activity.finishOnClick) {
            this.activity.finish();
        }
        NBSEventTraceEngine.onClickEventExit();
    }
}
