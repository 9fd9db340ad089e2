/*
 * Reads rendered textures back into CPU memory on a dedicated looper thread that owns its own EGL
 * context, which shares objects with the caller's context, and an offscreen surface.
 * startRecording starts that thread and blocks until its handler exists, then queues a start
 * message that builds the EGL surface, the pixel buffer objects and a pass-through filter; frame
 * requests posted after that call are queued behind it. A request's texture is drawn and its read
 * dispatched only once two newer requests are queued, and its pixels reach the listener on the
 * draw after that. Callers wait on a per-texture semaphore released when their texture has been
 * drawn, and stopRecording releases every semaphore, tears down GL state and joins the thread.
 */
package com.lemon.faceu.openglfilter.reader;

import android.annotation.TargetApi;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.egl.EglCore;
import com.lemon.faceu.openglfilter.egl.EglSurface;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.openglfilter.gpuimage.util.TextureCoordUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.MediaGL3;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PboImageReader extends Thread implements ImageReader {
    /**
     * Set true under lock once the handler exists; requestFrame refuses work while it is false.
     */
    private boolean ready;
    /**
     * Volatile because stopRecording reads it without holding lock, while run sets and clears it.
     */
    private volatile EncoderHandler handler;
    private final Object lock = new Object();

    /**
     * Prevents a second reader thread from starting; run clears it once the looper has exited.
     */
    private boolean running = false;

    ImageReader.FrameListener listener;

    /* reused buffer for reading pixels */
    ByteBuffer pixelBuffer = null;
    /**
     * Filled by MediaGL3.initPixelBuffers and freed by releasePixelBuffers; the read path indexes
     * it with pboIndex.
     */
    long[] pboIds = new long[5];
    int pboIndex = 0;
    /**
     * False until one read has been dispatched, so the first copy, made before anything was read
     * into the pixel buffer object, is not delivered.
     */
    boolean hasFrame = false;
    /* timestamp of the request whose read was dispatched last */
    long lastTimestamp = 0;
    /**
     * Touched only by handlers on the reader thread, so it needs no locking.
     */
    Queue<EncodeRequest> pendingRequests = new LinkedList<EncodeRequest>();

    /**
     * Concurrent map because requestFrame inserts from caller threads while the reader thread
     * looks up and releases entries.
     */
    Map<Integer, Semaphore> semaphores = new ConcurrentHashMap<Integer, Semaphore>();

    /**
     * Snapshot of one requestFrame call, carried to the reader thread as the message object.
     */
    static class EncodeRequest {
        // 与一个纹理绑定的Semaphore, 意味着这一帧渲染完成了，可以被准确的读取
        int textureId;

        long timestamp;

        /**
         * Chooses the unrotated texture coordinates when true and the 180-degree ones when false.
         */
        boolean normalCoords;
    }

    // logical screen
    int width;
    int height;

    // the variety of OpenGL object
    private EglCore eglCore;
    private EglSurface eglSurface;

    // reader take gl command
    GPUImageBaseFilter filter;

    /**
     * Direct buffer in native byte order, 4 bytes per float, as GL client arrays need.
     */
    final FloatBuffer vertexBuffer = ByteBuffer
            .allocateDirect(DebugConfig.cubeVertices.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
    final FloatBuffer normalTexCoordBuffer;
    final FloatBuffer rotatedTexCoordBuffer;

    public PboImageReader() {
        // Rewinds to 0 after the put so GL reads the vertices from the start.
        vertexBuffer.put(DebugConfig.cubeVertices).position(0);

        float[] coords = TextureCoordUtil.getTextureCoords(Rotation.NORMAL, false, false);

        normalTexCoordBuffer = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        normalTexCoordBuffer.put(coords).position(0);

        coords = TextureCoordUtil.getTextureCoords(Rotation.ROTATION_180, false, false);

        rotatedTexCoordBuffer = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        rotatedTexCoordBuffer.put(coords).position(0);
    }

    /**
     * Multiple calls are tolerated: a second call while the thread runs returns before queuing
     * another start message.
     */
    @Override
    public void startRecording(android.opengl.EGLContext sharedContext, int width, int height) {
        Logger.d("PBOImageReader", "Encoder: startRecording() context: " + sharedContext);
        synchronized (lock) {
            if (running) {
                Logger.w("PBOImageReader", "Encoder thread already running");
                return;
            }
            running = true;
            new Thread(this, "PBOImageReader").start();
            // Loops to survive spurious wakeups; interrupts are swallowed, so this returns only
            // after run has published the handler.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        // Width and height travel in arg1/arg2 and the context in obj; EGL setup happens on the
        // reader thread, where that context must be current.
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_START_RECORDING, width, height, sharedContext));
    }

    @Override
    public void stopRecording() {
        // Local copy because run nulls the field when the looper exits.
        EncoderHandler handler = this.handler;
        if (handler != null) {
            // Stop is queued before quit, so GL teardown runs before the looper stops.
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_STOP_RECORDING));
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_QUIT));

            if (running) {
                StringUtils.Stopwatch watch = new StringUtils.Stopwatch();
                try {
                    // Blocks until the reader thread returns from run.
                    handler.getLooper().getThread().join();
                } catch (InterruptedException ie) {
                    Logger.e("PBOImageReader", "thread interrupt failed");
                }

                Logger.d("PBOImageReader", "stopRecording cost: " + watch.elapsed());
            }

        }
    }

    @Override
    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when the reader is not ready, the timestamp is zero, or the message cannot be
     * queued; otherwise the texture's semaphore.
     */
    @Override
    public Semaphore requestFrame(int textureId, long timestamp, boolean normalCoords) {
        EncoderHandler handler;
        synchronized (lock) {
            if (!ready) {
                return null;
            }
            handler = this.handler;
        }

        if (timestamp == 0) {
            Logger.w("PBOImageReader", "got SurfaceTexture with timestamp of zero");
            return null;
        }

        // One semaphore per texture id, created with zero permits on first use and reused for
        // later requests on the same texture, so acquire blocks until a draw releases it.
        Semaphore semaphore = semaphores.get(textureId);
        if (semaphore == null) {
            semaphore = new Semaphore(0);
            semaphores.put(textureId, semaphore);
        }

        EncodeRequest request = new EncodeRequest();
        request.textureId = textureId;
        request.timestamp = timestamp;
        request.normalCoords = normalCoords;

        // The semaphore is stored before the request is posted, so the reader thread always finds
        // it.
        return handler.sendMessage(handler.obtainMessage(
                EncoderHandler.MSG_FRAME_REQUEST, request)) ? semaphore : null;
    }

    @Override
    public void run() {
        // The looper must exist before the handler is created so the handler binds to this thread.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            ready = true;
            // Wakes startRecording, which waits on lock for ready.
            lock.notify();
        }
        // Blocks here handling messages until MSG_QUIT.
        Looper.loop();

        Logger.d("PBOImageReader", "Encoder thread exiting");
        // Resets the flags so a later startRecording can start a fresh thread.
        synchronized (lock) {
            running = false;
            ready = false;
            handler = null;
        }
    }


    /**
     * Runs on MSG_CLEAR_REQUEST: drops queued requests and gives each semaphore a permit so
     * waiting callers are not left blocked.
     */
    private void clearPending() {
        pendingRequests.clear();
        for (Semaphore semaphore : semaphores.values()) {
            if (semaphore != null) {
                semaphore.release();
            }
        }
    }

    private void handleStartRecording(android.opengl.EGLContext sharedContext, int width, int height) {
        Logger.d("PBOImageReader", "handleStartRecording " + sharedContext + " threadId: " + Thread.currentThread().getId());

        // EGL is set up first because creating pixel buffer objects and the filter needs a current
        // context.
        setupEgl(sharedContext, width, height);

        this.width = width;
        this.height = height;

        // init pbo
        MediaGL3.initPixelBuffers(pboIds, this.width, this.height);

        // init filter
        filter = new GPUImageBaseFilter();
        filter.init();
        filter.onOutputSizeChanged(width, height);
    }


    // Pipelined readback: copies the previously dispatched PBO read, then draws and dispatches the next one
    private void handleFrameRequest(EncodeRequest request) {
        // Allocated once at 4 bytes per pixel, e.g. 720x1280 gives 3,686,400 bytes; every copy
        // overwrites it, so listeners get the same buffer each time.
        if (pixelBuffer == null) {
            pixelBuffer = ByteBuffer.allocateDirect(this.width * this.height * 4);
        }

        // Example with requests A, B, C, D: A and B only queue; C draws A and dispatches its read
        // with nothing delivered; D copies A's pixels, draws B, and the listener gets A's
        // timestamp.
        if (pendingRequests.size() >= 2) {
            EncodeRequest pendingRequest = pendingRequests.poll();

            // 依赖于semphore，pboIds[pboIndex]对应的纹理肯定已经渲染完成画面了
            MediaGL3.copyPixels(pboIds[pboIndex], this.width, this.height, pixelBuffer);

            if (!pendingRequest.normalCoords) {
                filter.draw(pendingRequest.textureId, vertexBuffer, rotatedTexCoordBuffer);
            } else {
                filter.draw(pendingRequest.textureId, vertexBuffer, normalTexCoordBuffer);
            }

            // Swaps after drawing, then dispatchReadPixelCmd starts the read whose pixels the next
            // pass copies out.
            eglSurface.swapBuffers();

            MediaGL3.dispatchReadPixelCmd(pboIds[pboIndex], this.width, this.height);

            // Delivers the pixels copied above, which belong to the previous draw, hence
            // lastTimestamp rather than this request's timestamp.
            if (listener != null && hasFrame) {
                listener.onFrameAvailable(lastTimestamp, pixelBuffer, width, width, this.height, Rotation.NORMAL);
            }

            hasFrame = true;
            lastTimestamp = pendingRequest.timestamp;

            // Lets the caller of the drawn request continue; the entry exists because requestFrame
            // stores it before posting.
            semaphores.get(pendingRequest.textureId).release();
        }

        // Added after processing, so this request waits until two later ones arrive before being
        // drawn.
        pendingRequests.add(request);
    }


    /**
     * Releases every semaphore before clearing so no caller stays blocked on a request that will
     * never be drawn.
     */
    private void handleStopRecording() {
        Logger.d("PBOImageReader", "handleStopRecording");

        // Release all pending frame
        for (Semaphore semaphore : semaphores.values()) {
            if (semaphore != null) {
                semaphore.release();
            }
        }

        pendingRequests.clear();
        // Reset so after a restart the first copy is again not delivered.
        hasFrame = false;

        // Pixel buffer objects are freed before EGL because they belong to the current context.
        MediaGL3.releasePixelBuffers(pboIds);

        releaseEgl();
    }

    /**
     * Runs on MSG_RESET_EGLCONTEXT: releases the old surface and context, builds a new core on the
     * new shared context, recreates the same surface object on it and makes it current.
     */
    private void handleUpdatedSharedContext(android.opengl.EGLContext newSharedContext) {
        Logger.d("PBOImageReader", "handleUpdatedSharedContext " + newSharedContext);

        // 直接释放原来的eglCore和
        eglSurface.releaseEglSurface();
        eglCore.release();

        eglCore = new EglCore(newSharedContext, 2);
        eglSurface.recreate(eglCore);
        eglSurface.makeCurrent();
    }

    /**
     * Prepares EGL.
     */
    private void setupEgl(EGLContext eglContext, int width, int height) {
        eglCore = new EglCore(eglContext, 2);

        eglSurface = new EglSurface(eglCore, width, height);
        eglSurface.makeCurrent();
    }

    /**
     * Releases the EGL surface and context.
     */
    private void releaseEgl() {
        // Null checks let this run even if setup never happened, and nulling prevents a second
        // release.
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }


    private static class EncoderHandler extends Handler {
        public static final int MSG_START_RECORDING = 0;
        public static final int MSG_STOP_RECORDING = 1;
        public static final int MSG_FRAME_REQUEST = 3;
        public static final int MSG_QUIT = 8;
        public static final int MSG_RESET_EGLCONTEXT = 6;
        public static final int MSG_CLEAR_REQUEST = 4;

        /**
         * Weak reference so queued messages do not keep the reader alive; if it has been
         * collected, messages are logged and ignored.
         */
        private WeakReference<PboImageReader> ownerRef;

        public EncoderHandler(PboImageReader owenr) {
            ownerRef = new WeakReference<PboImageReader>(owenr);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            PboImageReader reader = ownerRef.get();
            if (reader == null) {
                Logger.w("PBOImageReader", "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START_RECORDING:
                    reader.handleStartRecording((android.opengl.EGLContext) obj, msg.arg1, msg.arg2);
                    break;
                case MSG_STOP_RECORDING:
                    reader.handleStopRecording();
                    break;
                case MSG_FRAME_REQUEST:
                    reader.handleFrameRequest((EncodeRequest) obj);
                    break;
                case MSG_CLEAR_REQUEST:
                    reader.clearPending();
                    break;
                case MSG_RESET_EGLCONTEXT:
                    reader.handleUpdatedSharedContext((android.opengl.EGLContext) msg.obj);
                    break;
                case MSG_QUIT:
                    // Quitting ends Looper.loop in run, which then clears the reader's state.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                default:
                    // Codes not listed above are treated as programming errors.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }


}
