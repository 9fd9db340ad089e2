/*
 * Holds one fixed-size direct ByteBuffer plus a timestamp; the pool reuses instances, so both are
 * overwritten on each use.
 */
package com.lemon.faceu.recorder;

import java.nio.ByteBuffer;

public final class MediaBuffer {
	private ByteBuffer buffer;
	private long timeStamp;

	public MediaBuffer(int bufferSize) {
		buffer = ByteBuffer.allocateDirect(bufferSize);
		buffer.position(0);
		timeStamp = 0;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long ts) {
		timeStamp = ts;
	}
}
