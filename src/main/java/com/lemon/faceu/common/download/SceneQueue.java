/*
 * Runs HTTP requests one at a time, in the order they were enqueued, and relays each response to
 * the callback given for it. After construction, the queue state changes only in messages handled
 * on a private HandlerThread. enqueue posts an item, and each response posts a finish that frees
 * the slot and starts the next request. The queue is itself the HttpManager callback for every
 * request it sends, so onSuccess and onFailure look up the item, pass the response on, then post
 * the finish.
 */
package com.lemon.faceu.common.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

public class SceneQueue implements HttpRequest.HttpCallback {
    /**
     * Requests waiting to run, head first; the running request has already been taken off.
     */
    List<HttpRequest> sceneList;
    /**
     * Holds an item for each waiting request and for the running one until it finishes or is
     * dropped.
     */
    Map<HttpRequest, SceneItem> sceneMap;
    /**
     * Non-null while a request is in flight; startNext sends nothing while it is set.
     */
    HttpRequest runningScene;
    /**
     * Handler on the queue's own thread; changes to the three fields above go through its
     * messages.
     */
    Handler handler;

    /**
     * A null looper means the callback runs on the thread that delivered the response; name is
     * used only in log lines.
     */
    class SceneItem {
        HttpRequest request;
        String name;
        HttpRequest.HttpCallback callback;
        Looper looper;
    }

    static class WorkHandler extends Handler {
        /**
         * Held weakly so the handler does not keep the queue alive; once the queue is collected,
         * messages are ignored.
         */
        WeakReference<SceneQueue> sceneQueue;

        public WorkHandler(Looper looper, SceneQueue queue) {
            super(looper);
            sceneQueue = new WeakReference<SceneQueue>(queue);
        }

        @Override
        public void handleMessage(Message msg) {
            if (sceneQueue.get() == null) {
                return;
            }

            // Codes: 0 adds an item, 1 finishes a request, 2 drops every item for one callback, 3
            // clears everything.
            switch (msg.what) {
                case 0: {
                    SceneItem item = (SceneItem) msg.obj;
                    sceneQueue.get().enqueueItem(item);
                }
                break;
                case 1: {
                    HttpRequest request = (HttpRequest) msg.obj;
                    sceneQueue.get().finishScene(request);
                }
                break;
                case 2: {
                    HttpRequest.HttpCallback callback = (HttpRequest.HttpCallback) msg.obj;
                    sceneQueue.get().onCallbackFinished(callback);
                }
                break;
                case 3: {
                    sceneQueue.get().cancelAllInWorkThread();
                }
                break;
            }
        }
    }

    public SceneQueue() {
        sceneList = new LinkedList<HttpRequest>();
        sceneMap = new HashMap<HttpRequest, SceneItem>();
        runningScene = null;

        // The thread must be started before its looper is read; getLooper waits until the thread
        // has one.
        HandlerThread thread = new HandlerThread("scenequeuethread");
        thread.start();
        handler = new WorkHandler(thread.getLooper(), this);
    }

    void enqueueItem(SceneItem item) {
        // A request already in sceneMap, waiting or running, is not queued twice; an item with no
        // callback is also dropped, since nothing could receive its response.
        if (sceneMap.containsKey(item.request)) {
            Logger.e("HttpSceneSendMsgQueue", "scene already in queue");
            return;
        }

        if (item.callback == null) {
            Logger.e("HttpSceneSendMsgQueue", "callback is null");
            return;
        }

        sceneList.add(item.request);
        sceneMap.put(item.request, item);
        Logger.i("HttpSceneSendMsgQueue", "add scene to queue, scene: %s, callback: %s, count: %d, mapCnt: %d", item.name, item.callback, sceneList.size(), sceneMap.size());
        // A start is attempted on each add and does nothing while another request runs.
        startNext();
    }

    void startNext() {
        if (runningScene != null) {
            Logger.d("HttpSceneSendMsgQueue", "already scene running, wait a minute");
            return;
        }

        if (sceneList.size() == 0) {
            Logger.i("HttpSceneSendMsgQueue", "no more scene need to do");
            return;
        }

        HttpRequest r = sceneList.get(0);
        SceneItem item = sceneMap.get(r);
        // The running request is taken off the list but stays in sceneMap until finishScene, so
        // onSuccess and onFailure can still find its item.
        runningScene = r;

        sceneList.remove(0);
        r.setListener(this);
        // This queue, not the item's callback, receives the response, so it passes through
        // onSuccess or onFailure below before reaching the caller.
        AppContext.getInstance().getHttpManager().send(item.request, this);
        Logger.i("HttpSceneSendMsgQueue", "scene (%s) start do", item.name);
    }

