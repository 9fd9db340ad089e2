/*
 * Connects the Android camera preview to a GL renderer and runs three threads that share state.
 * The camera callback thread runs onPreviewFrame, which throttles frames to maxFps and copies each
 * accepted frame into yuvFrame under bufferLock. A HandlerThread driven by RenderHandler runs
 * processBackBuffer, which copies that frame into yuvBackBuffer, converts it into rgbaBuffer and
 * hands it to the face detector. The GL thread runs onDrawFrame, which drains queued
 * RenderCommands, uploads rgbaBuffer as inputTexture, fills face data, runs mainFilter and, while
 * recording, feeds the recorder through offscreenTarget. Picture capture sets a latch and queues a
 * TakePictureTask, and getPicturePixels waits on that latch for the pixels read back by
 * renderPicture.
 */
package com.lemon.faceu.plugin.camera.device;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseArray;

import com.bytedance.cv.BeautyEngine;
import com.lemon.faceu.common.device.DevicePerformance;
import com.lemon.faceu.common.device.ServerDeviceInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.timemonitor.TimeMonitor;
import com.lemon.faceu.common.upgrade.YuvToRgbConverter;
import com.lemon.faceu.common.util.CommonUtils;
import face.detect.SenseTimeDetector;
import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.direction.DirectionDetector;
import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.detector.IFaceDetector;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.detector.HandInfo;
import com.lemon.faceu.openglfilter.detector.SegImage;
import com.lemon.faceu.openglfilter.texture.TextureUtils;
import com.lemon.faceu.openglfilter.compose.DataWriter;
import com.lemon.faceu.openglfilter.compose.PcmAudioSource;
import com.lemon.faceu.openglfilter.compose.Recorder;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.filter.OffscreenTarget;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.multisection.NestedFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.openglfilter.reader.CaptureReader;
import com.lemon.faceu.plugin.camera.CameraConfig;
import com.lemon.faceu.sdk.utils.JniEntry;
import com.lemon.faceu.sdk.utils.JniEntryV2;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.ObjectPool;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * One instance is registered as the camera preview callback, the GL renderer, the detector
 * listener and an audio DataWriter. Fields are touched from the camera thread, the GL thread and
 * the preview-processing thread. bufferLock, detectorLock, recorderLock and audioLock guard the
 * shared parts, and each command queue is locked on itself.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CameraController implements Camera.PreviewCallback, GLSurfaceView.Renderer, IFaceDetector.Listener, DataWriter {

    /**
     * Codes stored in RenderCommand.command and dispatched by processCommands on the GL thread;
     * processCommands throws on any code it does not handle.
     */
    static final int COMMAND_PREVIEW_BYTES = 0;
    static final int COMMAND_SETUP_SURFACETEXTURE = 1;
    static final int COMMAND_MAIN_FILTER = 2;
    static final int COMMAND_DELETE_TEXTURE = 3;
    static final int COMMAND_BITMAP = 4;
    static final int COMMAND_RUN_RUNNABLE = 5;
    static final int COMMAND_RUN_DEFERRED_RUNNABLE = 6;
    static final int COMMAND_RESET_CONVERTER_SIZE = 7;
    static final int COMMAND_INIT_RENDER_RESOURCES = 8;
    static final int COMMAND_TEAR_DOWN_RENDER_RESOURCES = 9;
    static final int COMMAND_OVERLAY_FILTER = 10;
    static final int COMMAND_TAKE_PICTURE_TASK = 11;
    static final int COMMAND_RUN_TWO_RUNNABLES = 12;

    /**
     * Clip-space quad as four x,y pairs in the order bottom-left, bottom-right, top-left,
     * top-right; updateVertexCoords either copies it as is or scales it for the fit mode.
     */
    static final float[] CUBE_VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Preview size in pixels (x is width, y is height), read from the camera parameters whenever
     * onPreviewFrame sees a new Camera object; it sizes rgbaBuffer and every conversion call.
     */
    Point previewSize;
    /**
     * Frames drawn since lastFpsTime; onDrawFrame logs the count and resets it once more than a
     * second has passed.
     */
    int frameCountPerSecond;
    long lastFpsTime;
    /**
     * Camera picture size taken from the parameters in setupSurfaceTexture; setupCaptureSize reads
     * it with x and y swapped.
     */
    Point pictureSize;
    /**
     * True while the current capture uses a decoded camera JPEG rather than the rendered preview;
     * setupCaptureSize and the failure path of takePictureRunnable can clear it.
     */
    private AtomicBoolean highQuality = new AtomicBoolean(false);
    /**
     * SurfaceTexture handed to the camera; until it exists, onDrawFrame neither stamps frames with
     * a time nor feeds the recorder.
     */
    SurfaceTexture cameraTexture = null;
    GpuFilter mainFilter;
    GPUImageBaseFilter overlayFilter;
    /**
     * Commands run at the start of the next onDrawFrame, before anything is drawn.
     */
    final Queue<RenderCommand> commandQueue;
    /**
     * Set by uninit; processBackBuffer checks it both before and after waiting on bufferLock, so a
     * notify from uninit ends the wait without converting a frame.
     */
    boolean released = false;
    /**
     * Guards yuvFrame, writeSeq and readSeq; onPreviewFrame notifies it after each copy to wake
     * processBackBuffer.
     */
    final Object bufferLock = new Object();
    /**
     * GL texture id of the current frame, or -1 when none exists; deleteInputTexture and
     * setRotationCamera reset it so the next upload is passed -1.
     */
    int inputTexture = -1;
    final FloatBuffer vertexBuffer;
    final FloatBuffer textureBuffer;
    final FloatBuffer overlayVertexBuffer;
    final FloatBuffer overlayTextureBuffer;
    int viewWidth = 0;
    int viewHeight = 0;
    /**
     * Starts at 1 so the divisions in updateVertexCoords stay finite before the first frame has
     * set a real size.
     */
    int frameWidth = 1;
    int frameHeight = 1;
    int captureWidth = 0;
    int captureHeight = 0;
    /**
     * Size used to place the face rectangle reported to faceListener; it starts at the screen size
     * and setDisplaySize can change it.
     */
    int displayWidth, displayHeight;
    /**
     * Size of the preview image scaled to cover the view, computed in updateVertexCoords; it stays
     * -1 until that first runs and is passed to the detector as its output size.
     */
    int outputWidth = -1;
    int outputHeight = -1;
    DisplayScale.ScaleType scaleType = DisplayScale.ScaleType.CENTER_CROP;
    /**
     * Present only while a recorder is active; it supplies the texture pair that onDrawFrame draws
     * into and hands to the recorder.
     */
    OffscreenTarget offscreenTarget;
    /**
     * Created only when the camera config enables the converter; processBackBuffer uses it when
     * both native conversion paths are unavailable.
     */
    YuvToRgbConverter yuvConverter;
    /**
     * Last Camera seen in onPreviewFrame; a different instance makes that method read the preview
     * size again.
     */
    Camera camera = null;
    Recorder recorder;
    final Object recorderLock = new Object();
    final Object detectorLock = new Object();
    IFaceDetector faceDetector;
    boolean glReady = false;
    boolean flipHorizontal;
    boolean flipVertical;
    Rotation rotation;
    /**
     * Mode 1 shrinks both the landmarks and the reported face rectangle into the central 65% of
     * the view; mode 2 shrinks only the rectangle.
     */
    int faceMode = 0;
    int maxFps = 30;
    /**
     * firstFrameTime stays -1 until the first accepted frame; together with frameCount it sets the
     * earliest time at which the next frame may be accepted.
     */
    long firstFrameTime = -1;
    long frameCount = 0;
    int counter = 0;
    boolean useSystemTime = false;
    Rect faceRect;
    int faceCount;
    final Object audioLock = new Object();
    /**
     * Reused detection result with five face slots and five hand slots, refilled by fillFaceData
     * on every draw.
     */
    FaceData detectResult;
    DirectionDetector directionDetector;
    boolean audioEnabled;
    double audioDb;
    PcmAudioSource audioFetcher;
    /**
     * When true, and no hand detection is requested, processBackBuffer passes the detector's
     * detected direction instead of the current direction.
     */
    boolean useDetectedDirection = true;
    FrameCallback previewListener;
    /**
     * Heap RGBA frame of previewSize.x * previewSize.y * 4 bytes; processBackBuffer writes it and
     * onDrawFrame uploads it.
     */
    ByteBuffer rgbaBuffer;
    /**
     * yuvFrame is the front copy written on the camera thread; yuvBackBuffer is the copy the
     * processing thread converts after releasing bufferLock, so the camera thread is not held up
     * during conversion.
     */
    ByteBuffer yuvFrame;
    ByteBuffer yuvBackBuffer;
    /**
     * Equal sequence numbers mean no frame has arrived since the last conversion; setMaxFps resets
     * both to 0.
     */
    long writeSeq;
    long readSeq;
    /**
     * Created fresh by each takePicture and counted down by TakePictureTask; getPicturePixels
     * waits on it.
     */
    CountDownLatch pictureLatch;
    /**
     * Pixel array returned by captureReader.read; getPicturePixels accepts a byte[] or an int[].
     */
    private Object pictureData;
    private CaptureReader captureReader;
    GLSurfaceView glSurfaceView;
    /**
     * Recycles RenderCommand objects; postCommand and postDeferredCommand take from it, and
     * processCommands returns each command after it runs.
     */
    ObjectPool<RenderCommand> messagePool = new ObjectPool<RenderCommand>(20) {
        @Override
        public RenderCommand newInstance() {
            return createCommand();
        }

        public RenderCommand createCommand() {
            return new RenderCommand();
        }
    };
    /**
     * Created in the constructor but started only when the first frame is accepted in
     * onPreviewFrame.
     */
    HandlerThread handlerThread;
    RenderHandler handler;
    FaceListener faceListener;
    /**
     * Volatile because onPreviewFrame and onDrawFrame read it on other threads; while it is true
     * both return early, and TakePictureTask clears it.
     */
    private volatile boolean takingPicture = false;
    /**
     * Asks CameraManager for a JPEG, decodes it, trims it to even dimensions and queues it for
     * rendering; if the request throws, it falls back to capturing the rendered preview.
     */
    private Runnable takePictureRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                CameraManager.getInstance().takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        Logger.d("GPUImageRenderer", "onPictureTaken jpg data: " + data.length);

                        long startDecode = System.currentTimeMillis();

                        // decode picture
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // Favors decode accuracy over speed for the full-size camera JPEG.
                        opts.inPreferQualityOverSpeed = true;
                        Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(data, 0, data.length, opts);
                        // crop to even width and height
                        if (bitmap.getWidth() % 2 == 1 || bitmap.getHeight() % 2 == 1) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() - bitmap.getWidth() % 2, bitmap.getHeight() - bitmap.getHeight() % 2);
                        }

                        // Queued on the GL thread, which owns the context needed to turn the
                        // bitmap into a texture.
                        postTakePictureTask(camera, bitmap);
                        Logger.d("GPUImageRenderer", "decode bitmap : %s, cost: %s", bitmap, System.currentTimeMillis() - startDecode);
                    }
                });
            } catch (Throwable t) {
                // Fallback: with highQuality cleared, setupCaptureSize resets the capture size to
                // the view size, and a task with no camera and no bitmap makes renderPicture read
                // the current frame.
                Logger.e("GPUImageRenderer", "doTakePicture fail~~ degrade to normal", t);
                highQuality.set(false);
                setupCaptureSize();
                postTakePictureTask((Camera) null, (Bitmap) null);
            }
        }
    };


    /**
     * Builds the GL buffers and detection slots and queues the initial filter; the filter itself
     * is applied on the GL thread at the first onDrawFrame.
     */
    public CameraController(GpuFilter filter) {

        displayWidth = CommonUtils.getScreenWidth();
        displayHeight = CommonUtils.getScreenHeight();

        released = false;
        commandQueue = new LinkedList<>();
        // deferredQueue is declared near the end of the class but must exist before postMainFilter
        // or any deferred post runs.
        deferredQueue = new LinkedList<>();
        inputTexture = -1;
        // Four bytes per float in native order, the layout GL expects for client-side vertex
        // arrays.
        vertexBuffer = ByteBuffer.allocateDirect(CUBE_VERTICES.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(CUBE_VERTICES).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TextureCoordUtil.TEXTURE_NORMAL.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // Fills textureBuffer through setRotation and updateVertexCoords; both buffers are
        // recomputed once onSurfaceChanged supplies the real view size.
        setFlip(Rotation.NORMAL, false, false);

        overlayVertexBuffer = ByteBuffer.allocateDirect(DebugConfig.cubeVertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        overlayVertexBuffer.put(DebugConfig.cubeVertices).position(0);
        // The overlay samples its texture with a vertical flip and no rotation.
        float[] textureCoords = TextureCoordUtil.getTextureCoords(Rotation.NORMAL, false, true);
        overlayTextureBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        overlayTextureBuffer.put(textureCoords).position(0);

        if (CameraConfig.getInstance().isYuvConverterEnabled()) {
            yuvConverter = new YuvToRgbConverter(CameraConfig.getInstance().getRenderScript());
        }
        faceRect = new Rect();
        detectResult = new FaceData();
        detectResult.segImage = new SegImage();
        // Five slots each for faces and hands; setDetectTypes and beautifyPicture also work with
        // exactly five slots.
        detectResult.faces = new FaceModel[5];
        for (int i = 0; i < 5; i++) {
            detectResult.faces[i] = new FaceModel();
        }
        detectResult.handInfos = new HandInfo[5];
        for (int i = 0; i < 5; i++) {
            detectResult.handInfos[i] = new HandInfo();
        }

        // Only queued here; setMainFilter makes GL calls, so it has to run on the GL thread inside
        // onDrawFrame.
        postMainFilter(filter);

        // Either the account setting or the server device record can turn system-time recording
        // on, and neither can turn it off once the other has.
        useSystemTime = 1 == AppContext.getInstance().getAccount().getSettings().getInt(113, 0);
        if (ServerDeviceInfo.recordInfo.useSystemTime) {
            useSystemTime = true;
        }
        Logger.i("GPUImageRenderer", "use system time to record: " + useSystemTime);
        // The thread is not started here, because onPreviewFrame starts it on the first accepted
        // frame.
        handlerThread = new HandlerThread("process-preview-frame");
        useDetectedDirection = 0 == AppContext.getInstance().getAccount().getSettings().getInt(153, 0);
    }

    public void setFaceListener(FaceListener listener) {
        faceListener = listener;
    }

    public void setFaceMode(int mode) {
        faceMode = mode;
    }

    public void setDirectionDetector(DirectionDetector detector) {
        directionDetector = detector;
    }

    /**
     * Forwards the new size to an existing detector; a detector created later by initFaceDetector
     * is not given it here.
     */
    public void setDisplaySize(int displayWidth, int displayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;

        if (faceDetector != null) {
            faceDetector.setWindowSize(this.displayWidth, this.displayHeight);
        }
    }

    public ByteBuffer getRgbaBuffer() {
        // Wraps the live backing array without copying, so the returned view changes as later
        // frames are converted into it.
        return rgbaBuffer != null && rgbaBuffer.array() != null ? ByteBuffer.wrap(rgbaBuffer.array()) : null;
    }

    @Override
    public void onDetectFinished(boolean front) {
        if (directionDetector != null) {
            directionDetector.setFacing(front);
        }

        if (glSurfaceView != null) {
            glSurfaceView.requestRender();
        }
    }

    /**
     * Lazily attaches the shared detector and registers this instance as its listener; later calls
     * do nothing.
     */
    public void initFaceDetector() {
        synchronized (detectorLock) {
            if (faceDetector == null) {
                faceDetector = SenseTimeDetector.getInstance();
                faceDetector.setListener(this);
            }
        }
    }

    /**
     * Empty hook that uninit calls after recording stops and before the main filter is destroyed.
     */
    public void onUninitHook() {
    }

    public void setFaceDetectMode(int mode) {
        synchronized (detectorLock) {
            if (faceDetector != null) {
                faceDetector.setMaxFaceCount(mode);
            }
        }
    }

    boolean handDetected = false;

    /**
     * Rebuilds the detector configuration from a feature-name string using plain substring checks.
     * It also records whether any gesture name was requested, which processBackBuffer uses to
     * choose the direction it passes.
     */
    public void setDetectTypes(String strTypes) {
        synchronized (detectorLock) {
            handDetected = false;
            boolean segbg = true;
            boolean hair = false;
            boolean corners = false;
            if (faceDetector != null) {
                // base face detection flags
                int type = 61;
                // An empty or null string clears the segmentation and hand results and turns
                // background segmentation off.
                if (StringUtils.isEmpty(strTypes)) {
                    detectResult.segImage.reset();
                    for (int i = 0; i < 5; i++) {
                        detectResult.handInfos[i].reset();
                    }
                    segbg = false;
                } else {
                    if (!strTypes.contains("seg_background")) {
                        detectResult.segImage.reset();
                        segbg = false;
                    }
                    hair = strTypes.contains("seg_hair");
                    corners = strTypes.contains("corners");

                    // detection flag for each requested feature name
                    SparseArray<String> handMap = new SparseArray<>();
                    handMap.put(4096, "hand_palm");
                    handMap.put(2048, "hand_good");
                    handMap.put(16384, "hand_love");
                    handMap.put(32768, "hand_holdup");
                    handMap.put(131072, "hand_congratulate");
                    handMap.put(262144, "hand_fingerheart");
                    handMap.put(16777216, "face_240_detect");

                    for (int i = 0; i < handMap.size(); i++) {
                        if (strTypes.contains(handMap.valueAt(i))) {
                            type |= handMap.keyAt(i);
                            handDetected = true;
                        }
                    }
                    // Clears the old hand results whenever any named feature is requested, so
                    // stale gestures are not reported.
                    if (handDetected) {
                        for (int i = 0; i < 5; i++) {
                            detectResult.handInfos[i].reset();
                        }
                    }
                }
                faceDetector.setDetectConfig(type, segbg, hair, corners);
            }
        }
    }

    public boolean hasFaceDetector() {
        return faceDetector != null;
    }

    public boolean isGlReady() {
        return glReady;
    }

    /**
     * Each new EGL context invalidates the GL objects built on the old one. A main filter that
     * existed is replaced with a fresh pass-through group, and the caller's filter is not restored
     * here. The overlay and offscreen target are dropped and the recorder is told its session
     * ended.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.i("GPUImageRenderer", "onSurfaceCreated config: " + config);

        DevicePerformance.detectGpuFromGl(gl);

        glReady = true;
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        if (mainFilter != null) {
            mainFilter.destroy();

            mainFilter = new NestedFilterGroup();
            mainFilter.addFilter(new GPUImageBaseFilter());
            mainFilter.init();
        }
        if (overlayFilter != null) {
            overlayFilter.destroy();
            overlayFilter = null;
        }

        if (recorder != null) {
            recorder.onSessionEnd();
        }
        if (offscreenTarget != null) {
            offscreenTarget.destroy();
            offscreenTarget = null;
        }
    }

    /**
     * Also called by renderPicture with a null gl to resize everything to the capture size and
     * then back again.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.i("GPUImageRenderer", "onSurfaceChanged, width: %d, height: %d", width, height);

        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        // The vertex and texture coordinates depend on the view size, so they must be recomputed
        // before anything is drawn at the new size.
        updateVertexCoords();
        // Rebuilds the offscreen target at the new size only while recording, because that is the
        // only time it exists.
        if (recorder != null) {
            if (offscreenTarget != null) {
                offscreenTarget.destroy();
            }
            offscreenTarget = new OffscreenTarget();
            offscreenTarget.setSize(width, height);
        }
        if (overlayFilter != null) {
            overlayFilter.onOutputSizeChanged(width, height);
        }
        if (mainFilter != null) {
            mainFilter.onOutputSizeChanged(width, height);
        }
        if (recorder != null) {
            recorder.onSizeChanged(width, height);
        }
    }

    /**
     * Chooses the pixel size that renderPicture renders and reads back, then creates a
     * CaptureReader of that size.
     */
    private void setupCaptureSize() {
        // pictureSize is read with x and y swapped, so picWidth is compared against viewWidth.
        if (highQuality.get() && pictureSize != null) {
            int picWidth = pictureSize.y;
            int picHeight = pictureSize.x;

            // A picture smaller than the view on either side is not used; capture drops to the
            // view size and high quality is switched off.
            if (picWidth < viewWidth || picHeight < viewHeight) {
                captureWidth = viewWidth;
                captureHeight = viewHeight;
                highQuality.set(false);
                captureReader = new CaptureReader(captureWidth, captureHeight);
                return;
            }

            // The ratios are compared as exact floats. Example: a 3000x4000 picture and a
            // 1080x1440 view both give 0.75, so the capture is 3000x4000.
            float preRatio = 1.0f * picWidth / picHeight;
            float outRatio = 1.0f * viewWidth / viewHeight;
            if (preRatio == outRatio) {
                captureWidth = picWidth;
                captureHeight = picHeight;
            } else {
                // When the ratios differ and the view is at least as tall as it is wide, the width
                // follows the picture and the height follows the view ratio; a view wider than it
                // is tall captures at the view size.
                if (viewWidth <= viewHeight && outRatio <= 1.0f) {
                    captureWidth = picWidth;
                    captureHeight = (int) (captureWidth / outRatio);
                } else if (viewWidth <= viewHeight && outRatio <= 1.0f) {
                    captureHeight = picHeight;
                    captureWidth = (int) (captureHeight * outRatio);
                } else {
                    captureWidth = viewWidth;
                    captureHeight = viewHeight;
                }
            }
            Logger.i("GPUImageRenderer", "setupCaptureReader picSize: " + pictureSize
                    + ", picSize: [" + captureWidth + "x" + captureHeight + "]"
                    + ", preRatio: " + preRatio
                    + ", outRatio: " + outRatio);
        } else {
            captureWidth = viewWidth;
            captureHeight = viewHeight;
            Logger.i("GPUImageRenderer", "setupCaptureReader previewSize: " + pictureSize
                    + ", picSize: [" + captureWidth + "x" + captureHeight + "]");
        }
        // A new reader is made for each capture so that it matches that capture's size.
        captureReader = new CaptureReader(captureWidth, captureHeight);
    }

    /**
     * Each frame runs in this order: queued commands, texture upload, face data, filter
     * processing, drawing, recorder feed, face callbacks, deferred commands and finally the fps
     * log. Deferred commands run last so they see the frame that was just drawn.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn while takingPicture is set; TakePictureTask clears it and requests a
        // render.
        if (takingPicture) {
            return;
        }
        // If there is no filter, for example after destroyFilters, a pass-through group is used so
        // drawing can go on.
        if (mainFilter == null) {
            mainFilter = new NestedFilterGroup();
            mainFilter.addFilter(new GPUImageBaseFilter());
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The queue is snapshot and cleared under its lock and run outside it, so posting threads
        // are not blocked by GL work. Anything posted during the run waits for the next frame.
        Queue<RenderCommand> renderCommands = new LinkedList<>();
        synchronized (commandQueue) {
            if (commandQueue.size() > 0) {
                renderCommands.addAll(commandQueue);
                commandQueue.clear();
            }
        }
        processCommands(renderCommands);


        if (previewSize != null && rgbaBuffer != null) {
            // Passes the current texture id and keeps the id returned; clear only resets position
            // and limit, so the pixel contents stay.
            inputTexture = GlUtils.loadRgbaBufferTexture(rgbaBuffer, previewSize.x, previewSize.y, inputTexture);
            rgbaBuffer.clear();
        }

        synchronized (detectorLock) {
            if (faceDetector != null) {
                // Fills detectResult using both the output size and the view size and returns the
                // number of faces found.
                faceCount = faceDetector.fillFaceData(faceRect, detectResult, outputWidth, outputHeight, viewWidth, viewHeight);
            } else {
                faceCount = 0;
            }
        }

        if (faceMode == 1 && faceCount > 0) {
            scaleFaceLandmarks();
        }

        long timestamp = 0L;

        // Nanoseconds derived from uptime; stays 0 before the first accepted frame or while there
        // is no camera texture.
        if (frameCount > 0 && cameraTexture != null) {
            timestamp = 1000000 * (SystemClock.uptimeMillis());
        }

        Pair<Integer, Integer> offscreenTextures = null;
        // A pair of textures exists only while a recorder is active.
        if (offscreenTarget != null) {
            offscreenTextures = offscreenTarget.getTextures();
        }
        if (audioEnabled) {
            mainFilter.setAudioLevel(audioDb);
        }
        mainFilter.process(detectResult, viewWidth, viewHeight);


        if (directionDetector != null) {
            // The direction is set after process has run for this frame.
            mainFilter.setDirection(directionDetector.getDirection());
        }
        // Asks the processing thread to convert the next frame. Removing the pending request first
        // keeps at most one queued, and this together with requestRender after conversion forms
        // the frame loop.
        if (!takingPicture && yuvBackBuffer != null && handler != null) {
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }

        // While recording, the main filter is given the first offscreen texture and the overlay
        // filter then draws the second texture to the screen with the flipped overlay coordinates;
        // otherwise -1 is passed.
        if (offscreenTextures != null) {
            if (overlayFilter == null) {
                overlayFilter = new GPUImageBaseFilter();
                overlayFilter.init();
                overlayFilter.onOutputSizeChanged(viewWidth, viewHeight);
            }
            mainFilter.draw(inputTexture, offscreenTextures.first, vertexBuffer, textureBuffer);
            overlayFilter.draw(offscreenTextures.second, overlayVertexBuffer, overlayTextureBuffer);

        } else {
            mainFilter.draw(inputTexture, -1, vertexBuffer, textureBuffer);
        }
        if (recorder != null) {
            if (cameraTexture != null && offscreenTextures != null) {

                // Checked again under recorderLock because stopRecord can clear the recorder from
                // another thread between the two checks.
                synchronized (recorderLock) {
                    if (recorder != null) {
                        // The recorder returns a semaphore that is handed to the offscreen target
                        // together with the texture it is reading.
                        Semaphore semaphore = recorder.drawFrame(offscreenTextures.second, timestamp, true);
                        offscreenTarget.submit(offscreenTextures.second, semaphore);
                    }
                }
            }
        }
        if (faceCount > 0) {
            Rect displayFaceRect = new Rect(faceRect);
            // Maps the rectangle into the central 65% of the display. With a width of 1080, a left
            // edge of 200 becomes 200*0.65+189 = 319, and a 400-wide rectangle keeps 260 of its
            // width.
            if (faceMode == 2 || faceMode == 1) {
                float width = displayFaceRect.right - displayFaceRect.left;
                float height = displayFaceRect.bottom - displayFaceRect.top;
                displayFaceRect.left = (int) (displayFaceRect.left * 0.65f + displayWidth * 0.175f);
                displayFaceRect.right = (int) (width * 0.65f + displayFaceRect.left);
                displayFaceRect.top = (int) (displayFaceRect.top * 0.65f + displayHeight * 0.175f);
                displayFaceRect.bottom = (int) (displayFaceRect.top + height * 0.65f);
            }
            if (faceListener != null) {
                // Only the first face's landmarks are reported, along with the rectangle of the
                // detector's face.
                faceListener.onFaceUpdated(displayFaceRect, detectResult.faces[0].getLandmarks());
            }
        } else {
            if (faceListener != null) {
                faceListener.onNoFace();
            }
        }
        Queue<RenderCommand> deferredCommands = new LinkedList<>();
        synchronized (deferredQueue) {
            if (deferredQueue.size() > 0) {
                deferredCommands.addAll(deferredQueue);
                deferredQueue.clear();
            }
        }
        processCommands(deferredCommands);

        // The counter is reset only when a log line is written, so each line covers roughly one
        // second of frames.
        if (System.currentTimeMillis() - lastFpsTime > 1000) {
            lastFpsTime = System.currentTimeMillis();
            Logger.d("GPUImageRenderer", "draw frame count per second %d", frameCountPerSecond);
            frameCountPerSecond = 0;
        } else {
            frameCountPerSecond++;
        }

        // Records the time of the first frame drawn with a real input texture, once per process.
        if (TimeMonitor.firstDrawFrameTime == 0 && inputTexture != -1) {
            TimeMonitor.firstDrawFrameTime = System.currentTimeMillis();
            TimeMonitor.printTimes();
        }

    }

    /**
     * Applies x' = 0.65x + 0.175*viewWidth, and the same form for y, in place to every landmark
     * group of each detected face. x = 0 maps to 17.5% of the view and x = viewWidth to 82.5%.
     * fillFaceData refills the points every frame, so the scaling does not build up. The brow, eye
     * and lip arrays must hold at least 13, 22 and 64 points respectively.
     */
    private void scaleFaceLandmarks() {
        int dx = (int) (viewWidth * 0.175f);
        int dy = (int) (viewHeight * 0.175f);
        for (int i = 0; i < faceCount; i++) {
            PointF[] leftBrow = null, rightBrow = null, leftEye = null, rightEye = null, mouth = null;
            PointF[] points = detectResult.faces[i].getLandmarks();
            for (PointF p : points) {
                p.x = (float) (p.x * 0.65 + dx);
                p.y = (float) (p.y * 0.65 + dy);
            }
            leftBrow = detectResult.faces[i].eyebrowLeft;
            rightBrow = detectResult.faces[i].eyebrowRight;
            leftEye = detectResult.faces[i].eyeLeft;
            rightEye = detectResult.faces[i].eyeRight;
            mouth = detectResult.faces[i].lips;

            for (int j = 0; j < 13; j++) {
                leftBrow[j].x = (float) (leftBrow[j].x * 0.65 + dx);
                leftBrow[j].y = (float) (leftBrow[j].y * 0.65 + dy);
                rightBrow[j].x = (float) (rightBrow[j].x * 0.65 + dx);
                rightBrow[j].y = (float) (rightBrow[j].y * 0.65 + dy);
            }
            for (int j = 0; j < 22; j++) {
                leftEye[j].x = (float) (leftEye[j].x * 0.65 + dx);
                leftEye[j].y = (float) (leftEye[j].y * 0.65 + dy);
                rightEye[j].x = (float) (rightEye[j].x * 0.65 + dx);
                rightEye[j].y = (float) (rightEye[j].y * 0.65 + dy);
            }
            for (int j = 0; j < 64; j++) {
                mouth[j].x = (float) (mouth[j].x * 0.65 + dx);
                mouth[j].y = (float) (mouth[j].y * 0.65 + dy);
            }
        }
    }

    /**
     * Waits up to 5 s for the picture task. Returns null when no capture was started, when the
     * task has not finished by then, or when pictureData is neither byte[] nor int[]; position is
     * reset to 0 for the reader.
     */
    public Buffer getPicturePixels() {
        Buffer picPixels = null;
        if (pictureLatch != null) {
            try {
                if (!pictureLatch.await(5, TimeUnit.SECONDS)) return null;
                if (pictureData instanceof byte[]) {
                    picPixels = ByteBuffer.wrap((byte[]) pictureData);
                } else if (pictureData instanceof int[]) {
                    picPixels = IntBuffer.wrap((int[]) pictureData);
                }

                if (picPixels != null) {
                    picPixels.position(0);
                }
            } catch (Exception e) {
                Logger.e("GPUImageRenderer", "getPicturePixels wait 5s, but no response~~");
            }
        }
        return picPixels;
    }

    /**
     * Returns false if there is no filter or the camera is not open. Otherwise the call prepares
     * the capture size and a new latch before any task can be queued, so getPicturePixels waits on
     * this capture's latch. A high-quality capture pauses the main filter, and TakePictureTask
     * resumes it.
     */
    public boolean takePicture(boolean highQuality) {
        if (mainFilter == null || !CameraManager.getInstance().isCameraOpened()) {
            return false;
        }
        if (highQuality) {
            mainFilter.onPause();
        }
        this.highQuality.set(highQuality);
        setupCaptureSize();
        pictureLatch = new CountDownLatch(1);


        if (highQuality) {
            // On devices with this flag, the camera texture is refreshed on the GL thread just
            // before the JPEG request, and both steps run in one command in that order.
            if (ServerDeviceInfo.cameraInfo.shouldUpdateImageBeforeTakePicture) {
                postCommand(COMMAND_RUN_TWO_RUNNABLES, new Runnable() {
                    @Override
                    public void run() {
                        if (cameraTexture != null) {
                            try {
                                cameraTexture.updateTexImage();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }, takePictureRunnable);
            } else {
                // Runs on the caller's thread; the decode and the task post happen later in the
                // camera's picture callback.
                takePictureRunnable.run();
            }
        } else {
            // A preview-quality capture needs no camera round trip, so the task is queued straight
            // away.
            postTakePictureTask(null, null);
        }
        return true;
    }

    @Override
    public void writeData(byte[] data, int streamIndex, long timestamp, int flags) {
        if (data != null) {
            int count = data.length / 2;
            long energy = 0;
            for (int i = 0, offset = 0; i < count; i++, offset += 2) {
                int value = 0;
                value |= data[offset] & 0xFF;
                value |= (data[offset + 1] << 8);
                energy += value * value;
            }
            audioDb = 10.0 * Math.log10((double) energy / count);
        }
    }

    /**
     * Deferred so the task runs after the next draw; the render is requested here because nothing
     * else may trigger a frame. glSurfaceView must already be set.
     */
    private void postTakePictureTask(Camera previewCamera, Bitmap bitmap) {
        postDeferredCommand(COMMAND_TAKE_PICTURE_TASK, new TakePictureTask(previewCamera, bitmap), null);
        glSurfaceView.requestRender();
    }

    /**
     * When a preview-quality capture is still pending, it reads back the frame just drawn.
     * Otherwise it re-renders at the capture size into a one-texture offscreen target, either from
     * the camera texture or from the decoded JPEG, reads the pixels and restores the view size.
     */
    private void renderPicture(Bitmap bitmap) {
        if (!highQuality.get() && pictureLatch != null && pictureLatch.getCount() > 0) {
            // glFinish makes sure all queued drawing has completed before the pixels are read.
            GLES20.glFinish();
            pictureData = captureReader.read(false, new Pair<>(0, 0));
        } else {
            int savedWidth = viewWidth;
            int savedHeight = viewHeight;
            // The view size is switched to the capture size only once both a picture size and a
            // converted frame exist; otherwise the current view size is used.
            if (pictureSize != null && rgbaBuffer != null) {
                viewWidth = captureWidth;
                viewHeight = captureHeight;
            }
            if (viewWidth != 0 && viewHeight != 0) {
                onSurfaceChanged(null, viewWidth, viewHeight);
                if (mainFilter == null) {
                    mainFilter = new NestedFilterGroup();
                    mainFilter.addFilter(new GPUImageBaseFilter());
                }
                mainFilter.onOutputSizeChanged(viewWidth, viewHeight);
                // Detection is refilled at the temporary size so the landmarks match the larger
                // render target.
                synchronized (detectorLock) {
                    if (faceDetector != null) {
                        faceCount = faceDetector.fillFaceData(faceRect, detectResult, outputWidth, outputHeight, viewWidth, viewHeight);
                    } else {
                        faceCount = 0;
                    }
                }
                if (faceMode == 1 && faceCount > 0) {
                    scaleFaceLandmarks();
                }
                mainFilter.process(detectResult, viewWidth, viewHeight);
                if (directionDetector != null) {
                    mainFilter.setDirection(directionDetector.getDirection());
                }
                OffscreenTarget pictureTarget = new OffscreenTarget(1);
                pictureTarget.setSize(viewWidth, viewHeight);
                Pair<Integer, Integer> pictureTextures = pictureTarget.getTextures();
                if (bitmap == null) {
                    mainFilter.draw(inputTexture, pictureTextures.first, vertexBuffer, textureBuffer);
                } else {
                    // An account setting decides whether the JPEG is beautified before it is
                    // uploaded as a texture.
                    int pictureTextureId = GlUtils.loadBitmapTexture(AppContext.getInstance().getAccount().getSettings()
                            .getInt(190, 0) == 1 ? beautifyPicture(bitmap) : bitmap, -1, false);
                    Logger.d("GPUImageRenderer", "onDrawFrame pictureTextureId = " + pictureTextureId);
                    mainFilter.draw(pictureTextureId, pictureTextures.first, vertexBuffer, textureBuffer);
                    // The bitmap texture is used for this single draw and deleted right after it.
                    GlUtils.deleteTexture(pictureTextureId);
                }
                GLES20.glFinish();
                pictureData = captureReader.read(highQuality.get(), pictureTextures);
                pictureTarget.destroy();
                // Restores the filter and the view-dependent state to the saved size so the
                // following preview frames draw as before.
                mainFilter.onOutputSizeChanged(savedWidth, savedHeight);
                onSurfaceChanged(null, savedWidth, savedHeight);
            }
        }
    }

    /**
     * Uses a fresh FaceData so the live detectResult is not disturbed, and passes the output size
     * as both the output and view size. Each face's first 106 landmarks are packed as x,y pairs
     * into a flat float array for the beauty engine. The same bitmap object is returned, and an
     * engine error is only logged.
     */
    private Bitmap beautifyPicture(Bitmap bitmap) {
        FaceData faceData = new FaceData();
        faceData.segImage = new SegImage();
        faceData.faces = new FaceModel[5];
        for (int i = 0; i < 5; i++) {
            faceData.faces[i] = new FaceModel();
        }
        faceData.handInfos = new HandInfo[5];
        for (int i = 0; i < 5; i++) {
            faceData.handInfos[i] = new HandInfo();
        }
        int count;
        synchronized (detectorLock) {
            if (faceDetector != null) {
                count = faceDetector.fillFaceData(faceRect, faceData, outputWidth, outputHeight, outputWidth, outputHeight);
            } else {
                count = 0;
            }
        }
        if (count != 0) {
            float[] points = new float[count * 106 * 2];
            int index = 0;
            for (int i = 0; i < count; i++) {
                PointF[] facePoints = faceData.faces[i].getLandmarks();
                for (int j = 0; j < 106; j++) {
                    PointF point = facePoints[j];
                    // For ROTATION_270, both coordinates are mirrored and each landmark is written
                    // to the slot given by the table. For example j = 0 goes to slot 32 and j = 78
                    // to slot 79, so points[64] = outputHeight - y.
                    if (rotation == Rotation.ROTATION_270) {
                        // mirrored landmark order for the flipped image
                        if (j < 33) {
                            index = 32 - j;
                        } else if (j < 43) {
                            index = 42 - j + 33;
                        } else if (j < 47) {
                            index = j;
                        } else if (j < 52) {
                            index = 51 - j + 47;
                        } else if (j < 56) {
                            index = 55 - j + 58;
                        } else if (j < 58) {
                            index = 57 - j + 62;
                        } else if (j < 62) {
                            index = 61 - j + 52;
                        } else if (j < 64) {
                            index = 63 - j + 56;
                        } else if (j < 72) {
                            index = 71 - j + 64;
                        } else if (j < 75) {
                            index = j + 3;
                        } else if (j < 78) {
                            index = j - 3;
                        } else if (j == 78) {
                            index = 79;
                        } else if (j == 79) {
                            index = 78;
                        } else if (j == 80) {
                            index = 81;
                        } else if (j == 81) {
                            index = 80;
                        } else if (j == 82) {
                            index = 83;
                        } else if (j == 83) {
                            index = 82;
                        } else if (j < 91) {
                            index = 90 - j + 84;
                        } else if (j < 96) {
                            index = 95 - j + 91;
                        } else if (j < 101) {
                            index = 100 - j + 96;
                        } else if (j < 104) {
                            index = 103 - j + 101;
                        } else if (j == 104) {
                            index = 105;
                        } else if (j == 105) {
                            index = 104;
                        }
                        index *= 2;
                        points[index] = outputHeight - point.y;
                        points[index + 1] = outputWidth - point.x;
                    } else if (rotation == Rotation.ROTATION_90) {
                        points[index++] = point.y;
                        points[index++] = outputWidth - point.x;
                    } else {
                        points[index++] = point.x;
                        points[index++] = point.y;
                    }
                }
            }
            int result = BeautyEngine.beautifyBitmap(bitmap, points, count, 106, 1, -1);
            if (result != 0) {
                Logger.e("GPUImageRenderer", "beautify error %d", result);
            }
        }
        return bitmap;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // A frame is accepted once at least (1000 / maxFps) * (frameCount + 1) ms have passed
        // since the first one. At 30 fps that is 33 ms per frame, so after 10 frames the next
        // needs 363 ms. While firstFrameTime is -1, the first frame always passes.
        if (System.currentTimeMillis() - firstFrameTime < (1000 / maxFps) * (frameCount + 1)) {
            // A dropped frame's buffer goes straight back to the camera so it can be filled again.
            camera.addCallbackBuffer(bytes);
            Logger.v("GPUImageRenderer", "too many frame from camera, drop it");
            return;
        }

        if (takingPicture) {
            Logger.i("GPUImageRenderer", "onPreviewFrame taking picture, freeze!!");
            camera.addCallbackBuffer(bytes);
            return;
        }

        if (TimeMonitor.firstCameraFrameTime == 0) {
            TimeMonitor.firstCameraFrameTime = System.currentTimeMillis();
        }
        if (-1 == firstFrameTime) {
            firstFrameTime = System.currentTimeMillis();
        }

        frameCount++;

        try {
            // The preview size is read again only when the camera instance changes; if reading the
            // parameters throws, the frame is dropped.
            if (this.camera != camera) {
                this.camera = camera;
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                this.previewSize = new Point(previewSize.width, previewSize.height);
            }
        } catch (Exception e) {
            return;
        }
        // The listener sees the raw preview array before it is copied and handed back to the
        // camera.
        if (previewListener != null) {
            previewListener.onPreviewData(bytes, previewSize.x, previewSize.y);
        }
        // A size change reallocates the RGBA buffer and queues deletion of the GL texture so the
        // next upload starts from -1. For example, 1280x720 needs 3,686,400 bytes.
        if (rgbaBuffer == null || rgbaBuffer.capacity() != previewSize.x * previewSize.y * 4) {
            rgbaBuffer = ByteBuffer.allocate(previewSize.x * previewSize.y * 4);
            postCommand(COMMAND_DELETE_TEXTURE, null, null);
        }

        if (yuvFrame == null || yuvFrame.capacity() != bytes.length) {
            yuvFrame = ByteBuffer.allocate(bytes.length).order(ByteOrder.nativeOrder());
            yuvBackBuffer = ByteBuffer.allocate(bytes.length).order(ByteOrder.nativeOrder());
        }
        if (CameraConfig.getInstance().isYuvConverterEnabled()) {
            // The converter is resized directly on this thread rather than through
            // COMMAND_RESET_CONVERTER_SIZE.
            if (yuvConverter.getWidth() != previewSize.x || yuvConverter.getHeight() != previewSize.y) {
                resetConverterSize(previewSize.x, previewSize.y);
            }
        }

        // writeSeq marks the copy as new, and notify wakes processBackBuffer if it is waiting for
        // a frame.
        synchronized (bufferLock) {
            writeSeq = frameCount;
            yuvFrame.position(0);
            yuvFrame.put(bytes);
            bufferLock.notify();
        }
        // The camera may refill the array as soon as it is returned, so the copy above has to come
        // first.
        camera.addCallbackBuffer(bytes);
        // The first accepted frame starts the processing thread and sends the first request; later
        // requests come from onDrawFrame. After setMaxFps resets frameCount, this branch only
        // re-sends the request.
        if (frameCount == 1) {
            if (handler == null) {
                handlerThread.start();
                handler = new RenderHandler(this, handlerThread.getLooper());
            }
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Runs on the processing thread. It takes the newest frame, converts it to RGBA, refreshes the
     * geometry when the frame size changes and hands the frame to the detector.
     */
    public void processBackBuffer() {
        synchronized (bufferLock) {
            if (yuvBackBuffer == null) return;

            // If no new frame has arrived it waits once on bufferLock; uninit sets released and
            // notifies, which ends the wait without converting.
            if (readSeq == writeSeq) {
                if (released) return;

                try {
                    bufferLock.wait();
                } catch (InterruptedException e) {
                    Logger.e("GPUImageRenderer", "bak buffer lock wait error %s", e.getMessage());
                }
            }
            if (released) return;
            readSeq = writeSeq;
            yuvBackBuffer.position(0);
            // The whole front array is copied while the lock is held, so conversion below can run
            // without blocking the camera thread.
            yuvBackBuffer.put(yuvFrame.array());
        }

        boolean jniSuccess = false;
        // Native conversion V2 is tried first; any throwable turns it off for the rest of the
        // process and falls back to the older native call or the converter.
        if (JniEntryV2.enabled) {
            try {
                JniEntryV2.YUVtoRGBA(yuvBackBuffer.array(), previewSize.x, previewSize.y, rgbaBuffer.array());
                jniSuccess = true;
            } catch (Throwable t) {
                JniEntryV2.enabled = false;
            }
        }

        if (!jniSuccess) {
            if (!CameraConfig.getInstance().isYuvConverterEnabled()) {
                JniEntry.YUVtoRBGA(yuvBackBuffer.array(), previewSize.x, previewSize.y, rgbaBuffer.array());
            } else {
                yuvConverter.convert(yuvBackBuffer.array(), rgbaBuffer.array());
            }
        }
        // A new frame size changes the geometry and invalidates the detector's tracking, so both
        // are refreshed.
        if (frameWidth != previewSize.x || frameHeight != previewSize.y) {
            frameWidth = previewSize.x;
            frameHeight = previewSize.y;
            updateVertexCoords();
            synchronized (detectorLock) {
                if (faceDetector != null) {
                    faceDetector.reset();
                }
            }
        }


        boolean sigReqRender = false;
        synchronized (detectorLock) {
            if (faceDetector != null && directionDetector != null) {
                // If postFrame accepts the frame, the redraw is left to onDetectFinished; if it
                // refuses the frame, or there is no detector or direction detector, a render is
                // requested here.
                sigReqRender = !faceDetector.postFrame(previewSize.x, previewSize.y,
                        rotation, flipVertical, rgbaBuffer.array(), useDetectedDirection && !handDetected ? directionDetector.getDetectedDirection() : directionDetector.getDirection());
            } else {
                sigReqRender = true;
            }

            if (sigReqRender && glSurfaceView != null) {
                glSurfaceView.requestRender();
            }
        }

    }

    /**
     * Calls setupSurfaceTexture directly on the calling thread, which needs a current GL context
     * for the texture that method creates.
     */
    public void startPreview(byte[] yuvBuf) {
        setupSurfaceTexture(yuvBuf);
    }

    /**
     * Applied when the next onDrawFrame drains the queue, as are the overlay and texture-deletion
     * posts below.
     */
    public void postMainFilter(GPUImageBaseFilter filter) {
        postCommand(COMMAND_MAIN_FILTER, filter, null);
    }

    public void postOverlayFilter(GPUImageBaseFilter filter) {
        postCommand(COMMAND_OVERLAY_FILTER, filter, null);
    }

    public void postDeleteTexture() {
        postCommand(COMMAND_DELETE_TEXTURE, null, null);
    }

    /**
     * Replaces the RGBA buffer with a zeroed one of the same capacity and drops the detector's
     * stored results.
     */
    public void resetBuffers() {
        if (rgbaBuffer != null) {
            rgbaBuffer = ByteBuffer.allocate(rgbaBuffer.capacity());
        }
        synchronized (detectorLock) {
            if (faceDetector != null) {
                faceDetector.clearResults();
            }
        }
    }

    /**
     * Runs on the GL thread after the next frame is drawn; it does not request that frame itself.
     */
    public void postRunnable(Runnable runnable) {
        postDeferredCommand(COMMAND_RUN_DEFERRED_RUNNABLE, runnable, null);
    }

    /**
     * Takes effect the next time updateVertexCoords runs.
     */
    public void setScaleType(DisplayScale.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
    }

    /**
     * Synchronized because the GL thread, the processing thread and the setters all call it. It
     * fits the frame to the view and fills vertexBuffer, textureBuffer and the output size.
     * Example: a 1080x1920 view at ROTATION_90 is treated as 1920x1080, and a 640x480 frame gets
     * scale max(3.0, 2.25) = 3.0.
     */
    private synchronized void updateVertexCoords() {
        float imageWidth = viewWidth;
        float imageHeight = viewHeight;
        // At 90 or 270 degrees the frame is rotated, so the view sides are swapped before they are
        // compared with the frame.
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            imageWidth = viewHeight;
            imageHeight = viewWidth;
        }
        // The larger of the two scales makes the frame cover the view, so one ratio is 1 and the
        // other is at least 1.
        float scale = Math.max(imageWidth / (float) frameWidth,
                imageHeight / (float) frameHeight);
        int width = Math.round(((float) frameWidth) * scale);
        int height = Math.round(((float) frameHeight) * scale);

        float widthRatio = width / imageWidth;
        float heightRatio = height / imageHeight;

        float[] vertices = CUBE_VERTICES;
        float[] textureCoords = TextureCoordUtil.getTextureCoords(rotation, flipHorizontal, flipVertical);

        if (scaleType == DisplayScale.ScaleType.CENTER_CROP) {
            // Crops the texture by the part that overflows. With heightRatio 1440/1080 = 1.333, dh
            // = 0.25, so the coordinates 0 and 1 become 0.125 and 0.875.
            float dw = 1 - (1.0f / widthRatio);
            float dh = 1 - (1.0f / heightRatio);
            textureCoords = new float[]{
                    flipCoord(textureCoords[0], dw / 2), flipCoord(textureCoords[1], dh / 2),
                    flipCoord(textureCoords[2], dw / 2), flipCoord(textureCoords[3], dh / 2),
                    flipCoord(textureCoords[4], dw / 2), flipCoord(textureCoords[5], dh / 2),
                    flipCoord(textureCoords[6], dw / 2), flipCoord(textureCoords[7], dh / 2),
            };
        } else {
            // Fit mode keeps the full texture and shrinks the quad instead, dividing the x
            // components by heightRatio and the y components by widthRatio.
            vertices = new float[]{
                    CUBE_VERTICES[0] / heightRatio, CUBE_VERTICES[1] / widthRatio,
                    CUBE_VERTICES[2] / heightRatio, CUBE_VERTICES[3] / widthRatio,
                    CUBE_VERTICES[4] / heightRatio, CUBE_VERTICES[5] / widthRatio,
                    CUBE_VERTICES[6] / heightRatio, CUBE_VERTICES[7] / widthRatio,
            };
        }
        vertexBuffer.clear();
        vertexBuffer.put(vertices).position(0);
        textureBuffer.clear();
        textureBuffer.put(textureCoords).position(0);

        // Frame sides expressed in the view's orientation. Example: at ROTATION_90 a 1280x720
        // frame in a 1080x2160 view gives 2160/1080 = 2 > 1.778, so the output is 1215x2160 and
        // covers the view.
        float fromWidth = frameHeight, fromHeight = frameWidth;
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            fromWidth = frameWidth;
            fromHeight = frameHeight;
        }
        if (viewHeight * 1.0f / viewWidth > fromWidth * 1.0f / fromHeight) {
            outputHeight = viewHeight;
            outputWidth = (int) (fromHeight * 1.0f * outputHeight / fromWidth);
        } else {
            outputWidth = viewWidth;
            outputHeight = (int) (fromWidth * 1.0f * outputWidth / fromHeight);
        }
    }

    /**
     * Rebuilds a coordinate from its edge: any nonzero value becomes 1 - ratio and zero becomes
     * ratio, so the input coordinates are expected to be 0 or 1.
     */
    private float flipCoord(float v, float ratio) {
        if (v != 0) {
            return 1 - ratio;
        }
        return ratio;
    }

    /**
     * Sets inputTexture to -1 so the next upload is passed -1, then applies the rotation and flips
     * through setFlip.
     */
    public void setRotationCamera(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        Logger.i("GPUImageRenderer", "setRotationCamera rotation: %s, flipHorizontal: %s, flipVertical: %s", rotation.getDegrees(), flipHorizontal, flipVertical);
        inputTexture = -1;
        setFlip(rotation, flipVertical, flipHorizontal);
    }

    /**
     * Restarts the throttling baseline and the frame sequence, so the processing thread sees no
     * pending frame until the next accepted one.
     */
    public void setMaxFps(int value) {
        maxFps = value;
        firstFrameTime = -1;
        frameCount = writeSeq = readSeq = 0;
    }

    /**
     * Recomputes the coordinate buffers on the caller's thread right away.
     */
    public void setRotation(final Rotation rotation) {
        this.rotation = rotation;
        updateVertexCoords();
    }

    public void setFlip(final Rotation rotation, final boolean flipHorizontal, final boolean flipVertical) {
        this.flipHorizontal = flipHorizontal;
        this.flipVertical = flipVertical;
        setRotation(rotation);
    }

    public Rotation getRotation() {
        return rotation;
    }

    /**
     * The recorder must not be null. The GL resources it needs are built later, on the GL thread,
     * by COMMAND_INIT_RENDER_RESOURCES.
     */
    public void startRecord(Recorder recorder) {
        synchronized (recorderLock) {
            this.recorder = recorder;
            this.recorder.start();

            postCommand(COMMAND_INIT_RENDER_RESOURCES, null, null);
        }
    }

    /**
     * The recorder is stopped and cleared under recorderLock so the locked check in onDrawFrame
     * sees null; the teardown command is queued even when no recorder was set.
     */
    public void stopRecord() {
        synchronized (recorderLock) {
            if (recorder != null) {
                recorder.stop();
                recorder = null;
            }

            postCommand(COMMAND_TEAR_DOWN_RENDER_RESOURCES, null, null);
        }
    }

    public File getRecordFile() {
        File recordFile;
        synchronized (recorderLock) {
            recordFile = recorder == null ? null : recorder.getOutputFile();
        }
        return recordFile;
    }

    /**
     * Commands wait for the next onDrawFrame, and no render is requested here.
     */
    void postCommand(int command, Object payload, Object extra) {
        RenderCommand renderCommand = messagePool.obtain();
        renderCommand.command = command;
        renderCommand.payload = payload;
        renderCommand.extra = extra;
        synchronized (commandQueue) {
            commandQueue.add(renderCommand);
        }
    }

    /**
     * Deferred commands run after the next frame has been drawn.
     */
    void postDeferredCommand(int command, Object payload, Object extra) {
        RenderCommand renderCommand = messagePool.obtain();
        renderCommand.command = command;
        renderCommand.payload = payload;
        renderCommand.extra = extra;
        synchronized (deferredQueue) {
            deferredQueue.add(renderCommand);
        }
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getCaptureWidth() {
        return captureWidth;
    }

    public int getCaptureHeight() {
        return captureHeight;
    }

    /**
     * released is set first so processBackBuffer stops converting. Recording stops, the hook runs
     * and the main filter is destroyed on the caller's thread. Pending messages are removed and
     * any waiting processing thread is woken before message 2 quits its looper.
     */
    public void uninit() {
        released = true;
        Logger.i("GPUImageRenderer", "stop record by unInit");
        stopRecord();
        onUninitHook();
        if (mainFilter != null) {
            mainFilter.destroy();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            synchronized (bufferLock) {
                bufferLock.notify();
            }
            handler.sendEmptyMessage(2);
            handler = null;
        }

    }

    public void setPreviewListener(FrameCallback l) {
        previewListener = l;
    }

    /**
     * Runs each command in FIFO order and returns it to the pool afterwards. An exception from a
     * command propagates to the caller without recycling that command.
     */
    void processCommands(Queue<RenderCommand> commands) {
        while (!commands.isEmpty()) {
            RenderCommand cmd = commands.poll();
            switch (cmd.command) {
                case COMMAND_PREVIEW_BYTES:
                    onPreviewBytes((byte[]) cmd.payload, (Camera) cmd.extra);
                    break;
                case COMMAND_SETUP_SURFACETEXTURE:
                    setupSurfaceTexture((byte[]) cmd.extra);
                    break;
                case COMMAND_MAIN_FILTER:
                    setMainFilter((GpuFilter) cmd.payload);
                    break;
                case COMMAND_DELETE_TEXTURE:
                    deleteInputTexture();
                    break;
                case COMMAND_BITMAP:
                    uploadBitmap((Bitmap) cmd.payload, (Boolean) cmd.extra);
                    break;
                case COMMAND_RUN_RUNNABLE:
                    ((Runnable) cmd.payload).run();
                    break;
                case COMMAND_RUN_DEFERRED_RUNNABLE:
                    ((Runnable) cmd.payload).run();
                    break;
                case COMMAND_RESET_CONVERTER_SIZE:
                    resetConverterSize((Integer) cmd.payload, (Integer) cmd.extra);
                    break;
                case COMMAND_INIT_RENDER_RESOURCES:
                    initRenderResources();
                    break;
                case COMMAND_TEAR_DOWN_RENDER_RESOURCES:
                    releaseRenderResources();
                    break;
                case COMMAND_OVERLAY_FILTER:
                    setOverlayFilter((GPUImageBaseFilter) cmd.payload);
                    break;
                case COMMAND_TAKE_PICTURE_TASK:
                    runPictureTask((TakePictureTask) cmd.payload);
                    break;
                case COMMAND_RUN_TWO_RUNNABLES:
                    ((Runnable) cmd.payload).run();
                    ((Runnable) cmd.extra).run();
                    break;
                default:
                    throw new RuntimeException("can't find command");
            }

            messagePool.recycle(cmd);
        }
    }

    /**
     * Runs on the GL thread. It discards any old offscreen target and, while a recorder is set,
     * builds a new target and overlay at the view size.
     */
    void initRenderResources() {
        if (offscreenTarget != null) {
            offscreenTarget.destroy();
            offscreenTarget = null;
        }

        if (recorder != null) {
            recorder.onSizeChanged(viewWidth, viewHeight);

            offscreenTarget = new OffscreenTarget();
            offscreenTarget.setSize(viewWidth, viewHeight);
            overlayFilter = new GPUImageBaseFilter();
            overlayFilter.init();
            overlayFilter.onOutputSizeChanged(viewWidth, viewHeight);

            if (recorder != null) {
                recorder.onSessionEnd();
            }
        }
    }

    /**
     * Runs on the GL thread after stopRecord and frees the recording-only GL objects.
     */
    void releaseRenderResources() {
        if (offscreenTarget != null) {
            offscreenTarget.destroy();
            offscreenTarget = null;
        }
        if (overlayFilter != null) {
            overlayFilter.destroy();
            overlayFilter.destroy();
            overlayFilter = null;
        }
    }

    void runPictureTask(TakePictureTask task) {
        task.run();
    }

    void resetConverterSize(int width, int height) {
        if (yuvConverter != null) {
            yuvConverter.reset(width, height);
        }
    }

    /**
     * Deletes the texture and sets the id to -1, so the next upload receives -1.
     */
    void deleteInputTexture() {
        if (inputTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{inputTexture}, 0);
            inputTexture = -1;
        }
    }

    void onPreviewBytes(byte[] bytes, Camera camera) {
    }

    /**
     * The camera must be open. A device flag chooses between an external OES texture and a plain
     * generated texture for the camera's SurfaceTexture. The preview is then started with this
     * instance as callback, and system face detection is added when an account setting and the
     * device allow it. If parameters are unavailable, the texture is still created but the preview
     * is not started.
     */
    void setupSurfaceTexture(byte[] yuvBuf) {
        if (!CameraManager.getInstance().isCameraOpened()) {
            Logger.e("GPUImageRenderer", "setUpSurfaceTexture, camera is not open");
            return;
        }
        int supportFaceDetect = AppContext.getInstance().getAccount().getSettings().getInt(163, 0);

        if (ServerDeviceInfo.cameraInfo.shouldUpdateImageBeforeTakePicture) {
            int textureId = TextureUtils.createOesTexture();
            cameraTexture = new SurfaceTexture(textureId);
        } else {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            cameraTexture = new SurfaceTexture(textures[0]);
        }


        try {
            Camera.Parameters parameters = CameraManager.getInstance().getParameters();
            if (parameters == null) {
                Logger.e("GPUImageRenderer", "setUpSurfaceTexture, get parameters is null ");
                return;
            }
            Camera.Size picSize = parameters.getPictureSize();
            pictureSize = new Point(picSize.width, picSize.height);
            TimeMonitor.startPreviewTime = System.currentTimeMillis();
            CameraManager.getInstance().startPreview(yuvBuf, cameraTexture, this);
            if (supportFaceDetect == 1 && !ServerDeviceInfo.cameraInfo.unuseSysFaceDetector) {
                CameraManager.getInstance().startFaceDetection();
            }
        } catch (Exception e) {
            Logger.e("GPUImageRenderer", "setup camera failed, " + e.getMessage());
        }
    }

    /**
     * The new filter must be non-null. It is initialized and sized to the current view on the GL
     * thread, and the old one is destroyed first only if it was initialized.
     */
    void setOverlayFilter(GPUImageBaseFilter filter) {
        if (overlayFilter != null && overlayFilter.isInitialized()) {
            overlayFilter.destroy();
            overlayFilter.destroy();
        }
        overlayFilter = filter;
        overlayFilter.init();
        overlayFilter.onOutputSizeChanged(viewWidth, viewHeight);
    }

    /**
     * The new filter must be non-null. Its program is made current and it is sized to the view
     * right away.
     */
    void setMainFilter(GpuFilter filter) {
        GpuFilter oldFilter = mainFilter;
        mainFilter = filter;
        if (oldFilter != null) {
            oldFilter.destroy();
            oldFilter.destroy();
        }
        mainFilter.init();
        GLES20.glUseProgram(mainFilter.getProgram());
        mainFilter.onOutputSizeChanged(viewWidth, viewHeight);
    }

    /**
     * An odd-width bitmap is copied onto a transparent ARGB_8888 canvas one pixel wider, so
     * 1081x1920 becomes 1082x1920. frameWidth still takes the original width, and the temporary
     * copy is recycled after upload.
     */
    void uploadBitmap(Bitmap bitmap, boolean recycle) {
        Bitmap oddWidthBitmap = null;
        if (bitmap.getWidth() % 2 == 1) {
            oddWidthBitmap = Bitmap.createBitmap(
                    bitmap.getWidth() + 1,
                    bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(oddWidthBitmap);
            canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        inputTexture = GlUtils.loadBitmapTexture(oddWidthBitmap != null ? oddWidthBitmap : bitmap,
                inputTexture, recycle);

        if (oddWidthBitmap != null) {
            oddWidthBitmap.recycle();
        }

        frameWidth = bitmap.getWidth();
        frameHeight = bitmap.getHeight();
        updateVertexCoords();
    }

    /**
     * GL objects must be destroyed on the GL thread, so this work is queued there. Setting
     * mainFilter to null makes onDrawFrame fall back to a pass-through filter, while audio is
     * turned off immediately on the caller's thread.
     */
    public void destroyFilters() {
        Logger.i("GPUImageRenderer", "destroyFilters %b", glSurfaceView != null);
        if (glSurfaceView != null) {
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Logger.i("GPUImageRenderer", "destroyFilters real %b", mainFilter != null);
                    if (mainFilter != null) {
                        mainFilter.destroy();
                        mainFilter.destroy();
                        mainFilter = null;
                    }
                }
            });
        }
        setAudioEnabled(false);
    }

    public PcmAudioSource getAudioFetcher() {
        return audioFetcher;
    }

    /**
     * Enabling creates a 16 kHz PCM source that feeds writeData, and disabling releases it. A
     * failure while starting is logged and leaves audioEnabled set.
     */
    public void setAudioEnabled(boolean flag) {
        synchronized (audioLock) {
            audioEnabled = flag;

            if (!audioEnabled) {
                if (audioFetcher != null) {
                    audioFetcher.release();
                    audioFetcher = null;
                }
            } else {
                if (audioFetcher == null) {
                    try {
                        audioFetcher = new PcmAudioSource(16000, 3);
                        audioFetcher.addWriter(this);
                        audioFetcher.start();
                    } catch (Exception e) {
                        Logger.e("GPUImageRenderer", "init audio fetcher error %s", e.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Drained at the end of each onDrawFrame, after drawing.
     */
    final Queue<RenderCommand> deferredQueue;

    /**
     * Called on the GL thread on every drawn frame: onFaceUpdated when a face is present and
     * onNoFace otherwise.
     */
    public interface FaceListener {
        void onFaceUpdated(Rect rect, PointF[] points);

        void onNoFace();
    }

    /**
     * Called on the camera thread with the raw preview array, which is returned to the camera
     * straight afterwards, so a listener that keeps the data must copy it.
     */
    public interface FrameCallback {
        void onPreviewData(byte[] data, int width, int height);
    }

    /**
     * Runs on the GL thread from the deferred queue. It renders and reads the picture, releases
     * the waiter, resumes the filter and restarts the camera preview if taking the picture stopped
     * it.
     */
    private class TakePictureTask implements Runnable {

        private Camera previewCamera;
        private Bitmap mBitmap;

        public TakePictureTask(Camera previewCamera, Bitmap bitmap) {
            this.previewCamera = previewCamera;
            this.mBitmap = bitmap;
        }

        @Override
        public void run() {
            long startTime = SystemClock.elapsedRealtime();

            renderPicture(mBitmap);
            // The latch is released as soon as pictureData is set, before the preview is
            // restarted.
            pictureLatch.countDown();
            mainFilter.onResume();
            takingPicture = false;


            if (previewCamera != null) {
                try {
                    // Reflectively calls the camera's declared previewEnabled method; any failure
                    // is logged and the preview is left as it is.
                    Method method = previewCamera.getClass().getDeclaredMethod("previewEnabled");
                    method.setAccessible(true);
                    boolean previewing = (Boolean) method.invoke(previewCamera);
                    Logger.d("GPUImageRenderer", "TakePictureRendererTask previewing: " + previewing);

                    if (!previewing) {
                        previewCamera.startPreview();
                    }
                } catch (Exception e) {
                    Logger.e("GPUImageRenderer", "TakePictureRendererTask checkAndStartPreview error", e);
                }
            }
            glSurfaceView.requestRender();
            Logger.i("GPUImageRenderer", "doTakePictureProcess cost: " + (SystemClock.elapsedRealtime() - startTime) + ", highQ: " + highQuality);
        }
    }

    /**
     * Pooled command: payload and extra carry the arguments that processCommands casts according
     * to the command code.
     */
    static class RenderCommand {
        int command;
        Object payload;
        Object extra;
    }

    /**
     * Runs on the processing thread and holds the controller through a weak reference, so queued
     * messages do not keep it alive. Message 1 converts the next frame and message 2 quits the
     * looper.
     */
    static class RenderHandler extends Handler {

        WeakReference<CameraController> rendererRef;

        public RenderHandler(CameraController renderer, Looper looper) {
            super(looper);
            rendererRef = new WeakReference<>(renderer);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (rendererRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    rendererRef.get().processBackBuffer();
                    break;
                case 2:
                    getLooper().quit();
                    break;
                default:
                    break;
            }
        }
    }
}
