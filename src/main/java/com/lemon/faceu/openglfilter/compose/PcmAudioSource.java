/*
 * Captures 16-bit PCM from the microphone with AudioRecord and, on its own thread, hands each read
 * to every registered DataWriter with a timestamp in microseconds. The constructor sizes the
 * capture buffer, start() begins recording and launches RecordThread, and release() clears the
 * recording flag and waits for the thread, which stops and releases the AudioRecord itself. After
 * a read error the thread keeps sending the zeroed buffer at the buffer's pace. If nothing was
 * delivered at all, it writes filler buffers spanning the whole recording time.
 */
package com.lemon.faceu.openglfilter.compose;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.SystemClock;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.sdk.media.MediaException;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class PcmAudioSource implements WriterPipeline {

    int channelConfig;
    int sampleRate;
    int bytesPerMs;
    AudioRecord audioRecord;
    Thread recordThread;

    ArrayList<DataWriter> consumers;

    byte buffer[];

    public PcmAudioSource(int sampleRate, int channelConfig) throws IOException, MediaException {
        // Rates of 8000 Hz and the mono configuration are rejected, so only other rates in stereo
        // reach the code below.
        if (sampleRate == 8000 || channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
            throw new RuntimeException("can't support this configuration");
        }

        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;

        int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate,
                this.channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE ||
                minBufferSize == AudioRecord.ERROR) {
            throw new IOException("get min buffer size failed, error: " + minBufferSize);
        }

        try {
            // The platform buffer is ten times the minimum size, which gives headroom if the
            // reader falls behind.
            audioRecord = new AudioRecord(AudioSource.MIC,
                    this.sampleRate, this.channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 10);
        } catch (Exception e) {
            throw new MediaException("init AudioRecord failed!");
        }


        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            audioRecord.release();
            throw new MediaException("init AudioRecord failed!");
        }

        int channelCount = this.channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1 : 2;
        bytesPerMs = channelCount * (sampleRate / 1000) * 2;

        // Rounds the minimum buffer size up to a whole number of milliseconds: with 176 bytes per
        // ms, 3528 bytes is 20 remainder 8, so the buffer holds 21 * 176 = 3696 bytes.
        int size = (minBufferSize / bytesPerMs + (minBufferSize % bytesPerMs > 0 ? 1 : 0)) * bytesPerMs;
        buffer = new byte[size];

        consumers = new ArrayList<>();
    }

    @Override
    public void addWriter(DataWriter dataWriter) {
        consumers.add(dataWriter);
    }

    @Override
    public void removeWriter(DataWriter dataWriter) {
        consumers.remove(dataWriter);
    }

    @Override
    public void start() {
        Logger.i("AudioFetcher", "startRecoding");
        // Set before the thread starts, so its loop condition is already true on entry.
        recording = true;
        audioRecord.startRecording();

        recordThread = new RecordThread();
        recordThread.start();
    }

    /**
     * Cleared by release(); RecordThread checks it before each pass and leaves its loop once it is
     * false.
     */
    volatile boolean recording = false;

    class RecordThread extends Thread {

        @Override
        public void run() {
            boolean aliveFlag = true;
            long begin = SystemClock.uptimeMillis();
            Logger.i("AudioFetcher", "record thread enter ");
            int totalCount = 0;
            while (recording) {
                if (aliveFlag) {
                    long tBegin = System.currentTimeMillis();
                    int rst = audioRecord.read(buffer, 0, buffer.length);

                    // On a read error the buffer is zeroed and the thread switches for good to the
                    // else branch, which sends that buffer once per buffer duration instead of
                    // reading.
                    if (rst < 0) {
                        for (int i = 0; i < buffer.length; i++) {
                            buffer[i] = 0;
                        }
                        Logger.e("AudioFetcher", "record read data error for rst = " + rst);
                        aliveFlag = false;
                        continue;
                    } else {
                        long tDelay = System.currentTimeMillis() - tBegin;
                        // The pause below equals the buffer's duration in ms, for example 3696 /
                        // 176 = 21 ms.
                        if (tDelay == 0) {

                            try {
                                if (DebugConfig.DEBUG)
                                    Logger.d("AudioFetcher", "read ret too soon");
                                // read() 立即返回时，等待一个缓冲区的时长
                                sleep(buffer.length / bytesPerMs);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    if (rst > 0 && consumers.size() > 0) {
                        for (DataWriter writer : consumers) {

                            // Timestamps are microseconds taken from nanoTime or from
                            // uptimeMillis, chosen by FeatureConfig; every writer gets the same
                            // buffer and byte count.
                            if (FeatureConfig.USE_NANO_TIME)
                                writer.writeData(buffer, rst, System.nanoTime() / 1000, bytesPerMs);
                            else
                                writer.writeData(buffer, rst, SystemClock.uptimeMillis() * 1000, bytesPerMs);
                        }
                        totalCount += rst;
                    }
                } else {
                    try {
                        sleep(buffer.length / bytesPerMs);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    for (DataWriter writer : consumers) {
                        if (FeatureConfig.USE_NANO_TIME)
                            writer.writeData(buffer, buffer.length, System.nanoTime() / 1000, bytesPerMs);
                        else
                            writer.writeData(buffer, buffer.length, SystemClock.uptimeMillis() * 1000, bytesPerMs);
                    }
                    totalCount += buffer.length;
                }
            }

            long endTime = SystemClock.uptimeMillis();

            // 最终没值

            if (totalCount == 0 && consumers.size() > 0) {

                Logger.i("AudioFetcher", "add zero data");

                int durationTime = buffer.length / bytesPerMs;
                long pts;

                for (pts = begin; pts <= endTime; pts += durationTime) {
                    for (DataWriter writer : consumers) {
                        writer.writeData(buffer, buffer.length, pts * 1000, bytesPerMs);
                    }
                }
            }

            // The record thread owns the AudioRecord's shutdown; the field is nulled after
            // release.
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;

            Logger.i("AudioFetcher", "record thread exit");
        }
    }

    /**
     * Does not release the AudioRecord itself. It ends the record loop and waits up to 1000 ms for
     * RecordThread to finish its own cleanup.
     */
    @Override
    public void release() {
        recording = false;

        if (recordThread != null) {
            try {
                Logger.i("AudioFetcher", "release begin");
                long beginTime = SystemClock.uptimeMillis();
                recordThread.join(1000);
                long end = SystemClock.uptimeMillis();
                Logger.i("AudioFetcher", "release end : " + (end - beginTime));
            } catch (InterruptedException e) {
                Logger.e("AudioFetcher", "interrupt on join");
            }
        }
    }
}
