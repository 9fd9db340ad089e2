package com.lemon.faceu.common.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the storages whose rows are keyed by a long id: keeps copies of the rows read so far and
 * tells the listeners of an event type (0 insert, 1 delete, 2 update) when a row changes.
 */
public class LongKeyCache<T> {

    public interface LongEventListener {
        void onEvent(int event, long key, int info);
    }

    /**
     * entries is guarded by its own lock, listeners by the listeners map.
     */
    private final Map<Long, T> entries = new HashMap<>();
    private final Map<Integer, List<LongEventListener>> listeners = new HashMap<>();
    /** Rows evicted so far, and the count when this thread last missed. */
    private long evictions;
    /**
     * Per thread, so a miss is paired only with the same thread's following putEntry.
     */
    private final ThreadLocal<Long> missedAt = new ThreadLocal<>();

    /**
     * What the cache keeps and hands out; a storage returns a copy so that callers cannot change
     * the cached row.
     */
    protected T copyEntry(T entry) {
        // The base keeps and hands out the same object.
        return entry;
    }

    public void addListener(int event, LongEventListener listener) {
        synchronized (listeners) {
            List<LongEventListener> list = listeners.get(event);
            if (null == list) {
                list = new ArrayList<>();
                listeners.put(event, list);
            }
            // Registering a listener twice for one event is ignored.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void removeListener(int event, LongEventListener listener) {
        synchronized (listeners) {
            List<LongEventListener> list = listeners.get(event);
            if (null != list) {
                list.remove(listener);
            }
        }
    }

    protected void notifyListeners(int event, long key, int info) {
        List<LongEventListener> list;
        synchronized (listeners) {
            List<LongEventListener> registered = listeners.get(event);
            if (null == registered) {
                return;
            }
            // Listeners are called on a copy, outside the lock. A listener may add or remove
            // listeners while being called; one removed meanwhile still gets this event.
            list = new ArrayList<>(registered);
        }
        for (LongEventListener listener : list) {
            listener.onEvent(event, key, info);
        }
    }

    protected T getEntry(long key) {
        synchronized (entries) {
            T entry = entries.get(key);
            if (null == entry) {
                missedAt.set(evictions);
            }
            // Callers get a copy, never the kept row.
            return null == entry ? null : copyEntry(entry);
        }
    }

    /**
     * A row read after a miss is not kept when a row was evicted meanwhile: it may have been read
     * before that write.
     */
    protected void putEntry(long key, T entry) {
        synchronized (entries) {
            Long missed = missedAt.get();
            // Cleared, so one miss governs only one put. A put with no miss before it on this
            // thread is always kept.
            missedAt.remove();
            // missed unboxes, so values are compared. A miss at 5 evictions followed by another
            // thread's evict (6) drops the row.
            if (null == missed || missed == evictions) {
                entries.put(key, copyEntry(entry));
            }
        }
    }

    protected void evictEntry(long key) {
        synchronized (entries) {
            entries.remove(key);
            // Counted for every key, cached or not, so any eviction voids every read in flight.
            evictions++;
        }
    }

    protected void clearEntries() {
        synchronized (entries) {
            entries.clear();
            evictions++;
        }
    }
}
