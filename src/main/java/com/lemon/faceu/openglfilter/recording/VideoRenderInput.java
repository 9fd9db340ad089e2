/*
 * Bridges a GL render loop to TextureMovieEncoder. Each queueFrame call first brings the encoder
 * in line with recordingEnabled, then forwards the frame with a sanitised timestamp. encoderState
 * is 0 when the encoder is stopped, 1 while it records, and 2 when it runs but needs the calling
 * thread's EGL context pushed to it again. setSurface must be called before recording can start,
 * and queueFrame must run on the thread whose EGL context the encoder should share.
 */
package com.lemon.faceu.openglfilter.recording;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.os.Build;
import android.view.Surface;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.sdk.utils.Logger;

import java.nio.FloatBuffer;
import java.util.concurrent.Semaphore;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoRenderInput {
    boolean recordingEnabled;
    int encoderState;

    int width = 0;
    int height = 0;


    TextureMovieEncoder encoder;
    TextureMovieEncoder.RecordConfig recordConfig;

    GPUImageBaseFilter filter = new GPUImageBaseFilter();

    long lastTimestamp = 0;
    int staleFrameCount = 0;

    public void setSurface(Surface surface) {
        recordConfig = new TextureMovieEncoder.RecordConfig();
        recordConfig.surface = surface;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        Logger.i("VideoRenderInput", "setRecordingEnabled " + recordingEnabled);
        this.recordingEnabled = recordingEnabled;

        if(!this.recordingEnabled) {
            // The -1 arguments only drive the state change. The negative timestamp becomes the
            // current time, but the stopped state keeps the frame from being queued.
            queueFrame(-1, -1, null, null); // stops the encoder if it is running
        }
    }

    public VideoRenderInput() {
        encoder = new TextureMovieEncoder();
        // Dropped by the encoder, which is not running yet; queueFrame sends the filter again
        // after startRecording.
        encoder.setFilter(filter);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;

        encoder.setSize(width, height);
    }

    public Semaphore queueFrame(int textureId, long timestamp, FloatBuffer vertices, FloatBuffer texCoords) {
        if(recordingEnabled && recordConfig != null) {
            switch (encoderState) {
                case 0:
                    // The context current on this thread is shared so the encoder can read its
                    // textures.
                    recordConfig.sharedContext = EGL14.eglGetCurrentContext();

                    encoder.startRecording(recordConfig);
                    encoder.setFilter(filter);
                    encoder.setSize(width, height);

                    encoderState = 1;
                    break;
                case 1:
                    break;
                case 2:
                    encoder.updateSharedContext(EGL14.eglGetCurrentContext());
                    encoder.setFilter(filter);
                    encoder.setSize(width, height);
                    encoderState = 1;
                    break;
                default:
                    throw new RuntimeException("unknown status " + encoderState);
            }
        } else {
            switch (encoderState) {
                case 0:
                    break;
                case 1:

                // State 1 falls through to share the stop path with state 2.
                case 2:
                    encoder.stopRecording();
                    encoderState = 0;
                    break;
                default:
                    throw new RuntimeException("unknown status " + encoderState);
            }
        }

        if (timestamp == 0) {
            staleFrameCount++;
        }
        // The first five zero timestamps are kept and then dropped below, since zero is never
        // greater than lastTimestamp. From the sixth on, and for any negative value, the system
        // clock is used, and the counter is never reset.
        if (timestamp < 0 || staleFrameCount > 5) {
            timestamp = System.nanoTime();
        }

        if(DebugConfig.DEBUG) {
            Logger.d("VideoRenderInput", "timestamp: %d, mLastFrameTs: %d, status: %d", timestamp, lastTimestamp, encoderState);
        }
        Semaphore sem = null;
        // Frames not strictly newer than the last queued one are dropped, which keeps presentation
        // times increasing.
        if(timestamp > lastTimestamp && encoderState == 1) {
            lastTimestamp = timestamp;
            sem = encoder.queueFrame(textureId, timestamp, vertices, texCoords);
        }

        return sem;
    }
}
