/*
 * On a network change event with a nonzero state, a background task reads the account's
 * failed-scene ids of type 1 and hands them to uploadNext. The ids are uploaded strictly one at a
 * time: the next upload starts only from the previous one's finish callback, and all of them share
 * the same list.
 */
package com.lemon.faceu.data;

import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.logupload.LogUploadProcessor;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.List;

/**
 * When the network comes back, the log uploads still waiting (failed scenes of type 1) are tried
 * again, one after another.
 */
public class NetChangeLogUploader extends EventListener {
    static final String TAG = "NetChangeLogUploader";

    @Override
    public boolean onEvent(BaseEvent event) {
        // A state of 0 is passed over; any other state starts a round of retries.
        if (((NetworkStateChangeEvent) event).state != 0) {
            TaskRunner.execute(new Runnable() {
                @Override
                public void run() {
                    uploadNext(AppContext.getInstance().getAccount().getFailedSceneStorage().findIdsByType(1));
                }
            }, "net_change_log_upload");
        }
        return false;
    }

    void uploadNext(final List<Long> ids) {
        if (null == ids || ids.isEmpty()) {
            return;
        }
        // Each call takes the head off the shared list, so the chain ends once the list runs
        // empty.
        long id = ids.remove(0);
        Logger.i(TAG, "upload log again, id: " + id);
        new LogUploadProcessor().startUpload(id, new LogUploadProcessor.OnFinishListener() {
            @Override
            public void onFinish() {
                uploadNext(ids);
            }
        });
    }
}
