/*
 * Decodes a local media file into queued video and audio frames for a consumer that reads them one
 * at a time. init opens a MediaExtractor, picks the first video and first audio track and caches
 * their format values. setSelectedTracks then start build one FrameDecoder per chosen track,
 * starting at seekTimeUs. Consumers use loadFrames to wait, getFrame to peek and remove to release
 * each frame back to its pools. The frame lists, end-of-stream flags, started and selectedTracks
 * are shared across threads under lock, while start and seek also synchronize on this.
 */
package com.lemon.faceu.common.media;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.lemon.faceu.common.pool.ByteArrayPool;
import com.lemon.faceu.common.util.ObservableTask;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.FrameSource;
import com.lemon.faceu.sdk.media.MediaException;
import com.lemon.faceu.sdk.media.TrackInfo;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// 批量获取decode后的视频帧解决方案
@TargetApi(value = 21)
public class FrameLoader implements FrameSource {
    /**
     * Only reads track formats and seeks. Decoders are built from sourcePath, a track index and
     * seekTimeUs, not from this extractor.
     */
    private MediaExtractor extractor;
    /**
     * Oldest frame first: getFrame peeks index 0 and remove takes it. Guarded by lock, and null
     * before init and after uninit.
     */
    private List<FrameInfo> videoFrames;
    private List<FrameInfo> audioFrames;
    /**
     * Set by the end-of-stream callbacks once every decoder that exists has ended. loadFrames
     * completes on it, and stop resets it.
     */
    private boolean inputEnded;
    /**
     * When no frames are queued and input has not ended, loadFrames reports this error. stop
     * clears it.
     */
    private MediaException pendingError;

    private String sourcePath;
    /**
     * Read from the video track's KEY_DURATION, which MediaFormat gives in microseconds, or -1
     * when the key is absent.
     */
    private long mDuration;
    /**
     * Where the decoders start, set by seek; init starts again from 0.
     */
    private long seekTimeUs;
    /**
     * The value -1 means no track. getTrackIndices, getTrackInfo, getFrame, remove and
     * startDecoders all compare against these indices.
     */
    private int videoTrackIndex = -1;
    private int videoWidth;
    private int videoHeight;
    private int videoRotation;
    /**
     * 0 when the format has no frame-rate key.
     */
    private int videoFrameRate;
    private int audioTrackIndex = -1;
    private int audioChannels;
    private int audioSampleRate;

    /**
     * Null unless that track was selected at the last startDecoders. The end-of-stream callbacks
     * test both decoders for null to decide inputEnded.
     */
    private FrameDecoder videoDecoder;
    private FrameDecoder audioDecoder;
    /**
     * Handed to the decoders. remove returns a consumed frame's object and data here, and stop
     * clears them.
     */
    private FramePool videoFramePool;
    private FramePool audioFramePool;
    private ByteArrayPool videoBufferPool;
    private ByteArrayPool audioBufferPool;

    // bytes in frames
    private int bufferedBytes;
    /**
     * Set under lock by the callbacks and reset by stop, so each start begins with neither track
     * ended.
     */
    private boolean videoEnded;
    private boolean audioEnded;

    /**
     * Guards the frame lists, flags, selectedTracks and started. notifyAll on it wakes loadFrames
     * waiters after end of stream, frame removal, stop and dispose.
     */
    private Object lock = new Object();
    /**
     * The copy made by setSelectedTracks, read by startDecoders.
     */
    private int[] selectedTracks;
    /**
     * Tells seek whether to stop and restart the decoders around the extractor seek.
     */
    private boolean started;

    /**
     * Input ends here only if there is no audio decoder or audio has already ended. For example,
     * with both tracks selected and audio finished first, video's end sets inputEnded to true.
     */
    DecodeCallback videoListener = new DecodeCallback() {
        @Override
        public void onEndOfStream() {
            synchronized (lock) {
                videoEnded = true;
                inputEnded = audioDecoder == null || audioEnded;
                lock.notifyAll();
            }
            // Runs after the lock is released and waiters have been notified.
            videoDecoder.stop();
        }
    };

