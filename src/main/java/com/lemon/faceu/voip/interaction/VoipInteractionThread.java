/*
 * Worker thread that plays queued VoipCallInfo effects one at a time. enqueue adds under queueLock
 * and wakes the loop. run reports onQueueEmpty and waits while the queue is empty, otherwise it
 * polls one item and passes it to prepareEffect. When that returns true, the loop blocks on
 * waitLock until notifyDelayFinished or stopThread, so the next item waits for the caller to
 * signal that the current effect is done. stopThread clears running, wakes both waits and drops
 * the callback, so no later results are delivered.
 */
package com.lemon.faceu.voip.interaction;

import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.effect.EffectData;
import com.lemon.faceu.filter.EffectDownloader;
import com.lemon.faceu.plugin.camera.effect.CameraEffectData;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.voip.VoipCallInfo;

import java.util.LinkedList;
import java.util.Queue;

public class VoipInteractionThread extends Thread {

    /**
     * Set in start before the thread begins, so the first loop check sees true.
     */
    boolean running;

    final Object queueLock = new Object();
    final Object waitLock = new Object();

    /**
     * Guarded by waitLock and cleared before each item, so a signal left over from the previous
     * effect cannot skip the next wait.
     */
    boolean delayFinished;

    Queue<VoipCallInfo> callQueue = new LinkedList<>();

    InteractionCallback callback;

    EffectData effectEngine;

    public VoipInteractionThread(InteractionCallback callback) {
        this.callback = callback;
    }

    /**
     * running is cleared before the notifies, so each woken wait sees the stop and the loop exits.
     */
    public void stopThread() {
        running = false;
        synchronized (queueLock) {
            queueLock.notify();
        }
        synchronized (waitLock) {
            waitLock.notify();
        }
        callback = null;
    }

    @Override
    public synchronized void start() {
        running = true;

        super.start();
    }

    public void enqueue(VoipCallInfo info) {
        synchronized (queueLock) {
            callQueue.add(info);
            queueLock.notify();
        }
    }

    public void notifyDelayFinished() {
        synchronized (waitLock) {
            delayFinished = true;
            waitLock.notify();
        }
    }

    @Override
    public void run() {
        super.run();
        while (running) {
            synchronized (queueLock) {
                // After onQueueEmpty the loop waits, then continue re-checks both running and the
                // queue, because the wake may come from stopThread.
                if (callQueue.size() < 1) {
                    InteractionCallback cb = callback;
                    if (cb != null) {
                        cb.onQueueEmpty();
                    }
                    try {
                        queueLock.wait();
                    } catch (InterruptedException e) {
                        Logger.e("Voip.InteractionThread", "empty lock" + e.getMessage());
                    }
                    continue;
                }
            }

            VoipCallInfo next;
            synchronized (queueLock) {
                next = callQueue.poll();
            }
            synchronized (waitLock) {
                delayFinished = false;
            }
            if (prepareEffect(next)) {
                synchronized (waitLock) {
                    try {
                        // The loop also guards against spurious wakeups, and it ends without a
                        // signal once running turns false.
                        while (!delayFinished && running) {
                            waitLock.wait();
                        }
                    } catch (InterruptedException e) {
                        Logger.e("Voip.InteractionThread", "delay lock" + e.getMessage());
                    }
                }
            }

        }
    }

    /**
     * check if effect exists and whether it is ready to use
     */
    public boolean prepareEffect(VoipCallInfo callInfo) {
        // Returns false when no callback is set or the effect is unknown (result 2), and the run
        // loop then moves straight on. Returns true when the effect is skipped or its download has
        // started, and the loop then waits for notifyDelayFinished.
        if (effectEngine == null) {
            // Created lazily on the worker thread and reused for later items.
            effectEngine = new EffectData(1);
        }

        CameraEffectData.EffectList effectList = effectEngine.getEffectData();
        InterEffectInfo info = AppContext.getInstance().getEffectStorage().getEffectInfo(callInfo.effectId);
        InteractionCallback cb = callback;
        if (cb == null) {
            return false;
        }
        if (info == null) {
            Logger.d("Voip.InteractionThread", "effect " + callInfo.effectId + " not found!");
            cb.onEffectResult(callInfo, 2);
            return false;
        }

        callInfo.effectDuration = info.getDisplayLength();
        // A downloaded value of 0 or 2 triggers onEffectStart and a download; any other value
        // counts as ready, is reported as skipped and returns without downloading.
        if (info.getDownloaded() == 0 || info.getDownloaded() == 2) {
            cb.onEffectStart(callInfo);
        } else {
            cb.onEffectSkipped(callInfo);
            return true;
        }

        // download the effect
        EffectDownloader downloader = new EffectDownloader(1, new EffectDownloader.DownloadListener() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onEffectResult(callInfo, 0);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onEffectResult(callInfo, 1);
                }
            }
        });

        downloader.download(effectList.effects, info);
        return true;
    }

    public interface InteractionCallback {

        void onEffectStart(VoipCallInfo callInfo);

        // result: 0 download succeeded, 1 download failed, 2 effect not found
        void onEffectResult(VoipCallInfo callInfo, int result);

        void onEffectSkipped(VoipCallInfo callInfo);

        void onQueueEmpty();
    }
}
