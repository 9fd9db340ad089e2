/*
 * Pools fixed-size MediaBuffers between a producer and a consumer: obtain hands out a free or new
 * buffer, push queues it, pop takes the oldest and recycle returns it. At most maxSize buffers are
 * ever allocated. When the ready queue is full, obtain steals a queued buffer instead of blocking.
 */
package com.lemon.faceu.recorder;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.LinkedList;
import java.util.Queue;

public final class JitterBuffer {
	private Queue<MediaBuffer> freeQueue;
	private LinkedList<MediaBuffer> readyQueue;
	private int maxSize;
	private int mCount;
	private int bufferSize;
	private String tag;
	private int overflowIndex;

	public JitterBuffer(int bufferSize, int maxSize, String tag) {
		this.maxSize = maxSize;
		mCount = 0;
		this.bufferSize = bufferSize;
		readyQueue = new LinkedList<>();
		freeQueue = new LinkedList<>();
		overflowIndex = 0;
		this.tag = "JitterBuffer" + tag;
	}

	public synchronized MediaBuffer obtain() {
		MediaBuffer buffer = null;
		if (readyQueue.size() < maxSize) {
			// Returns null only when nothing is free, the cap is reached and the ready queue is
			// empty.
			if (freeQueue.isEmpty() && mCount < maxSize) {
				buffer = new MediaBuffer(bufferSize);
				++mCount;
			} else if (!freeQueue.isEmpty()) {
				buffer = freeQueue.poll();
			}
		}

		if (null == buffer) {
			buffer = popOverflow();
		}
		return buffer;
	}

	public synchronized void push(MediaBuffer buffer) {
		readyQueue.add(buffer);
	}

	public synchronized MediaBuffer pop() {
		if (readyQueue.isEmpty()) {
			return null;
		}

		// Keeps the overflow index in step as the head moves forward.
		if (1 < overflowIndex) {
			--overflowIndex;
		}
		return readyQueue.removeFirst();
	}

	public synchronized void recycle(MediaBuffer buffer) {
		freeQueue.offer(buffer);
	}

	public synchronized boolean isEmpty() {
		return readyQueue.isEmpty();
	}

	// When full, takes back a queued buffer so that new data replaces old data
	private synchronized MediaBuffer popOverflow() {
		// Example with three queued: victims are indexes 0, 1, 2, then the index wraps; an index
		// of 0 or 1 past the end resets to 1, a larger one to 0.
		if (readyQueue.size() <= overflowIndex) {
			if (0 == overflowIndex / 2) {
				overflowIndex = 1;
			} else {
				overflowIndex = 0;
			}
		}
		MediaBuffer buffer = null;
		if (readyQueue.size() > overflowIndex) {
			buffer = readyQueue.remove(overflowIndex);
			Logger.i(tag, "over flow index %d", overflowIndex);
		} else if (!readyQueue.isEmpty()) {
			buffer = readyQueue.remove(0);
			Logger.i(tag, "over flow index 0");
		}
		++overflowIndex;
		return buffer;
	}
}