    public void enqueue(HttpRequest request, String name, HttpRequest.HttpCallback callback, Looper looper) {
        SceneItem item = new SceneItem();

        item.request = request;
        item.name = name;
        item.callback = callback;
        item.looper = looper;

        // The item is handed to the work thread, so the actual queuing happens later, in
        // enqueueItem.
        Message.obtain(handler, 0, item).sendToTarget();
    }

    // removes every queued scene that uses the given callback
    void onCallbackFinished(HttpRequest.HttpCallback callback) {
        // Each pass removes one item for the callback and rescans until none is left. runningScene
        // is cleared only when the removed item is the running one.
        while (true) {
            SceneItem item = null;
            // Matching is by identity, so only items holding this very callback object are
            // removed.
            for (SceneItem value : sceneMap.values()) {
                if (callback == value.callback) {
                    item = value;
                    break;
                }
            }
            if (item == null) {
                Logger.i("HttpSceneSendMsgQueue", "can't find item, callback: %s", callback);
                break;
            }
            SceneItem pitem = sceneMap.get(item.request);
            if (pitem == null) {
                Logger.i("HttpSceneSendMsgQueue", "can't find scene item for scene name: " + item.request);
                break;
            }
            Logger.i("HttpSceneSendMsgQueue", "scene name(%s) finish", pitem.name);
            sceneList.remove(item.request);
            // Once removed, a late response for that request finds no item in sceneMap, so its
            // callback is not run and no finish is posted.
            if (runningScene == item.request) {
                runningScene = null;
            }
            sceneMap.remove(item.request);
        }

        // Runs even when nothing matched, which may start the head request if none is running.
        startNext();
    }

    void finishScene(HttpRequest r) {
        SceneItem pitem = sceneMap.get(r);
        // An unknown request, e.g. one already dropped by onCallbackFinished or the clear, is only
        // logged, and no next request is started from here.
        if (pitem == null) {
            Logger.i("HttpSceneSendMsgQueue", "can't find scene item for scene name: " + r);
        } else {
            Logger.i("HttpSceneSendMsgQueue", "scene name(%s) finish", pitem.name);
            sceneList.remove(r);
            // Example: A and B are enqueued and A is running; A's response posts code 1, this
            // clears runningScene, and startNext sends B.
            runningScene = null;
            sceneMap.remove(r);
            startNext();
        }
    }

    void cancelAllInWorkThread() {
        Logger.i("HttpSceneSendMsgQueue", "cancelAllInWorkThread");
        // TODO:  正在执行的任务应该如何处理呢
        sceneMap.clear();
        runningScene = null;
        sceneList.clear();
    }

    @Override
    public void onSuccess(final HttpRequest request, final JSONObject jsonObject) {
        final SceneItem item = sceneMap.get(request);
        if (item != null) {
            // The callback is posted to its looper or, without one, run on the current thread; the
            // finish is posted right after either way, so the next request may start before a
            // posted callback has run.
            if (item.looper != null) {
                new Handler(item.looper).post(new Runnable() {
                    @Override
                    public void run() {
                        item.callback.onSuccess(request, jsonObject);
                    }
                });
            } else {
                item.callback.onSuccess(request, jsonObject);
            }
            postFinish(request);
        }
    }

    @Override
    public void onFailure(final HttpRequest request, final JSONObject jsonObject) {
        // Same dispatch as onSuccess, with the failure body passed through unchanged.
        final SceneItem item = sceneMap.get(request);
        if (item != null) {
            if (item.looper != null) {
                new Handler(item.looper).post(new Runnable() {
                    @Override
                    public void run() {
                        item.callback.onFailure(request, jsonObject);
                    }
                });
            } else {
                item.callback.onFailure(request, jsonObject);
            }
            postFinish(request);
        }
    }

    void postFinish(HttpRequest request) {
        // Finishing happens on the work thread so the queue state is changed only there.
        Message.obtain(handler, 1, request).sendToTarget();
    }
}
