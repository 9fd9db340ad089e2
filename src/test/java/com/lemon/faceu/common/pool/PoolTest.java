/*
 * Tests the two buffer pools. Released buffers are stored up to a capacity, and acquire hands back
 * the most recently released one that is large enough, or else allocates a new one of the
 * requested size. Releases beyond capacity, and releases of null, are not kept.
 */
package com.lemon.faceu.common.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The pools hand released buffers out again: newest fitting first, new ones when none fits, none kept past capacity. */
public class PoolTest {

    @Test
    public void bufferPoolReusesNewestFittingBuffer() {
        ByteBufferPool pool = new ByteBufferPool(4);
        ByteBuffer big = ByteBuffer.allocate(64);
        ByteBuffer bigger = ByteBuffer.allocate(128);
        pool.release(big);
        pool.release(bigger);
        pool.release(null);

        assertSame(bigger, pool.acquire(32));
        assertSame(big, pool.acquire(32));
        ByteBuffer fresh = pool.acquire(32);
        assertEquals(32, fresh.capacity());

        pool.release(ByteBuffer.allocate(8));
        // The stored 8-byte buffer is too small for 16, so a new 16-byte buffer is allocated.
        assertEquals(16, pool.acquire(16).capacity());
        // Size 1 is the 8-byte buffer left behind, which shows the null release was not stored.
        assertEquals(1, pool.size());
    }

    @Test
    public void fullPoolDropsReleases() {
        ByteBufferPool pool = new ByteBufferPool(2);
        pool.release(ByteBuffer.allocate(1));
        pool.release(ByteBuffer.allocate(2));
        pool.release(ByteBuffer.allocate(3));
        // Capacity 2 keeps two of the three releases.
        assertEquals(2, pool.size());
        pool.clear();
        assertEquals(0, pool.size());
    }

    @Test
    public void arrayPoolReusesAndDrops() {
        ByteArrayPool pool = new ByteArrayPool(1);
        byte[] first = new byte[10];
        pool.release(first);
        // The pool of capacity 1 already holds first, so this array is dropped.
        pool.release(new byte[20]);

        assertEquals(20, pool.acquire(20).length);
        assertSame(first, pool.acquire(5));
        // The previous acquire took first out, so a new array is allocated.
        assertNotSame(first, pool.acquire(5));
    }
}
