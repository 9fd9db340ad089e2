package com.lemon.faceu.gallery.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lemon.faceu.gallery.cache.GalleryCallbacks.FolderChangeListener;
import com.lemon.faceu.gallery.cache.GalleryCallbacks.FolderDataListener;
import com.lemon.faceu.gallery.cache.GalleryCallbacks.OnMediaChangedListener;
import com.lemon.faceu.gallery.cache.MediaModel.Album;
import com.lemon.faceu.gallery.cache.MediaModel.MediaItem;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The gallery screens' one query of media: it lists the folders and the media of the shown
 * folder on a worker thread, from the media store and Faceu's own folders, and hands the results
 * to its listeners. An empty folder name stands for all media.
 */
public class MediaManager {
    static final String TAG = "MediaManager";

    static MediaManager instance;
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    static ThumbLoader thumbLoader;
    static CacheService loader;
    static HandlerThread workThread;

    Handler workHandler;
    int querySource = 3;
    /**
     * 3 is pictures and videos, the default until startQuery.
     */
    int queryMediaType = 3;
    GalleryCallbacks source;
    List<String> priorityFolders = new ArrayList<>();
    /**
     * The listeners are called on the worker thread, not the main thread. The copy-on-write lists
     * let the main thread add or remove listeners while a dispatch is iterating.
     */
    final List<OnMediaChangedListener> mediaListeners = new CopyOnWriteArrayList<>();
    final List<FolderDataListener> folderDataListeners = new CopyOnWriteArrayList<>();
    final List<FolderChangeListener> folderChangeListeners = new CopyOnWriteArrayList<>();
    OnFolderChangedListener folderObserver;

    MediaManager() {
        workHandler = new Handler(getWorkLooper());
    }

    /**
     * One worker thread serves every manager and the big-picture loader, so queries, deletes and
     * decodes run one after another; a long decode delays the next query.
     */
    static synchronized Looper getWorkLooper() {
        if (workThread == null) {
            workThread = new HandlerThread("gallery-media");
            workThread.start();
        }
        return workThread.getLooper();
    }

