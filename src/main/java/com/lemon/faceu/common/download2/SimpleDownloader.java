/*
 * Runs a download queue: each public download call wraps its arguments in a DownloadTask and posts
 * it to a TaskHandler on the "downloader_oper" thread, which handles taskMap and urlQueue. Tasks
 * for the same URL share one fetch, and dispatchNext hands the head URL to one of three
 * LoadThreads. Each LoadThread streams the body into a shared DiskCache under the URL's hashed
 * name and posts progress and results back as messages. notifyDownloadEnd copies the cached bytes
 * into each task's file or cache before calling its listener, so listener callbacks run on the
 * handler thread.
 */
package com.lemon.faceu.common.download2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.image.DiskCache;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleDownloader implements Downloader {
    /**
     * Posts to the downloader_oper thread; LoadThreads also receive it to send progress and
     * results back.
     */
    Handler handler;
    //tast url: task
    Map<String, List<DownloadTask>> taskMap = new HashMap<String, List<DownloadTask>>();
    /**
     * URLs waiting for a free LoadThread, oldest first; a URL leaves this list when dispatched,
     * while its taskMap entry stays until the result arrives.
     */
    List<String> urlQueue = new ArrayList<String>();

    private final int LOAD_NUM = 3;
    /**
     * Worker slots, filled lazily by dispatchNext; a null slot gets a new thread on demand.
     */
    LoadThread[] loadThreads = new LoadThread[LOAD_NUM];

    public SimpleDownloader() {
        HandlerThread handlerThread = new HandlerThread("downloader_oper");
        handlerThread.start();
        // Every download method posts to this handler, so enqueue, cancel and result handling all
        // run on this one looper thread.
        handler = new TaskHandler(this, handlerThread.getLooper());
    }

    @Override
    public void download(String url, String filePath, DownloadListener listner) {
        // -1 means no explicit timeout; downloadFile then leaves the URLConnection defaults in
        // place.
        download(url, -1, filePath, listner);
    }

    public void download(String url, int timeoutTime, String filePath, DownloadListener listener) {

        DownloadTask task = new DownloadTask();
        task.url = url;
        task.filePath = filePath;
        task.listener = listener;
        task.cache = null;
        task.timeout = timeoutTime;

        // Queued rather than handled here, so enqueue runs on the handler thread whichever thread
        // calls download.
        handler.sendMessage(handler.obtainMessage(TaskHandler.DOWNLOAD_START, task));
    }

    @Override
    public void download(String url, DiskCache cache, DownloadListener listener) {
        download(url, -1, cache, listener);
    }

    @Override
    public void download(String url, int timeoutTime, DiskCache cache, DownloadListener listener) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.timeout = timeoutTime;
        task.filePath = null;
        task.listener = listener;
        task.cache = cache;

        handler.sendMessage(handler.obtainMessage(TaskHandler.DOWNLOAD_START, task));
    }

    @Override
    public void download(String url, DownloadListener listener) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.filePath = null;
        task.listener = listener;
        task.cache = null;

        // Posts DOWNLOAD_CANCEL, not DOWNLOAD_START: cancel removes the queued task for this url
        // whose listener is this same instance.
        handler.sendMessage(handler.obtainMessage(TaskHandler.DOWNLOAD_CANCEL, task));
    }

    DiskCache cache;

    /**
     * Builds the shared download cache at PathConfig.downloadTempPath on first use; if
     * construction throws it logs, returns null, and the next call tries again.
     */
    synchronized DiskCache getCache() {
        if (cache == null) {
            try {
                cache = new ImageOptions(PathConfig.downloadTempPath, 1024 * 1024 * 100);
            } catch (RuntimeException e) {
                Logger.e("SimpleDownloader", "create download cahce failed!", e);
            }
        }

        return cache;
    }

    /**
     * Adds a task under its URL, appending the URL to urlQueue only the first time it is seen, so
     * later tasks for the same URL join the existing list and share its fetch.
     */
    void enqueue(DownloadTask task) {
        Logger.v("SimpleDownloader", "start load url : " + task.url);

        List<DownloadTask> tasks = null;
        if (taskMap.containsKey(task.url)) {
            tasks = taskMap.get(task.url);
        } else {
            tasks = new ArrayList<DownloadTask>();
            taskMap.put(task.url, tasks);
            urlQueue.add(task.url);
        }

        // Listeners are compared by identity: the same listener object asking for the same URL
        // twice is dropped, while two distinct listeners both get callbacks.
        for (DownloadTask downloadTask : tasks) {
            if (downloadTask.listener == task.listener) {
                Logger.i("SimpleDownloader", "already in the queue");
                return;
            }
        }

        tasks.add(task);

        Logger.v("SimpleDownloader", "queue size: " + urlQueue.size());
        // Each enqueue tries to start at most one URL, the head of urlQueue, which may be an older
        // one.
        dispatchNext();
    }

    /**
     * Detaches the task whose listener is the same instance; other listeners on that URL keep
     * waiting.
     */
    void cancel(DownloadTask task) {
        Logger.v("SimpleDownloader", "cancel task, url: " + task.url);
        if (!taskMap.containsKey(task.url)) {
            return;
        }

        List<DownloadTask> tasks = taskMap.get(task.url);

        for (DownloadTask downloadTask : tasks) {
            if (task.listener == downloadTask.listener) {
                // Breaking right after remove stops the iteration before it touches the modified
                // list again.
                tasks.remove(downloadTask);
                break;
            }
        }

        // Only when no listener remains is the URL dropped from the queue and any LoadThread
        // fetching it flagged to stop.
        if (tasks.isEmpty()) {
            urlQueue.remove(task.url);
            taskMap.remove(task.url);
            for (int i = 0; i < LOAD_NUM; i++) {
                if (loadThreads[i] != null) {
                    loadThreads[i].cancelTask(task.url);
                }
            }
        }

        dispatchNext();
    }

    /**
     * Drops all pending work and flags every running thread to abandon its current fetch; threads
     * stay alive for reuse. Listeners of dropped tasks get no callback, since notifyDownloadEnd
     * will find no entry.
     */
    void clearAll() {
        taskMap.clear();
        urlQueue.clear();

        for (int i = 0; i < LOAD_NUM; i++) {
            if (loadThreads[i] != null) {
                loadThreads[i].cancelAll();
            }
        }
    }

    /**
     * Handles a LoadThread result: for each task on the URL it opens the cached entry by key,
     * copies it to the task's file path or else into the task's own cache under the same key, and
     * reports success only if both the download and that copy succeeded.
     */
    void notifyDownloadEnd(String url, boolean downloadResult, String key) {
        Logger.v("SimpleDownloader", "download end, url: %s, downloadResult: %b", url, downloadResult);
        List<DownloadTask> tasks = taskMap.get(url);

        if (tasks != null) {
            for (DownloadTask task : tasks) {
                if (task == null) {
                    continue;
                }

                InputStream in = null;
                // A separate stream is opened for each task, so each copy reads the entry from its
                // start; without a shared cache, in stays null.
                if (getCache() != null) {
                    in = getCache().open(key, null);
                }

                boolean cacheResult = false;
                // A non-empty filePath takes precedence over cache; a task with neither keeps
                // cacheResult false and so gets onFailure.
                if (!StringUtils.isEmpty(task.filePath)) {
                    cacheResult = ImageOptions.saveStream(in, new File(task.filePath), false);
                } else if (task.cache != null) {
                    cacheResult = ImageOptions.saveStream(in, task.cache, key, false);
                }

                if (downloadResult && cacheResult) {
                    if (!StringUtils.isEmpty(task.filePath)) {
                        // The second argument is the task's file path, or for cache targets the
                        // hashed key.
                        task.listener.onSuccess(url, task.filePath);
                    } else {
                        task.listener.onSuccess(url, key);
                    }
                } else {
                    task.listener.onFailure(url);
                }

                if (in != null) {
                    StringUtils.closeQuietly(in);
                }
            }

            // The URL already left urlQueue when dispatched, so removing it here ends its
            // bookkeeping; a later download of the same URL starts afresh.
            taskMap.remove(url);
        }

        dispatchNext();
    }

    void notifyProgress(String url, float progress) {
        List<DownloadTask> tasks = taskMap.get(url);

        if (tasks != null) {
            for (DownloadTask task : tasks) {
                if (task == null) {
                    continue;
                }

                task.listener.onProgress(progress);
            }
        }
    }

    /**
     * Hands the head URL to a LoadThread, using the first task's timeout for the whole shared
     * fetch. A null or finished slot gets a new thread; an existing thread accepts only when idle.
     * If all three are busy the URL stays at the head and is retried on the next enqueue, cancel
     * or result.
     */
    void dispatchNext() {
        if (urlQueue.size() == 0) {
            return;
        }

        String url = urlQueue.get(0);
        List<DownloadTask> downloadTasks = taskMap.get(url);
        if (downloadTasks == null || downloadTasks.size() == 0) {
            Logger.e("SimpleDownloader", "param for url(%s) is null or nil", url);
            return;
        }

        DownloadTask task = downloadTasks.get(0);

        boolean dispatched = false;
        for (int i = 0; i < LOAD_NUM; i++) {
            if (loadThreads[i] == null || loadThreads[i].isFinished()) {
                // The new thread receives the current shared cache, which may be null;
                // downloadFile then returns false at once.
                loadThreads[i] = new LoadThread(handler, getCache());
                loadThreads[i].start();
                // A fresh thread starts with currentUrl null, so it accepts; run picks the URL up
                // either before waiting or through the notify.
                loadThreads[i].dispatchTask(url, task.timeout);
                dispatched = true;
                break;
            } else if (loadThreads[i].dispatchTask(url, task.timeout)) {
                dispatched = true;
                break;
            }
        }

        if (dispatched) {
            // Removed only after a thread accepted, so a URL that found no free thread keeps its
            // place at the front.
            urlQueue.remove(0);
        }

        return;
    }

    /**
     * One caller's request: filePath or cache names the destination, listener identifies it in the
     * queue, and a timeout of -1 means none set.
     */
    static class DownloadTask {
        public String url;
        public String filePath;
        public DiskCache cache;
        public DownloadListener listener;
        public int timeout = -1;
    }

    /**
     * Message payload from a LoadThread; key is the hashed name the body was written under in the
     * shared cache.
     */
    static class LoadResult {
        public String url;
        public String key;
        public boolean success;
    }

    /**
     * Worker that waits on lock for a URL, downloads it into the shared cache, posts the result,
     * and goes back to waiting, so one thread serves many URLs.
     */
    @NBSInstrumented
    static class LoadThread extends Thread {
        Handler handler;
        DiskCache cache;
        /**
         * Set by dispatchTask on the handler thread and cleared by processTask on this thread;
         * non-null means busy.
         */
        String currentUrl;
        long timeout;
        boolean stopped = false;

        final Object lock = new Object();

        /**
         * Checked between reads in downloadFile and reset to false at the start of each download,
         * so a cancel raised while idle has no effect on the next one.
         */
        boolean cancelled;

        public LoadThread(Handler handler, DiskCache cache) {
            this.handler = handler;
            this.cache = cache;
        }

        @Override
        public void run() {
            while (!stopped) {
                // Drains a URL handed over before this thread reached the wait.
                while (currentUrl != null) {
                    processTask();
                }
                synchronized (lock) {
                    try {
                        // Re-checked under the lock because dispatchTask sets currentUrl while
                        // holding it, so a URL given between the loop above and this point isn't
                        // missed by waiting.
                        if (currentUrl == null) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        Logger.e("SimpleDownloader.LoadThread", "interrupt when wait task");
                    }
                }
            }
        }

        /**
         * Downloads currentUrl, posts a LoadResult with the same hashed key downloadFile wrote
         * under, then clears currentUrl so dispatchTask will accept the next URL.
         */
        void processTask() {
            boolean success = downloadFile(currentUrl);
            LoadResult result = new LoadResult();
            result.url = currentUrl;
            result.success = success;
            result.key = FileUtil.hashFileName(currentUrl);

            handler.sendMessage(handler.obtainMessage(TaskHandler.DOWNLOAD_RESULT, result));
            currentUrl = null;
        }

        public boolean isFinished() {
            return stopped;
        }

        public boolean dispatchTask(String url, long timeout) {
            // A busy thread refuses, letting dispatchNext try the next slot.
            if (currentUrl != null) {
                return false;
            }

            Logger.v("SimpleDownloader.LoadThread", "dispatchTask try enter wait lock");
            synchronized (lock) {
                currentUrl = url;
                this.timeout = timeout;
                // Wakes run if it is waiting; if it isn't, run's null check sees the new URL.
                lock.notify();
            }

            Logger.v("SimpleDownloader.LoadThread", "dispatchTask notify end");
            return true;
        }

        public void cancelTask(String url) {
            // Only the URL in progress on this thread can be flagged; queued URLs are removed in
            // cancel instead.
            if (currentUrl != null && currentUrl.equals(url)) {
                cancelled = true;
            }
        }

        public void cancelAll() {
            cancelled = true;
        }

        /**
         * Streams url into the cache entry named by its hash, posting progress about every 1% of
         * the length. Returns false when there is no cache or an IOException occurs; a cancelled
         * download still returns true, but the flag passed to writeTo is false.
         */
        boolean downloadFile(String url) {
            if (cache == null) {
                return false;
            }

            boolean success = true;
            BufferedInputStream bufferedInputStream = null;
            OutputStream outputStream = null;
            try {
                cancelled = false;

                Logger.d("SimpleDownloader.LoadThread", "download file, url: " + url);

                URLConnection connection = NBSInstrumentation.openConnection((new URL(url).openConnection()));

                // Any value other than -1 becomes both the connect and read timeout, in
                // milliseconds.
                if (-1 != timeout) {
                    connection.setConnectTimeout((int)timeout);
                    connection.setReadTimeout((int)timeout);
                }

                int length = connection.getContentLength();

                // An unknown length (reported as -1) falls back to 1024, so unit and the progress
                // ratio have a nonzero divisor.
                if (length <= 0) {
                    length = 1024;
                }

                outputStream = cache.openOutput(FileUtil.hashFileName(url));
                bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
                byte[] tmp = new byte[1024];
                int cur = 0;
                int last = 0;
                // Bytes per progress step: for a 250,000-byte body unit is 2,500, so a message
                // goes out after about each 1% read; for bodies under 100 bytes unit is 0 and
                // every read reports.
                int unit = length / 100;
                while (!cancelled) {
                    // Reading a block of data from the input-stream
                    int bufferSize = bufferedInputStream.read(tmp);
                    if (bufferSize == -1) {
                        break;
                    }
                    // Write to out-putstream
                    bufferedOutputStream.write(tmp, 0, bufferSize);
                    cur += bufferSize;
                    if (cur - last >= unit) {
                        last = cur;
                        // Progress travels as per-mille in arg1: 125,000 of 250,000 bytes gives
                        // 500, which handleMessage turns back into 0.5.
                        handler.sendMessage(handler.obtainMessage(TaskHandler.DOWNLOAD_PROGRESS, (int)(cur * 1.0f / length * 1000), 0, currentUrl));
                    }
                }
                // Pushes the last buffered bytes into outputStream before it is handed to writeTo.
                bufferedOutputStream.flush();
                if (cancelled) {
                    cache.writeTo(outputStream, false);
                    Logger.v("SimpleDownloader.LoadThread", "file: %s have been canceled", url);
                } else {
                    cache.writeTo(outputStream, true);
                }
            } catch (IOException e) {
                Logger.e("SimpleDownloader.LoadThread", "can't load file from internet, " + e.getMessage());
                success = false;

                try {
                    // Also reached when openConnection or openOutput failed, in which case
                    // outputStream is still null.
                    cache.writeTo(outputStream, false);
                } catch (IOException e1) {
                    Logger.e("SimpleDownloader.LoadThread", "complete output failed!");
                }
            } finally {
                // Only the input stream is closed here; outputStream is handed to cache.writeTo in
                // both the normal and IOException paths.
                StringUtils.closeQuietly(bufferedInputStream);
            }

            return success;
        }
    }

    /**
     * Runs on the downloader_oper looper and routes each message code to the matching
     * SimpleDownloader method, so queue state is changed from this one thread.
     */
    static class TaskHandler extends Handler {
        public static final int DOWNLOAD_START = 0;
        public static final int DOWNLOAD_CANCEL = 1;
        public static final int DOWNLOAD_CLEAR_ALL = 2;
        public static final int DOWNLOAD_RESULT = 3;
        public static final int DOWNLOAD_PROGRESS = 4;

        /**
         * Weak so a pending message doesn't keep the downloader alive; once it is collected,
         * messages are ignored.
         */
        WeakReference<SimpleDownloader> owner;

        public TaskHandler(SimpleDownloader owner, Looper looper) {
            super(looper);
            this.owner = new WeakReference<SimpleDownloader>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            SimpleDownloader downloader = owner.get();
            if (downloader == null) {
                return;
            }

            switch (msg.what) {
                case DOWNLOAD_START:
                    downloader.enqueue((DownloadTask)msg.obj);
                    break;

                case DOWNLOAD_CANCEL:
                    downloader.cancel((DownloadTask)msg.obj);
                    break;

                case DOWNLOAD_CLEAR_ALL:
                    downloader.clearAll();
                    break;

                case DOWNLOAD_RESULT: {
                    LoadResult result = (LoadResult) msg.obj;
                    downloader.notifyDownloadEnd(result.url, result.success, result.key);
                }
                break;

                case DOWNLOAD_PROGRESS:
                    // Scales the per-mille arg1 back to a fraction; obj carries the URL.
                    downloader.notifyProgress((String)msg.obj, msg.arg1 * 0.001f);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
