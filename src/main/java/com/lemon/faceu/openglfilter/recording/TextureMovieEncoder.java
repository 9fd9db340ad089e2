/*
 * Renders caller-supplied GL textures onto the Surface in a RecordConfig from a dedicated Looper
 * thread, stamping each frame with its presentation time. Public methods run on the caller's
 * thread and only post messages. EncoderHandler dispatches those messages on the encoder thread to
 * the handle* methods, which alone touch the EGL core, window surface and renderer. startRecording
 * must come first: it spawns the thread and blocks until the handler exists. stopRecording posts
 * stop and quit, then joins the thread. Each queued frame hands back a per-texture Semaphore that
 * the encoder thread releases once it has finished drawing that texture.
 */
package com.lemon.faceu.openglfilter.recording;

import android.annotation.TargetApi;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.egl.EglCore;
import com.lemon.faceu.openglfilter.egl.EglWindowSurface;
import com.lemon.faceu.openglfilter.egl.GlRenderer;
import com.lemon.faceu.openglfilter.gpuimage.base.GPUImageBaseFilter;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.ObjectPool;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class TextureMovieEncoder implements Runnable {
    private static final String TAG = "TextureMovieEncoder";
    /**
     * Guards recording, ready and handler, and is the monitor startRecording waits on until run()
     * has created the handler.
     */
    private final Object lock = new Object();

    public void startRecording(RecordConfig config) {
        Logger.d(TAG, "Encoder: startRecording()");
        synchronized (lock) {
            if (recording) {
                Logger.w(TAG, "Encoder thread already running");
                return;
            }
            // Set before the thread starts so a second call returns early instead of spawning
            // another thread.
            recording = true;
            new Thread(this, "TextureMovieEncoder").start();
            // Loops on ready rather than waiting once, so a spurious wakeup or a swallowed
            // interrupt just waits again.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                }
            }
        }

        // Posted after the wait, so it is queued ahead of any filter, size or frame message sent
        // after startRecording returns, and EGL is set up before they are handled.
        handler.sendMessage(handler.obtainMessage(MSG_START_RECORDING, config));
    }

    public void stopRecording() {
        Handler handler;
        Thread encoderThread = null;
        synchronized (lock) {
            // The handler and its looper thread are captured under the lock because run() nulls
            // the handler once the loop exits.
            handler = this.handler;
            if (handler != null && handler.getLooper() != null) {
                encoderThread = handler.getLooper().getThread();
            }
        }
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));
            // Stop is queued before quit so the EGL objects are released on the encoder thread
            // before its looper ends.
            handler.sendMessage(handler.obtainMessage(MSG_QUIT));

            if(recording) {
                StringUtils.Stopwatch sp = new StringUtils.Stopwatch();
                if (encoderThread != null) {
                    try {
                        // Blocks the caller until run() has left the loop and reset the state, so
                        // a later startRecording starts a new thread.
                        encoderThread.join();
                    } catch (InterruptedException ie) {
                        Logger.e(TAG, "thread interrupt failed");
                    }
                }
                Logger.d(TAG, "stopRecording cost: " + sp.elapsed());
            }
        }
    }

    public void updateSharedContext(EGLContext sharedContext) {
        handler.sendMessage(handler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
    }

    public void setFilter(GPUImageBaseFilter filter) {
        synchronized (lock) {
            // Calls made before the encoder thread is ready are dropped, not deferred.
            if (!ready) {
                return;
            }
        }

        handler.sendMessage(handler.obtainMessage(MSG_SET_FILTER, filter));
    }

    public Semaphore queueFrame(int textureId, long timestampNanos, FloatBuffer vertices, FloatBuffer texCoords) {
        Handler handler;
        synchronized (lock) {
            if (!ready) {
                return null;
            }
            handler = this.handler;
        }

        // A zero timestamp is rejected here as well, and no message is posted.
        if (timestampNanos == 0) {
            Logger.w(TAG, "HEY: got SurfaceTexture with timestamp of zero");
            return null;
        }

        // There is one Semaphore per texture id, created with no permits and returned to the
        // caller on every frame for that texture. It gains a permit when handleFrame has drawn
        // that texture or when recording stops.
        Semaphore frameSema = frameSemaphores.get(textureId);
        if (frameSema == null) {
            frameSema = new Semaphore(0);
            frameSemaphores.put(textureId, frameSema);
        }

        FrameData frameData = framePool.obtain();
        frameData.textureId = textureId;
        frameData.timestamp = timestampNanos;
        frameData.vertices = vertices;
        frameData.texCoords = texCoords;

        if (handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, frameData))) {
            return frameSema;
        }

        return null;
    }

    public void setSize(int width, int height) {
        synchronized (lock) {
            if (!ready) {
                return;
            }
        }

        handler.sendMessage(handler.obtainMessage(MSG_SET_SIZE, width, height));
    }

    @Override
    public void run() {
        // The handler is created after Looper.prepare so it binds to this thread's looper, and
        // ready is published under the lock to wake startRecording.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            ready = true;
            lock.notify();
        }
        Looper.loop();

        Logger.d(TAG, "Encoder thread exiting");
        // Runs after MSG_QUIT ends the loop; clearing the flags makes setFilter, setSize and
        // queueFrame drop calls and lets startRecording spawn a new thread.
        synchronized (lock) {
            recording = false;
            ready = false;
            handler = null;
        }
    }


    private void handleStartRecording(RecordConfig config) {
        Logger.d(TAG, "handleStartRecording " + config);
        initEgl(config.sharedContext, config.surface);
    }

    private void handleFrame(FrameData frameData) {
        // Two frames are kept queued; the oldest one is drawn once a third arrives.
        if(pendingFrames.size() >= 2) {
            // For frames A, B, C in turn: A and B are only queued, then C's arrival draws A and
            // queues C, so drawing trails input by two frames.
            FrameData data = pendingFrames.poll();
            renderer.draw(data.textureId, data.vertices, data.texCoords);

            long timestamp = data.timestamp;
            // glFinish blocks until the GPU is done with the texture, so releasing the semaphore
            // afterwards tells the producer the texture may be overwritten.
            GLES20.glFinish();
            frameSemaphores.get(data.textureId).release();
            // The timestamp was copied out above because the FrameData goes back to the pool here.
            framePool.recycle(data);

            if(DebugConfig.DEBUG) {
                Logger.d(TAG, "handleFrameAvailable timestamp: " + timestamp);
            }
            windowSurface.setPresentationTime(timestamp);
            windowSurface.swapBuffers();
        }

        pendingFrames.add(frameData);

    }

    private void handleStopRecording() {
        Logger.d(TAG, "handleStopRecording");
        // Every semaphore gets a permit so no producer stays blocked on a frame that will not be
        // drawn.
        for(Semaphore sem : frameSemaphores.values()) {
            if(sem != null) {
                sem.release();
            }
        }
        pendingFrames.clear();
        releaseEncoder();
    }

    private void handleUpdatedSharedContext(EGLContext newSharedContext) {
        Logger.d(TAG, "handleUpdatedSharedContext " + newSharedContext);

        // Tears down the surface, renderer and core in that order, then rebuilds them on the same
        // window surface with a core sharing the new context, keeping the current filter.
        windowSurface.releaseEglSurface();
        renderer.release(false);
        eglCore.release();

        eglCore = new EglCore(newSharedContext, 3);
        windowSurface.recreate(eglCore);
        windowSurface.makeCurrent();
        renderer = new GlRenderer(filter);
    }

    private void initEgl(EGLContext sharedContext, Surface surface) {
        // The core shares the caller's context, which is how handleFrame can draw texture ids
        // created on the caller's side.
        eglCore = new EglCore(sharedContext, 3);
        windowSurface = new EglWindowSurface(eglCore, surface, true);
        windowSurface.makeCurrent();

        renderer = new GlRenderer(filter);
    }

    private void handleSetFilter(GPUImageBaseFilter filter) {
        // Ignored until handleStartRecording has created the renderer, and in that case the filter
        // is not stored either.
        if(renderer != null) {
            if(filter != this.filter) {
                renderer.setFilter(filter);
                this.filter = filter;
            }
        }
    }

    private void handleSetSize(int width, int height) {
        if (width == 0 || height == 0) return;
        if(renderer != null) {
            renderer.setSize(width, height);
        }
    }

    /**
     * Each object is nulled after release so a repeated stop does nothing more.
     */
    private void releaseEncoder() {
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }

        if(renderer != null) {
            renderer.release(false);
            renderer = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }


    private static class EncoderHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep the encoder alive; messages arriving
         * after it is collected are logged and dropped.
         */
        private WeakReference<TextureMovieEncoder> encoderRef;
        public EncoderHandler(TextureMovieEncoder encoder) {
            encoderRef = new WeakReference<>(encoder);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            TextureMovieEncoder encoder = encoderRef.get();
            if(encoder == null) {
                Logger.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((RecordConfig) obj);
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording();
                    break;
                case MSG_FRAME_AVAILABLE:
                    FrameData fd = (FrameData) obj;
                    encoder.handleFrame(fd);
                    break;
                case MSG_SET_FILTER:
                    encoder.handleSetFilter((GPUImageBaseFilter)msg.obj);
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    encoder.handleUpdatedSharedContext((EGLContext)msg.obj);
                    break;
                case MSG_QUIT:
                    Looper looper = Looper.myLooper();
                    if(looper != null) {
                        looper.quit();
                    }
                    break;
                case MSG_SET_SIZE:
                    encoder.handleSetSize(msg.arg1, msg.arg2);
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    static class FrameData {
        int textureId;
        long timestamp;
        FloatBuffer vertices;
        FloatBuffer texCoords;
    }

    public static class RecordConfig {
        public Surface surface;
        public EGLContext sharedContext;
    }

    private final static int MSG_START_RECORDING = 0;
    private final static int MSG_STOP_RECORDING = 1;
    private final static int MSG_FRAME_AVAILABLE = 3;
    private final static int MSG_UPDATE_SHARED_CONTEXT = 6;
    private final static int MSG_SET_FILTER = 7;

    private final static int MSG_QUIT = 8;
    private final static int MSG_SET_SIZE = 9;
    private boolean recording = false;

    /**
     * Volatile because updateSharedContext, setFilter and setSize read it outside the lock.
     */
    private volatile EncoderHandler handler;
    private EglWindowSurface windowSurface;
    private GlRenderer renderer;
    private EglCore eglCore;
    private boolean ready;

    private GPUImageBaseFilter filter = new GPUImageBaseFilter();

    /**
     * Touched only on the encoder thread, by handleFrame and handleStopRecording.
     */
    Queue<FrameData> pendingFrames = new LinkedList<>();

    ObjectPool<FrameData> framePool = new ObjectPool<FrameData>(10) {

        @Override
        public Object newInstance() {
            return createFrame();
        }

        public FrameData createFrame() {
            return new FrameData();
        }
    };

    /**
     * Concurrent because queueFrame adds entries on the caller's thread while handleFrame and
     * handleStopRecording read them on the encoder thread.
     */
    Map<Integer, Semaphore> frameSemaphores = new ConcurrentHashMap<>();
}
