/*
 * Measures how many markStart/markEnd intervals fit in a second, averaged over blocks of maxFrames
 * intervals; getFps returns the last completed block's rate, or 0 until one completes.
 */
package com.lemon.faceu.recorder;

import android.os.SystemClock;

public final class FrameRateCounter {

	private float fps;
	private int frameCount;
	private int maxFrames;
	private long startTime;
	private long totalCost;

	public FrameRateCounter(int maxFrames) {
		fps = 0.0f;
		frameCount = 0;
		this.maxFrames = maxFrames;
		startTime = 0;
		totalCost = 0;
	}

	public float getFps() {
		return fps;
	}

	public void markStart() {
		startTime = SystemClock.elapsedRealtime();
	}

	public void markEnd() {
		if (frameCount < maxFrames) {
			++frameCount;
			totalCost += SystemClock.elapsedRealtime() - startTime;
		}

		// Recompute the rate once per maxFrames frames, rounded to two decimals
		if (frameCount >= maxFrames) {
			// Example: 30 frames taking 600 ms in total give 50.0; the int cast truncates to two
			// decimals.
			fps = frameCount * 1000.f / totalCost;
			fps = (int) (fps * 100) / 100.f;
			frameCount = 0;
			startTime = 0;
			totalCost = 0;
		}
	}
}
