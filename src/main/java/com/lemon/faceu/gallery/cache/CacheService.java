/*
 * Loads gallery bitmaps in two independent ways. loadBitmap returns a lazy RxJava stream that
 * first checks galleryCache and decodes through MediaDecoder only when the cache yields nothing,
 * storing what it decodes back into galleryCache. Thumbnail work is serialized on a Handler bound
 * to the given Looper: a message with what 1 carries a LoadRequest into enqueue, which records it
 * in pendingPaths and pendingTasks. processNext then posts one DecodeTask at a time as a message
 * with what 2, and finishTask decodes it into thumbCache, clears isDecoding and starts the next.
 * All of this runs on the Looper's thread, and isDecoding keeps a second task from being posted
 * while one is still outstanding.
 */
package com.lemon.faceu.gallery.cache;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.gallery.GalleryPaths;
import com.lemon.faceu.gallery.cache.MediaModel.MediaItem;
import com.lemon.faceu.gallery.util.BitmapSizer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public final class CacheService {

    /**
     * Set when a task is posted and cleared only in finishTask, or in postDecodeTask when the
     * polled task is null; while it is set, processNext returns without posting anything.
     */
    volatile boolean isDecoding = false;
    
    /**
     * Receives the results of DecodeTask.decode, both on disk under cacheKey and through put under
     * the file path.
     */
    BitmapDiskCache thumbCache = new BitmapDiskCache(50, GalleryPaths.filesDirPath + "gallery-thumb");
    /**
     * Read by lookupCache and filled by decodeBitmap, so it backs only the loadBitmap path.
     */
    BitmapDiskCache galleryCache = new BitmapDiskCache(10, GalleryPaths.filesDirPath + "gallery");

    /**
     * Paths of requests that are queued or still decoding, used to skip duplicates; an entry
     * leaves only when DecodeTask.decode finishes or the queue drains.
     */
    BoundedQueue<String> pendingPaths = new BoundedQueue<String>();
    BoundedQueue<DecodeTask> pendingTasks = new BoundedQueue<DecodeTask>();

    ServiceHandler handler;

    public CacheService(Looper looper) {
        this.handler = new ServiceHandler(looper, this);
    }
    
    /**
     * defer postpones the cache read until subscription, so each subscriber sees the cache as it
     * is at that moment rather than when the stream was built.
     */
    private Observable<Bitmap> lookupCache(final MediaItem item) {
        return Observable.defer(new Callable<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() throws Exception {
                Bitmap bm = galleryCache.getBitmap(item.getPath());
                // A recycled bitmap is treated as a miss, so loadBitmap falls through to decoding.
                if (bm != null && !bm.isRecycled()) {
                    return Observable.just(bm)
                            .filter(new Predicate<Bitmap>() {
                        @Override
                        public boolean test(Bitmap bitmap) throws Exception {
                            return !bitmap.isRecycled();
                        }
                    });
                } else {
                    return Observable.<Bitmap>empty();
                }
            }
        });
    }
    
    /**
     * Decodes on subscription, rescales items of type 2 to the screen, caches the result under the
     * item path and emits at most one bitmap.
     */
    private Observable<Bitmap> decodeBitmap(final MediaItem item) {
        return Observable.defer(new Callable<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() throws Exception {
                Bitmap bitmap = null;
                try {
                    bitmap = MediaDecoder.decode(item.mediaId, item.getType(), item.getPath());
                    if (bitmap != null && item.getType() == 2) {
                        // The target size comes from BitmapSizer using the screen dimensions and
                        // the decoded bitmap's dimensions.
                        PointF point = BitmapSizer.calcScaledSize(CommonUtils.getScreenWidth(), CommonUtils.getScreenHeight(), bitmap.getWidth(), bitmap.getHeight());
                        Bitmap result = Bitmap.createScaledBitmap(bitmap, (int) point.x, (int) point.y, true);
                        // createScaledBitmap can return its input when the size already matches,
                        // so the source is recycled only when a new bitmap was made.
                        if (bitmap != result) {
                            bitmap.recycle();
                        }
                        bitmap = result;
                    }
                } catch (OutOfMemoryError e) {
                    // The OutOfMemoryError is turned into a RuntimeException, which defer delivers
                    // to the subscriber as an onError instead of letting the Error escape.
                    Logger.e("CacheService", "failded to getGalleryBitmapFromMediaData, with error:", e);
                    throw new RuntimeException("oom happended");
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    // The filter drops the bitmap if it is recycled by the time it is emitted, so
                    // a recycled bitmap is never put into galleryCache.
                    return Observable.just(bitmap)
                            .filter(new Predicate<Bitmap>() {
                                @Override
                                public boolean test(Bitmap bitmap) throws Exception {
                                    return !bitmap.isRecycled();
                                }
                            }).doOnNext(new Consumer<Bitmap>() {
                                @Override
                                public void accept(Bitmap bitmap) throws Exception {
                                    galleryCache.put(item.getPath(), bitmap, item.getType());
                                }
                            });
                } else {
                    return Observable.<Bitmap>empty();
                }
            }
        });
    }
    
    /**
     * Carries one thumbnail request inside a what-1 message; enqueue copies its four fields into a
     * DecodeTask.
     */
    public static class LoadRequest {
        String filePath;
        int mediaType;
        String cacheKey;
        long mediaId;
    }
    
    /**
     * concat subscribes to decodeBitmap only after lookupCache completes empty, and firstElement
     * disposes as soon as one bitmap arrives; a cache hit therefore never decodes, and if both are
     * empty the stream completes with no item.
     */
    public Observable<Bitmap> loadBitmap(final MediaItem item) {
        return Observable.concat(lookupCache(item), decodeBitmap(item)).firstElement().toObservable();
    }

    /**
     * Removes only what-1 messages still waiting in the Looper; requests already in pendingTasks
     * and posted what-2 decode messages are kept.
     */
    public void cancelPending() {
        handler.removeMessages(1);
    }

    void enqueue(LoadRequest req) {
        
        // A path already pending is not queued again, but processNext still runs so the queue
        // keeps moving.
        if (pendingPaths.contains(req.filePath)) {
            processNext();
            return;
        }
        
        // Once more than 60 paths are pending, one entry is dropped from the front of each queue
        // before adding, so a new request is never refused.
        if (pendingPaths.size() > 60) {
            if (!pendingPaths.isEmpty()){
                pendingPaths.removeFirst();
            }
            if (!pendingTasks.isEmpty()) {
                pendingTasks.removeFirst();
            }
        }
        
        pendingPaths.add(req.filePath);
        pendingTasks.add(new DecodeTask(req.filePath, req.mediaType, req.cacheKey, req.mediaId));
        processNext();
    }
    
    void processNext() {
        if (isDecoding) {
            Logger.w("CacheService", "is decoding now, wait a minute");
            return;
        }
        
        // On an empty queue, pendingPaths is cleared and thumbCache trimmed, so the next request
        // starts from an empty path set.
        if (pendingTasks != null && pendingTasks.size() > 0) {
            isDecoding = true;
            postDecodeTask(pendingTasks.poll());
        } else {
            pendingPaths.clear();
            thumbCache.trimMemory();
        }
    }

    /**
     * Posts at the front of the Looper queue, so a decode runs ahead of load-request messages that
     * are already waiting.
     */
    void postDecodeTask(DecodeTask obj) {
        // A null task would leave isDecoding set with nothing to clear it, so the flag is reset
        // here and the next task is tried.
        if (null == obj) {
            Logger.e("CacheService", "obj is null");
            isDecoding = false;
            processNext();
            return;
        }
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(2, obj));
    }

    /**
     * The decode runs synchronously on the handler thread; clearing the flag afterwards is what
     * allows processNext to post the following task.
     */
    void finishTask(DecodeTask task) {
        task.decode();
        isDecoding = false;
        processNext();
    }
    
    public void release() {
        thumbCache.release();
    }
    
    /**
     * Holds its owner weakly so pending messages do not keep the service reachable; messages that
     * arrive after the owner is collected are dropped.
     */
    static class ServiceHandler extends Handler {

        WeakReference<CacheService> ownerRef;

        public ServiceHandler(Looper looper, CacheService service) {
            super(looper);
            ownerRef = new WeakReference<CacheService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            CacheService owner = ownerRef.get();
            if (owner == null) {
                return;
            }
            // Messages with any what other than 1 or 2 are ignored.
            switch (msg.what) {
                case 1: {
                    LoadRequest request = (LoadRequest) msg.obj;
                    owner.enqueue(request);
                    break;
                }
                case 2:{
                    DecodeTask task = (DecodeTask) msg.obj;
                    owner.finishTask(task);
                    break;
                }
            }
        }
    }
    
    /**
     * Inner class, so decode works directly on the owning service's thumbCache and pendingPaths.
     */
    class DecodeTask {

        String filePath;
        int mediaType;
        String cacheKey;
        long mediaId;
        /**
         * Holds the decoded bitmap only while decode is running; it is nulled once the bitmap is
         * handed to thumbCache.
         */
        Bitmap bitmap;

        int decodeFlags;
        /**
         * Uses 12288 as the default decodeFlags, which decode later passes to thumbCache.put.
         */
        public DecodeTask(String filePath, int mediaType, String cacheKey, long mediaId) {
            this(filePath, mediaType, cacheKey, mediaId, 12288);
        }

        public DecodeTask(String filePath, int mediaType, String cacheKey, long mediaId, int decodeFlags) {
            this.filePath = filePath;
            this.mediaId = mediaId;
            this.cacheKey = cacheKey;
            
            this.decodeFlags = decodeFlags;
            
            this.mediaType = mediaType;
        }

        /**
         * Tries the on-disk thumbnail under cacheKey first; only on a miss is the file decoded,
         * and the result written to disk for next time.
         */
        public void decode() {
            this.bitmap = thumbCache.getFromDisk(cacheKey);
            if (null != bitmap) {
                Logger.d("CacheService", "get bmp from disk cache ok, filePath[%s]", filePath);
            } else {
                bitmap = MediaDecoder.decode(mediaId, mediaType, filePath, cacheKey, 12288);
                if (null != bitmap)
                {
                    thumbCache.putToDisk(cacheKey, bitmap);
                }
            }
            // The path is released whether or not decoding succeeded, so a failed file can be
            // requested again.
            pendingPaths.remove(filePath);
            Logger.v("CacheService", "remove mFilePathInService at position 0 : now position:[%d]", pendingPaths.size());
            if (bitmap == null) {
                Logger.e("CacheService", "decode file failed, %s ", filePath);
            } else {
                thumbCache.put(filePath, bitmap, decodeFlags);
                bitmap = null;
            }
        }

        /**
         * Equality depends only on filePath; this task's null path is compared as an empty string,
         * while the other task's path is compared as it is.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (this == o)
                return true;
            if (o instanceof DecodeTask)
            {
                DecodeTask task = (DecodeTask) o;
                return StringUtils.nullToEmpty(filePath).equals(task.filePath);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return StringUtils.nullToEmpty(filePath).hashCode();
        }
    }
}
