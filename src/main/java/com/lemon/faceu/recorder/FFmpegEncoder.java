/*
 * Converts incoming video frames and PCM audio into pooled buffers and encodes them into one
 * output file on a dedicated high-priority thread. Callers on other threads use encodeVideo and
 * encodeAudio, which scale or chunk data into buffers taken from two JitterBuffer pools. The
 * worker thread, started by the constructor, pops those buffers, feeds them to the native recorder
 * and recycles them. stop() only raises a flag; the thread then drains what is queued, releases
 * the recorder and publishes a completion event on the main looper.
 */
package com.lemon.faceu.recorder;

import android.os.Looper;
import android.os.SystemClock;

import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.common.events.FFmpegEncodeCompletedEvent;
import com.lemon.faceu.sdk.utils.FuFFmpeg;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class FFmpegEncoder {

	private AtomicBoolean stopped = new AtomicBoolean(false);
	private Thread encoderThread;

	private JitterBuffer videoBuffers;
	private JitterBuffer audioBuffers;
	/**
	 * Staging area where audio accumulates until a full 4096-byte chunk can be queued.
	 */
	private ByteBuffer audioCache;
	private long recorderHandle;
	private long swsContext;
	private int inWidth;
	private int inHeight;
	private int outWidth;
	private int outHeight;
	private long videoFrameCount;
	private long audioFrameCount;
	private FrameRateCounter fpsCounter;

	public FFmpegEncoder(final String outputPath, final int frameRate, int inWidth, int inHeight, final int outWidth, final int outHeight, final int sampleRate, final int channels) {
		// Each video buffer holds outWidth*outHeight*3/2 bytes, e.g. 460800 for 480x640, and at
		// most frameRate * 3 of them are ever allocated.
		videoBuffers = new JitterBuffer(outWidth * outHeight * 3 / 2, frameRate * 3, "Video");
		audioBuffers = new JitterBuffer(4096, frameRate * 10, "Audio");
		audioCache = ByteBuffer.allocate(4096);
		this.inWidth = inWidth;
		this.inHeight = inHeight;
		this.outWidth = outWidth;
		this.outHeight = outHeight;
		// A zero context is only logged here; encodeVideo then drops every frame while it stays
		// zero.
		swsContext = FuFFmpeg.createSwsContext(this.inWidth, this.inHeight, 0, outWidth, outHeight, 1);

		if (0 == swsContext) {
			Logger.e(TAG, "create sws context error");
		}

		// Drains both queues until stopped and everything queued has been encoded
		encoderThread = new Thread(new Runnable() {
			@Override public void run() {
				Logger.i(TAG, "encoder thread id %d", Thread.currentThread().getId());
				videoFrameCount = 0;
				audioFrameCount = 0;
				fpsCounter = new FrameRateCounter(frameRate);
				// The recorder is created on the worker thread itself, so its handle is only used
				// and released there.
				recorderHandle = FuFFmpeg.createRecorder(outputPath, frameRate, 5120 * 1024, outWidth, outHeight, sampleRate, channels, ServerDeviceInfo.recordInfo.ffmpegPreset);
				// Each pass handles at most one video and one audio buffer, so neither stream
				// starves the other.
				while (!stopped.get() || !videoBuffers.isEmpty() || !audioBuffers.isEmpty()) {
					MediaBuffer videoBuffer = videoBuffers.pop();
					if (null != videoBuffer) {
						fpsCounter.markStart();
						FuFFmpeg.recordVideo(recorderHandle, videoBuffer.getBuffer(), 0, videoBuffer.getTimeStamp());
						videoBuffers.recycle(videoBuffer);
						fpsCounter.markEnd();
						Logger.i(TAG, "video encode fps %f", fpsCounter.getFps());
						++videoFrameCount;
					}

					MediaBuffer audioBuffer = audioBuffers.pop();
					if (null != audioBuffer) {
						long ts = SystemClock.elapsedRealtime();
						FuFFmpeg.recordAudio(recorderHandle, audioBuffer.getBuffer(), audioBuffer.getBuffer().capacity());
						Logger.i(TAG, "audio encode cost %d", SystemClock.elapsedRealtime() - ts);
						audioBuffers.recycle(audioBuffer);
						++audioFrameCount;
					}

				}

				FuFFmpeg.releaseRecorder(recorderHandle);
				recorderHandle = 0;

				FFmpegEncodeCompletedEvent event = new FFmpegEncodeCompletedEvent();
				event.startTime = videoFrameCount;
				event.endTime = audioFrameCount;
				event.outputPath = outputPath;
				EventPool.getInstance().asyncPublish(event, Looper.getMainLooper());
			}
		}, "FFmpegEncoderThread");

		encoderThread.setPriority(Thread.MAX_PRIORITY);
		encoderThread.start();
	}

	/**
	 * Does not wait for the worker; already queued buffers keep being encoded after this returns.
	 * Releasing the scale context makes later encodeVideo calls return early.
	 */
	public synchronized void stop() {
		if (null != encoderThread) {
			stopped.set(true);
			encoderThread = null;
		}

		if (0 != swsContext) {
			FuFFmpeg.releaseSwsContext(swsContext);
			swsContext = 0;
		}
	}

	public synchronized void encodeVideo(ByteBuffer buffer, int width, int format, int height, long timeStampUs) {
		if (0 == swsContext) {
			Logger.e(TAG, "sws context null");
			return;
		}
		// When the ready queue is full this returns a buffer stolen from it, so a queued frame is
		// overwritten; null means none could be had.
		MediaBuffer mediaBuffer = videoBuffers.obtain();
		if (null == mediaBuffer) {
			Logger.e(TAG, "video buffer obtain null");
			return;
		}

		mediaBuffer.setTimeStamp(timeStampUs);

		// The source row stride is width * 4, so input is read as four bytes per pixel and scaled
		// straight into the pooled buffer.
		FuFFmpeg.swsScale(swsContext, buffer, width * 4, 0, height, mediaBuffer.getBuffer(), outWidth, outHeight, outWidth);

		videoBuffers.push(mediaBuffer);
	}

	// Collects PCM data into 4096-byte chunks before queueing them for encoding
	public synchronized void encodeAudio(byte[] buffer, int length, long timeStampUs, int channels) {
		if (0 > length) {
			return;
		}

		// Strict comparison: data that exactly fills the cache takes the flush path with left
		// equal to length.
		if (audioCache.capacity() > audioCache.position() + length) {
			audioCache.put(buffer, 0, length);
			return;
		}

		// Example: with 4000 bytes cached and length 200, left is 96, the 4096-byte chunk is
		// queued and the other 104 bytes start the next chunk.
		int left = audioCache.capacity() - audioCache.position();
		audioCache.put(buffer, 0, left);
		MediaBuffer mediaBuffer = audioBuffers.obtain();
		if (null == mediaBuffer) {
			Logger.e(TAG, "audio buffer obtain null");
			// With no buffer available the completed chunk is discarded, but the leftover bytes
			// still start the next one.
			audioCache.position(0);
			audioCache.put(buffer, left, length - left);
			return;
		}

		ByteBuffer ffmpegBuffer = mediaBuffer.getBuffer();
		ffmpegBuffer.position(0);
		ffmpegBuffer.put(audioCache.array(), 0, audioCache.capacity());
		audioBuffers.push(mediaBuffer);

		audioCache.position(0);
		audioCache.put(buffer, left, length - left);
	}

	private static final String TAG = "ffmpeg_encoder";
}
