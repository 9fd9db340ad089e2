/*
 * Re-encodes a span of a source video with a GPU filter into a new movie file. All the work runs
 * on one HandlerThread. ReRecordHandler opens the source with an FFmpegFrameReader and makes an
 * offscreen EGL context current on that thread. It then loops on numbered messages: read a decoded
 * frame, convert video to RGBA, optionally wait for face detection, draw through the filter into
 * an offscreen target, and hand the result to a MovieRecorder. Audio reaches the recorder through
 * an AudioFrameFetcher, either copied from the source track or generated as silence. The callback
 * gets true when the span or stream ends and false on a failure.
 */
package com.lemon.faceu.audio;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.lemon.faceu.common.ffmpeg.FFmpegFrameReader;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.upgrade.YuvToRgbConverter;
import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.detector.IFaceDetector;
import com.lemon.faceu.openglfilter.detector.SegImage;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.compose.DataWriter;
import com.lemon.faceu.openglfilter.compose.MovieRecorder;
import com.lemon.faceu.openglfilter.compose.Recorder;
import com.lemon.faceu.openglfilter.compose.WriterPipeline;
import com.lemon.faceu.openglfilter.gpuimage.filter.OffscreenTarget;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.multisection.NestedFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.plugin.camera.CameraConfig;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.TrackInfo;
import com.lemon.faceu.sdk.utils.JniEntry;
import com.lemon.faceu.sdk.utils.Logger;
import face.detect.DetectionConfigurator;
import face.detect.SenseTimeDetector;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class FrameReRecorder {
    private static final String TAG = "FrameReRecorder";
    /**
     * Read by openSource when the render thread handles message 0.
     */
    private String sourcePath;
    private String outputPath;
    /**
     * Milliseconds, compared directly with frame pts; every output timestamp is measured from this
     * point.
     */
    private int startTimeMs;
    /**
     * The span length in ms past startTimeMs; a track counts as ended once a frame's pts passes
     * startTimeMs plus this.
     */
    private int maxDurationMs;
    /**
     * Created empty in the constructor; initGlPrograms gives it a base filter, and it is drawn
     * with only when no filter was passed in.
     */
    private GpuFilter primaryFilter;
    private GpuFilter secondaryFilter;
    /**
     * A value of zero or less makes outputWidth derive the size from the source track and its
     * rotation.
     */
    private int targetWidth;
    private int targetHeight;
    private ResultCallback callback;
    /**
     * Not used as an id here: initFilters passes it to the detector as the maximum face count.
     */
    private int filterId;
    private String filterPath;
    /**
     * When true, openSource selects no audio track, so initRecorder falls back to a silent audio
     * sink.
     */
    private final boolean audioOnly;
    private HandlerThread renderThread;
    private ReRecordHandler reRecordHandler;
    /**
     * Only created when CameraConfig enables the converter; readNextPacket checks the same flag
     * before using it.
     */
    private YuvToRgbConverter yuvConverter;

    /**
     * Set by initEgl and torn down by releaseEgl, both on the render thread.
     */
    EGLDisplay eglDisplay;
    EGLSurface eglSurface;
    EGLContext eglContext;
    EGL10 eglWrapper;

    public FrameReRecorder(String sourcePath, GpuFilter filter, int filterId, String filterPath, int startTimeMs, int maxDurationMs, int targetWidth, int targetHeight, String outputPath, boolean audioOnly) {
        this.sourcePath = sourcePath;
        this.primaryFilter = new NestedFilterGroup();
        this.secondaryFilter = filter;
        this.filterId = filterId;
        this.startTimeMs = startTimeMs;
        this.maxDurationMs = maxDurationMs;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.outputPath = outputPath;
        this.audioOnly = audioOnly;
        if (CameraConfig.getInstance().isYuvConverterEnabled()) {
            yuvConverter = new YuvToRgbConverter(CameraConfig.getInstance().getRenderScript());
        }
        this.filterPath = filterPath;
    }

    /**
     * Any previous run is cancelled and its thread joined first, so at most one render thread
     * exists per instance. The fresh handler then posts message 0 to begin.
     */
    public synchronized void start() {
        stop();
        renderThread = new HandlerThread("ReRecorder");
        renderThread.start();
        reRecordHandler = new ReRecordHandler(renderThread.getLooper());
        reRecordHandler.start();
    }

    /**
     * Blocks the caller until the render thread ends. cancel queues message 1, whose uninit quits
     * the looper, so join returns only after teardown. Calling it twice is harmless: cancel posts
     * only once, and join returns at once on a finished thread.
     */
    public synchronized void stop() {
        if (renderThread != null) {
            reRecordHandler.cancel();
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Callers of this and reportError run on the render thread, so the callback is invoked there.
     */
    private void notifyFinished() {
        if (callback != null) {
            callback.onResult(true);
        }
    }

    private void reportError(Exception e) {
        Logger.e(TAG, "failed to rerecord:" ,e);
        if (this.callback != null) {
            this.callback.onResult(false);
        }
    }

    /**
     * One instance serves one run. It owns the demuxer, the EGL-bound GL objects, the recorder and
     * the single pending-frame slot, all touched only from its looper. The exception is the
     * detector callback, which synchronizes on frameLock.
     */
    private class ReRecordHandler extends Handler implements IFaceDetector.Listener{
        private FFmpegFrameReader demuxer;
        private TrackInfo videoTrack;
        private TrackInfo audioTrack;
        private int sourceWidth;
        private int sourceHeight;
        private int rotation;
        private Recorder encoder;
        private OffscreenTarget frameBufferPool;
        /**
         * Holds at most one video frame and one audio frame at a time; a size of 0 marks that half
         * of the slot as free to refill.
         */
        private FrameBuffers pendingFrame;
        private boolean videoEnded;
        private boolean audioEnded;
        private boolean cancelled;
        /**
         * Set while a demuxer read is running; each value it emits posts message 3 back here.
         */
        private io.reactivex.disposables.Disposable readSubscription;
        private long mDuration;

        private AudioFrameFetcher audioSink;
        FloatBuffer vertexBuffer,textureCoordBuffer;
        private int textureId;
        NestedFilterGroup glRenderer;

        private SenseTimeDetector filterRunner;
        FaceData filterOutputFrame, filterInputFrame;
        Rect cropRect;
        private int filterResult;
        private boolean detectorReady;
        /**
         * Serializes postFrame in processVideo with fillFaceData in onDetectFinished, which share
         * filterRunner and filterInputFrame.
         */
        private final Object frameLock = new Object();

        public ReRecordHandler(Looper looper) {
            super(looper);
        }

        /**
         * Swaps source dimensions for quarter-turn rotations. For example, a 1920x1080 track with
         * rotation 90 and targetWidth 0 gives width 1080, and outputHeight gives 1920.
         */
        private int outputWidth() {
            return targetWidth > 0 ? targetWidth : (rotation == 90 || rotation == 270) ? sourceHeight : sourceWidth;
        }

        private int outputHeight() {
            return targetHeight > 0 ? targetHeight : (rotation == 90 || rotation == 270) ? sourceWidth : sourceHeight;
        }

        /**
         * Messages run on the render thread: 0 init, 1 uninit, 5 seek then render, 2 render, 3
         * read the next packet, 4 face detection before render, 6 audio. Every step except 0 and 1
         * ends by posting 3 again (6 only when no video step follows it), which keeps the one read
         * loop going.
         */
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                // 处理信号
                case 0:
                    init();
                    break;

                case 1:
                    uninit();
                    break;

                // Falls through to case 2 on purpose; with no pending frame, renderFrame only
                // posts the first read (seekToStart posts none).
                case 5:
                    seekToStart();
                    // 继续执行case 2
                case 2:
                    renderFrame();
                    break;

                case 3:
                    readNextPacket();
                    break;
                case 4:
                   processVideo();
                    break;

                case 6:
                    processAudio();
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * The order matters. openSource sets the source size and rotation that outputWidth needs
         * for the pbuffer. initEgl makes the context current before any GL call in the later
         * steps. initRecorder needs the chosen tracks and duration. On any failure the demuxer is
         * stopped and dropped, and the callback gets false.
         */
        private void init() {
            try {
                // ffmpeg读取视频相关操作
                openSource();
                // egl相关配置
                initEgl();
                // 录制器及音频源配置
                initRecorder();
                // 帧缓冲初始化，配置各种参数
                initBuffers();
                // 初始化人脸检测相关
                initFilters();
                // 初始化Program，绑定缓冲，设置顶点和纹理坐标缓冲等
                initGlPrograms();
                // The first step, seek then render, is posted 100 ms later, and loading starts
                // right after it is posted.
                sendEmptyMessageDelayed(5, 100);
                demuxer.startLoading();
            } catch (Exception e) {
                if (demuxer != null) {
                    demuxer.stopLoading();
                }
                demuxer = null;
                reportError(e);
            }
        }

        /**
         * Both FaceData objects get five FaceModel slots. filterInputFrame is the one the detector
         * fills and renderFrame passes to the filter. Configuration runs last because it receives
         * the filled-in input frame.
         */
        private void initFilters() {
            filterRunner = SenseTimeDetector.getInstance();
            filterRunner.setListener(this);
            filterRunner.setMaxFaceCount(filterId);
            filterOutputFrame = new FaceData();
            filterOutputFrame.segImage = new SegImage();
            filterOutputFrame.faces = new FaceModel[5];
            for (int i = 0; i < filterOutputFrame.faces.length; ++i) {
                filterOutputFrame.faces[i] = new FaceModel();
            }
            cropRect = new Rect();
            filterInputFrame = new FaceData();
            filterInputFrame.segImage = new SegImage();
            filterInputFrame.faces = new FaceModel[5];
            for (int i = 0; i < filterInputFrame.faces.length; ++i) {
                filterInputFrame.faces[i] = new FaceModel();
            }
            DetectionConfigurator.configure(filterPath, filterInputFrame, filterRunner);
        }

        /**
         * Takes the first video track, and the first non-video track as audio unless audioOnly is
         * set, stopping once both are found. The video track fixes the source size, rotation and
         * duration. Locals shadow the fields and are stored only after the video check passes.
         */
        private void openSource() {
            int[] selectedTracks = new int[2];
            int selectedTrackCount = 0;
            demuxer = new FFmpegFrameReader(sourcePath, 2000000, 15000000);
            demuxer.init();
            audioEnded = videoEnded = false;

            TrackInfo videoTrack = null;
            TrackInfo audioTrack = null;
            for (int id : demuxer.getTrackIndexes()) {
                if (videoTrack != null && audioTrack != null) {
                    break;
                }
                TrackInfo info = demuxer.getTrackInfo(id);
                if (info.isVideoType) {
                    if (videoTrack == null) {
                        videoTrack = info;
                        selectedTracks[selectedTrackCount++] = info.trackIndex;
                        sourceWidth = videoTrack.videoWidth;
                        sourceHeight = videoTrack.videoHeight;
                        rotation = videoTrack.videoRotaion;
                        mDuration = demuxer.getDuration();
                    }
                } else if (!audioOnly && audioTrack == null) {
                    audioTrack = info;
                    selectedTracks[selectedTrackCount++] = info.trackIndex;
                }
            }

            // A source with no video track fails init, which reports false through the callback.
            if (videoTrack == null) {
                throw new PlayerException("no video track!!");
            }
            this.videoTrack = videoTrack;
            this.audioTrack = audioTrack;
            demuxer.setSelectedTracks(selectedTracks, 0, selectedTrackCount);
        }

        /**
         * Creates a pbuffer-backed OpenGL ES 2 context and binds it to the current thread, so
         * every later GL call must run on the render thread.
         */
        private void initEgl() {
            int[] attribList = new int[] {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };
            EGL10 egl10 = (EGL10)EGLContext.getEGL();
            EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            egl10.eglInitialize(display, version);
            int[] numConfigHolder = new int[1];
            // The first call only counts matching configs; the second fills the array, and the
            // first match is used.
            egl10.eglChooseConfig(display, attribList, null, 0, numConfigHolder);
            int numConfigs = numConfigHolder[0];
            if (numConfigs == 0) {
                throw new IllegalStateException("no configs!!");
            }
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl10.eglChooseConfig(display, attribList, configs, numConfigs, numConfigHolder);
            EGLConfig config = configs[0];
            // The pbuffer matches the output size. EGL_LARGEST_PBUFFER lets EGL hand back the
            // largest surface it can when that size is too large.
            EGLSurface surface = egl10.eglCreatePbufferSurface(display, config, new int[] {
                    EGL10.EGL_WIDTH, outputWidth(),
                    EGL10.EGL_HEIGHT, outputHeight(),
                    EGL10.EGL_LARGEST_PBUFFER, 1,
                    EGL10.EGL_NONE
            });
            EGLContext context = egl10.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[] {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            });
            if (!egl10.eglMakeCurrent(display, surface, surface, context)) {
                Logger.e(TAG, "eglMakeCurrent failed!!");
                throw new IllegalStateException("failed to init opengles");
            }
            eglWrapper = egl10;
            eglDisplay = display;
            eglSurface = surface;
            eglContext = context;
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }

        /**
         * Unbinds the context before destroying the surface and context, then terminates the
         * display.
         */
        private void releaseEgl(){
            if(eglWrapper != null){
                eglWrapper.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                eglWrapper.eglDestroySurface(eglDisplay, eglSurface);
                eglWrapper.eglDestroyContext(eglDisplay, eglContext);
                eglWrapper.eglTerminate(eglDisplay);
                Log.d(TAG, "OpenGL deinit OK.");
            }
        }

        /**
         * textureId -1 means no texture yet; renderFrame passes it to loadRgbaBufferTexture and
         * keeps the returned id for the next frame.
         */
        private void initBuffers() {
            textureId = -1;

            glRenderer = new NestedFilterGroup();
            glRenderer.init();
            glRenderer.onOutputSizeChanged(outputWidth(), outputHeight());

            pendingFrame = new FrameBuffers();
            // Starts at YUV 4:2:0 size, but readNextPacket needs width*height*4 for RGBA and grows
            // the buffer then. For example, at 1280x720 this gives 1,382,400 bytes, while the
            // first frame needs 3,686,400.
            pendingFrame.rgbBuffer = ByteBuffer.allocate(sourceWidth*3*sourceHeight/2);
            // A placeholder; the first audio packet reallocates it to the packet length.
            pendingFrame.audioBuffer = ByteBuffer.allocate(1);
            frameBufferPool = new OffscreenTarget(5);
            frameBufferPool.setSize(outputWidth(), outputHeight());
        }

        private void initGlPrograms() {
            // The group keeps its base filter across runs, so it is added on the first run only.
            if (primaryFilter.getFilters().isEmpty()) {
                primaryFilter.addFilter(new GPUImageBaseFilter());
            }
            primaryFilter.init();
            // Each program is made current before its size is set.
            GLES20.glUseProgram(primaryFilter.getProgram());
            primaryFilter.onOutputSizeChanged(outputWidth(), outputHeight());

            if (secondaryFilter != null) {
                secondaryFilter.init();
                GLES20.glUseProgram(secondaryFilter.getProgram());
                secondaryFilter.onOutputSizeChanged(outputWidth(), outputHeight());
            }

            // A direct buffer in native order at 4 bytes per float, as GL reads vertex data
            // straight from native memory.
            vertexBuffer = ByteBuffer.allocateDirect(DebugConfig.cubeVertices.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(DebugConfig.cubeVertices).position(0);
            // The track's rotation is applied through the texture coordinates when sampling, not
            // by turning the pixels.
            float[] textureCoords = TextureCoordUtil.getTextureCoords(Rotation.fromDegrees(rotation), false, false);
            textureCoordBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            textureCoordBuffer.put(textureCoords).position(0);
        }

        /**
         * Runs on the render thread as message 1. The read subscription is disposed first so no
         * more reads are posted. GL objects are destroyed while the context is still current, and
         * the looper is quit before EGL is released. Quitting the looper drops any queued messages
         * and lets the thread end, which releases the join in stop().
         */
        private void uninit() {
            if (readSubscription != null) {
                readSubscription.dispose();
                readSubscription = null;
            }

            if (demuxer != null) {
                demuxer.stopLoading();
                demuxer.uninit();
            }
            demuxer = null;

            if (glRenderer != null) {
                glRenderer.destroy();
                glRenderer = null;
            }

            // The user's filter is kept: the next start's initGlPrograms initializes it again.
            if (secondaryFilter != null) {
                secondaryFilter.destroy();
            }
            pendingFrame = null;

            releaseEncoder();

            if (frameBufferPool != null) {
                frameBufferPool.destroy();
                frameBufferPool = null;
            }
            audioEnded = videoEnded = false;
            renderThread.getLooper().quit();
            releaseEgl();
        }

        /**
         * Finishing paths call this before notifyFinished, so the recorder is stopped before the
         * callback runs. The later uninit call then finds both fields null.
         */
        private void releaseEncoder() {
            if (encoder != null) {
                encoder.stop();
                encoder = null;
            }

            if (audioSink != null) {
                audioSink.release();
                audioSink = null;
            }
        }

        /**
         * With a start time of 0 no seek is made and reading begins at the stream's start.
         */
        private void seekToStart() {
            if (startTimeMs != 0) {
                demuxer.seek(startTimeMs);
            }
        }

        /**
         * Refills only the free halves of pendingFrame from already decoded frames. When nothing
         * is decoded and both halves are free, it starts a demuxer read whose emissions post 3
         * again. When a half is still busy and nothing was peeked, it posts nothing, because the
         * step holding that half posts 3 when done. Otherwise it dispatches audio (6) and video
         * (2, or 4 when a user filter needs face detection).
         */
        private void readNextPacket() {
            // 如果视频或者音频处于未结束状态才会一直去读取数据
            FrameInfo peekedVideoFrame = null;
            //videoTrack
            if(videoTrack != null && pendingFrame.rgbSize == 0)
            {
                // 取出视频Track中已解码的帧
                peekedVideoFrame = demuxer.peekFrame(this.videoTrack.trackIndex);
            }
            FrameInfo peekedAudioFame = null;
            // audioTrack
            if(audioTrack != null && pendingFrame.audioSize == 0)
            {
                peekedAudioFame = demuxer.peekFrame(this.audioTrack.trackIndex);
            }

            // Reaching here with a half still occupied means a processing step is already queued
            // or waiting on detection.
            if (peekedVideoFrame == null && peekedAudioFame == null)
            {
                // Track中暂无已解码的音视频数据
                if (pendingFrame.rgbSize == 0 && pendingFrame.audioSize == 0) {
                    // 上一步已经处理完毕数据了, 开始读取音视频流
                    // readFrames的结果在当前Handler的线程上处理
                    readSubscription = demuxer.readFrames()
                            // 在当前Handler的线程上接收结果
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(this.getLooper()))
                            .subscribe(new io.reactivex.functions.Consumer<Integer>() {
                                @Override
                                public void accept(Integer count) throws Exception {
                                    sendEmptyMessage(3);
                                }
                            }, new io.reactivex.functions.Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    // A read error tears down via message 1 and reports false.
                                    sendEmptyMessage(1);
                                    reportError(new PlayerException(throwable));
                                }
                            }, new io.reactivex.functions.Action() {
                                @Override
                                public void run() throws Exception {
                                    // The demuxer finishing its stream counts as success, even
                                    // before the span's end time is reached.
                                    sendEmptyMessage(1);
                                    releaseEncoder();
                                    notifyFinished();
                                }
                            });
                }
            }
            else {
                // 当播放进度越过规定时间长度(本次视频的时长)则表示该音视频片段已结束
                if (peekedVideoFrame != null) {
                    // The check is strict. With startTimeMs 2000 and maxDurationMs 5000, pts 7000
                    // is still written and pts 7001 ends the track.
                    videoEnded = peekedVideoFrame.pts - startTimeMs > maxDurationMs;
                }
                if (peekedAudioFame != null) {
                    audioEnded = peekedAudioFame.pts - startTimeMs > maxDurationMs;
                }

                // 从demuxer中读取的数据, 都存储在FrameInfo中
                // 读取的已解码的视频数据填充到pendingFrame的rgbBuffer中
                if (peekedVideoFrame != null) {
                    // 先将数据从FrameInfo中取出, 之后丢弃该FrameInfo
                    // 如果! videoEnded 才会继续处理视频(读取视频数据)
                    // 如果超过了自定义的一个最大时长则不再处理视频数据
                    if (! videoEnded) {
                        pendingFrame.rgbBuffer.clear();
                        // RGBA at four bytes per pixel; the buffer only grows, and its backing
                        // array is written in place.
                        pendingFrame.rgbSize = peekedVideoFrame.width * peekedVideoFrame.height * 4;
                        if (pendingFrame.rgbSize > pendingFrame.rgbBuffer.capacity()) {
                            pendingFrame.rgbBuffer = ByteBuffer.allocate(pendingFrame.rgbSize).order(ByteOrder.nativeOrder());
                        }
                        pendingFrame.rgbBuffer.position(0);
                        pendingFrame.rgbBuffer.limit(pendingFrame.rgbSize);

                        // Both converters write straight into the heap array behind rgbBuffer.
                        if (CameraConfig.getInstance().isYuvConverterEnabled()) {
                            // The RenderScript converter is re-sized whenever the frame size
                            // changes.
                            if (yuvConverter.getWidth() != peekedVideoFrame.width || yuvConverter.getHeight() != peekedVideoFrame.height) {
                                yuvConverter.reset(peekedVideoFrame.width, peekedVideoFrame.height);
                            }
                            yuvConverter.convert(peekedVideoFrame.data, pendingFrame.rgbBuffer.array());
                        } else {
                            JniEntry.YUVtoRBGA(peekedVideoFrame.data, peekedVideoFrame.width, peekedVideoFrame.height, pendingFrame.rgbBuffer.array());
                        }
                        pendingFrame.videoPts = peekedVideoFrame.pts;
                    }
                    // Removed even past the end time, so the decoded queue keeps draining.
                    demuxer.remove(peekedVideoFrame.trackIndex);
                }
                if (peekedAudioFame != null) {
                    if (! audioEnded) {
                        pendingFrame.audioBuffer.clear();
                        // The audio buffer only grows to fit the packet.
                        pendingFrame.audioSize = (int) peekedAudioFame.len;
                        if (pendingFrame.audioSize > pendingFrame.audioBuffer.capacity()) {
                            pendingFrame.audioBuffer = ByteBuffer.allocate(pendingFrame.audioSize).order(ByteOrder.nativeOrder());
                        }
                        pendingFrame.audioBuffer.position(0);
                        pendingFrame.audioBuffer.limit(pendingFrame.audioSize);
                        pendingFrame.audioBuffer.put(peekedAudioFame.data, 0, pendingFrame.audioSize);
                        pendingFrame.audioPts = peekedAudioFame.pts;
                    }
                    demuxer.remove(peekedAudioFame.trackIndex);
                }

                // 音频或视频没有结播放完也没有超出一个自定义的时长, 则继续读取
                if ((audioTrack == null || audioEnded) && (videoTrack == null || videoEnded))
                {
                    // A track that was never selected counts as ended here. So when no audio is
                    // read, only the video end time finishes the run.
                    sendEmptyMessage(1);
                    releaseEncoder();
                    notifyFinished();
                } else {
                    // Audio is queued before video, so processAudio sees the video step waiting
                    // and leaves posting the next read to it.
                    if (peekedAudioFame != null) {
                        // 交给processAudio写入音频数据
                        sendEmptyMessage(6);
                    }

                    if (peekedVideoFrame != null) {
                        // 处理并写入视频数据
                        if(FrameReRecorder.this.secondaryFilter == null)
                            sendEmptyMessage(2);
                        else
                            sendEmptyMessage(4);
                    }
                }
            }
        }

        /**
         * Forwards the pending audio to the sink only when it is the pass-through NullAudioSink.
         * The pts is taken relative to startTimeMs, and the rate is given as bytes per
         * millisecond, e.g. 176400 B/s becomes 176. Clearing audioSize frees the slot for the next
         * read.
         */
        private void processAudio() {
            if (!cancelled) {
                if (pendingFrame.audioSize > 0) {
                    pendingFrame.audioBuffer.position(0);
                    pendingFrame.audioBuffer.limit(pendingFrame.audioSize);
                    if (audioSink != null && audioSink instanceof NullAudioSink) {
                        audioSink.dispatchAudio(pendingFrame.audioBuffer.array(), pendingFrame.audioSize,
                                pendingFrame.audioPts - startTimeMs, audioTrack.audioBytesPerS/1000);
                    }
                    pendingFrame.audioSize = 0;
                }

                // A video step queued behind this one posts the next read, so one read loop runs.
                if (!cancelled && !hasMessages(2) && !hasMessages(4)) {
                    sendEmptyMessage(3);
                }
            }
        }

        /**
         * On the first frame this blocks the render thread until the detector is ready. While a
         * detection is pending, rgbSize stays non-zero and nothing posts 3, so reading pauses
         * until onDetectFinished posts 2. If the frame is not accepted, it renders at once with
         * filterResult left at 0.
         */
        private void processVideo() {
            filterResult = 0;
            boolean processingVideo = false;
            // 开始检测人脸，提交成功后会回调onDetectionDone
            if (pendingFrame.rgbSize > 0) {
                if (! detectorReady) {
                    filterRunner.waitUntilReady();
                    detectorReady = true;
                }
                synchronized (frameLock) {
                    if (filterRunner != null) {
                        pendingFrame.rgbBuffer.position(0);
                        // 每一帧都去检测一下
                        processingVideo = filterRunner.postFrame(sourceWidth, sourceHeight, Rotation.fromDegrees(rotation), false, pendingFrame.rgbBuffer.array(), 1);
                    }
                }
            }

            if (! processingVideo) {
                renderFrame();
            }
        }

        /**
         * Uploads the RGBA frame as a texture and draws it with the user filter if there is one,
         * else the base group. It then hands the drawn output to the recorder and frees the video
         * slot. Reached from message 5 with an empty slot, it only posts the first read.
         */
        private void renderFrame() {
            if (! cancelled) {
                if (pendingFrame.rgbSize > 0) {
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    int numFaces = filterResult;

                    pendingFrame.rgbBuffer.position(0);
                    pendingFrame.rgbBuffer.limit(pendingFrame.rgbSize);
                    textureId = GlUtils.loadRgbaBufferTexture(pendingFrame.rgbBuffer, sourceWidth, sourceHeight, textureId);

                    GpuFilter filter = secondaryFilter != null ? secondaryFilter : primaryFilter;
                    filter.setFlipped(true);

                    vertexBuffer.position(0);
                    textureCoordBuffer.position(0);

                    // A timestamp relative to the span start, in microseconds: pts 2500 with start
                    // 2000 gives 500000. Frames at or before the start clamp to 1.
                    long presentationTimeUs = (pendingFrame.videoPts - startTimeMs) * 1000L;
                    if (presentationTimeUs <= 0) {
                        presentationTimeUs = 1L;
                    }

                    filter.setOutputType(1002);
                    // Whole seconds since the span start: pts 3500 with start 2000 gives 1.
                    filter.setFrameNumber((int) ((pendingFrame.videoPts - startTimeMs)/1000));

                    // The pool's pair is drawn into by the filter, and its second item is given to
                    // the recorder. The semaphore returned by the recorder goes back to the pool
                    // with that item.
                    Pair<Integer, Integer> textures = frameBufferPool.getTextures();
                    filter.process(filterInputFrame, outputWidth(), outputHeight());
                    filter.draw(textureId, textures.first, vertexBuffer, textureCoordBuffer);
                    // Blocks until the GPU has finished drawing, so the recorder reads a complete
                    // frame.
                    GLES20.glFinish();
                    Semaphore tsInitiated = encoder.drawFrame(textures.second, presentationTimeUs, true);
                    frameBufferPool.submit(textures.second, tsInitiated);
                    pendingFrame.rgbSize = 0;
                }

                if (! cancelled) {
                    sendEmptyMessage(3);
                }
            }
        }

        /**
         * With no selected audio track, a SilenceAudioSink fills the audio for the smaller of the
         * source duration and maxDurationMs. Otherwise a NullAudioSink relays the source packets.
         * A missing or zero frame rate defaults to 20 fps, and channels default to 2 without a
         * track. Any failure is rethrown as PlayerException for init to report.
         */
        private void initRecorder() {
            try {
                boolean audioOnly;
                audioOnly = FrameReRecorder.this.audioOnly;
                if (audioTrack == null) {
                    audioOnly = true;
                }
                int fps = (int) videoTrack.videoFrameRate;
                if (fps <= 0) {
                    fps = 20;
                }
                if (audioOnly) {
                    audioSink = new SilenceAudioSink(Math.min(mDuration, maxDurationMs));
                } else {
                    audioSink = new NullAudioSink();
                }
                // A non-zero stored value under config key 51 sets the recorder's last argument to
                // 1.
                boolean hasDetail = AppContext.getInstance().getConfigStorage().getInt(51, 0) != 0;
                encoder = new MovieRecorder(new File(outputPath), outputWidth(), outputHeight(),outputWidth(),outputHeight(), Rotation.NORMAL, fps, audioSink, false, (audioTrack != null ? audioTrack.audioChannels : 2), hasDetail ? 1 : 0);
                encoder.start();
                // The sink starts after the recorder, so the recorder is running when the silent
                // sink posts its data.
                audioSink.start();
            } catch (Exception e) {
                throw new PlayerException(e);
            }
        }

        public void start() {
            sendEmptyMessage(0);
        }

        /**
         * Called from the owner's thread. It drops every queued step, and the flag stops steps
         * already running from posting more reads. Message 1 is then queued once to tear down.
         */
        public void cancel() {
            if (!cancelled) {
                removeCallbacksAndMessages(null);
                cancelled = true;
                sendEmptyMessage(1);
            }
        }

        /**
         * May run off the render thread, hence the lock. The face data is mapped to output size,
         * and 2 is posted whether or not detection succeeded, so the frame is always rendered and
         * the read loop resumes.
         */
        @Override
        public void onDetectFinished(boolean succ) {
            synchronized (frameLock) {
                if (filterRunner != null) {
                    filterResult = filterRunner.fillFaceData(cropRect, filterInputFrame, outputWidth(), outputHeight(), outputWidth(), outputHeight());
                }
            }
            sendEmptyMessage(2);

        }
    }

    /**
     * Adds no behavior; processAudio checks for this type to decide whether source audio is
     * forwarded.
     */
    private static class NullAudioSink extends AudioFrameFetcher {

    }

    /**
     * Produces silent audio for durationUs on the sink's own thread, in chunks of 1000000 time
     * units at 64 bytes per millisecond. For example, 2,500,000 gives 64000 bytes at pts 0, 64000
     * at 1000000, and 32000 at 2000000. The do-while emits at least one chunk, an empty one for a
     * duration of 0.
     */
    private static class SilenceAudioSink extends AudioFrameFetcher {
        private long durationUs;

        public SilenceAudioSink(long durationUs) {
            this.durationUs = durationUs;
        }

        @Override
        public synchronized void start() {
            super.start();
            if (handler != null) {
                // Each dispatchAudio call posts to this same handler, so the chunks are written in
                // order after this task returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long remaining = durationUs;
                        byte[] bytes = new byte[64*1000];
                        int index = 0;
                        do {
                            int len = remaining > 1000000 ? 64*1000 : (int) (remaining/1000*64);
                            dispatchAudio(bytes, len, index*1000000, 64);
                            index++;
                            remaining -= 1000000;
                        } while (remaining > 0);
                    }
                });
            }
        }
    }

    // 将音频数据分发给已注册的DataWriter
    private static class AudioFrameFetcher implements WriterPipeline {
        private ConcurrentLinkedQueue<DataWriter> listeners = new ConcurrentLinkedQueue<>();
        protected Handler handler;
        private HandlerThread audioThread;

        protected void dispatchAudio(final byte[] data, final int len, final long ptsMs, final int audioBytesPerS) {
            final byte[] audioData = Arrays.copyOf(data, len);
            final Handler audioHandler;
            // The handler is read under the lock; once release has cleared it, later chunks are
            // dropped rather than posted.
            synchronized (this) {
                audioHandler = handler;
            }
            if (audioHandler != null) {
                audioHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // ConcurrentLinkedQueue lets writers be added or removed from other
                        // threads while this loop iterates.
                        for(Iterator i = listeners.iterator(); i.hasNext();)
                        {
                            DataWriter re = (DataWriter)i.next();
                            re.writeData(audioData, audioData.length, ptsMs, audioBytesPerS);
                        }
                    }
                });
            }
        }

        @Override
        public synchronized void start() {
            audioThread = new HandlerThread("FrameAudioFectcher");
            audioThread.start();
            handler = new Handler(audioThread.getLooper());
        }

        /**
         * Clears the handler first so no new chunks are posted. The quit is queued behind chunks
         * already posted, so those are written before join returns.
         */
        @Override
        public void release() {
            final Handler h;
            Thread t;
            synchronized (this) {
                h = handler;
                t = audioThread;
                handler = null;
                audioThread = null;
            }
            if (h != null) {
                h.post(new Runnable() {
                    public void run() {
                        if(h.getLooper() != null)
                            h.getLooper().quit();
                    }
                });
            }

            if (t != null) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void addWriter(DataWriter writer) {
            listeners.add(writer);
        }

        @Override
        public void removeWriter(DataWriter writer) {
            listeners.remove(writer);
        }
    }

    /**
     * Written by readNextPacket and emptied by processAudio and renderFrame, all on the render
     * thread; a size of 0 means that half is free.
     */
    private static class FrameBuffers {
        public ByteBuffer rgbBuffer;
        public int rgbSize;
        public long videoPts;
        public ByteBuffer audioBuffer;
        public int audioSize;
        public long audioPts;
    }    public interface ResultCallback {
        /**
         * True when the span or the stream has been written and the recorder stopped; false after
         * an error was logged.
         */
        void onResult(boolean success);
    }
}
