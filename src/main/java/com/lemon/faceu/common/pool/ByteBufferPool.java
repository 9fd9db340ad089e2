/*
 * Keeps ByteBuffers for reuse through soft references, so the garbage collector can clear idle
 * buffers. acquire and release both change the shared list under the pool's lock, and release
 * stops adding buffers once there are capacity entries.
 */
package com.lemon.faceu.common.pool;

import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ByteBufferPool {

    List<SoftReference<ByteBuffer>> buffers;
    private int capacity;

    public ByteBufferPool(int aCapacity) {
        capacity = aCapacity;
        buffers = new ArrayList<>();
    }

    /**
     * Checks entries from newest to oldest and removes any whose referent is gone. It returns the
     * first buffer with capacity at least requestBytes, or allocates a new heap buffer of exactly
     * that size if none fits. The position and limit of a reused buffer are not reset here.
     */
    public ByteBuffer acquire(int requestBytes) {
        ByteBuffer ret = null;
        synchronized (this) {
            for (int i =buffers.size() - 1; i >= 0; --i) {
                SoftReference<ByteBuffer> soft = buffers.get(i);

                if (soft == null || soft.get() == null) {
                    buffers.remove(i);
                    continue;
                }

                // The test uses capacity, not remaining space, so a buffer released with its
                // position at the end still counts as large enough.
                if (soft.get().capacity() >= requestBytes) {
                    buffers.remove(i);
                    ret = soft.get();
                    break;
                }
            }
        }

        if (null == ret) {
            return ByteBuffer.allocate(requestBytes);
        } else {
            return ret;
        }
    }

    public void release(ByteBuffer buffer) {
        if (null == buffer) {
            return;
        }

        synchronized (this) {
            if (buffers.size() < capacity) {
                buffers.add(new SoftReference<>(buffer));
            }
        }
    }

    public void clear() {
        synchronized (this) {
            buffers.clear();
        }
    }

    /**
     * The count includes references the garbage collector has cleared but that have not yet been
     * removed by an acquire scan.
     */
    public int size() {
        synchronized (this) {
            return buffers.size();
        }
    }

}
