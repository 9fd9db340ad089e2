package com.lemon.faceu.common.loader;

import android.graphics.Bitmap;

import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.image.DiskCache;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.common.imagedownload.ImageFetcher;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads pictures by url on worker threads: from memory, from the disk store, or downloaded into
 * the store first. "file://" urls are read from the file. Loads of the same url and store share
 * one job; each listener is called once, off the main thread, with the bitmap or null.
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    private static ImageDownloader instance;

    public static synchronized ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader(new OkHttpClient());
        }
        return instance;
    }

    private final OkHttpClient httpClient;
    /**
     * At most three loads run at once; the rest wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Listeners waiting on each running job, by jobKey; always touched under its own lock.
     */
    private final Map<String, List<ImageLoader.BitmapListener>> pending = new HashMap<>();

    ImageDownloader(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void loadBitmap(String url, DiskCache cache, ImageLoader.BitmapListener listener) {
        loadBitmap(url, null, cache, listener);
    }

    /**
     * For "file://" urls, which need no disk store.
     */
    public void loadBitmap(String url, LoadParams.ImageSize size, ImageLoader.BitmapListener listener) {
        loadBitmap(url, size, null, listener);
    }

    /**
     * @param size when given, the picture is fitted to it (see BitmapLoader.loadFile)
     */
    public void loadBitmap(final String url, final LoadParams.ImageSize size, final DiskCache cache,
                           ImageLoader.BitmapListener listener) {
        loadBitmap(url, size, cache, null, listener);
    }

    /**
     * A chat picture, sent encrypted with the request's key (hex, see
     * BitmapUtil.saveJpegWithPayload): its bytes are decoded as they go into the cache. An empty
     * key keeps them as they come.
     */
    public void download(String url, ImageFetcher.ImageRequest request, DiskCache cache,
                         ImageLoader.BitmapListener listener) {
        // A null request means no cipher, so the bytes are stored as downloaded.
        loadBitmap(url, null, cache, null == request ? null : StringUtils.decodeKey(request.cipherKey), listener);
    }

    void loadBitmap(final String url, final LoadParams.ImageSize size, final DiskCache cache, final byte[] cipher,
                    ImageLoader.BitmapListener listener) {
        // An empty url is answered at once, with null, on the calling thread.
        if (StringUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onBitmapLoaded(url, null);
            }
            return;
        }
        final String jobKey = jobKey(url, size, cache);
        synchronized (pending) {
            List<ImageLoader.BitmapListener> listeners = pending.get(jobKey);
            if (listeners != null) {
                // Joins the job already running for this key and gets its result.
                listeners.add(listener);
                return;
            }
            listeners = new ArrayList<>();
            listeners.add(listener);
            pending.put(jobKey, listeners);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // Any throw, even an Error, still ends in null for the listeners and removes the
                // pending entry; otherwise the key would stay and later loads of it would only
                // queue listeners that are never called.
                try {
                    bitmap = load(url, size, cache, cipher);
                } catch (Throwable e) {
                    Logger.e(TAG, "load %s failed, %s", url, e.getMessage());
                }
                List<ImageLoader.BitmapListener> listeners;
                synchronized (pending) {
                    // A load arriving after this removal starts a new job rather than joining this
                    // one.
                    listeners = pending.remove(jobKey);
                }
                if (listeners == null) {
                    return; // cancelled
                }
                for (ImageLoader.BitmapListener l : listeners) {
                    // A null listener may be queued; it is skipped.
                    if (l != null) {
                        l.onBitmapLoaded(url, bitmap);
                    }
                }
            }
        });
    }

    /**
     * The listener is not called for this load; the download itself goes on for the others.
     */
    public void cancelLoad(String url, DiskCache cache, ImageLoader.BitmapListener listener) {
        synchronized (pending) {
            for (Map.Entry<String, List<ImageLoader.BitmapListener>> entry : pending.entrySet()) {
                // jobKey with no size ends in "|", so this matches the url and store at every
                // size: "u|dir|" covers both "u|dir|" and "u|dir|200x300".
                if (entry.getKey().startsWith(jobKey(url, null, cache))) {
                    // An emptied list stays in the map, so the job still runs and fills the disk
                    // store.
                    entry.getValue().remove(listener);
                }
            }
        }
    }

    /** No listener of a pending load is called any more. */
    public void cancelAll() {
        synchronized (pending) {
            // Running jobs still finish and write the disk store; they find no entry and call no
            // one.
            pending.clear();
        }
    }

    Bitmap load(String url, LoadParams.ImageSize size, DiskCache cache, byte[] cipher) throws IOException {
        if (url.startsWith("file://")) {
            return BitmapLoader.loadFile(url.substring("file://".length()), size);
        }
        // A network url with no store has nowhere to be saved, so it gives null.
        if (cache == null) {
            return null;
        }
        String key = FileUtil.hashFileName(url);
        // Downloaded only when not stored yet, under the hash of the url.
        if (!new File(cache.getCacheDir(), key).isFile()) {
            download(url, cache, key, cipher);
        }
        // With a size the stored file is decoded and fitted; without one the store's stream is
        // decoded as is.
        if (size != null) {
            return BitmapLoader.loadFile(new File(cache.getCacheDir(), key).getPath(), size);
        }
        return BitmapLoader.loadFromStream(cache, url);
    }

    void download(String url, DiskCache cache, String key, byte[] cipher) throws IOException {
        Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
        OutputStream os = null;
        boolean done = false;
        try {
            // On an HTTP error nothing is opened in the store; the finally block only closes the
            // response.
            if (!response.isSuccessful() || response.body() == null) {
                Logger.e(TAG, "download %s failed, http status %d", url, response.code());
                return;
            }
            os = cache.openOutput(key);
            InputStream in = response.body().byteStream();
            byte[] buffer = new byte[8192];
            int n;
            long offset = 0;
            while ((n = in.read(buffer)) != -1) {
                if (null != cipher && cipher.length > 0) {
                    // the key runs on over the whole file, as StringUtils.mergePayload applied it
                    for (int i = 0; i < n; i++) {
                        buffer[i] ^= cipher[(int) ((offset + i) % cipher.length)];
                    }
                }
                // Carried across reads so the key index continues: with a 3-byte key the second
                // 8192-byte read starts at cipher[8192 % 3], which is cipher[2].
                offset += n;
                os.write(buffer, 0, n);
            }
            // Set only when the whole body was copied; writeTo is told false when reading or
            // writing threw.
            done = true;
        } finally {
            // Closed on every path, the early return included.
            response.close();
            if (os != null) {
                cache.writeTo(os, done);
            }
        }
    }

    /**
     * Example: "u|dir|200x300". No store leaves the middle empty and no size leaves the end empty,
     * as in "u||"; cancelLoad depends on this layout.
     */
    static String jobKey(String url, LoadParams.ImageSize size, DiskCache cache) {
        return url + "|" + (cache == null ? "" : cache.getCacheDir()) + "|"
                + (size == null ? "" : size.width + "x" + size.height);
    }
}
