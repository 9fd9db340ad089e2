/*
 * Posts a prepared statistics report to ApiUrls.statisticsUrl through an HttpRequest run by
 * TaskRunner, and settles the shared upload state in FaceuStatistics when it answers. Success
 * deletes the stored events up to the largest pending id and lowers the shared count by the rows
 * removed. It then deletes each sent terminate record and clears both id lists. Failure and SSL
 * errors only clear the lists, so stored rows remain for a later upload. Every path, including a
 * null or empty report, ends with uploading set to false.
 */
package com.lemon.faceu.statistics;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.secure.HttpRequest;
import com.lemon.faceu.common.storage.StatisticsStorage;
import com.lemon.faceu.common.storage.TerminateStorage;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

@NBSInstrumented
public class EventUploader {
    private Context context;
    private StatisticsStorage store;
    private TerminateStorage terminator;

    HttpRequest.Listener uploadCallback = new HttpRequest.Listener() {
        @Override
        public void onSuccess(HttpRequest request, JSONObject jsonObject) {
            Logger.d(FaceuStatistics.TAG, "faceu statistics upload success:"
                    + (jsonObject != null ? NBSJSONObjectInstrumentation.toString(jsonObject) : ""));
            // These are the ids loadRecordsJson collected for the batch just sent.
            List<Long> delIds = FaceuStatistics.getInstance().getPendingTimes();

            if (delIds != null && delIds.size() > 0) {
                // Deletion is by range, not by list: pending ids 4, 9 and 6 remove every stored
                // event with an id up to 9.
                long maxId = Collections.max(delIds);
                int eventCount = store.deleteEventsUpTo(maxId);
                // Subtracting the rows actually deleted keeps the in-memory count in step with the
                // store.
                FaceuStatistics.getInstance().subtractCount(eventCount);
            }

            List<Long> sendIds = FaceuStatistics.getInstance().getSentIds();
            if (sendIds != null && sendIds.size() > 0) {
                for (Long id : sendIds) {
                    boolean result = terminator.deleteById(id);
                    Logger.d(FaceuStatistics.TAG, "delete terminate result:" + result);
                }
                FaceuStatistics.getInstance().getSentIds().clear();
            }

            // Cleared only after the delete, since maxId was taken from this list.
            FaceuStatistics.getInstance().getPendingTimes().clear();
            FaceuStatistics.getInstance().setUploading(false);
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject jsonObject) {
            Logger.d(FaceuStatistics.TAG, "faceu statistics upload failed:"
                    + (jsonObject != null ? NBSJSONObjectInstrumentation.toString(jsonObject) : ""));
            FaceuStatistics.getInstance().getPendingTimes().clear();
            FaceuStatistics.getInstance().getSentIds().clear();
            FaceuStatistics.getInstance().setUploading(false);
        }

        @Override
        public void onSslError(HttpRequest request) {
            Logger.e(FaceuStatistics.TAG, "onServerCertInvalid");
            FaceuStatistics.getInstance().getPendingTimes().clear();
            FaceuStatistics.getInstance().getSentIds().clear();
            FaceuStatistics.getInstance().setUploading(false);
        }
    };

    public EventUploader(StatisticsStorage store, Context context, TerminateStorage terminator) {
        this.store = store;
        this.context = context;
        this.terminator = terminator;
    }

    /**
     * Throws IllegalStateException before any upload starts if context or store is null.
     */
    private void checkDependencies() {
        if (context == null) {
            throw new IllegalStateException("context has not been set");
        }
        if (store == null)
            throw new IllegalStateException("FaceUStatistics mFaceUStatisticsStore has not been set");
    }

    void uploadReport(JSONObject requestParams) {
        checkDependencies();
        startUpload(requestParams);
    }

    void startUpload(JSONObject param) {
        // A null report, or one whose text is empty, sends nothing but still resets the uploading
        // flag as the callbacks do.
        if (param != null && !TextUtils.isEmpty(NBSJSONObjectInstrumentation.toString(param))) {
            Logger.d(FaceuStatistics.TAG, "upload faceu statistics start");
            HttpRequest reqTask = new HttpRequest(ApiUrls.statisticsUrl, param, Looper.getMainLooper(), true);
            reqTask.setListener(uploadCallback);

            TaskRunner.execute(reqTask, "upload statistic report data");
        } else {
            FaceuStatistics.getInstance().setUploading(false);
        }
    }
}
