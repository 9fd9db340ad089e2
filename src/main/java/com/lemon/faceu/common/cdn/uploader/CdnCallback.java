package com.lemon.faceu.common.cdn.uploader;

import okhttp3.Call;

/**
 * Handle of one upload: the uploader keeps its call here, so the caller can cancel it. A cancel
 * before the call starts stops it from being sent.
 */
public class CdnCallback {

    Call call;

    boolean canceled = false;

    /**
     * Under the same lock as cancel. Either the cancel comes first and the call is refused, or the
     * call is kept and a later cancel reaches it.
     */
    synchronized boolean attach(Call call) {
        if (canceled) {
            return false;
        }
        this.call = call;
        return true;
    }

    public synchronized void cancel() {
        canceled = true;
        if (call != null) {
            call.cancel();
        }
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }
}
