/*
 * Records GL-rendered frames and PCM audio to a file by feeding both into an FFmpegEncoder, whose
 * worker thread starts in the constructor. Video arrives through drawFrame, which lazily creates
 * an image reader that calls back onFrameAvailable with pixel data. Audio arrives through
 * writeData from an audio pipeline this object registers with. Audio is dropped until the first
 * video frame sets firstVideoTimeUs, so the file starts with video.
 */
package com.lemon.faceu.recorder;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.os.Build;

import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.openglfilter.compose.DataWriter;
import com.lemon.faceu.openglfilter.compose.PcmAudioSource;
import com.lemon.faceu.openglfilter.compose.Recorder;
import com.lemon.faceu.openglfilter.compose.WriterPipeline;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.reader.ImageReader;
import com.lemon.faceu.openglfilter.reader.PboImageReader;
import com.lemon.faceu.openglfilter.reader.SyncEglImageReader;
import com.lemon.faceu.sdk.media.MediaException;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) public class FFmpegMovieRecorder implements ImageReader.FrameListener, DataWriter, Recorder {
	ImageReader glRecorder;
	File outputFile;
	int recordWidth;
	int recordHeight;
	int srcWidth;
	int srcHeight;
	WriterPipeline audioSource;
	boolean ownsAudioSource;

	private FFmpegEncoder encoder;

	/**
	 * -1 means no video frame yet; start() resets it.
	 */
	private long firstVideoTimeUs = -1;

	public FFmpegMovieRecorder(File outputFile, final Rotation rotation, int width, int height, int srcWidth, int srcHeight, int frameRate, WriterPipeline audioSource) throws IOException, MediaException {
		Logger.d(TAG, "output file :%s", outputFile);

		this.outputFile = outputFile;

		// Quarter-turn rotations swap the sides, e.g. 1280x720 at 90 degrees becomes 720x1280.
		if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) {
			recordWidth = height;
			recordHeight = width;
		} else {
			recordWidth = width;
			recordHeight = height;
		}

		// Fit the record size to the source aspect ratio
		if (srcHeight * 1.0f / srcWidth > recordHeight * 1.0f / recordWidth) {
			recordWidth = (int) (recordHeight * srcWidth * 1.0f / srcHeight);
		} else {
			recordHeight = (int) (recordWidth * srcHeight * 1.0f / srcWidth);
		}

		recordWidth &= ~1;
		recordHeight &= ~1;

		// Align to multiples of 16
		recordWidth &= ~0xf;
		recordHeight &= ~0xf;

		this.srcWidth = srcWidth;
		this.srcHeight = srcHeight;

		// A supplied pipeline is shared and left running by stop(); one created here is released
		// by stop().
		if (null != audioSource) {
			this.audioSource = audioSource;
			ownsAudioSource = false;
		} else {
			this.audioSource = new PcmAudioSource(16000, 3);
			ownsAudioSource = true;
		}


		this.audioSource.addWriter(this);

		encoder = new FFmpegEncoder(outputFile.getAbsolutePath(), frameRate, this.srcWidth, this.srcHeight, this.recordWidth, this.recordHeight, 16000, 3);
	}

	@Override
	public void writeData(byte[] input, int len, long timeStamp, int channels) {
		// Also drops audio stamped before the first video frame.
		if (timeStamp < firstVideoTimeUs || -1 == firstVideoTimeUs) {
			return;
		}
		encoder.encodeAudio(input, len, timeStamp, channels);
	}

	@Override
	public File getOutputFile() {
		return outputFile;
	}

	@Override
	public void start() {
		firstVideoTimeUs = -1;
		audioSource.start();
	}

	@Override
	public void stop() {
		Logger.d(TAG, "stopRecorder");
		if (glRecorder != null) {
			glRecorder.stopRecording();
			glRecorder = null;
		}

		if (ownsAudioSource) {
			audioSource.release();
			audioSource = null;
		}

		encoder.stop();
	}


	@Override
	public Semaphore drawFrame(int texture, long timeStampNanos, boolean flipped) {
		if (null == glRecorder) {
			if (ServerDeviceInfo.recordInfo.usePboReader) {
				glRecorder = new PboImageReader();
			} else {
				glRecorder = new SyncEglImageReader();
			}
			glRecorder.startRecording(EGL14.eglGetCurrentContext(), srcWidth, srcHeight);
			glRecorder.setListener(this);
		}

		return glRecorder.requestFrame(texture, timeStampNanos, flipped);
	}

	@Override
	public void onSizeChanged(int width, int height) {

	}

	@Override
	public void onSessionEnd() {

	}

	@Override
	public void onFrameAvailable(long timeStampNs, ByteBuffer frame, int imageSize, int imageWidth, int imageHeight, Rotation camFrameRotation) {
		frame.position(0);
		if (-1 == firstVideoTimeUs) {
			firstVideoTimeUs = timeStampNs / 1000;
		}

		// Video timestamps are passed in milliseconds (nanoseconds / 1,000,000), while
		// firstVideoTimeUs is kept in microseconds.
		encoder.encodeVideo(frame, imageWidth, imageSize, imageHeight, timeStampNs / (1000 * 1000));
	}

	private static final String TAG = "FFmpegMovieRecorder";
}
