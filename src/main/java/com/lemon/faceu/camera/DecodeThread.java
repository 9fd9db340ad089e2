/*
 * Runs a looper thread that turns preview frames into scan results. run() builds the decode
 * handler on the new thread and then opens the latch, and getHandler() blocks until that happens,
 * so start() must come before getHandler() or the caller waits forever. A decode message publishes
 * a ScanBitmapEvent, and after the synchronous publish its scanResult decides whether a succeeded
 * or a failed message goes to the result handler. A quit message stops the loop.
 */
package com.lemon.faceu.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lemon.faceu.common.events.ScanBitmapEvent;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceuoversea.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

/**
 * Thread running the handler that decodes preview frames.
 */
public class DecodeThread extends Thread {

    Handler decodeHandler;
    Handler resultHandler;
    /**
     * Counted down once, by run(), after decodeHandler is set; this hands the handler to any
     * thread waiting in getHandler().
     */
    final CountDownLatch readyLatch;

    public DecodeThread(Handler resultHandler) {
        this.resultHandler = resultHandler;
        readyLatch = new CountDownLatch(1);
    }

    public Handler getHandler() {
        try {
            readyLatch.await();
        } catch (InterruptedException ie) {
        }
        return decodeHandler;
    }

    @Override
    public void run() {
        // The looper must exist before the handler is built, because a Handler made without an
        // explicit looper binds to the current thread's looper.
        Looper.prepare();
        decodeHandler = new DecodeHandler(this);
        readyLatch.countDown();
        // Blocks here handling messages until the quit message calls getLooper().quit().
        Looper.loop();
    }

    static class DecodeHandler extends Handler {

        /**
         * Cleared on quit, so any messages still queued after it are dropped.
         */
        boolean running = true;
        WeakReference<DecodeThread> threadRef;

        public DecodeHandler(DecodeThread thread) {
            threadRef = new WeakReference<DecodeThread>(thread);
        }

        @Override
        public void handleMessage(Message message) {
            if (!running) {
                return;
            }
            switch (message.what) {
                case R.id.decode:
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                    break;
                case R.id.quit:
                    running = false;
                    getLooper().quit();
                    break;
            }
        }

        /**
         * Publishes the frame for decoding and sends the result to the result handler.
         *
         * @param data   The YUV preview frame.
         * @param width  The width of the preview frame.
         * @param height The height of the preview frame.
         */
        void decode(byte[] data, int width, int height) {

            ScanBitmapEvent event = new ScanBitmapEvent();
            event.data = data;
            event.width = width;
            event.height = height;
            // 同步调用
            EventPool.getInstance().publish(event);

            Handler handler = null;
            // The thread is held only weakly; once it is gone, the result is dropped and no
            // message is sent.
            if (threadRef.get() != null) {
                handler = threadRef.get().resultHandler;
            }

            if (event.scanResult != null) {
                if (handler != null) {
                    Message msg = Message.obtain(handler, R.id.decode_succeeded, event.scanResult);
                    msg.sendToTarget();
                }
            } else {
                if (handler != null) {
                    Message msg = Message.obtain(handler, R.id.decode_failed);
                    msg.sendToTarget();
                }
            }
        }
    }
}
