/*
 * Plays a media file by decoding it with a FrameReader and giving each audio and video frame to
 * its FrameRender when the playback clock reaches the frame's pts. Public calls only store fields
 * or post numbered messages to LoaderHandler on a private HandlerThread. That handler makes every
 * reader, render and listener call, so the message queue serializes the work. The clock is the
 * shared AtomicLong position, advanced by elapsed wall-clock microseconds on each pump. A seek
 * before prepare only sets position, which prepareTracks replays later, and destroy posts the quit
 * message and joins the thread.
 */
package com.lemon.faceu.audio;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lemon.faceu.common.ffmpeg.FFmpegFrameReader;
import com.lemon.faceu.common.media.FrameLoader;
import com.lemon.faceu.common.media.FrameLoaderException;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.MediaException;
import com.lemon.faceu.sdk.media.FrameReader;
import com.lemon.faceu.sdk.media.TrackInfo;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class FramePlayer {

    public interface PlayerListener {

        void onPlaying();

        void onPaused();

        void onBuffering();

        void onCompleted();

        void onVideoSize(int width, int height);

        void onError(Throwable e);

        /**
         * Returning true lets the player swap in a new FFmpegFrameReader and prepare again; with
         * no listener set, allowSoftFallback allows it.
         */
        boolean onHardwareDecodeError(FrameLoaderException e);
    }


    private String path;
    private FrameRender videoRender;
    private FrameRender audioRender;

    /**
     * setPlaying writes this under the lock, but the handler thread reads it without the lock.
     */
    private volatile boolean playing;
    private PlayerListener listener;
    /**
     * The clock uses the pts unit, microseconds here, because pumpFrames derives it from
     * System.nanoTime() / 1000. Callers read or preset it from any thread, and the handler thread
     * advances it.
     */
    private AtomicLong position = new AtomicLong(0l);

    /**
     * Frames within this many microseconds either side of the clock are rendered. Older ones are
     * dropped and later ones are waited for.
     */
    private int syncThreshold = 60 * 1000;  // 60ms的误差范围
    private FrameReader loader;

    private LoaderHandler handler;
    private HandlerThread handlerThread;
    private Throwable lastError;
    private int width = -1;
    private int height = -1;

    public FramePlayer(String filePath, int width, int height, FrameRender audioRender, FrameRender videoRender) {
        this.path = filePath;

        this.width = width;
        this.height = height;

        this.videoRender = videoRender;
        this.audioRender = audioRender;

        if (videoRender == null && audioRender == null) {
            throw new IllegalArgumentException("需要提供render!");
        }

        FFmpegFrameReader reader = new FFmpegFrameReader(path, 1000000, 15 * 1024 * 1024);
        reader.setOutputSize(width, height);
        loader = reader;
    }

    /**
     * Before prepare only the flag is stored, and prepareTracks reads it. Afterwards, message 4
     * makes updatePlayState resume pumping or pause.
     */
    public synchronized void setPlaying(boolean playing) {
        this.playing = playing;

        if (handler != null) {
            handler.sendEmptyMessage(4);
        }
    }

    public synchronized void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the handler thread and posts message 1 so prepareTracks runs there; a second call
     * while a handler exists only logs.
     */
    public synchronized void prepare() {
        if (handler != null) {
            Log.e("FuFramePlayer", "重复prepare!!");
            return;
        }

        handlerThread = new HandlerThread("fuplayer");
        handlerThread.start();
        handler = new LoaderHandler(handlerThread.getLooper());
        handler.sendEmptyMessage(1);
    }

    public synchronized void seek(long pts) throws MediaException {
        if (handler == null) {
            // With no thread yet, the target is kept in position and prepareTracks replays it as a
            // delayed seek.
            position.set(pts);
        } else {
            Message message = handler.obtainMessage(5);
            message.obj = pts;
            handler.sendMessage(message);
        }
    }

    public void destroy() {
        HandlerThread handle;
        synchronized (this) {
            if (handler != null) {
                // Clears this handler's pending messages before posting quit, so queued pumps or
                // seeks don't run first.
                handler.removeCallbacksAndMessages(null);
                handler.sendEmptyMessage(3);
            }

            handle = handlerThread;
        }

        // The join happens outside the lock because quit reaches notifyStateChanged, which takes
        // the same monitor. Holding the lock while waiting would deadlock.
        if (handle != null) {
            try {
                handle.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        synchronized (this) {
            // Cleared once the thread ends, so later seeks only set position and prepare can start
            // a new thread.
            handler = null;
            handlerThread = null;
        }
    }

    public long getPosition() {
        return position.get();
    }

    /**
     * Each notify method copies the listener under the lock and calls it outside the lock. Other
     * threads can therefore enter the synchronized methods while a callback runs.
     */
    private void notifyError(Throwable e) {
        PlayerListener listener;
        synchronized (this) {
            listener = this.listener;
        }

        if (listener != null) {
            listener.onError(e);
        }
    }

    private void notifyPlaying() {
        PlayerListener listener;
        synchronized (this) {
            listener = this.listener;
        }

        if (listener != null) {
            listener.onPlaying();
        }
    }

    private void notifyCompleted() {
        PlayerListener listener;
        synchronized (this) {
            listener = this.listener;
        }

        if (listener != null) {
            listener.onCompleted();
        }
    }

    private boolean allowSoftFallback(FrameLoaderException e) {
        PlayerListener listener;
        synchronized (this) {
            listener = this.listener;
        }

        if (listener != null) {
            return listener.onHardwareDecodeError(e);
        }

        return true;
    }


    /**
     * Reports each transition through onVideoSize, passing the new and previous state numbers as
     * its two arguments.
     */
    private void notifyStateChanged(int curState, int prevState) {
        PlayerListener listener;
        synchronized (this) {
            listener = this.listener;
        }

        if (listener != null) {
            listener.onVideoSize(curState, prevState);
        }
    }

    private void notifyPaused() {
        PlayerListener listener;
        synchronized (this) {
            listener = this.listener;
        }

        if (listener != null) {
            listener.onPaused();
        }
    }

    private void notifyBuffering() {
        PlayerListener listener;
        synchronized (this) {
            listener = this.listener;
        }

        if (listener != null) {
            listener.onBuffering();
        }
    }

    /**
     * Runs on handlerThread and owns the reader and renders. Message codes are 1 prepare, 2 pump,
     * 3 quit, 4 play-state change, 5 seek and 6 show current frame.
     */
    private class LoaderHandler extends Handler {

        /**
         * True from a successful prepareTracks until quit or decoder switch; updatePlayState and
         * seekTo do nothing while it is false.
         */
        private boolean loaded;

        /**
         * Set only when a track is accepted, so null means that render has no track.
         */
        private FrameRender audioRenderer;
        private FrameRender videoRenderer;

        private long lastTickNanos;

        private TrackInfo videoTrack;
        private TrackInfo audioTrack;
        private int lastTrackIndex = -1;
        /**
         * At most one pending wait on the reader; each new wait disposes the previous one.
         */
        private Disposable frameWait;
        /**
         * 0 before preparing, then 1 paused, 2 buffering, 3 playing, 4 completed, 5 error and 6
         * quit, as changeState treats them.
         */
        private int state = 0;

        public LoaderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        prepareTracks();
                        break;
                    case 2:
                        pumpFrames();
                        break;
                    case 3:
                        quit();
                        break;
                    case 4:
                        updatePlayState();
                        break;
                    case 5:
                        seekTo((long) msg.obj);
                        break;
                    case 6:
                        renderCurrentFrame();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } catch (Exception e) {
                // Any failure in a step becomes the error state, which may switch decoders instead
                // of calling onError.
                changeState(5, e);
            }
        }

        private void onStateChanged(int state) {
            changeState(state, null);
        }

        /**
         * Callbacks fire only on a real change; a repeated state is stored silently.
         */
        private void changeState(int newState, Object data) {
            if (state != newState) {

                switch (newState) {
                    case 1:
                        // Only a pause that interrupts playing resets the renders and reports
                        // onPaused.
                        if (state == 3) {
                            resetRenderers();
                            notifyPaused();
                        }
                        break;
                    case 2:
                        notifyBuffering();
                        break;
                    case 3:
                        notifyPlaying();
                        break;
                    case 4:
                        notifyCompleted();
                        break;
                    case 5:
                        // Falls back only outside playing, for a FrameLoaderException from a
                        // FrameLoader reader, and only if the listener agrees.
                        if (state != 3 && data != null && data instanceof FrameLoaderException
                                && loader instanceof FrameLoader
                                && allowSoftFallback((FrameLoaderException) data)) {
                            switchToSoftwareDecoder();
                            // Returns early, so there is no onError and no state record;
                            // switchToSoftwareDecoder has already reset state and prepared again.
                            return;
                        }

                        lastError = (Throwable) data;
                        notifyError(lastError);
                        break;
                    default:
                        break;
                }

                // For example, pausing during playback gives onPaused, then onVideoSize(1, 3).
                notifyStateChanged(newState, state);
            }

            state = newState;
        }


        /**
         * Releases the current reader and installs a new FFmpegFrameReader. It clears the tracks
         * and state, so prepareTracks selects and configures tracks again, synchronously on this
         * thread.
         */
        private void switchToSoftwareDecoder() {
            cancelFrameWait();
            try {
                loader.stopLoading();
                loader.uninit();
            } catch (Exception e) {
                Log.w("FuFramePlayer", "failed to release loader!", e);
            }

            FFmpegFrameReader softDecoder = new FFmpegFrameReader(path, 1000000, 15 * 1024 * 1024);
            softDecoder.setOutputSize(width, height);

            loader = softDecoder;
            loaded = false;
            state = 0;
            lastError = null;
            videoTrack = null;
            audioTrack = null;
            Log.w("FuFramePlayer", "硬解失败，切换软解：" + path);

            prepareTracks();
        }

        /**
         * Picks the first video track the video render accepts and the first audio track the audio
         * render accepts, and configures those renders. It then loads only those tracks from pts
         * 0. Finally it buffers toward playback, shows the first frame when paused, or replays an
         * earlier seek.
         */
        private void prepareTracks() {
            loader.init();

            int[] supportedTracks = new int[2];
            int supportedTrackCount = 0;

            // 1st.轨道选择
            lastTrackIndex = -1;
            int[] indexes = loader.getTrackIndexes();
            // Stops once both kinds are found; if one render is null, the loop reads every index.
            for (int i = 0; i < indexes.length && (videoTrack == null || audioTrack == null); i++) {
                TrackInfo track = loader.getTrackInfo(indexes[i]);
                if (track.isVideoType) {
                    // 只处理第一个轨道
                    if (videoTrack == null && videoRender != null && videoRender.accepts(track)) {
                        videoTrack = track;

                        supportedTracks[supportedTrackCount++] = videoTrack.trackIndex;
                        videoRenderer = videoRender;
                        videoRenderer.configure(videoTrack);
                    }
                } else {
                    if (audioTrack == null && audioRender != null && audioRender.accepts(track)) {
                        audioTrack = track;
                        supportedTracks[supportedTrackCount++] = audioTrack.trackIndex;
                        audioRenderer = audioRender;
                        audioRenderer.configure(audioTrack);
                    }
                }
            }

            if (supportedTrackCount <= 0) {
                // Caught in handleMessage and reported there as the error state.
                throw new NoTrackException(path);
            }

            // 1.第一次初始化
            loader.seek(0);
            loader.setSelectedTracks(supportedTracks, 0, supportedTrackCount);
            loader.startLoading();

            loaded = true;

            // 2.等待第一帧
            if (position.get() == 0) {
                if (playing) {
                    onStateChanged(2);
                    waitForFrames(obtainMessage(2), -1);
                } else {
                    renderCurrentFrame();
                }
            } else {
                // This is a seek requested before prepare. It is posted after 100 ms and handled
                // by seekTo, now that loaded is true.
                Message message = handler.obtainMessage(5);
                message.obj = position.get();
                sendMessageDelayed(message, 100);
            }
        }

        /**
         * Subscribes to the reader's frame notifications for the given tracks. The first item or a
         * timeout posts message, and an error enters the error state. Completion discards message
         * and marks playback complete.
         */
        private void waitForFrames(final Message message, long timeoutInMs, int... tracks) {
            Log.d("FuFramePlayer", "wait loader!!" + (message != null ? message.what : "null"));
            cancelFrameWait();

            // -1 selects 10 s; pumpFrames instead passes its remaining wait, so 40,000 us becomes
            // 40 ms.
            if (timeoutInMs == -1) {
                timeoutInMs = 10 * 1000;
            }

            frameWait = loader.readFrames(tracks)
                    .timeout(timeoutInMs, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.from(getLooper()))
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer a) throws Exception {
                            Log.d("FuFramePlayer", "frames available:" + a);
                            cancelFrameWait();
                            sendMessage(message);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            cancelFrameWait();
                            if (e instanceof TimeoutException) {
                                // A timeout is not an error; the message is posted anyway so the
                                // caller checks the reader again.
                                sendMessage(message);
                            } else {
                                message.recycle();
                                changeState(5, e);
                            }
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            message.recycle();
                            cancelFrameWait();
                            onStateChanged(4);
                        }
                    });
        }

        private void cancelFrameWait() {
            if (frameWait != null) {
                frameWait.dispose();
                frameWait = null;
            }
        }

        /**
         * Stops both renders, drops the wait, releases the reader, records state 6 and ends the
         * looper, which lets destroy's join return. Each failure is only logged, so the later
         * steps still run.
         */
        private void quit() {
            // 2.退出在looper线程中做，退出后不向looper中安排事务
            if (audioRenderer != null) {
                try {
                    audioRenderer.stop();
                } catch (Exception e) {
                    Log.w("FuFramePlayer", "failed to quit audio render!", e);
                }
            }

            if (videoRenderer != null) {
                try {
                    videoRenderer.stop();
                } catch (Exception e) {
                    Log.w("FuFramePlayer", "failed to quit video render!", e);
                }
            }

            cancelFrameWait();

            try {
                loader.stopLoading();
                loader.uninit();
            } catch (Exception e) {
                Log.w("FuFramePlayer", "failed to quit loader!", e);
            }

            loaded = false;
            onStateChanged(6);
            getLooper().quit();
        }

        /**
         * Playing resumes the pump. Pausing drops the wait and any queued pump, so no frame
         * renders after the pause. Both are ignored until tracks are prepared.
         */
        private void updatePlayState() {
            // 1.改变播放器状态
            // 2.通知loader状态变化
            if (loaded) {
                if (playing) {
                    pumpFrames();
                } else {
                    cancelFrameWait();
                    removeMessages(2);
                    onStateChanged(1);
                }
            }
        }

        /**
         * Renders at most one due frame per track per call. It then reschedules itself as message
         * 2: at once, after the nearer frame's wait, or after waiting on the reader when one track
         * has run dry.
         */
        private void pumpFrames() {
            if (!playing) {
                return;
            }

            cancelFrameWait();
            // 获取最新的position
            // 第一次渲染, 下面正常逻辑继续, 不用取消渲染中的message
            if (!loader.hasAllTracksFrames()) {
                onStateChanged(2);
                waitForFrames(obtainMessage(2), -1);
            } else {
                // 重新启动
                if (state != 3) {
                    // 需要初始化时间
                    lastTickNanos = System.nanoTime() / 1000;
                    // Restarting the tick when playing begins keeps paused or buffering time out
                    // of the clock.
                    onStateChanged(3);
                }

                boolean audioEof = false;
                boolean videoEof = false;

                long audioWaitInUs = 0;
                long videoWaitInUs = 0;

                long now = System.nanoTime() / 1000;
                // Example: a last tick at 1,000,000 us and now at 1,016,000 us add 16,000 us to
                // position.
                long cur = position.addAndGet(now - lastTickNanos);

                if (audioTrack != null) {
                    FrameInfo info = loader.peekFrame(audioTrack.trackIndex);
                    if (info != null) {
                        // 3.1 音频抽取对于过时不处理
                        long delta = info.pts - cur;
                        // With cur at 500,000, pts 430,000 gives delta -70,000 and is dropped. Pts
                        // 520,000 gives 20,000 and is rendered. Pts 600,000 gives 100,000 and sets
                        // the wait.
                        if (delta < -syncThreshold) {
                            Log.e("FuFramePlayer", "音轨丢帧了, pts:" + info.pts + ", cur:" + cur + ", size:" + info.len);
                            loader.remove(audioTrack.trackIndex);
                        } else if (delta < syncThreshold) {
                            audioRenderer.renderFrame(info, info.pts);
                            loader.remove(audioTrack.trackIndex);
                        } else {
                            audioWaitInUs = delta;
                        }
                    } else {
                        audioEof = true;
                    }
                }

                if (videoTrack != null) {
                    FrameInfo info = loader.peekFrame(videoTrack.trackIndex);
                    if (info != null) {
                        // 3.2 视频抽取对于过时帧也不处理
                        long delta = info.pts - cur;
                        if (delta < -syncThreshold) {
                            Log.e("FuFramePlayer", "视频轨丢帧了, pts:" + info.pts + ", cur:" + cur + ", size:" + info.len);
                            loader.remove(videoTrack.trackIndex);
                        } else if (delta < syncThreshold) {
                            videoRenderer.renderFrame(info, info.pts);
                            loader.remove(videoTrack.trackIndex);
                        } else {
                            videoWaitInUs = delta;
                        }
                    } else {
                        videoEof = true;
                    }
                }

                // 4.确定轮询时间两个音频, 取小的...

                // 当前lastTickNanos还没来得及更新, 又等一轮
                lastTickNanos = System.nanoTime() / 1000;
                removeMessages(2);

                // If both tracks are ahead, an audio wait of 100,000 us and a video wait of 40,000
                // us give a 40 ms sleep. Any mix not handled below, such as a frame rendered this
                // pass, reposts at once.
                if (audioWaitInUs > 0 && videoWaitInUs > 0) {
                    // 5.1都比较大，取最小的一个，间接睡眠
                    sendEmptyMessageDelayed(2, Math.min(audioWaitInUs, videoWaitInUs) / 1000);
                } else if (audioWaitInUs > 0 && videoEof) {
                    // 5.视频已完, 音频没有, 等待
                    onStateChanged(2);
                    // videoEof needs a video track and a wait needs an audio track, so both
                    // indexes exist. The video track is awaited for at most the audio wait.
                    waitForFrames(obtainMessage(2), audioWaitInUs / 1000, videoTrack.trackIndex);
                } else if (videoWaitInUs > 0 && audioEof) {
                    // 6.音频已完, 视频没有
                    onStateChanged(2);
                    waitForFrames(obtainMessage(2), videoWaitInUs / 1000, audioTrack.trackIndex);
                } else {
                    // 没有无数据且没有等待的情况下，必定有可渲染的数据
                    sendEmptyMessage(2);
                }
            }
        }

        /**
         * Ignored until loaded. When paused, it enters buffering and posts message 6 so the frame
         * at the new position is shown.
         */
        private void seekTo(long newPos) {
            if (loaded) {
                cancelFrameWait();

                // 2.定位到
                loader.seek(newPos);
                position.set(newPos);

                // 3.清除可能渲染叠加数据并且重新渲染
                if (playing) {
                    removeMessages(2);
                    sendEmptyMessage(2);
                } else {
                    onStateChanged(2);
                    removeMessages(6);
                    sendEmptyMessage(6);
                }
            }
        }

        private void resetRenderers() {
            if (videoRenderer != null) {
                videoRenderer.reset();
            }

            if (audioRenderer != null) {
                audioRenderer.reset();
            }
        }

        /**
         * Shows one video frame while paused, passing the clock rather than the frame pts. With no
         * video track it does nothing, and with no queued frame it buffers and retries via message
         * 6.
         */
        private void renderCurrentFrame() {
            int curTrack = videoTrack != null ? videoTrack.trackIndex : -1;
            if (curTrack >= 0) {
                FrameInfo frame;
                frame = loader.peekFrame(curTrack);

                if (frame != null) {
                    onStateChanged(1);
                    if (videoRenderer != null) {
                        videoRenderer.renderFrame(frame, position.get());
                    }
                } else {
                    onStateChanged(2);
                    waitForFrames(obtainMessage(6), -1);
                }
            }
        }
    }
}