    public static synchronized MediaManager getInstance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    /**
     * The query the thumbnail screen runs; there is one, the manager itself.
     */
    public static MediaManager getMediaQuery() {
        return getInstance();
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Decodes the big pictures of the preview pager.
     */
    public static synchronized CacheService getLoader() {
        if (loader == null) {
            loader = new CacheService(getWorkLooper());
        }
        return loader;
    }

    public static synchronized ThumbLoader getThumbLoader() {
        if (thumbLoader == null) {
            thumbLoader = new ThumbLoader();
        }
        return thumbLoader;
    }

    public int getQuerySource() {
        return querySource;
    }

    /**
     * 1 pictures, 2 videos, 3 both.
     */
    public int getQueryMediaType() {
        return queryMediaType;
    }

    /**
     * Folders named here are shown first when present, in this order; the first present one is
     * the folder a new query shows.
     */
    public void setPriorityFolders(List<String> folders) {
        // The list is copied, so later changes to the caller's list leave the order as it was.
        priorityFolders = folders == null ? new ArrayList<String>() : new ArrayList<>(folders);
    }

    public void addMediaChangedListener(OnMediaChangedListener l) {
        // Null and duplicates are ignored; equals decides what a duplicate is.
        if (l != null && !mediaListeners.contains(l)) {
            mediaListeners.add(l);
        }
    }

    public void removeMediaChangedListener(OnMediaChangedListener l) {
        mediaListeners.remove(l);
    }

    public void addFolderChangeListener(FolderChangeListener l) {
        if (l != null && !folderChangeListeners.contains(l)) {
            folderChangeListeners.add(l);
        }
    }

    public void removeFolderChangeListener(FolderChangeListener l) {
        folderChangeListeners.remove(l);
    }

    public void addListener(FolderDataListener l) {
        if (l != null && !folderDataListeners.contains(l)) {
            folderDataListeners.add(l);
        }
    }

    public void removeListener(FolderDataListener l) {
        folderDataListeners.remove(l);
    }

    public void setOnFolderChangedListener(OnFolderChangedListener l) {
        folderObserver = l;
    }

    synchronized GalleryCallbacks getSource() {
        if (source == null) {
            source = createSource(queryMediaType);
        }
        return source;
    }

    /**
     * Each call inits the scanner again and builds a fresh cache for the type mask.
     */
    static GalleryCallbacks createSource(int mediaType) {
        MediaScanner.getInstance().init(GalleryContext.getContext());
        MediaQueryCache cache = new MediaQueryCache(mediaType);
        cache.init();
        return cache;
    }

    /**
     * Starts over with a new source of the given kind and media type and shows the first of the
     * priority folders that exists (all media when none does). The query waits for the caller's
     * main-thread work to end, as the screen names its folders and listeners after this call.
     */
    public void startQuery(final int querySource, final int mediaType) {
        // The lock ensures getSource on the worker sees the new type and builds a fresh source
        // from it.
        synchronized (this) {
            this.querySource = querySource;
            this.queryMediaType = mediaType;
            source = null;
        }
        final Runnable query = new Runnable() {
            @Override
            public void run() {
                // The albums are listed here to pick the folder, and listed again by queryItems
                // when all media is picked.
                ArrayList<Album> albums = getSource().queryAlbums(null);
                queryOnWorker(pickFolder(albums));
            }
        };
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                workHandler.post(query);
            }
        });
    }

    String pickFolder(List<Album> albums) {
        // An empty name in the list stops the search there and picks all media, even when a later
        // name exists.
        for (String name : priorityFolders) {
            if (StringUtils.isEmpty(name)) {
                return "";
            }
            for (Album album : albums) {
                if (name.equals(album.name)) {
                    return name;
                }
            }
        }
        return "";
    }

    /**
     * Lists the media of the named folder ("" for all) to the media listeners.
     */
    public void queryFolder(final String name) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null name becomes "", so it lists all media.
                queryOnWorker(StringUtils.nullToEmpty(name));
            }
        });
    }

    void queryOnWorker(String name) {
        ArrayList<MediaItem> items = queryItems(name);
        Logger.i(TAG, "folder[%s] has %d items", name, items.size());
        for (OnMediaChangedListener l : mediaListeners) {
            // Each listener gets its own list, so one that changes it leaves the others alone; the
            // items themselves are shared.
            l.onQueryMediaFinished(name, new ArrayList<>(items));
        }
    }

    ArrayList<MediaItem> queryItems(String name) {
        GalleryCallbacks src = getSource();
        if (!StringUtils.isEmpty(name)) {
            return src.queryMedia(name, queryMediaType, null);
        }
        ArrayList<MediaItem> all = new ArrayList<>();
        for (Album album : src.queryAlbums(null)) {
            for (MediaItem item : src.queryMedia(album.name, queryMediaType, null)) {
                // An item found in several albums is kept once, as decided by equals (id, type and
                // path); contains makes this quadratic in the item count.
                if (!all.contains(item)) {
                    all.add(item);
                }
            }
        }
        // The newest come first, by MediaItem.compareTo.
        Collections.sort(all, Collections.reverseOrder());
        return all;
    }

    /**
     * Lists the folders again to the folder data listeners.
     */
    public void refreshFolders() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Album> albums = getSource().queryAlbums(null);
                ArrayList<Album> folders = new ArrayList<>();
                for (Album album : albums) {
                    // The copies still share their cover items with the source's albums.
                    folders.add(album.copy());
                }
                for (FolderDataListener l : folderDataListeners) {
                    l.onFoldersUpdated(folders);
                }
            }
        });
    }

    /**
     * Removes the item from the folder and deletes its file; the media listeners hear of it.
     */
    public void deleteMedia(final String folderName, final MediaItem item) {
        if (item == null) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // The result of removeMedia isn't checked; the listeners hear of the removal
                // whenever the item was non-null.
                getSource().removeMedia(item);
                for (OnMediaChangedListener l : mediaListeners) {
                    l.onMediaRemoved(folderName, item);
                }
            }
        });
    }

    /**
     * Drops what is still queued and the listeners' source; the next query starts afresh.
     */
    public void release() {
        // Only this handler's messages are dropped; work the loader queued on the same looper
        // stays.
        workHandler.removeCallbacksAndMessages(null);
        synchronized (this) {
            source = null;
        }
        folderObserver = null;
    }

    /**
     * Runs the thumbnail screen's updates on the main thread; while the screen is covered its
     * queued work is dropped.
     */
    public static class ThumbLoader {
        final Handler handler = new Handler(Looper.getMainLooper());

        public void post(Runnable r) {
            handler.post(r);
        }

        /**
         * Drops the decodes not yet started.
         */
        public void pauseLoading() {
            // This cancels the loader's pending decodes, not this handler's posts.
            getLoader().cancelPending();
        }

        /**
         * Drops the updates not yet run.
         */
        public void clearTasks() {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
