package com.lemon.faceu.common.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the storages whose rows are keyed by a string id: keeps copies of the rows read so far and
 * tells the listeners of an event type (0 insert, 1 delete, 2 update) when a row changes.
 */
public class StringKeyCache<T> {

    public interface StringEventListener {
        void onEvent(int event, String key, int info);
    }

    /**
     * Holds copies made by copyEntry, both on the way in and on the way out.
     */
    private final Map<String, T> entries = new HashMap<>();
    private final Map<Integer, List<StringEventListener>> listeners = new HashMap<>();
    /** Rows evicted so far, and the count when this thread last missed. */
    private long evictions;
    /**
     * Per thread, so each reader compares the eviction count against the one at its own miss.
     * Example: a miss at 5, another thread evicts (6), and the later putEntry is dropped.
     */
    private final ThreadLocal<Long> missedAt = new ThreadLocal<>();

    /**
     * What the cache keeps and hands out; a storage returns a copy so that callers cannot change
     * the cached row.
     */
    protected T copyEntry(T entry) {
        return entry;
    }

    public void addListener(int event, StringEventListener listener) {
        synchronized (listeners) {
            List<StringEventListener> list = listeners.get(event);
            if (null == list) {
                list = new ArrayList<>();
                listeners.put(event, list);
            }
            // A listener is registered at most once per event.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void removeListener(int event, StringEventListener listener) {
        synchronized (listeners) {
            List<StringEventListener> list = listeners.get(event);
            if (null != list) {
                list.remove(listener);
            }
        }
    }

    protected void notifyListeners(int event, String key, int info) {
        List<StringEventListener> list;
        synchronized (listeners) {
            List<StringEventListener> registered = listeners.get(event);
            if (null == registered) {
                return;
            }
            // Listeners run on a copy and outside the lock, so they may add or remove listeners
            // during onEvent.
            list = new ArrayList<>(registered);
        }
        for (StringEventListener listener : list) {
            listener.onEvent(event, key, info);
        }
    }

    public T getEntry(String key) {
        synchronized (entries) {
            T entry = entries.get(key);
            if (null == entry) {
                missedAt.set(evictions);
            }
            return null == entry ? null : copyEntry(entry);
        }
    }

    /**
     * A row read after a miss is not kept when a row was evicted meanwhile: it may have been read
     * before that write.
     */
    public void putEntry(String key, T entry) {
        synchronized (entries) {
            Long missed = missedAt.get();
            // A miss is used by one put only. A put with no earlier miss on this thread (null) is
            // always kept.
            missedAt.remove();
            if (null == missed || missed == evictions) {
                entries.put(key, copyEntry(entry));
            }
        }
    }

    protected void evictEntry(String key) {
        synchronized (entries) {
            entries.remove(key);
            // Counts every eviction, even of absent keys, so an update of any key drops every put
            // pending from an earlier miss.
            evictions++;
        }
    }
}