    /**
     * Mirrors the video callback with the roles of the two tracks swapped. This callback does not
     * stop its decoder.
     */
    DecodeCallback audioListener = new DecodeCallback() {
        @Override
        public void onEndOfStream() {
            synchronized (lock) {
                audioEnded = true;
                inputEnded = videoDecoder == null || videoEnded;
                lock.notifyAll();
            }
        }
    };

    /**
     * Only stores the path. The extractor, lists and pools that other methods use are created by
     * init.
     */
    public FrameLoader(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    @Override
    public void init() throws MediaException {
        // Calling uninit first releases any extractor from an earlier init, so init can be
        // repeated.
        uninit();
        seekTimeUs = 0;
        // Below API 21, init throws before any MediaExtractor is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedApiLevelException(sourcePath, Build.VERSION_CODES.LOLLIPOP, Build.VERSION.SDK_INT);
        } else {
            this.extractor = new MediaExtractor();
            try {
                this.extractor.setDataSource(sourcePath);
                // NoTracksException and NoVideoTrackException are not IOExceptions, so they leave
                // init unwrapped.
                this.selectTracks();
                this.videoFrames = new ArrayList<FrameInfo>();
                this.audioFrames = new ArrayList<FrameInfo>();

                // The audio buffer and frame pools are built with 30 and the video ones with 10.
                this.audioBufferPool = new ByteArrayPool(30);
                this.videoBufferPool = new ByteArrayPool(10);
                this.videoFramePool = new FramePool(10);
                this.audioFramePool = new FramePool(30);
            } catch (IOException e) {
                // A setDataSource failure is logged and rethrown as a DecodeException that carries
                // the path.
                Logger.e("NativeFrameLoader", "failed to init extractor!", e);
                throw new DecodeException(e, sourcePath, "failed to init extactor:" + e.getMessage());
            }
        }
    }

    /**
     * Scans tracks only until both a video and an audio track are found, keeping the first of each
     * by mime prefix. Only the video track is required.
     */
    private void selectTracks() throws NoTracksException, NoVideoTrackException {
        int numTracks = extractor.getTrackCount();
        for( int t = 0 ; t < numTracks && (videoTrackIndex == -1 || audioTrackIndex == -1) ; ++t ) {
            MediaFormat format = extractor.getTrackFormat(t);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (videoTrackIndex == -1 && mime.startsWith("video/")) {
                videoTrackIndex = t;
                videoWidth = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_WIDTH, -1);
                videoHeight = MediaFormatUtil. getIntOrDefault(format, MediaFormat.KEY_HEIGHT, -1);
                // Crop bounds are inclusive, hence the +1. For example, crop-left 0 and crop-right
                // 1919 give a width of 1920, which replaces KEY_WIDTH.
                if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                    videoWidth = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
                }
                //check height and crop
                if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                    videoHeight = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
                }

