/*
 * Runs HTTP requests on one shared OkHttp client and tracks which of them are in flight for each
 * callback, so they can be cancelled together. send and remove only post messages to SceneHandler
 * on a dedicated "scenequeuethread" HandlerThread, with codes 1 start, 2 cancel by callback, 3
 * cancel all and 4 finish. Each request runs with sceneListener, whose dispatch posts code 4 when
 * the request reports back. As a result, runningScenes is read and changed only on that one
 * thread.
 */
package com.lemon.faceu.common.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SceneDispatcher {
    okhttp3.OkHttpClient httpClient;
    io.reactivex.Scheduler scheduler;

    SceneListener sceneListener;

    Handler handler;

    /**
     * Holds each callback strongly until its last request finishes or remove is called; empty sets
     * are taken out.
     */
    Map<HttpRequest.HttpCallback, Set<HttpRequest>> runningScenes;

    public SceneDispatcher() {
        sceneListener = new SceneListener() {
            @Override
            public void dispatch(HttpRequest scene, HttpRequest.HttpCallback callback) {
                SceneRequest request = new SceneRequest();
                request.scene = scene;
                request.callback = callback;

                handler.sendMessage(handler.obtainMessage(4, request));
            }
        };

        // No core threads, no queue and no thread cap: each call gets an idle thread or a new one,
        // and idle threads exit after 60 seconds. The Rx scheduler below shares this pool.
        ThreadPoolExecutor service = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), okhttp3.internal.Util.threadFactory("OkHttp Dispatcher", false));
        httpClient = new okhttp3.OkHttpClient.Builder()
                .dispatcher(new okhttp3.Dispatcher(service))
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor())
                .build();

        scheduler = io.reactivex.schedulers.Schedulers.from(service);

        runningScenes = new HashMap<>();

        HandlerThread handlerThread = new HandlerThread("scenequeuethread");
        handlerThread.start();
        handler = new SceneHandler(handlerThread.getLooper(), this);
    }

    public okhttp3.OkHttpClient getHttpClient() {
        return httpClient;
    }

    public void send(HttpRequest scene, HttpRequest.HttpCallback callback) {
        SceneRequest request = new SceneRequest();
        request.scene = scene;
        request.callback = callback;

        handler.sendMessage(handler.obtainMessage(1, request));
    }

    public void remove(HttpRequest.HttpCallback callback) {
        handler.sendMessage(handler.obtainMessage(2, callback));
    }

    void startScene(SceneRequest sceneRequest) {
        sceneRequest.scene.setListener(sceneRequest.callback);
        // Execution starts before the set is updated. This works because the finish message from
        // sceneListener is handled on this same thread, and only after startScene returns.
        sceneRequest.scene.execute(httpClient, sceneListener);

        // 放到集合
        Set<HttpRequest> sceneSet = runningScenes.get(sceneRequest.callback);
        if (null == sceneSet) {
            sceneSet = new HashSet<>();
            runningScenes.put(sceneRequest.callback, sceneSet);
        }

        // Submitting the same request object twice for one callback throws on the handler thread,
        // after the second execute has already been called.
        if (sceneSet.contains(sceneRequest.scene)) {
            throw new RuntimeException("scene is already in running");
        }

        sceneSet.add(sceneRequest.scene);
    }

    void cancelAll() {
         // Acts only on the OkHttp dispatcher; runningScenes is left as it is.
         httpClient.dispatcher().cancelAll();
    }

    void cancelScenesOf(HttpRequest.HttpCallback callback) {
        Set<HttpRequest> sceneSet = runningScenes.get(callback);
        if (null != sceneSet) {
            for (HttpRequest scene : sceneSet) {
                scene.cancel();
            }

            // Finish messages that arrive later for these requests find no set and are ignored.
            runningScenes.remove(callback);
        }
    }

    void finishScene(SceneRequest sceneRequest) {
        Set<HttpRequest> sceneSet = runningScenes.get(sceneRequest.callback);
        if (null != sceneSet) {
            sceneSet.remove(sceneRequest.scene);
            if (sceneSet.size() == 0) {
                runningScenes.remove(sceneRequest.callback);
            }
        }
    }

    public interface SceneListener {
        void dispatch(HttpRequest scene, HttpRequest.HttpCallback callback);
    }

    static class SceneHandler extends Handler {
        WeakReference<SceneDispatcher> dispatcherRef;

        public SceneHandler(Looper looper, SceneDispatcher dispatcher) {
            super(looper);
            dispatcherRef = new WeakReference<>(dispatcher);
        }

        @Override
        public void handleMessage(Message msg) {
            SceneDispatcher dispatcher = dispatcherRef.get();
            // The reference is weak, so messages posted after the dispatcher is collected are
            // dropped.
            if (null == dispatcher) return;

            switch (msg.what) {
                case 1:
                    dispatcher.startScene((SceneRequest)msg.obj);
                    break;

                case 2:
                    dispatcher.cancelScenesOf((HttpRequest.HttpCallback) msg.obj);
                    break;

                case 3:
                    dispatcher.cancelAll();
                    break;

                case 4:
                    dispatcher.finishScene((SceneRequest) msg.obj);
                    break;
            }
        }
    }

    static class SceneRequest {
        HttpRequest scene;
        HttpRequest.HttpCallback callback;
    }

}
