/*
 * Singleton BroadcastReceiver that indexes media files in three configured directories into the
 * albums "Faceu" and "Faceu Screenshot", each backed by a priority queue. init(context) must run
 * before any other call: it creates the listener list and both maps and registers for the
 * scan_file action. The first query runs a one-time scan of each directory's top level, and
 * concurrent queries block on a latch until it finishes. Single files reported by broadcast are
 * checked to lie inside those directories, then added by scanFile, which notifies MediaListener
 * observers. Queries drop entries whose files no longer exist, and removeMedia drops a path from
 * every album and deletes the file.
 */
package com.lemon.faceu.gallery.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.gallery.cache.MediaModel.Album;
import com.lemon.faceu.gallery.cache.MediaModel.MediaItem;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaScanner extends BroadcastReceiver implements GalleryCallbacks {
    
    public static interface MediaListener {
        public void onFaceuMediaAdded(Album album, MediaItem item); 
        public void onScreenshotAdded(Album album, MediaItem item);
    }
    
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object.
     */
    public static volatile MediaScanner instance;
    
    private static final String photoDir = PathConfig.cameraPhotoPath;
    private static final String screenshotDir = PathConfig.cameraDirPath;
    private static final String recordDir = PathConfig.faceuPath;
    
    private CopyOnWriteArrayList<MediaListener> listeners;
    /**
     * Album name to its Album; the count and cover here are kept in step with mediaQueues.
     */
    private HashMap<String, Album> albumsByName;
    /**
     * Album name to its items in reverse natural order, so peek returns the cover.
     */
    private HashMap<String, PriorityQueue<MediaItem>> mediaQueues;
    
    /**
     * Each indexed item takes the next id, starting from 1.
     */
    public long nextId = 1;
    private boolean initialized = false;
    private boolean receiverRegistered = false;
    
    /**
     * Together with scanLatch, lets exactly one thread run the initial scan while any other query
     * waits for it.
     */
    private AtomicBoolean scanStarted = new AtomicBoolean(false);
    private CountDownLatch scanLatch = new CountDownLatch(1);

    private MediaScanner() {
    }
    
    /**
     * Requires init first, because the listener list is created there.
     */
    public void addListener(MediaListener l) {
        listeners.add(l);
    }
    
    public static MediaScanner getInstance() {
        if (instance == null) {
            synchronized (MediaScanner.class) {
                if (instance == null) {
                    instance = new MediaScanner();
                }
            }
        }
        return instance;
    }
    
    public void init(Context context) {
        if (!initialized) {
            initialized = true;
            listeners = new CopyOnWriteArrayList<MediaListener>();
            albumsByName = new HashMap<String, Album>();
            mediaQueues = new HashMap<String, PriorityQueue<MediaItem>>();
            
            if (!this.receiverRegistered) {
                this.receiverRegistered = true;
                context.registerReceiver(this, new IntentFilter("com.lemon.faceu.action.scan_file"));
                return;
            }
        }
    }
    
    private void ensureScanned() {
        // The thread that wins compareAndSet scans under this object's lock, so scanFile and the
        // queries cannot touch the maps mid-scan; counting the latch down afterwards releases the
        // waiting threads.
        if (scanStarted.compareAndSet(false, true)) {
            synchronized (this) {
                scanAllDirs();
            }
            scanLatch.countDown();
        }
        awaitScan();
    }
    
    private void awaitScan() {
        try {
            // On interrupt the trace is printed and the caller continues without waiting for the
            // scan.
            scanLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Callers hold this object's lock. Creates an album on first use with count 1 and a level
     * chosen by name, or increments the count of an existing one, and re-derives the cover from
     * the queue head after each add.
     */
    private MediaItem addMedia(String name, String filePath, int type) {
        Album album = this.albumsByName.get(name);
        MediaItem item = MediaItem.create(type, nextId++, filePath, null);
        item.lastModified = FileUtil.getFileLastModified(filePath);
        if (album == null) {
            album = new Album(name, 1);
            album.setMediaItem(item);
            if (StringUtils.nullToEmpty(name).equals("Faceu")) {
                album.level = 101;
            } else if (StringUtils.nullToEmpty(name).equals("Faceu Screenshot")) {
                album.level = 100;
            } else {
                album.level = 0;
            }
            this.albumsByName.put(name, album);
        } else {
            album.count++;
        }
        
        PriorityQueue<MediaItem> queue = this.mediaQueues.get(name);
        
        if (queue == null) {
            // Reverse order puts the greatest item by MediaItem's natural order at the head; 20 is
            // only the initial capacity.
            queue = new PriorityQueue<MediaItem>(20, Collections.reverseOrder());
            this.mediaQueues.put(name, queue);
        }
        
        queue.add(item);
        album.setMediaItem(queue.peek());
        return item;
    }
    
    /**
     * depth 1 visits files directly inside dir only; a subdirectory is descended into only while
     * depth is greater than 1.
     */
    private void scanDir(File dir, final int depth) {
        if (depth <= 0) {
            return;
        }
        dir.getName();
        // list is used only to visit entries: accept returns false for all of them and does its
        // indexing as a side effect, so the returned array is discarded.
        dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);
                if (file.isDirectory()) {
                    if (depth > 1) {
                        scanDir(file, depth - 1);
                    }
                } else {
                    // A result of 0 means the file is skipped; otherwise bit 0x10000 selects
                    // "Faceu", bit 0x20000 selects "Faceu Screenshot", and the low 16 bits are
                    // kept as the item type.
                    int type = MediaDecoder.getMediaFlags(file.getAbsolutePath());
                    if (type != 0) {
                        if ((type & 0x10000) != 0) {
                            // isIndexed makes the scan add each path at most once per album.
                            if (!isIndexed("Faceu", file.getAbsolutePath())) {
                                addMedia("Faceu", file.getAbsolutePath(), type & 0xFFFF);
                            }
                        } else if ((type & 0x20000) != 0) {
                            if (!isIndexed("Faceu Screenshot", file.getAbsolutePath())) {
                                addMedia("Faceu Screenshot", file.getAbsolutePath(), type & 0xFFFF);
                            }
                        }
                    }
                }
                return false;
            }
        });
    }
    
    /**
     * Linear search of the album's queue by path; false when the album has no queue yet.
     */
    private boolean isIndexed(String name, String filePath) {
        PriorityQueue<MediaItem> queue = this.mediaQueues.get(name);
        if (queue == null) {
            return false;
        }
        for (MediaItem item : queue) {
            if (filePath.equals(item.getPath())) {
                return true;
            }
        }
        return false;
    }
    
    private void scanAllDirs() {
        scanDir(new File(photoDir), 1);
        scanDir(new File(screenshotDir), 1);
        scanDir(new File(recordDir), 1);
    }
    
    /**
     * Unlike scanDir, both flag bits are tested independently and no isIndexed check is made.
     */
    public void scanFile(String path) {
        int type = MediaDecoder.getMediaFlags(path);
        if (type != 0) {
            if ((type & 0x10000) != 0) {
                Album album;
                MediaItem item;
                // Listeners are notified after this lock is released, so their own locking is
                // never nested inside it.
                synchronized (this) {
                    item = addMedia("Faceu", path, type & 0xFFFF);
                    album = this.albumsByName.get("Faceu");
                }
                // callback to other listeners
                for (MediaListener l : this.listeners) {
                    l.onFaceuMediaAdded(album, item);
                }
            }
            if ((type & 0x20000) != 0) {
                Album album;
                MediaItem item;
                synchronized (this) {
                    item = addMedia("Faceu Screenshot", path, type & 0xFFFF);
                    album = this.albumsByName.get("Faceu Screenshot");
                }
                // callback to other listeners
                for (MediaListener l : this.listeners) {
                    l.onScreenshotAdded(album, item);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !intent.getAction().equals("com.lemon.faceu.action.scan_file")) {
            return;
        }
        try {
            // A path that fails isInMediaDirs is rejected and logged; an exception thrown while
            // scanning is caught and logged as well.
            String filePath = intent.getStringExtra("com.lemon.faceu.action.scan_file_key");
            if (!isInMediaDirs(filePath)) {
                Log.e("FuMediaQuery", "ScanEvent ignored, path outside media dirs");
                return;
            }
            scanFile(filePath);
        } catch (Exception e) {
            Log.e("FuMediaQuery", "ScanEvent error:", e);
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test, and the
     * trailing separator stops sibling names from matching, e.g. base "/a/b" accepts "/a/b/x.jpg"
     * but not "/a/bc/x.jpg" or "/a/b" itself.
     */
    private static boolean isInMediaDirs(String path) {
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        try {
            String canonical = new File(path).getCanonicalPath();
            for (String dir : new String[]{photoDir, screenshotDir, recordDir}) {
                if (StringUtils.isEmpty(dir)) {
                    continue;
                }
                String base = new File(dir).getCanonicalPath();
                if (canonical.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A path that cannot be canonicalized is rejected.
            return false;
        }
        return false;
    }

    /**
     * Blocks until the initial scan is done, then returns a new list of the live Album objects,
     * also passed to cb with true.
     */
    @Override
    public ArrayList<Album> queryAlbums(AlbumCallback cb) {
        ensureScanned();
        ArrayList<Album> albums = new ArrayList<Album>();
        
        synchronized (this) {
            if (this.albumsByName.size() > 0) {
                albums.addAll(this.albumsByName.values());
            }
        }
        
        if (cb != null) {
            cb.onResult(albums, true);
        }
        
        return albums;
    }

    @Override
    public ArrayList<MediaItem> queryMedia(String album, int type, MediaCallback cb) {
        ensureScanned();
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        // An empty album name gives an empty list without reading the queues.
        if (StringUtils.isEmpty(album)) {
            if (cb != null) {
                cb.onResult(items);
            }
            return items;
        }
        synchronized (this) {
            PriorityQueue<MediaItem> queue = this.mediaQueues.get(album);
            if (queue != null) {
                ArrayList<MediaItem> toRemove = null;
                // A PriorityQueue iterator does not follow priority order, so items come back
                // unsorted.
                for (MediaItem item : queue) {
                    String filePath = item.getPath();
                    if (!StringUtils.isEmpty(filePath) && FileUtil.fileExists(filePath)) {
                        // type is a bit mask, e.g. 3 accepts items whose type has bit 1 or bit 2
                        // set.
                        if ((item.getType() & type) != 0) {
                            items.add(item);
                        }
                    } else {
                        if (toRemove == null) {
                            toRemove = new ArrayList<MediaItem>();
                        }
                        toRemove.add(item);
                    }
                }
                Album albumObj = this.albumsByName.get(album);
                // Items whose files are gone are removed after iteration and taken off the album
                // count, so the next query does not see them.
                if (toRemove != null) {
                    queue.removeAll(toRemove);
                    if (albumObj != null) {
                        albumObj.count -= toRemove.size();
                    }
                }
            }
        }
        if (cb != null) {
            cb.onResult(items);
        }
        return items;
    }

    /**
     * Matches by path, treating null as empty, in every album, then deletes the file at item.path
     * whether or not any queue held it.
     */
    @Override
    public void removeMedia(MediaItem item)
    {
        if (null == item)
            return;

        synchronized (this)
        {
            Iterator<Map.Entry<String, PriorityQueue<MediaItem>>> iterator = this.mediaQueues.entrySet().iterator();
            for (; iterator.hasNext();)
            {
                Map.Entry<String, PriorityQueue<MediaItem>> entry = iterator.next();
                PriorityQueue<MediaItem> queue = entry.getValue();
                String key = entry.getKey();
                ArrayList<MediaItem> toRemove = new ArrayList<MediaItem>();
                for (Iterator<MediaItem> i = queue.iterator(); i.hasNext();)
                {
                    MediaItem next = i.next();
                    String path1 = StringUtils.nullToEmpty(item.getPath());
                    String path2 = StringUtils.nullToEmpty(next.getPath());
                    if (path1.equals(path2))
                    {
                        toRemove.add(next);
                    }
                }
                for (MediaItem i : toRemove)
                {
                    queue.remove(i);
                }
                Album album = this.albumsByName.get(key);
                if (album != null) {
                    // An emptied album leaves albumsByName while its empty queue stays in
                    // mediaQueues; otherwise count and cover are recomputed from the queue.
                    if (StringUtils.isEmptyList(queue)){
                        this.albumsByName.remove(key);
                    } else {
                        album.count = queue.size();
                        album.setMediaItem(queue.peek());
                    }
                }
            }
        }

        FileUtil.deleteByPath(item.path);
    }
}
