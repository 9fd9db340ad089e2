/*
 * Reads rendered textures into CPU byte buffers through per-texture graphic buffers, doing the
 * read synchronously on the thread that calls requestFrame and using a separate looper thread only
 * to hand finished frames to the listener and to recycle buffers. Each request is queued, and once
 * five are pending the oldest is read into one of three pooled direct buffers while bufferLock is
 * held; the first read from a texture's newly created graphic buffer is recycled instead of
 * delivered. startRecording starts the looper thread and records the frame size that sizes both
 * pool and graphic buffers. stopRecording queues quit and joins, after which run destroys all
 * graphic buffers under the same lock.
 */
package com.lemon.faceu.openglfilter.reader;

import android.annotation.TargetApi;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.lemon.faceu.openglfilter.config.DebugConfig;
import com.lemon.faceu.openglfilter.config.FeatureConfig;
import com.lemon.faceu.openglfilter.gpuimage.gl.GlUtils;
import com.lemon.faceu.openglfilter.gpuimage.gl.Rotation;
import com.lemon.faceu.sdk.utils.FuMedia;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SyncEglImageReader implements ImageReader, Runnable {
    private boolean ready;
    /**
     * Volatile because requestFrame and stopRecording read it without holding lock.
     */
    private volatile ReaderHandler handler;
    private final Object lock = new Object();

    private boolean running = false;

    ImageReader.FrameListener listener;

    static class ReadRequest {
        // 与一个纹理绑定的Semaphore, 意味着这一帧渲染完成了，可以被准确的读取
        int textureId;
        long timestamp;
        boolean normalCoords;
        /**
         * Filled only when DebugConfig.PROFILE is on; used to log end-to-end latency.
         */
        long enqueueTimeMillis;
    }

    /**
     * Carries a filled buffer from the reading thread to the handler thread.
     */
    static class ReadFrame {
        long timestamp;
        ByteBuffer buffer;
        boolean normalCoords;
        long enqueueTimeMillis;
    }


    // pool of frame buffer
    private static final int pool_size = 3;
    /**
     * Created lazily in requestFrame; buffers are taken on the caller's thread and returned on the
     * handler thread, so a thread-safe bounded queue holds them.
     */
    Queue<ByteBuffer> bufferPool;

    /**
     * Guarded by bufferLock, which requestFrame and run's teardown both take.
     */
    final Queue<ReadRequest> pendingRequests = new LinkedList<ReadRequest>();

    // logical screen
    int width;
    int height;

    @Override
    public void startRecording(android.opengl.EGLContext sharedContext, int width, int height) {
        Logger.d("SyncEGLImageReader", "startRecording");
        synchronized (lock) {
            if (running) {
                Logger.w("SyncEGLImageReader", "thread already running");
                return;
            }
            running = true;
            new Thread(this, "SyncEGLImageReader").start();
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        // Recorded after the thread starts; requestFrame uses these to size pooled buffers and
        // graphic buffers.
        this.width = width;
        this.height = height;
    }

    @Override
    public void stopRecording() {
        Logger.d("SyncEGLImageReader", "stopRecording");
        if (handler != null) {
            Logger.d("SyncEGLImageReader", "stopRecording run");
            // Thread is captured first because run nulls the handler once the looper exits.
            Thread thread = handler.getLooper().getThread();
            // Stop is queued ahead of quit so it is handled before the looper ends.
            handler.sendMessage(handler.obtainMessage(ReaderHandler.MSG_STOP_RECORDING));
            handler.sendMessage(handler.obtainMessage(ReaderHandler.MSG_QUIT));

            if (running) {
                StringUtils.Stopwatch watch = new StringUtils.Stopwatch();
                try {
                    thread.join();
                } catch (InterruptedException ie) {
                    Logger.e("SyncEGLImageReader", "thread interrupt failed");
                }

                Logger.d("SyncEGLImageReader", "stopRecording cost: " + watch.elapsed());
            }

        }
    }

    @Override
    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    @Override
    public Semaphore requestFrame(int textureId, long timestamp, boolean normalCoords) {
        synchronized (lock) {
            if (!ready) {
                return null;
            }
        }

        // Local copy because run may null the field at any time.
        Handler handler = this.handler;
        if (handler == null) {
            return null;
        }

        if (timestamp == 0) {
            Logger.w("SyncEGLImageReader", "got SurfaceTexture with timestamp of zero");
            return null;
        }

        bufferLock.lock();
        // Rechecked under bufferLock: run nulls the handler before taking this lock for teardown,
        // so a null here means teardown has begun and no read may start.
        if (this.handler == null) {
            bufferLock.unlock();
            return null;
        }

        long start = System.currentTimeMillis();

        ReadRequest request = new ReadRequest();
        request.textureId = textureId;
        request.timestamp = timestamp;
        request.normalCoords = normalCoords;

        if (DebugConfig.PROFILE) {
            request.enqueueTimeMillis = System.currentTimeMillis();
        }

        pendingRequests.add(request);

        // Three buffers of width*height*4 bytes, e.g. 1280x720 gives 3,686,400 bytes each.
        if (bufferPool == null) {
            bufferPool = new ArrayBlockingQueue<ByteBuffer>(pool_size);
            for (int i = 0; i < pool_size; i++) {
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(width * height * 4);
                bufferPool.add(byteBuffer);
            }
        }

        // pool_size + 2 is 5; each call adds one request and removes at most one, so after five
        // calls the queue holds four and each call reads the request made four calls earlier.
        if (pendingRequests.size() == pool_size + 2) {
            ReadRequest r;

            // read data from gpu
            r = pendingRequests.poll();
            if (r != null) {
                // If all three buffers are still with the handler thread, the polled request is
                // dropped without a read.
                ByteBuffer buffer = bufferPool.poll();
                if (buffer != null) {
                    boolean init = false;
                    // One graphic buffer per texture id, allocated on the first read of that
                    // texture and kept until run's teardown.
                    GraphicBufferHolder graphicBufferHolder = graphicBuffers.get(r.textureId);
                    if (graphicBufferHolder == null) {
                        graphicBufferHolder = new GraphicBufferHolder();
                        graphicBufferHolder.allocate(width, height);
                        init = true;
                        graphicBuffers.put(r.textureId, graphicBufferHolder);
                        Logger.d("SyncEGLImageReader", "init GraphicBuffer, width: %d, height: %d" , width, height);
                    }

                    // Replaces a pooled buffer whose size no longer matches width*height*4.
                    if (buffer.capacity() != width * height * 4) {
                        buffer = ByteBuffer.allocateDirect(width * height * 4);
                        Logger.d("SyncEGLImageReader", "alloc buffer");
                    }

                    long startReadMillis = System.currentTimeMillis();
                    // The read runs on the caller's thread with the request's texture bound, so it
                    // uses whatever GL context is current there.
                    GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, r.textureId);
                    graphicBufferHolder.readInto(buffer, width, height);
                    GlUtils.bindTexture(GLES20.GL_TEXTURE_2D, 0);
                    if (DebugConfig.PROFILE) {
                        Logger.d("SyncEGLImageReader", "read cost: " + (System.currentTimeMillis() - startReadMillis));
                    }


                    ReadFrame frame = new ReadFrame();
                    frame.buffer = buffer;
                    frame.timestamp = r.timestamp;
                    frame.normalCoords = r.normalCoords;
                    frame.enqueueTimeMillis = r.enqueueTimeMillis;

                    // the first read from a newly created graphic buffer is not delivered
                    if (init) {
                        // Either way the buffer goes back to the pool on the handler thread.
                        handler.sendMessage(handler.obtainMessage(ReaderHandler.MSG_RETURN_BUFFER, frame));
                    }else {
                        handler.sendMessage(handler.obtainMessage(ReaderHandler.MSG_FRAME, frame));
                    }
                }
            }

        }
        bufferLock.unlock();

        if (DebugConfig.PROFILE) {
            Logger.d("SyncEGLImageReader", "total read cost: " + (System.currentTimeMillis() - start));
        }

        // Has one permit, so acquire returns at once; this request's texture is not read yet and
        // stays queued until four more requests arrive.
        return new Semaphore(1);
    }

    /**
     * Serializes requestFrame with run's teardown over pendingRequests, the pool and
     * graphicBuffers.
     */
    final private ReentrantLock bufferLock = new ReentrantLock();

    @Override
    public void run() {
        Logger.i("SyncEGLImageReader", "Encoder thread enter");
        Looper.prepare();
        synchronized (lock) {
            handler = new ReaderHandler(this);
            ready = true;
            lock.notify();
        }

        Looper.loop();

        // Cleared before teardown so the recheck in requestFrame sees a null handler and stops
        // issuing reads.
        synchronized (lock) {
            running = false;
            ready = false;
            handler = null;
        }


        // stop read loop, destory nativeBuffer
        bufferLock.lock();
        // Destroyed while holding bufferLock, so no read in requestFrame can use a buffer being
        // destroyed.
        for (GraphicBufferHolder holder : graphicBuffers.values()) {
            holder.destroy();
        }
        graphicBuffers.clear();
        pendingRequests.clear();
        bufferLock.unlock();

        Logger.i("SyncEGLImageReader", "Encoder thread exiting");
    }

    void returnBuffer(ReadFrame frame) {
        bufferPool.add(frame.buffer);
    }

    /**
     * Rotation follows normalCoords; the buffer returns to the pool as soon as the listener
     * returns, so a listener must copy any data it keeps.
     */
    void handleFrame(ReadFrame frame) {
        if (listener != null) {
            listener.onFrameAvailable(frame.timestamp, frame.buffer, width, width, height, frame.normalCoords ? Rotation.NORMAL : Rotation.ROTATION_180);
        }

        if (DebugConfig.PROFILE) {
            Logger.d("SyncEGLImageReader", "frame entire cost: " + (System.currentTimeMillis() - frame.enqueueTimeMillis));
        }

        // 当handleFrame时，这个buffer就应该立即可以使用了
        bufferPool.add(frame.buffer);
    }

    /**
     * Teardown happens in run after the looper exits, not here.
     */
    void handleStopRecording() {
    }

    /**
     * bufferId of 0 means no native buffer; readInto and destroy do nothing then.
     */
    static class GraphicBufferHolder {
        long bufferId = 0;
        /**
         * only use for release Object
         */
        Object nativeBuffer;

        public void allocate(int width, int height) {
            // Reflection path: the native pointer is wrapped only when createGraphicBuffer found a
            // nonzero one, otherwise bufferId stays 0.
            if (FeatureConfig.USE_REFLECTED_GRAPHIC_BUFFER) {
                Pair<Long, Object> pair = SyncEglImageReader.createGraphicBuffer(width, height);
                if (0 != pair.first) {
                    bufferId = FuMedia.wrapGraphicBuffer(width, height, pair.first);
                    // Keeps the reflected Java object reachable for as long as the native buffer
                    // is in use.
                    nativeBuffer = pair.second;
                }
            } else {
                bufferId = FuMedia.initGraphicBuffer(width, height);
            }
            Logger.i("SyncEGLImageReader", "init GrpahicBuffer, directId: " + bufferId);
        }

        public void readInto(ByteBuffer targetBuffer, int width, int height) {
            if (0 != bufferId) {
                FuMedia.readGraphicBuffer(bufferId, targetBuffer, width, height);
            }
        }

        public void destroy() {
            if (0 != bufferId) {
                Logger.i("SyncEGLImageReader", "destroy graphic bufferId: " + bufferId);
                // Cleared before destroying so a second destroy call is a no-op.
                long nativeId = bufferId;
                bufferId = 0;
                if (FeatureConfig.USE_REFLECTED_GRAPHIC_BUFFER) {
                    nativeBuffer = null;
                    FuMedia.destroyGraphicBuffer(nativeId);
                } else {
                    FuMedia.destroyGraphicBuffer(nativeId);
                }

            }
        }
    }


    private static class ReaderHandler extends Handler {
        public static final int MSG_STOP_RECORDING = 1;
        public static final int MSG_FRAME = 2;
        public static final int MSG_RETURN_BUFFER = 3;
        public static final int MSG_QUIT = 4;

        private WeakReference<SyncEglImageReader> ownerRef;

        public ReaderHandler(SyncEglImageReader owenr) {
            ownerRef = new WeakReference<SyncEglImageReader>(owenr);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            // Weak reference so pending messages do not keep the reader alive; if it has been
            // collected, messages are logged and ignored.
            SyncEglImageReader reader = ownerRef.get();
            if (reader == null) {
                Logger.w("SyncEGLImageReader", "reader is null");
                return;
            }

            switch (what) {
                case MSG_STOP_RECORDING:
                    reader.handleStopRecording();
                    break;

                case MSG_FRAME:
                    reader.handleFrame((ReadFrame) obj);
                    break;

                case MSG_RETURN_BUFFER:
                    reader.returnBuffer((ReadFrame) obj);
                    break;

                case MSG_QUIT:
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    /**
     * HashMap accessed only while bufferLock is held, in requestFrame and run.
     */
    Map<Integer, GraphicBufferHolder> graphicBuffers = new HashMap<Integer, GraphicBufferHolder>();

    /**
     * Returns the created object and the long read from its field named mNativeObject; if any
     * reflective step throws, the pair holds whatever was set before, with id 0 unless the field
     * was already read.
     */
    public static Pair<Long, Object> createGraphicBuffer(int width, int height) {
        long nativeBufferId = 0;
        Object nativeBuffer = null;
        try {
            Class<?> buffer = Class.forName("android.view.GraphicBuffer");
            Method create = buffer.getMethod("create", new Class[]{int.class, int.class, int.class, int.class});
            // create(width, height, format, usage)
            nativeBuffer = create.invoke(null, width, height, 2, 3);


            Field[] fields = buffer.getDeclaredFields();

            // Scans every declared field and keeps the value of the one named mNativeObject; if
            // none matches, the id stays 0.
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                // Needed because the field is not public.
                f.setAccessible(true);
                nativeBufferId = "mNativeObject".equals(f.getName()) ?
                        (Long) f.get(nativeBuffer) : nativeBufferId;
            }

            Logger.d("SyncEGLImageReader", "graphicBuffer : " + nativeBuffer);
        } catch (Throwable e) {
            // Catching Throwable keeps reflection failures from escaping; allocate then sees id 0
            // and leaves the holder empty.
            Logger.e("SyncEGLImageReader", "can't create GraphicBuffer using Reflection", e);
        }
        return new Pair<Long, Object>(nativeBufferId, nativeBuffer);
    }
}
