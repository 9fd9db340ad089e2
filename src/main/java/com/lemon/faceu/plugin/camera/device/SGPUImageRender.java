/*
 * Runs a camera preview through the GL thread. pushFrame copies preview bytes into a small bounded
 * queue, and a command posted to the GL thread converts the oldest frame to RGBA and offers it to
 * the face detector; onDetectFinished, or a refused post, then asks for a render. onDrawFrame
 * uploads that frame to a texture, recomputes the crop when size or rotation change, draws through
 * an optional custom filter into a ping-pong framebuffer and then the default filter to the
 * screen, and finally runs queued tasks such as bitmap capture. All GL work goes through
 * postCommand and queueEvent, so attachView must run first; frameQueue is guarded by this object's
 * monitor and the engine by lock. Only one frame is in flight, and the next is pulled when the
 * current one is drawn.
 */
package com.lemon.faceu.plugin.camera.device;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.lemon.faceu.common.pool.ByteBufferPool;
import com.lemon.faceu.common.device.DevicePerformance;
import com.lemon.faceu.common.upgrade.YuvToRgbConverter;
import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.detector.IFaceDetector;
import com.lemon.faceu.openglfilter.detector.SegImage;
import com.lemon.faceu.openglfilter.face.FaceData;
import com.lemon.faceu.openglfilter.face.FaceModel;
import com.lemon.faceu.openglfilter.detector.HandInfo;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.base.GpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.plugin.camera.device.CameraManager;
import com.lemon.faceu.plugin.camera.CameraConfig;
import com.lemon.faceu.sdk.utils.JniEntry;
import com.lemon.faceu.sdk.utils.StringUtils;
import face.detect.SenseTimeDetector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SGPUImageRender implements GLSurfaceView.Renderer, IFaceDetector.Listener, PreviewRenderer, CameraRenderer {

    /**
     * Holds one frame: data is a pool buffer with the raw preview bytes while queued, and after
     * uploadFrame it is the shared RGBA buffer.
     */
    private static class FrameData {
        public ByteBuffer data;
        public int width;
        public int height;
    }

    GLSurfaceView glView;
    /**
     * Counts ping-pong pairs handed out; nextPingPong takes it modulo the pair count, so
     * successive draws alternate between the two pairs.
     */
    private int pingPongIndex;
    /**
     * Each pair is (framebuffer id, texture id), sized to the view; null until the first draw and
     * again after releaseResources.
     */
    private Pair<Integer, Integer>[] pingPongBuffers;
    /**
     * Shared RGBA output of convertFrame; it only grows, and pendingFrame.data points at it
     * between upload and draw.
     */
    ByteBuffer yuvBuffer;
    int viewWidth = 0, viewHeight = 0;
    /**
     * Size of the last drawn frame; onSurfaceChanged zeroes inputWidth so the next frame
     * recomputes the layout.
     */
    int inputWidth, inputHeight;
    Rotation lastRotation;
    /**
     * Size the camera image would have when scaled to cover the view, set by computeLayout and
     * passed to the detector when face data is filled; -1 until the first layout.
     */
    int renderHeight = -1, renderWidth = -1;
    /**
     * Result flags from the last detection, handed to drawFrame; zeroed when new tags are applied
     * and at the start of each detection callback.
     */
    int detectFlags;

    /**
     * Guards engine, which caller threads, the detector callback and the GL thread all read.
     */
    final Object lock = new Object();
    /**
     * Set once the GL surface exists; captureBitmap refuses to run before that.
     */
    boolean surfaceReady;
    YuvToRgbConverter yuvConverter;
    IFaceDetector engine;

    //texture
    int inputTexture = -1;
    /**
     * Second pass, which always draws to the screen.
     */
    GPUImageBaseFilter defaultFilter = new GPUImageBaseFilter();
    /**
     * Pool of preview-sized byte buffers; pushFrame takes from it and uploadFrame returns each
     * buffer once converted.
     */
    ByteBufferPool bufferPool = new ByteBufferPool(5);

    //顶点坐标
    FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(DebugConfig.cubeVertices.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    //纹理坐标
    FloatBuffer flippedTexCoords;
    /**
     * Crop-and-rotation coordinates for the first pass, rewritten by computeLayout.
     */
    FloatBuffer texCoords;
    Rotation rotation;
    GpuFilter customFilter;
    /**
     * Raw frames waiting for the GL thread, oldest first; guarded by synchronized(this) and capped
     * at five by pushFrame.
     */
    List<FrameData> frameQueue;

    Rect faceRect;
    /**
     * Filled in place by the detector; its face and hand arrays are preallocated with five entries
     * each.
     */
    FaceData faceResult;
    FaceData prevFaceResult;
    /**
     * The converted frame waiting to be drawn; non-null means a frame is in flight and uploadFrame
     * will not pull another. Touched only on the GL thread.
     */
    FrameData pendingFrame;
    /**
     * Work to run on the GL thread right after a frame is drawn; a concurrent queue because
     * captureBitmap adds from any thread.
     */
    Queue<Runnable> pendingTasks;

    public SGPUImageRender() {
        this(Rotation.NORMAL);
    }

    /**
     * Builds the direct, native-order float buffers GL reads vertex and texture data from, and
     * preallocates the detection results so callbacks fill them without allocating.
     */
    public SGPUImageRender(Rotation rotation) {

        //顶点坐标
        vertexBuffer.put(DebugConfig.cubeVertices).position(0);

        //纹理坐标
        float[] flipCoords = TextureCoordUtil.getTextureCoords(Rotation.NORMAL, false, true);
        this.rotation = rotation;
        // Second-pass coordinates: NORMAL rotation with the last flag set, unlike texCoords below,
        // which follow the given rotation.
        flippedTexCoords = ByteBuffer.allocateDirect(flipCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTexCoords.put(flipCoords).position(0);

        float[] texCoordArr = TextureCoordUtil.getTextureCoords(this.rotation, false, false);
        texCoords = ByteBuffer.allocateDirect(texCoordArr.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoords.put(texCoordArr).position(0);

        customFilter = null;
        frameQueue = new ArrayList<>();
        faceRect = new Rect();
        faceResult = new FaceData();
        faceResult.segImage = new SegImage();
        faceResult.faces = new FaceModel[5];
        for (int i = 0; i < faceResult.faces.length; i++) {
            faceResult.faces[i] = new FaceModel();
        }
        faceResult.handInfos = new HandInfo[5];
        for (int i = 0; i < 5; i++) {
            faceResult.handInfos[i] = new HandInfo();
        }

        prevFaceResult = new FaceData();
        prevFaceResult.segImage = new SegImage();
        prevFaceResult.faces = new FaceModel[5];
        for (int i = 0; i < prevFaceResult.faces.length; i++) {
            prevFaceResult.faces[i] = new FaceModel();
        }
        // The converter is created only when enabled here; convertFrame checks the same flag
        // before using it.
        if (CameraConfig.getInstance().isYuvConverterEnabled()) {
            yuvConverter = new YuvToRgbConverter(CameraConfig.getInstance().getRenderScript());
        }
        pendingTasks = new ConcurrentLinkedQueue<>();
    }

    @Override
    public io.reactivex.Observable<Bitmap> captureBitmap() {
        // defer makes the surface and size checks run at subscription time rather than when
        // captureBitmap is called.
        return io.reactivex.Observable.defer(new Callable<io.reactivex.ObservableSource<? extends Bitmap>>() {
            @Override
            public io.reactivex.ObservableSource<? extends Bitmap> call() throws Exception {
                // An AsyncSubject emits only its last value on completion, so subscribers get
                // exactly one bitmap or the error.
                final io.reactivex.subjects.AsyncSubject<Bitmap> emitter = io.reactivex.subjects.AsyncSubject.create();

                if (glView == null || !surfaceReady) {
                    Log.i("SGPUImageRender", "surface not create, can't capture");
                    emitter.onError(new IllegalStateException("no good surface!!"));
                } else {

                    if (viewWidth <= 0 || viewHeight <= 0) {
                        Log.w("SGPUImageRender", "width or height is zero!");
                        emitter.onError(new IllegalStateException("width or height is zero!!"));
                        return emitter;
                    }

                    // The read runs on the GL thread after the next drawn frame, so the pixels are
                    // that frame's; nothing is emitted until a frame is drawn.
                    pendingTasks.add(new Runnable() {
                        @Override
                        public void run() {

                            // Size is read when the task runs, so it matches the surface at that
                            // moment.
                            int[] mPixelsData = new int[viewHeight * viewWidth];
                            IntBuffer mPixelsBuffer = IntBuffer.allocate(viewHeight * viewWidth);
                            GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixelsBuffer);

                            int[] originalData = mPixelsBuffer.array();

                            // flip vertically: GL rows start at the bottom
                            for (int i = 0; i < viewHeight; i++) {
                                for (int j = 0; j < viewWidth; j++) {
                                    // Row i goes to row viewHeight - i - 1; with a height of 1920,
                                    // row 0 lands at row 1919.
                                    mPixelsData[(viewHeight - i - 1) * viewWidth + j] =
                                            originalData[i * viewWidth + j];
                                }
                            }
                            Bitmap mBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                            // The RGBA bytes read by GL are copied into the ARGB_8888 bitmap as
                            // they are, with no per-pixel reordering.
                            mBitmap.copyPixelsFromBuffer(IntBuffer.wrap(mPixelsData));
                            emitter.onNext(mBitmap);
                            emitter.onComplete();
                        }
                    });
                }
                return emitter;
            }
        });
    }

    @Override
    public void registerListener() {
        // Binds to the detector singleton only once; later calls keep the existing engine.
        synchronized (lock) {
            if (engine == null) {
                engine = SenseTimeDetector.getInstance();
                engine.setListener(this);
            }
        }
    }

    @Override
    public void reattachListener() {
        synchronized (lock) {
            if (engine != null) {
                engine.setListener(this);
            }
        }
    }

    @Override
    public void releaseEngine() {
        synchronized (lock) {
            engine = null;
            // With no engine a frame parked for detection would never be drawn, so command 5 draws
            // the pending frame or pulls the next one.
            postCommand(5, null);
        }
    }

    @Override
    public void setDisplayMode(int mode) {
        synchronized (lock) {
            if (engine != null) {
                // The mode is passed straight through as the detector's maximum face count.
                engine.setMaxFaceCount(mode);
            }
        }
    }

    @Override
    public void applyDetectTags(String detectTags) {
        synchronized (lock) {
            if (engine != null) {
                // Clearing flags and results first keeps stale detections from being drawn under
                // the new configuration.
                detectFlags = 0;
                faceResult.reset();
                // 61 is the base feature mask; each gesture name found in the tags ORs in its bit,
                // so "hand_palm" alone gives 61 | 4096 = 4157.
                int features = 61;
                boolean seg_background = false;
                boolean seg_hair = false;
                boolean corners = false;

                // Tags are matched by substring; an empty or null string keeps the base mask and
                // turns off both segmentation options and corners.
                if (!StringUtils.isEmpty(detectTags)) {
                    seg_background = detectTags.contains("seg_background");
                    seg_hair = detectTags.contains("seg_hair");
                    corners = detectTags.contains("corners");
                    SparseArray<String> handGestures = new SparseArray<>();
                    handGestures.put(4096, "hand_palm");
                    handGestures.put(2048, "hand_good");
                    handGestures.put(16384, "hand_love");
                    handGestures.put(32768, "hand_holdup");
                    handGestures.put(131072, "hand_congratulate");
                    handGestures.put(262144, "hand_fingerheart");
                    handGestures.put(16777216, "face_240_detect");
                    int gestureLen = handGestures.size();
                    for (int i = 0; i < gestureLen; i++) {
                        features = detectTags.contains(handGestures.valueAt(i)) ? features | handGestures.keyAt(i) : features;
                    }
                }
                engine.setDetectConfig(features, seg_background, seg_hair, corners);
            }
        }
    }

    public void setRotation(int rotation) {
        // Any value other than 90, 180 or 270 falls back to NORMAL; the change is applied on the
        // GL thread so it cannot land mid-draw.
        Rotation newRotation = Rotation.NORMAL;
        if (rotation == 90) {
            newRotation = Rotation.ROTATION_90;
        } else if (rotation == 180) {
            newRotation = Rotation.ROTATION_180;
        } else if (rotation == 270) {
            newRotation = Rotation.ROTATION_270;
        }
        postCommand(4, newRotation);
    }

    @Override
    public void setParameter(String key, String extra) {
        if (StringUtils.nullToEmpty(key).equals("key_image_rotation_degree")) {

            if (!StringUtils.isEmpty(extra)) {
                // A non-numeric extra makes Integer.valueOf throw NumberFormatException to the
                // caller.
                setRotation(Integer.valueOf(extra));
            }
        }
    }

    @Override
    public void attachView(GLSurfaceView surface) {
        glView = surface;
        // GLSurfaceView needs the client version before setRenderer and the render mode after it;
        // WHEN_DIRTY means frames are drawn only on requestRender.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(this);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void pushFrame(byte[] frame, int size, int width, int height) {
        try {
            ByteBuffer buffer = null;
            synchronized (this) {
                // When full, the third-oldest frame is dropped and its buffer reused, keeping the
                // two oldest queued and making room for the newest.
                if (frameQueue.size() >= 5) {
                    FrameData tmp = frameQueue.remove(2);
                    if (tmp != null) {
                        buffer = tmp.data;
                    }
                }
            }
            // A reused buffer smaller than this frame goes back to the pool and a large enough one
            // is taken instead.
            if (buffer == null || buffer.capacity() < size) {
                if (buffer != null) {
                    bufferPool.release(buffer);
                }
                buffer = bufferPool.acquire(size);
            }
            buffer.order(ByteOrder.nativeOrder()).position(0);
            buffer.put(frame, 0, size).position(0);
            FrameData data = new FrameData();
            data.data = buffer;
            data.width = width;
            data.height = height;
            boolean shouldRequest;
            synchronized (this) {
                frameQueue.add(data);
                // Only the first frame into an empty queue asks the GL thread for work; after that
                // each drawn frame pulls the next.
                shouldRequest = frameQueue.size() == 1;
            }
            if (shouldRequest) {
                requestFrame();
            }
        } catch (OutOfMemoryError e) {
            Log.e("SGPUImageRender", "oom when buffer:" + bufferPool.size());
            bufferPool.clear();
            System.gc();
        }
    }

    private void requestFrame() {
        postCommand(2, null);
    }

    @Override
    public void setFilter(final GpuFilter filter) {
        // The swap happens on the GL thread because the old filter's GL objects must be destroyed
        // there.
        postCommand(1, filter);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        surfaceReady = true;
        DevicePerformance.detectGpuFromGl(gl);
        reset();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        // Zeroing inputWidth forces onDrawFrame to recompute the layout against the new view size.
        inputWidth = 0;
        // reset also drops the ping-pong targets, which were sized to the old view; they are
        // recreated on the next draw.
        reset();
    }

    public void reset() {
        // Command 3 frees the texture, ping-pong targets and both filters and empties the queue;
        // drawFrame re-initialises a filter when isInitialized reports false.
        postCommand(3, null);
    }

    private ByteBuffer convertFrame(FrameData frameData) {

        // Output needs four bytes per pixel, so 1280x720 needs 3,686,400 bytes; the buffer is
        // reallocated only when too small.
        if (yuvBuffer == null || yuvBuffer.capacity() < frameData.width * 4 * frameData.height) {
            yuvBuffer = ByteBuffer.allocate(frameData.width * 4 * frameData.height)
                    .order(ByteOrder.nativeOrder());
        }
        yuvBuffer.clear();
        frameData.data.position(0);
        if (CameraConfig.getInstance().isYuvConverterEnabled()) {
            // The converter is resized only when the frame size changes.
            if (yuvConverter.getWidth() != frameData.width
                    || yuvConverter.getHeight() != frameData.height) {
                yuvConverter.reset(frameData.width, frameData.height);
            }
            // Both paths work on the backing arrays, so the input and output buffers must expose
            // accessible arrays.
            yuvConverter.convert(frameData.data.array(), yuvBuffer.array());
        } else {
            JniEntry.YUVtoRBGA(frameData.data.array(), frameData.width, frameData.height, yuvBuffer.array());
        }
        yuvBuffer.position(0);
        return yuvBuffer;
    }

    /**
     * Returns true only when an engine exists and accepts the frame; in that case drawing waits
     * for onDetectFinished.
     */
    private boolean processFrame(final FrameData frameData) {
        synchronized (lock) {
            if (engine != null) {
                frameData.data.position(0);
                // The detector receives the converted RGBA bytes together with the current
                // rotation.
                return engine.postFrame(frameData.width, frameData.height, rotation, false, frameData.data.array(), 1);
            }
        }
        return false;
    }

    //计算图片拉伸后裁剪的区域
    private void computeLayout() {
        // Swapping the view sides for 90 and 270 degrees compares the view with the input in the
        // input's own orientation.
        float viewWidth = SGPUImageRender.this.viewWidth;
        float viewHeight = SGPUImageRender.this.viewHeight;
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            viewWidth = SGPUImageRender.this.viewHeight;
            viewHeight = SGPUImageRender.this.viewWidth;
        }
        //fill model
        final float floatHRatio = viewWidth / inputWidth;
        final float floatWRatio = viewHeight / inputHeight;

        float realX, realY, ratio;
        int intX, intY;

        // Taking the larger ratio scales the input to cover the view, so one side overflows and is
        // cropped.
        ratio = Math.max(floatHRatio, floatWRatio);

        intX = Math.round(inputWidth * ratio);
        intY = Math.round(inputHeight * ratio);

        realX = intX / viewWidth;
        realY = intY / viewHeight;

        float zMin = 1.0F / realX;
        float zMax = 1.0F / realY;

        // These are the fractions cut from each edge. View 1080x1920, NORMAL, input 1280x720:
        // ratio is 1920/720 ≈ 2.667, intX = 3413, realX ≈ 3.160, so widthRatio ≈ (1 - 0.3164) / 2
        // ≈ 0.342 and heightRatio is 0.
        float widthRatio = 1.0F - zMin;
        float heightRatio = 1.0F - zMax;

        widthRatio /= 2.0F;
        heightRatio /= 2.0F;

        float[] CUBE = DebugConfig.cubeVertices;

        vertexBuffer.clear();
        vertexBuffer.put(CUBE).position(0);

        float[] coord = TextureCoordUtil.getTextureCoords(rotation, false, false);
        // Each coordinate of the rotated quad is 0 or 1; a 0 moves in by the crop and a 1 moves
        // back by it, so the example samples x from about 0.342 to 0.658. Even entries are x and
        // use widthRatio.
        float[] newCor = new float[]{
                (coord[0] == 0.0f) ? widthRatio : 1.0f - widthRatio,
                (coord[1] == 0.0f) ? heightRatio : 1.0f - heightRatio,
                (coord[2] == 0.0f) ? widthRatio : 1.0f - widthRatio,
                (coord[3] == 0.0f) ? heightRatio : 1.0f - heightRatio,
                (coord[4] == 0.0f) ? widthRatio : 1.0f - widthRatio,
                (coord[5] == 0.0f) ? heightRatio : 1.0f - heightRatio,
                (coord[6] == 0.0f) ? widthRatio : 1.0f - widthRatio,
                (coord[7] == 0.0f) ? heightRatio : 1.0f - heightRatio
        };

        texCoords.clear();
        texCoords.put(newCor).position(0);

        //fill view,计算实际展示的画面长宽尺寸
        float renderW = inputHeight;
        // renderW starts as the input height and renderH as the input width; 90 and 270 degrees
        // swap them back.
        float renderH = inputWidth;
        if (rotation == Rotation.ROTATION_270 || rotation == Rotation.ROTATION_90) {
            renderW = inputWidth;
            renderH = inputHeight;
        }
        // The relatively longer side is fixed to the view and the other scaled, so the result
        // covers the view. In the example renderW = 720, renderH = 1280, and 1920/1080 > 720/1280,
        // giving renderHeight 1920 and renderWidth 3413.
        if (SGPUImageRender.this.viewHeight * 1.0f / SGPUImageRender.this.viewWidth > renderW * 1.0f / renderH) {
            renderHeight = SGPUImageRender.this.viewHeight;
            renderWidth = (int) (renderH * 1.0f * renderHeight / renderW);
        } else {
            renderWidth = SGPUImageRender.this.viewWidth;
            renderHeight = (int) (renderW * 1.0f * renderWidth / renderH);
        }

    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Nothing is drawn until uploadFrame has parked a frame; a render requested without one
        // does nothing, and queued tasks keep waiting.
        if (pendingFrame != null) {
            // The texture id is passed back in so the same texture is reused for later frames.
            inputTexture = GlUtils.loadRgbaBufferTexture(pendingFrame.data.position(0), pendingFrame.width, pendingFrame.height, inputTexture);
            // The layout is recomputed only when the input size or the rotation differs from the
            // last drawn frame, or after the surface has changed size.
            if (inputWidth != pendingFrame.width || inputHeight != pendingFrame.height || (lastRotation != rotation)) {
                inputWidth = pendingFrame.width;
                inputHeight = pendingFrame.height;
                lastRotation = rotation;
                computeLayout();
            }

            // Clearing the frame before requestFrame lets the posted upload pull the next frame;
            // the RGBA data is already in the texture, so the shared buffer may be overwritten.
            pendingFrame = null;
            requestFrame();
            drawFrame(inputTexture, detectFlags, faceResult);

            // Tasks run after drawing so that captures read back the frame just rendered.
            while (!pendingTasks.isEmpty()) {
                Runnable runnable = pendingTasks.poll();
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }

    /**
     * Two passes: the custom filter, if set, renders the cropped texture with face data into a
     * ping-pong framebuffer, and the default filter then draws either that result or the camera
     * texture to the screen.
     */
    private void drawFrame(int texId, int ftr, FaceData fr) {
        if (texId == -1) {
            return;
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        int lastId = texId;
        // A pair is taken on every draw, even without a custom filter, so the index advances each
        // frame.
        final Pair<Integer, Integer> pingPong = nextPingPong();
        FloatBuffer texBuffer = texCoords;

        if (customFilter != null) {
            if (!customFilter.isInitialized()) {
                customFilter.init();
                GLES20.glUseProgram(customFilter.getProgram());
                // A new or re-created filter is initialised here because this is the GL thread and
                // the view size is known.
                customFilter.onOutputSizeChanged(viewWidth, viewHeight);
            }
            vertexBuffer.position(0);

            customFilter.process(fr, viewWidth, viewHeight);
            customFilter.draw(texId, pingPong.first, vertexBuffer, texBuffer);
            // The first pass already applied crop and rotation, so the second pass samples the
            // ping-pong texture with the fixed flippedTexCoords.
            lastId = pingPong.second;
            texBuffer = flippedTexCoords;
        }

        vertexBuffer.position(0);
        if (!defaultFilter.isInitialized()) {
            defaultFilter.init();
            GLES20.glUseProgram(defaultFilter.getProgram());
            defaultFilter.onOutputSizeChanged(viewWidth, viewHeight);
        }
        defaultFilter.draw(lastId, vertexBuffer, texBuffer);
    }

    @Override
    public void onDetectFinished(boolean isDetectSuc) {
        // The success flag is not consulted; flags stay 0 when the engine was released, and the
        // render still goes ahead.
        detectFlags = 0;
        synchronized (lock) {
            if (engine != null) {
                // Face data is mapped using the covering render size from computeLayout and the
                // view size.
                detectFlags = engine.fillFaceData(faceRect, faceResult, renderWidth, renderHeight, viewWidth, viewHeight);
            }
        }
        glView.requestRender();
    }

    /**
     * Uses the same monitor as pushFrame and uploadFrame.
     */
    public synchronized void clearFrameQueue() {
        frameQueue.clear();
    }

    /**
     * Every command runs on the GL thread in posting order; glView must be attached first.
     */
    private void postCommand(final int command, final Object o) {
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                runCommand(command, o);
            }
        });
    }

    /**
     * Commands: 1 set filter, 2 upload next frame, 3 release resources, 4 set rotation, 5 redraw
     * or pull; other values are ignored.
     */
    private void runCommand(int cmd, Object data) {
        switch (cmd) {
            case 2:
                uploadFrame();
                break;
            case 3:
                releaseResources();
                break;
            case 1:
                applyFilter((GpuFilter) data);
                break;
            case 4:
                applyRotation((Rotation) data);
                break;
            case 5:
                requestRedraw();
                break;
        }
    }

    /**
     * A null rotation is ignored; onDrawFrame notices a change by comparing with lastRotation.
     */
    private void applyRotation(Rotation r) {
        if (r != null) {
            this.rotation = r;
        }
    }

    /**
     * The previous filter's GL objects are freed before the new one is stored; the new one is
     * initialised lazily in drawFrame.
     */
    private void applyFilter(GpuFilter filter) {
        if (this.customFilter != null) {
            this.customFilter.onDestroy();
            this.customFilter.destroy();
        }
        this.customFilter = filter;
    }

    private void uploadFrame() {
        // One frame in flight: upload commands that arrive while a frame waits are no-ops.
        if (pendingFrame == null) {
            FrameData data = null;
            synchronized (this) {
                if (frameQueue.size() > 0) {
                    data = frameQueue.remove(0);
                }
            }
            if (data != null) {
                ByteBuffer rgba = convertFrame(data);
                // The raw buffer goes back to the pool as soon as it is converted, and the frame
                // now points at the shared RGBA buffer.
                bufferPool.release(data.data);
                data.data = rgba;
                pendingFrame = data;
                // Without an engine, or if it declines the frame, the frame is drawn at once
                // instead of waiting for detection.
                if (!processFrame(data)) {
                    glView.requestRender();
                }
            }
        }
    }

    private void requestRedraw() {
        if (pendingFrame == null) {
            requestFrame();
        } else {
            glView.requestRender();
        }
    }

    private void releaseResources() {
        // Setting inputTexture to -1 makes drawFrame skip drawing until a new frame is uploaded.
        if (inputTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{inputTexture}, 0);
            inputTexture = -1;
        }
        releasePingPong();
        if (customFilter != null) {
            customFilter.onDestroy();
            customFilter.destroy();
        }
        if (defaultFilter != null) {
            defaultFilter.onDestroy();
            defaultFilter.destroy();
        }
        clearFrameQueue();
        pendingFrame = null;
    }

    private void releasePingPong() {
        if (pingPongBuffers != null) {
            for (Pair<Integer, Integer> pingPong : pingPongBuffers) {
                GLES20.glDeleteTextures(1, new int[]{pingPong.second}, 0);
                GLES20.glDeleteFramebuffers(1, new int[]{pingPong.first}, 0);
            }
            pingPongBuffers = null;
        }
    }

    /**
     * Creates two framebuffers, each with a view-sized texture attached, replacing any existing
     * pair.
     */
    private void initPingPong() {
        releasePingPong();
        final int pingPongSize = 2;
        int[] textures = new int[pingPongSize];
        int[] buffers = new int[pingPongSize];
        GLES20.glGenFramebuffers(pingPongSize, buffers, 0);
        GLES20.glGenTextures(pingPongSize, textures, 0);
        GlUtils.attachTextureToFramebuffer(buffers[0], textures[0], viewWidth, viewHeight);
        GlUtils.attachTextureToFramebuffer(buffers[1], textures[1], viewWidth, viewHeight);
        pingPongBuffers = new Pair[2];
        pingPongBuffers[0] = new Pair<>(buffers[0], textures[0]);
        pingPongBuffers[1] = new Pair<>(buffers[1], textures[1]);
        pingPongIndex = 0;
    }

    private Pair<Integer, Integer> nextPingPong() {
        if (pingPongBuffers == null) {
            initPingPong();
        }
        // The post-increment alternates pairs: index 0 gives pair 0, index 1 pair 1, index 2 pair
        // 0 again.
        return pingPongBuffers[pingPongIndex++ % pingPongBuffers.length];
    }
}
