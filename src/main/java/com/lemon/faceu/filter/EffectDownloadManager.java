/*
 * Downloads a batch of effects one at a time, with a new EffectDownloader for each item. start
 * takes the given items whose stored status is 0 or 2, marks them 1 and queues them. downloadNext
 * then pops one item, and the downloader's success or failure callback calls downloadNext again,
 * so downloads run strictly in sequence until the queue is empty. A network-change listener
 * registered in the constructor can set the cancelled flag, which is read only when the next item
 * is popped; queued items are then reset to 0 and finishListener is told the run ended.
 */
package com.lemon.faceu.filter;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EffectDownloadManager {

    CameraEffectData.EffectItem[] effects;

    int downloadType;
    String urlPrefix;
    FinishListener finishListener;
    /**
     * Taken from effectIds rather than effects and used only in the start log; the queue size can
     * differ because start skips some items.
     */
    int totalCount;
    /**
     * Counts finished downloads, whether they succeeded or failed.
     */
    int finishedCount = 0;
    Queue<InterEffectInfo> taskQueue;
    List<Integer> effectIds;

    /**
     * Read only in downloadNext, so a download already running is not stopped by this flag.
     */
    boolean cancelled;

    public EffectDownloadManager(CameraEffectData.EffectItem[] effects, String urlPrefix,
                                 List<Integer> effectIds, int downloadType, FinishListener finishListener) {
        this.effects = effects;
        this.finishListener = finishListener;
        this.urlPrefix = urlPrefix;
        taskQueue = new LinkedList<>();
        this.downloadType = downloadType;
        this.effectIds = effectIds;
        totalCount = this.effectIds.size();
        // Removed again only in downloadNext's empty-queue branch.
        EventPool.getInstance().addListener("NetworkStateChangeEvent", networkListener);
    }

    public void start() {
        if(effects != null && effects.length > 0) {
            Logger.i("EffectDownloadManager", "start download all, target task size:%d", totalCount);
            for(CameraEffectData.EffectItem effect : effects) {
                // Statuses are read from the regular effect storage whatever downloadType is;
                // items with no stored record are skipped.
                InterEffectInfo effectInfo = AppContext.getInstance().getEffectStorage().getEffectInfo(effect.effectId);
                if(effectInfo == null) {
                    Logger.e("EffectDownloadManager", "effect info is null");
                    continue;
                }

                // Only 0 and 2 are queued; 2 is what EffectDownloader stores after a failure, so
                // failed items are retried, while items at 1 or 3 are left alone.
                if(effectInfo.getDownloaded() == 0 || effectInfo.getDownloaded() == 2) {
                    // Each queued item is marked 1 before the first download begins.
                    effectInfo.setDownloaded(1);
                    AppContext.getInstance().getEffectStorage().save(effectInfo);
                    taskQueue.add(effectInfo);
                }
            }

            downloadNext();
        } else {
            Logger.e("EffectDownloadManager", "start download all, task size is less than 0");
            // With no items the queue stays empty, so downloadNext reports the finish at once.
            downloadNext();
        }
    }

    protected void downloadNext() {
        // An empty queue ends the run before cancelled is checked.
        InterEffectInfo effectInfo = taskQueue.poll();
        if(effectInfo == null) {
            Logger.i("EffectDownloadManager",  "finish all task, task count:%d", finishedCount);
            EventPool.getInstance().removeListener("NetworkStateChangeEvent", networkListener);
            notifyFinished();
            return;
        }

        if(cancelled) {
            Logger.i("EffectDownloadManager",  "finish all task by cancel download, task count:%d", finishedCount);
            // The item just popped never started, so it is reset to 0 along with the rest of the
            // queue.
            effectInfo.setDownloaded(0);
            AppContext.getInstance().getEffectStorage().save(effectInfo);
            cancelPendingTasks();
            notifyFinished();
            return;
        }

        // Each item needs a new downloader because EffectDownloader.download may run only once per
        // instance; the one-argument constructor picks the regular effect storage.
        EffectDownloader downloader = new EffectDownloader(downloadListener);
        downloader.prepare(downloadType);
        downloader.download(urlPrefix, effectInfo);
    }

    protected void cancelPendingTasks() {
        while(taskQueue.peek() != null) {
            InterEffectInfo effectInfo = taskQueue.poll();
            if(effectInfo != null) {
                effectInfo.setDownloaded(0);
                AppContext.getInstance().getEffectStorage().save(effectInfo);
            }
        }
    }

    protected void notifyFinished() {
        if(finishListener != null) {
            finishListener.onFinish();
        }
    }

    EffectDownloader.DownloadListener downloadListener = new EffectDownloader.DownloadListener() {
        @Override
        public void onSuccess() {
            // Failures also count and do not stop the batch; the next item starts either way.
            finishedCount++;
            downloadNext();
        }

        @Override
        public void onFailure() {
            finishedCount++;
            downloadNext();
        }
    };

    EventListener networkListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            NetworkStateChangeEvent networkStateChangeEvent = (NetworkStateChangeEvent)event;
            int networkState = networkStateChangeEvent.state;
            // Only downloadType 2 reacts: any network state other than 2 cancels the rest of the
            // batch.
            if(downloadType == 2 && networkState != 2) {
                cancelled = true;
            }
            return false;
        }
    };

    public interface FinishListener {
        void onFinish();
    }
}
