/*
 * Decodes a media file through the native FuFFmpeg decoder handle and buffers the decoded frames
 * per track for a consumer. init creates the handle, setSelectedTracks picks which track indexes
 * to keep, and startLoading launches a LoadThread that pulls frames, copies each into a pooled
 * byte array and appends it to that track's queue in frameQueues. Consumers wait through
 * readFrames, then use peekFrame and remove; remove returns the array to the pool and wakes the
 * loader once the cache drops below its limits. Queue, cache and end-of-stream state is guarded by
 * lock, while the native handle and loader thread are guarded by this object's monitor.
 */
package com.lemon.faceu.common.ffmpeg;

import android.util.SparseArray;

import com.lemon.faceu.common.pool.ByteArrayPool;
import com.lemon.faceu.common.media.NoTrackSelectedException;
import com.lemon.faceu.common.util.ObservableTask;
import com.lemon.faceu.sdk.c.DeviceUtils;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.FrameReader;
import com.lemon.faceu.sdk.media.MediaException;
import com.lemon.faceu.sdk.media.TrackInfo;
import com.lemon.faceu.sdk.utils.FuFFmpeg;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FFmpegFrameReader implements FrameReader {
    /**
     * Holds the arrays handed out with each queued FrameInfo; remove releases them back here.
     */
    private ByteArrayPool bufferPool;
    private String path;
    /**
     * -1 means no native decoder is open; uninit resets the handle to this value, and
     * setOutputSize checks it before calling native code.
     */
    private long nativeHandle = -1;
    private LoadThread loadThread = null;
    /**
     * These are filled lazily from the native handle by the getters below. They are volatile so
     * the unlocked first check of the double-checked lookup sees a published value.
     */
    private volatile int originalWidth = -1;
    private volatile int originalHeight = -1;
    private volatile long mDuration = -1;

    private volatile int cachedTrackCount = -1;
    //just use for avoid allocate too many memory
    private byte[] frameBuffer;

    /**
     * Maps a track index to its FIFO of decoded frames; an entry is created when the first
     * accepted frame for that track arrives.
     */
    private SparseArray<List<FrameInfo>> frameQueues = new SparseArray<>();
    private int[] selectedTracks;

    /**
     * endOfStream and pendingError are set by the loader and read by readFrames to complete or
     * fail a waiting consumer.
     */
    private boolean endOfStream;
    private MediaException pendingError;
    private Object lock = new Object();
    /**
     * Sum of len over all queued frames: the loader adds to it, remove subtracts from it and seek
     * resets it.
     */
    private int cachedBytes = 0;
    private int maxCachedBytes;
    /**
     * Minimum span in microseconds between the first and last queued frame of every selected track
     * that counts as full; the constructor requires at least 1,000,000.
     */
    private int maxCachedPts;
    /**
     * Requested decode size, kept so that init can apply it to a newly created handle.
     */
    private int outputWidth;
    private int outputHeight;

    public FFmpegFrameReader(String path, int maxCachedPtsByUs, int maxCachedBytes) {
        maxCachedPts = maxCachedPtsByUs;
        this.maxCachedBytes = maxCachedBytes;

        if (maxCachedPts < 1000000) {
            throw new IllegalArgumentException("pts cache must equal or larger than 1s!");
        }

        this.path = path;
    }

    @Override
    public synchronized void init() {
        // The decoder thread count is half the CPU count plus one, so 8 cores give 5.
        nativeHandle = FuFFmpeg.dcreate(path, DeviceUtils.getCpuCount() / 2 + 1);
        frameQueues.clear();
        loadThread = null;
        frameBuffer = null;

        // Scaling is applied only when it shrinks both dimensions. With a 1280x720 source, a
        // 640x360 request is applied, while a 1920x1080 request is ignored and frames keep the
        // source size. Reading the original size here also caches it.
        if ((outputWidth > 0 || outputHeight > 0) && (outputWidth < getOriginalWidth() && outputHeight < getOriginalHeight())) {
            FuFFmpeg.dsetOutputWidth(nativeHandle, outputWidth);
            FuFFmpeg.dsetOutputHeight(nativeHandle, outputHeight);
        }

        bufferPool = new ByteArrayPool(8);
    }

    public synchronized void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;

        // Before init the handle is -1, so the size is only stored for init to apply.
        if (-1 != nativeHandle && (outputWidth > 0 || outputHeight > 0)
                && (outputWidth < getOriginalWidth() && outputHeight < getOriginalHeight())) {
            FuFFmpeg.dsetOutputWidth(nativeHandle, outputWidth);
            FuFFmpeg.dsetOutputHeight(nativeHandle, outputHeight);
        }
    }

    @Override
    public synchronized void uninit() {
        if (nativeHandle != -1) {
            FuFFmpeg.drelease(nativeHandle);
            nativeHandle = -1;
        }

        if (bufferPool != null) {
            bufferPool.clear();
            bufferPool = null;
            System.gc();
        }
        frameBuffer = null;
    }

    @Override
    public void setSelectedTracks(int[] trackIndexes, int offset, int length) {
        synchronized (lock) {
            // The copy is made under lock so the loader and isCacheFull see a consistent array;
            // offset 1 and length 2 of {0,1,2} keep {1,2}.
            selectedTracks = Arrays.copyOfRange(trackIndexes, offset, offset + length);
        }
    }

    @Override
    public synchronized int[] getTrackIndexes() {
        // The native call writes the track count into slot 0 and the indexes after it, so 11 slots
        // fit up to 10 tracks.
        int[] tempIndexes = new int[11];
        long ret = FuFFmpeg.dgetTracks(nativeHandle, tempIndexes, tempIndexes.length);
        if (ret != 0) {
            throw new FFmpegException(ret, "failed to get track indexs");
        }

        int len = tempIndexes[0];
        if (len == 0) {
            throw new FFmpegException(3L, "no tracks!!");
        }

        // With more than 10 tracks, the query runs again with exactly count plus one slots.
        if (len > 10) {
            tempIndexes = new int[len + 1];
            ret = FuFFmpeg.dgetTracks(nativeHandle, tempIndexes, tempIndexes.length);
            if (ret != 0) {
                throw new FFmpegException(ret, "failed to get track indexs");
            }
            len = tempIndexes[0];
            if (len == 0) {
                throw new FFmpegException(3L, "no tracks!!");
            }
        }

        // Drops the count slot, so {3, 0, 1, 2, ...} yields {0, 1, 2}.
        return Arrays.copyOfRange(tempIndexes, 1, len + 1);
    }

    @Override
    public synchronized TrackInfo getTrackInfo(int trackIndex) {
        TrackInfo trackInfo = new TrackInfo();
        long error = FuFFmpeg.dgetTrackInfo(nativeHandle, trackIndex, trackInfo);

        if (error != 0) {
            throw new FFmpegException(error, "failed to get track indexs");
        }

        return trackInfo;
    }

    @Override
    public synchronized void seek(long seekTime) throws FFmpegException {
        // Records whether a live loader existed, so a reader that was loading resumes at the new
        // position and an idle reader stays idle.
        boolean restartAfterSeek = loadThread != null && !loadThread.isCanceled();

        // The loader is stopped and joined before the queues are cleared and the native position
        // moves, so it cannot append frames decoded before the seek.
        stopLoading();

        synchronized (lock) {
            frameQueues.clear();
            cachedBytes = 0;
        }

        long errcode = FuFFmpeg.dseek(nativeHandle, seekTime);
        if (errcode != 0) {
            throw new FFmpegException(errcode, "failed to seek to pos:" + seekTime);
        }

        if (restartAfterSeek) {
            startLoading();
        }
    }

    public long getDuration() throws FFmpegException {
        // Double-checked: the native query runs once under lock, and later calls return the cached
        // value without locking.
        if (mDuration == -1) {
            synchronized (lock) {
                if (mDuration == -1) {
                    mDuration = FuFFmpeg.dgetDuration(nativeHandle);
                }
            }
        }

        return mDuration;
    }

    public int getOriginalWidth() throws FFmpegException {
        if (originalWidth == -1) {
            synchronized (lock) {
                if (originalWidth == -1) {
                    originalWidth = FuFFmpeg.dgetOriginalWidth(nativeHandle);
                }
            }
        }

        return originalWidth;
    }

    public int getOriginalHeight() throws FFmpegException {
        if (originalHeight == -1) {
            synchronized (lock) {
                if (originalHeight == -1) {
                    originalHeight = FuFFmpeg.dgetOriginalHeight(nativeHandle);
                }
            }
        }

        return originalHeight;
    }

    @Override
    public synchronized void startLoading() {
        // Only one loader runs at a time. Any previous loader is cancelled and joined first, and
        // old end-of-stream or error flags are cleared so readFrames waits again.
        stopLoading();
        boolean hasSelectedTrack;
        synchronized (lock) {
            hasSelectedTrack = selectedTracks != null && selectedTracks.length > 0;
            endOfStream = false;
            pendingError = null;
        }

        // With no selected tracks the loader would accept no frames, so starting is refused.
        if (!hasSelectedTrack) {
            throw new NoTrackSelectedException(path);
        }

        loadThread = new LoadThread();
        loadThread.start();
    }

    @Override
    public void stopLoading() {
        LoadThread thread;
        // The field is swapped and the thread cancelled under this monitor, but the join comes
        // afterward. A caller not already holding the monitor therefore does not block other
        // synchronized methods while the loader exits. cancel also wakes a loader that is waiting
        // on a full cache.
        synchronized (this) {
            thread = loadThread;
            loadThread = null;

            if (thread != null) {
                thread.cancel();
            }
        }

        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean hasAllTracksFrames() {
        synchronized (lock) {
            // Returns true as soon as any one selected track has a queued frame, not only when
            // every track has one.
            for (int i = 0; i < selectedTracks.length; i++) {
                List<FrameInfo> frameInfos = frameQueues.get(selectedTracks[i]);
                if (!StringUtils.isEmptyList(frameInfos)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasFrames(int trackIndex) {
        synchronized (lock) {
            List<FrameInfo> frameInfos = frameQueues.get(trackIndex);
            return !StringUtils.isEmptyList(frameInfos);
        }
    }

    private int getTotalFrameCount() {
        int totalCount = 0;
        synchronized (lock) {
            for (int i = 0; i < frameQueues.size(); i++) {
                List<FrameInfo> frameInfos = frameQueues.valueAt(i);
                totalCount += frameInfos != null ? frameInfos.size() : 0;
            }
        }
        return totalCount;
    }

    /**
     * With no indexes given, any queued frame on any track counts. Otherwise every listed track
     * needs at least one frame, and the loop stops at the first empty one.
     */
    private boolean hasFramesFor(int... trackIndexes) {
        boolean hasFrame = false;
        if (trackIndexes == null || trackIndexes.length <= 0) {
            hasFrame = getTotalFrameCount() > 0;
        } else {
            for (int i : trackIndexes) {
                hasFrame = hasFrames(i);
                if (!hasFrame) {
                    break;
                }
            }
        }

        return hasFrame;
    }

    @Override
    public io.reactivex.Observable<Integer> readFrames(final int... trackIndexes) {
        // A one-element array lets the dispose action flag the background task, which reads the
        // flag between waits.
        final boolean[] disposed = {false};
        return ObservableTask.toObservable(new ObservableTask<Integer>() {
            @Override
            public void doInBackground() {
                boolean endOfStream;
                MediaException pendingError;
                boolean hasFrames;

                synchronized (lock) {
                    endOfStream = FFmpegFrameReader.this.endOfStream;
                    pendingError = FFmpegFrameReader.this.pendingError;
                    hasFrames = hasFramesFor(trackIndexes);

                    // Sleeps on lock until the loader adds a frame, ends the stream or records an
                    // error, or the subscription is disposed; each of those paths calls notifyAll.
                    while (!disposed[0] && !hasFrames && !endOfStream && pendingError == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        endOfStream = FFmpegFrameReader.this.endOfStream;
                        pendingError = FFmpegFrameReader.this.pendingError;
                        hasFrames = hasFramesFor(trackIndexes);
                    }
                }

                if (!disposed[0]) {
                    // Frames take priority over end of stream, so queued frames are still
                    // delivered after the file ends. The emitted value counts frames across all
                    // queues, not just the requested tracks.
                    if (hasFrames) {
                        emitNext(getTotalFrameCount());
                    } else if (endOfStream) {
                        onComplete();
                    } else if (pendingError != null) {
                        onError(pendingError);
                    }
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).doOnDispose(new io.reactivex.functions.Action() {
            @Override
            public void run() {
                // Sets the flag, then wakes the waiting task so it leaves the loop and emits
                // nothing.
                disposed[0] = true;
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        });
    }

    @Override
    public FrameInfo peekFrame(int trackIndex) {
        synchronized (lock) {
            List<FrameInfo> frameQueue = frameQueues.get(trackIndex);
            if (frameQueue != null && frameQueue.size() > 0) {
                return frameQueue.get(0);
            } else {
                return null;
            }
        }
    }

    @Override
    public void remove(int trackIndex) {
        synchronized (lock) {
            List<FrameInfo> frameQueue = frameQueues.get(trackIndex);
            if (frameQueue != null && frameQueue.size() > 0) {
                // Frames are taken from the head in decode order. The byte count drops and the
                // frame's array goes back to the pool, where a later frame may reuse it.
                FrameInfo removedInfo = frameQueue.remove(0);
                cachedBytes -= removedInfo.len;
                bufferPool.release(removedInfo.data);

                // Wakes the loader only once the cache has room, rather than on every removal
                // while still over a limit.
                if (!isCacheFull()) {
                    lock.notifyAll();
                }
            }
        }
    }

    private boolean isCacheFull() {
        // full when the byte limit is reached or every selected track buffers at least maxCachedPts
        boolean isBytesFull = cachedBytes >= maxCachedBytes;
        // A track with zero or one frame has no span, so it keeps the cache not full. With
        // maxCachedPts 1,000,000, pts 0 to 1,000,000 fills a track and pts 0 to 999,999 does not.
        boolean isPtsFull = true;
        if (!isBytesFull) {
            for (int i = 0; i < selectedTracks.length; i++) {
                List<FrameInfo> frameQueue = frameQueues.get(selectedTracks[i]);
                if (frameQueue == null || frameQueue.size() <= 1
                        || frameQueue.get(frameQueue.size() - 1).pts - frameQueue.get(0).pts < maxCachedPts) {
                    isPtsFull = false;
                    break;
                }
            }
        }

        return isBytesFull || isPtsFull;
    }

    private void setError(FFmpegException ex) {
        synchronized (lock) {
            pendingError = ex;
            lock.notifyAll();
        }
    }

    private void setEndOfStream() {
        synchronized (lock) {
            endOfStream = true;
            lock.notifyAll();
        }
    }

    /**
     * Decodes into the shared frameBuffer instead of a fresh array per frame, then copies the
     * first len bytes into a pooled array owned by the returned FrameInfo. Logic error 1 is
     * treated as end of stream and yields null; any other nonzero code becomes an FFmpegException.
     */
    private FrameInfo readNextFrame() throws FFmpegException {
        FrameInfo info = new FrameInfo();
        info.data = frameBuffer;
        long ret = FuFFmpeg.dgetNextFrame(nativeHandle, info);
        int logicError = FuFFmpeg.getLogicError(ret);
        int ffError = FuFFmpeg.getFFmpegError(ret);
        if (logicError == 1) {
            info = null;
        } else if (logicError != 0) {
            throw new FFmpegException(logicError, ffError, "failed to get next frame!");
        } else {
            byte[] buffer = bufferPool.acquire((int) info.len);
            System.arraycopy(info.data, 0, buffer, 0, (int) info.len);
            // The native call may hand back a different array, so whatever it returned is kept as
            // the scratch buffer for the next decode.
            frameBuffer = info.data;
            info.data = buffer;
        }

        return info;
    }

    private class LoadThread extends Thread {
        private boolean canceled = false;

        public LoadThread() {
            super("ffmpeg_frame_load");
        }

        @Override
        public void run() {
            boolean endOfFile = false;
            FFmpegException exception = null;
            // Runs until it is cancelled, the stream ends or decoding fails. Each accepted frame
            // is queued, and the thread then blocks while the cache is full.
            while (!isCanceled()) {
                try {
                    FrameInfo info = readNextFrame();
                    if (info == null) {
                        endOfFile = true;
                        break;
                    }

                    synchronized (lock) {
                        //check whether the frame belong to our selected tracks
                        boolean acceptable = false;
                        // Frames from tracks that are not selected are not queued.
                        for (int j = 0; j < selectedTracks.length; j++) {
                            if (selectedTracks[j] == info.trackIndex) {
                                acceptable = true;
                                break;
                            }
                        }

                        if (acceptable) {
                            List<FrameInfo> queue = frameQueues.get(info.trackIndex);
                            if (queue == null) {
                                queue = new LinkedList<>();
                                frameQueues.append(info.trackIndex, queue);
                            }

                            cachedBytes += info.len;
                            queue.add(info);
                            // Wakes readFrames before possibly blocking, so a consumer can drain
                            // the queue that ends this loop's wait.
                            lock.notifyAll();

                            // Blocks while either limit is reached; both remove and cancel notify
                            // lock to end the wait.
                            while (isCacheFull() && !isCanceled()) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (FFmpegException ex) {
                    exception = ex;
                    break;
                }
            }

            // Cancellation sets neither flag, so a seek or stop does not look like end of stream
            // to consumers.
            if (endOfFile) {
                setEndOfStream();
            } else if (exception != null) {
                setError(exception);
            }
            // A final wake for any waiter, including after a cancel.
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public void cancel() {
            synchronized (lock) {
                canceled = true;
                lock.notifyAll();
            }
        }

        public boolean isCanceled() {
            synchronized (lock) {
                return canceled;
            }
        }
    }
}
