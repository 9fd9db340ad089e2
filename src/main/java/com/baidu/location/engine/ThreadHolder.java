/*
 * Lazily creates and starts one shared background-priority HandlerThread, returning it on every
 * later call.
 */
package com.baidu.location.engine;

import android.os.HandlerThread;
import android.os.Process;

public class ThreadHolder {
	private static HandlerThread thread = null;

	public static HandlerThread getThread() {
		if (thread == null) {
			thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
		}
		return thread;
	}
}
