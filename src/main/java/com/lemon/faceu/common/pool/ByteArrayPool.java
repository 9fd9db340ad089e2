/*
 * Reuses byte arrays held through soft references, so the garbage collector can still reclaim
 * pooled arrays under memory pressure. acquire and release share the list under the pool's lock,
 * and release keeps at most capacity entries.
 */
package com.lemon.faceu.common.pool;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ByteArrayPool {

    List<SoftReference<byte[]>> buffers;
    private int capacity;

    public ByteArrayPool(int aCapacity) {
        capacity = aCapacity;
        buffers = new ArrayList<>();
    }

    /**
     * Scans from the newest entry, dropping cleared references, and takes the first array whose
     * length is at least requestBytes. For example, if the pool holds arrays of 1024 and 4096,
     * acquire(2000) returns the 4096 array and acquire(8000) allocates a new one. A reused array
     * can be larger than requested and keeps its old contents.
     */
    public byte[] acquire(int requestBytes) {
        byte[] ret = null;
        synchronized (this) {
            // Scanning backward lets remove(i) run without shifting the entries that are still to
            // be checked.
            for (int i =buffers.size() - 1; i >= 0; --i) {
                SoftReference<byte[]> soft = buffers.get(i);

                if (soft == null || soft.get() == null) {
                    buffers.remove(i);
                    continue;
                }

                if (soft.get().length >= requestBytes) {
                    buffers.remove(i);
                    ret = soft.get();
                    break;
                }
            }
        }

        if (null == ret) {
            return new byte[requestBytes];
        } else {
            return ret;
        }
    }

    public void release(byte[] buffer) {
        if (null == buffer) {
            return;
        }
        synchronized (this) {
            // Once the pool holds capacity entries, a released buffer is not stored and is simply
            // left for the garbage collector.
            if (buffers.size() < capacity) {
                buffers.add(new SoftReference<byte[]>(buffer));
            }
        }
    }

    public void clear() {
        synchronized (this) {
            buffers.clear();
        }
    }
}
