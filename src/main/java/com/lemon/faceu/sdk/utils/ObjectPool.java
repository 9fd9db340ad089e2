package com.lemon.faceu.sdk.utils;

import java.util.ArrayDeque;

/**
 * Keeps up to maxSize spare objects for reuse: obtain hands out a spare one or a new one
 * (newInstance), recycle takes one back while there is room.
 */
public abstract class ObjectPool<T> {

    final int maxSize;
    final ArrayDeque<T> spares = new ArrayDeque<>();

    public ObjectPool(int maxSize) {
        this.maxSize = maxSize;
    }

    public abstract Object newInstance();

    @SuppressWarnings("unchecked")
    public T obtain() {
        synchronized (spares) {
            // Spares go out last in, first out.
            T obj = spares.poll();
            if (null != obj) {
                return obj;
            }
        }
        // Made outside the lock, so callers at the same time may each create one.
        return (T) newInstance();
    }

    public void recycle(T obj) {
        if (null == obj) {
            return;
        }
        synchronized (spares) {
            // A maxSize of 0 or less keeps none. Nothing checks for an object already held, so one
            // recycled twice can be handed out twice.
            if (spares.size() < maxSize) {
                spares.push(obj);
            }
        }
    }
}
