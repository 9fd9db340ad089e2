/*
 * Bounded pool of FrameInfo objects held through SoftReferences, with every operation synchronized
 * on the pool.
 */
package com.lemon.faceu.common.media;

import com.lemon.faceu.sdk.media.FrameInfo;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class FramePool {

    private int capacity;
    List<SoftReference<FrameInfo>> frames;

    public FramePool(int capacity) {
        this.capacity = capacity;
        frames = new ArrayList<>();
    }

    /**
     * Takes the oldest entry; if the collector has cleared it, the entry is dropped and a fresh
     * FrameInfo is made. Reused frames keep their old field values.
     */
    public FrameInfo obtain() {
        synchronized (this) {
            if (frames.size() > 0) {
                SoftReference<FrameInfo> reference = frames.remove(0);
                if (reference.get() != null) {
                    return reference.get();
                }
            }

            return new FrameInfo();
        }
    }

    public void recycle(FrameInfo frame) {
        synchronized (this) {
            // Once capacity entries are held, further frames are not stored; a capacity of 0
            // stores none.
            if (frames.size() < capacity) {
                frames.add(new SoftReference<>(frame));
            }
        }
    }

    public void clear() {
        synchronized (this) {
            frames.clear();
        }
    }
}