                try {
                    // Rotation comes from a separate metadata retriever. Any exception, including
                    // Integer.valueOf on missing metadata, leaves the rotation at 0.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(sourcePath);
                    videoRotation = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                    mmr.release();
                } catch (Exception e) {
                    videoRotation = 0;
                }
                mDuration = MediaFormatUtil.getLongOrDefault(format, MediaFormat.KEY_DURATION, -1L);
                videoFrameRate = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_FRAME_RATE, 0);
            } else if (audioTrackIndex == -1 && mime.startsWith("audio/")) {
                audioTrackIndex = t;
                audioChannels = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
                audioSampleRate = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_SAMPLE_RATE, 0);
            }
        }

        // Checked after the loop, so a file with audio tracks but no video gets
        // NoVideoTrackException.
        if (numTracks == 0) {
            throw new NoTracksException(sourcePath);
        } else if (videoTrackIndex == -1) {
            throw new NoVideoTrackException(sourcePath);
        }
    }

    @Override
    public void uninit() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        audioFrames = null;
        videoFrames = null;
    }

    @Override
    public int[] getTrackIndices() {
        List<Integer> list = new ArrayList<Integer>();

        if (videoTrackIndex != -1) {
            list.add(videoTrackIndex);
        }

        if (audioTrackIndex != -1) {
            list.add(audioTrackIndex);
        }

        int[] trackIndices = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            trackIndices[i] = list.get(i);
        }

        return trackIndices;
    }

    @Override
        public TrackInfo getTrackInfo(int trackIndex) {
        TrackInfo info = null;

        MediaFormat format = extractor.getTrackFormat(trackIndex);
        if (format != null) {
            info = new TrackInfo();
            info.trackIndex = trackIndex;

            if (trackIndex == videoTrackIndex) {
                info.isVideoType = true;
                info.videoWidth = videoWidth;
                info.videoHeight = videoHeight;
                info.videoRotaion = videoRotation;
                info.videoFrameRate = videoFrameRate;
            } else if (trackIndex == audioTrackIndex) {
                info.isVideoType = false;
                info.audioChannels = audioChannels;
                info.audioSamplesPerS = audioSampleRate;
                info.audioBytesPerSample = 2;
                // Two bytes per sample are assumed. For example, 2 channels × 2 × 44100 Hz =
                // 176400 bytes per second.
                info.audioBytesPerS = info.audioChannels * info.audioBytesPerSample * info.audioSamplesPerS;
            }
        }

        return info;
    }

    @Override
    public void setSelectedTracks(int[] trackIndices, int offset, int length) {
        synchronized (lock) {
            selectedTracks = Arrays.copyOfRange(trackIndices, offset, offset + length);
        }
    }

    @Override
    public synchronized void seek(long timeUs) throws MediaException {
        // The field is read under lock before stop, because stop clears it.
        boolean started;
        synchronized (lock) {
            started = this.started;
            videoFrames.clear();
            audioFrames.clear();
        }

        if (started) {
            stop();
        }

        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        seekTimeUs = timeUs;

        if (started) {
            start();
        }
    }

    @Override
    public boolean hasFrames() {
        return hasBufferedFrames(videoTrackIndex) || hasBufferedFrames(audioTrackIndex);
    }

    /**
     * Returns false when the index matches neither track or its list is empty or null.
     */
    public boolean hasBufferedFrames(int trackIndex) {
        synchronized (lock) {
            return (trackIndex == videoTrackIndex && videoFrames != null && videoFrames.size() > 0) || (trackIndex == audioTrackIndex && audioFrames != null && audioFrames.size() > 0);
        }
    }

    /**
     * Adds the sizes of both lists, and a null list counts as 0.
     */
    private int bufferedFrameCount() {
        int count = 0;

        synchronized (lock) {
            if (videoFrames != null) {
                count += videoFrames.size();
            }

            if (audioFrames != null) {
                count += audioFrames.size();
            }
        }

        return count;
    }

    /**
     * With indices, every listed track must have frames, and the check stops at the first empty
     * one. For example, (0, 1) with track 1 empty gives false. With null or no indices, any queued
     * frame is enough.
     */
    private boolean hasFramesForTracks(int...trackIndices) {
        boolean has = false;

        if (trackIndices != null && trackIndices.length > 0) {
            for (int trackIndex : trackIndices) {
                has = hasBufferedFrames(trackIndex);
                if (!has) {
                    break;
                }
            }
        } else {
            has = bufferedFrameCount() > 0;
        }

        return has;
    }

    @Override
    public io.reactivex.Observable<Integer> loadFrames(final int... trackIndices) {
        // A one-element array lets the dispose action and the background task share a mutable
        // flag.
        final boolean[] cancelled = {false};

        return ObservableTask.

            toObservable(new ObservableTask<Integer> () {
                @Override public void doInBackground() {
                    boolean eos;
                    MediaException e;
                    boolean hasFrames;

                    synchronized (lock) {
                        eos = inputEnded;
                        e = pendingError;

                        hasFrames = hasFramesForTracks(trackIndices);

                        // State is re-read under lock after every wake, so a spurious or unrelated
                        // notify just loops again.
                        while (!cancelled[0] && !hasFrames && !eos && e == null) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e1) {
                                // An interrupt is printed and the wait continues.
                                e1.printStackTrace();
                            }

                            eos = inputEnded;
                            e = pendingError;
                            hasFrames = hasFramesForTracks(trackIndices);
                        }
                    }

                    // Nothing is emitted after dispose. The count covers frames of both tracks,
                    // not only those requested.
                    if (!cancelled[0]) {
                        if(hasFrames) {
                            emitNext(bufferedFrameCount());
                        } else if(eos) {
                            onComplete();
                        } else if(e != null) {
                            onError(e);
                        }
                    }

                }
            })

            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnDispose(new io.reactivex.functions.Action() {
                @Override
                public void run()  {
                    // The flag is set before notifyAll, so the woken task sees it and leaves its
                    // wait loop.
                    cancelled[0] = true;
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
           });
    }

    @Override
    public FrameInfo getFrame(int trackIndex) {
        if (trackIndex == videoTrackIndex) {
            synchronized (lock) {
                if (videoFrames.size() > 0) {
                    return videoFrames.get(0);
                }
            }
        } else if (trackIndex == audioTrackIndex) {
            synchronized (lock) {
                if (audioFrames.size() > 0) {
                    return audioFrames.get(0);
                }
            }
        }

        return null;
    }

    @Override
    public void remove(int trackIndex) {
        List<FrameInfo> list = null;

        if (trackIndex == videoTrackIndex) {
            list = videoFrames;
        } else if (trackIndex == audioTrackIndex) {
            list = audioFrames;
        }


        synchronized (lock) {
            if (list != null) {
                if (list.size() > 0){
                    FrameInfo info = list.remove(0);

                    bufferedBytes -= info.len;
                    lock.notifyAll();
                    if (info.trackIndex == videoTrackIndex) {
                        videoBufferPool.release(info.data);
                        videoFramePool.recycle(info);
                    } else {
                        audioBufferPool.release(info.data);
                        audioFramePool.recycle(info);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void start() throws MediaException {
        stop();
        synchronized (lock) {
            started = true;
        }
        startDecoders();
    }

    @Override
    public void stop() {
        synchronized (lock) {
            started = false;
            lock.notifyAll();
        }
        synchronized (this) {
            stopDecoders();
        }

        synchronized (lock) {
            bufferedBytes = 0;
            inputEnded = false;
            pendingError = null;

            audioFrames.clear();
            videoFrames.clear();
            audioEnded = false;
            videoEnded = false;
        }

        audioBufferPool.clear();
        videoBufferPool.clear();
        videoFramePool.clear();
        audioFramePool.clear();
    }

    /**
     * Counts only selected indices equal to a known track, so -1 and unknown indices are ignored.
     * For example, a selection of {5} with tracks 0 and 1 throws NoTrackSelectedException.
     */
    private void startDecoders() throws MediaException {
        try {
            int[] selectedTracks;
            synchronized (lock) {
                selectedTracks = this.selectedTracks;
            }
            if (selectedTracks == null || selectedTracks.length <= 0) {
                throw new NoTrackSelectedException(sourcePath);
            }

            boolean needVideo = false;
            boolean needAudio = false;

            for (int trackIndex : selectedTracks) {
                if (trackIndex != -1 && trackIndex == videoTrackIndex) {
                    needVideo = true;
                } else if (trackIndex != -1 && trackIndex == audioTrackIndex) {
                    needAudio = true;
                }
            }

            if (!needAudio && !needVideo) {
                throw new NoTrackSelectedException(sourcePath);
            }

            // Both decoders are built before either is started, so a construction failure leaves
            // none running.
            videoDecoder = null;
            audioDecoder = null;

            if(needVideo) {
                videoDecoder = new FrameDecoder(sourcePath, videoTrackIndex, seekTimeUs, videoFramePool, videoBufferPool, videoListener);

            }
            if(needAudio) {
                audioDecoder = new FrameDecoder(sourcePath, audioTrackIndex, seekTimeUs, audioFramePool, audioBufferPool, audioListener);
            }

            if (videoDecoder != null)
                videoDecoder.start();

            if (audioDecoder != null)
                audioDecoder.start();

        } catch(MediaException e) {
            // MediaExceptions pass through unchanged, and any other exception is wrapped with the
            // path.
            throw e;
        } catch(Exception e) {
            throw new MediaException(sourcePath, e);
        }
    }

    private void stopDecoders() {
        // Cancels and drops both decoders, audio first.
        if (audioDecoder != null) {
            audioDecoder.cancel();
            audioDecoder = null;
        }

        if (videoDecoder != null) {
            videoDecoder.cancel();
            videoDecoder = null;
        }
    }
}
