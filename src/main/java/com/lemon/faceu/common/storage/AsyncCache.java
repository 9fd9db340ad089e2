/*
 * Keeps an in-memory LRU map of values and queues each change as an operation that a CacheWriter
 * persists later. putValue updates the LRU map at once and passes a CacheOperation to enqueue,
 * which keeps at most one pending operation per key and arms the flush timer on the background
 * looper. flush drains pending operations in first-insertion order through writer.write, then
 * calls onFlushDone. A timed flush stops early when the yield timer on the main looper sets
 * yieldRequested, while a forced flush, run by get on a miss, drains everything. This object's
 * monitor guards pendingOps.
 */
package com.lemon.faceu.common.storage;

import android.os.Looper;
import android.util.LruCache;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AsyncCache<K, V> {
    /**
     * Delay before a scheduled flush; 20000 ms when the constructor gets zero or less.
     */
    final long flushDelayMs;
    final com.lemon.faceu.sdk.utils.CountdownTimer flushHandler;
    /**
     * Pending writes keyed by cache key. A newer operation for a key replaces the older one but
     * keeps the older one's place in the iteration order, since LinkedHashMap keeps insertion
     * order on re-put.
     */
    final LinkedHashMap<K, CacheOperation<K, V>> pendingOps = new LinkedHashMap();
    /**
     * Uses LruCache's default sizing, so cacheSize counts entries. Values are wrapped in
     * CachedValue because LruCache rejects null values.
     */
    final LruCache<K, CachedValue<V>> lruCache;
    /**
     * Pending count above which enqueue asks for an immediate flush; 40 by default.
     */
    final long maxPending;
    /**
     * Set by the yield timer's tick on the main thread and read by the write loop on another
     * thread, hence volatile.
     */
    volatile boolean yieldRequested = false;
    final com.lemon.faceu.sdk.utils.CountdownTimer yieldHandler;
    /**
     * How long a non-forced flush may keep writing before it stops; 20000 ms by default.
     */
    final long yieldTimeoutMs;
    final CacheWriter<K, V> writer;

    /**
     * One pending write: opType is 1 when values holds a value and 2 when the value put was null.
     */
    public static class CacheOperation<K, V> {
        public int opType;
        public K key;
        public V values;
    }

    /**
     * All three callbacks run on the thread that calls flush, while it holds the cache's monitor.
     * When canWrite returns false, every pending operation stays queued.
     */
    public interface CacheWriter<K, V> {
        boolean canWrite();

        void onFlushDone();

        void write(AsyncCache<K, V> asyncCache, CacheOperation<K, V> cacheOperation);
    }

    /**
     * Wraps each stored value so nulls can live in the LruCache and putValue can compare old and
     * new values.
     */
    static class CachedValue<V> {
        final V value;

        CachedValue(V value) {
            this.value = value;
        }

        /**
         * Two wrappers are equal when both values are null or the value's own equals says so; null
         * or any non-CachedValue is unequal.
         */
        @Override
        public boolean equals(Object other) {
            boolean equal = false;
            if (other != null && (other instanceof CachedValue)) {
                CachedValue another = (CachedValue) other;
                if (this.value == null) {
                    if (another.value == null) {
                        equal = true;
                    }
                } else {
                    equal = this.value.equals(another.value);
                }
            }
            return equal;
        }
    }

    /**
     * Uses the defaults: at most 40 pending operations, a 20000 ms flush delay and a 20000 ms
     * yield timeout.
     */
    public AsyncCache(CacheWriter<K, V> writer, Looper bgLooper, int cacheSize) {
        this(writer, bgLooper, cacheSize, 40, 20000, 20000);
    }

    /**
     * Rejects a null writer or looper and a non-positive cacheSize. The three tuning values fall
     * back to their defaults when zero or less, so passing 0 for maxPending gives 40.
     */
    public AsyncCache(CacheWriter<K, V> writer, Looper bgLooper, int cacheSize, int maxPending, long flushDelayMs, long yieldTimeoutMs) {
        if (writer == null) {
            throw new IllegalArgumentException("arg mWriter can not be null!");
        } else if (bgLooper == null) {
            throw new IllegalArgumentException("arg looper can not be null!");
        } else if (cacheSize <= 0) {
            throw new IllegalArgumentException("arg size can not be <= 0!");
        } else {
            this.writer = writer;
            this.lruCache = new LruCache(cacheSize);
            if (maxPending <= 0) {
                maxPending = 40;
            }
            this.maxPending = (long) maxPending;
            if (flushDelayMs <= 0) {
                flushDelayMs = 20000;
            }
            this.flushDelayMs = flushDelayMs;
            if (yieldTimeoutMs <= 0) {
                yieldTimeoutMs = 20000;
            }
            this.yieldTimeoutMs = yieldTimeoutMs;
            this.flushHandler = new com.lemon.faceu.sdk.utils.CountdownTimer(bgLooper, new com.lemon.faceu.sdk.utils.CountdownTimer.TimerListener() {
                @Override
                public void onTick() {
                    long startTime = System.currentTimeMillis();
                    AsyncCache.this.flush(false);
                    Logger.i("DWCache", "appendAll takes: " + (System.currentTimeMillis() - startTime) + " ms");
                }
            });
            // Runs on the main looper so it can fire while a flush is busy on the background
            // looper.
            this.yieldHandler = new com.lemon.faceu.sdk.utils.CountdownTimer(Looper.getMainLooper(), new com.lemon.faceu.sdk.utils.CountdownTimer.TimerListener() {
                @Override
                public void onTick() {
                    AsyncCache.this.yieldRequested = true;
                }
            });
        }
    }

    /**
     * Looks only in the LRU map. On a miss it forces every pending operation out through the
     * writer on the calling thread and still returns null. A key stored with a null value also
     * returns null.
     */
    public V get(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        CachedValue<V> mapValue = (CachedValue) this.lruCache.get(key);
        if (mapValue != null) {
            return mapValue.value;
        }
        flush(true);
        return null;
    }

    public boolean putValue(K key, V value) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        CachedValue<V> prevValue = (CachedValue) this.lruCache.get(key);
        CachedValue<V> newValue = new CachedValue(value);
        // Example: putting "x" twice for one key returns false the second time and queues nothing.
        // Putting null for an absent key compares against a null previous entry, which is unequal,
        // so an opType 2 operation is queued.
        if (newValue.equals(prevValue)) {
            return false;
        }
        this.lruCache.put(key, newValue);
        CacheOperation<K, V> op = new CacheOperation();
        op.key = key;
        op.values = value;
        op.opType = value == null ? 2 : 1;
        enqueue(key, op);
        return true;
    }

    /**
     * Holds the monitor for the whole drain, so enqueue blocks until it ends. Each entry is
     * removed only after write returns, so an exception from write leaves it queued. onFlushDone
     * runs only when a drain actually started.
     */
    public void flush(boolean isForce) {
        Logger.i("DWCache", "appendAll force: %b, tid: %d, mOperMap size: %d", Boolean.valueOf(isForce), Long.valueOf(Thread.currentThread().getId()), Integer.valueOf(this.pendingOps.size()));
        synchronized (this) {
            if (this.pendingOps.isEmpty() || !this.writer.canWrite()) {
                return;
            }
            Iterator it = this.pendingOps.entrySet().iterator();
            if (isForce) {
                while (it.hasNext()) {
                    this.writer.write(this, (CacheOperation) ((Map.Entry) it.next()).getValue());
                    it.remove();
                }
            } else {
                // writes until the yield timer on the main looper fires
                this.yieldRequested = false;
                this.yieldHandler.start(this.yieldTimeoutMs);
                // Operations still queued when the flag turns true wait for the next flush.
                while (!this.yieldRequested && it.hasNext()) {
                    this.writer.write(this, (CacheOperation) ((Map.Entry) it.next()).getValue());
                    it.remove();
                }
                this.yieldHandler.stop();
            }
            this.writer.onFlushDone();
        }
    }

    void enqueue(K key, CacheOperation<K, V> op) {
        synchronized (this) {
            this.pendingOps.put(key, op);
            // too many pending operations: flush right away, else schedule a delayed flush
            if (((long) this.pendingOps.size()) > this.maxPending) {
                this.flushHandler.start(0);
            } else if (this.flushHandler.isStopped()) {
                this.flushHandler.start(this.flushDelayMs);
            }
        }
    }
}
