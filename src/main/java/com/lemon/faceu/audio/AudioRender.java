/*
 * Plays decoded 16-bit PCM audio frames through an Android AudioTrack in streaming mode. configure
 * must run before any frame is rendered. It shuts down any previous session through stop, then
 * starts a dedicated handler thread, builds and starts a track from the stream's sample rate and
 * channel count, and creates a buffer pool. renderFrame copies each frame into a pooled buffer on
 * the caller's thread and posts the write to the render thread, which returns the buffer to the
 * pool afterwards. stop quits that thread, waits for it to end, then stops and releases the track
 * and clears the pool.
 */
package com.lemon.faceu.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;

import com.lemon.faceu.common.pool.ByteArrayPool;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.TrackInfo;
import com.lemon.faceu.sdk.utils.Logger;

public class AudioRender implements FrameRender{

    private AudioTrack audioTrack;
    private int bytesPerSample;
    private int channels;
    private int sampleRate;
    private int bytesPerSecond;
    private long channelLayout;
    private Handler renderHandler;
    private HandlerThread renderThread;
    private boolean muted;

    /**
     * Set when play() throws or once the track has been released; while it is set, posted writes
     * and stop leave the track alone.
     */
    private boolean trackBroken;

    private ByteArrayPool bufferPool;

    @Override
    public void configure(TrackInfo trackInfo) {
        // Calling stop first lets configure run more than once, because the previous thread, track
        // and pool are torn down before new ones are made.
        stop();
        renderThread = new HandlerThread("audioRenderThread");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());

        bytesPerSecond = trackInfo.audioBytesPerS;
        bytesPerSample = trackInfo.audioBytesPerSample;
        channels = trackInfo.audioChannels;
        sampleRate = trackInfo.audioSamplesPerS;
        channelLayout = trackInfo.audioChannelLayout;

        int channelLayoutAndroid;

        // Every channel count other than 1 maps to stereo; accepts only lets through streams with
        // one or two channels.
        if (channels == 1) {
            channelLayoutAndroid = AudioFormat.CHANNEL_OUT_MONO;
        } else {
            channelLayoutAndroid = AudioFormat.CHANNEL_OUT_STEREO;
        }

        // The minimum size becomes the stream buffer, so in MODE_STREAM each write on the render
        // thread blocks until the track has room for the data.
        int minTrackBufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRate, channelLayoutAndroid, AudioFormat.ENCODING_PCM_16BIT);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelLayoutAndroid,
                AudioFormat.ENCODING_PCM_16BIT, minTrackBufferSizeInBytes, AudioTrack.MODE_STREAM);

        try {
            trackBroken = false;
            audioTrack.play();
        } catch (IllegalStateException e) {
            trackBroken = true;
            Logger.e("AudioRender", e.getMessage());
        }

        bufferPool = new ByteArrayPool(10);
    }

    @Override
    public void reset() {
        // Play 状态持续 不reset
        bufferPool.clear();
    }

    @Override
    public void stop() {

        if (renderHandler != null) {
            // Quitting the looper drops messages still queued, so frames posted but not yet
            // written are discarded; join then waits for the thread to exit before the track is
            // stopped and released.
            renderHandler.getLooper().quit();
        }
        renderHandler = null;

        if (renderThread != null) {
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        renderThread = null;

        if (audioTrack != null && !trackBroken) {
            try {
                audioTrack.stop();
                audioTrack.release();
                trackBroken = true;

            } catch (Exception e) {
                Logger.w("AudioRender", "exception occured when release!", e);
            }

        }

        if (bufferPool != null) {
            bufferPool.clear();
            bufferPool = null;
        }
    }

    @Override
    public boolean accepts(TrackInfo trackInfo) {
        // Only non-video tracks with at most two channels and two bytes per sample are taken,
        // which matches the 16-bit mono or stereo track that configure builds.
        return !trackInfo.isVideoType &&
                trackInfo.audioChannels <= 2 &&
                trackInfo.audioBytesPerSample == 2;
    }

    @Override
    public void renderFrame(final FrameInfo frameInfo, final long now) {

        // While muted, frames are dropped here instead of being written, so the track receives no
        // data at all.
        if (!muted) {
            final int length = (int)frameInfo.len;

            // The write happens later on another thread, so the bytes are copied now rather than
            // read from frameInfo.data after renderFrame returns.
            final byte[] buffer = bufferPool.acquire(length);
            System.arraycopy(frameInfo.data, 0, buffer, 0, length);

            renderHandler.post(new Runnable() {
                public void run() {
                    if (!trackBroken) {
                        audioTrack.write(buffer, 0, length);

                        bufferPool.release(buffer);
                    }
                }
            });
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }
}
