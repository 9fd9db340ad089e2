/*
 * Collects read-state feedback records and sends them in groups. enqueueFeedback and flush only
 * post messages to a handler on the main looper, so calls made through them run insert and
 * sendBatch on that one thread. insert drops exact duplicates, appends the record, and triggers
 * sendBatch once ten records wait or ten seconds have passed since the last send. sendBatch groups
 * the records by talker id and state, hands each group to the dispatcher BatchSenderFactory picks
 * for that talker, then empties the list.
 */
package com.lemon.faceu.common.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lemon.faceu.common.messaging.BatchSenderFactory;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FeedbackCacheSender {
    List<FeedbackRecord> pending;
    /**
     * Starts at 0, so on the first insert the time check passes for any clock reading of 10000 or
     * more and the record goes out at once.
     */
    long lastSendTime;
    Handler handler;

    public FeedbackCacheSender() {
        pending = new ArrayList<>();
        lastSendTime = 0;
        handler = new SenderHandler(Looper.getMainLooper(), this);
    }

    public void enqueueFeedback(final String talkerId, final int state, final long srvId) {
        FeedbackRecord fbrecord = new FeedbackRecord();
        fbrecord.talkerId = talkerId;
        fbrecord.state = state;
        fbrecord.msgId = srvId;
        fbrecord.sent = false;

        // Code 0 carries the record to SenderHandler, which calls insert on the main thread.
        Message.obtain(handler, 0, fbrecord).sendToTarget();
    }

    public void flush() {
        Message.obtain(handler, 1).sendToTarget();
    }

    void insert(FeedbackRecord fbrecord) {
        // check duplicate
        for (int i=0; i<pending.size(); ++i) {
            // A duplicate must match all four fields; the same message with a different state is
            // queued as its own record.
            if (pending.get(i).talkerId.equals(fbrecord.talkerId)
                && pending.get(i).state == fbrecord.state
                && pending.get(i).msgId == fbrecord.msgId
                    && pending.get(i).sent == fbrecord.sent)
            {
                Logger.e("FeedbackCacheSender", "feedback already in queue");
                return;
            }
        }

        pending.add(fbrecord);

        long nowTime = CommonUtils.currentTimeMillis();
        // Example: with the last send 3 seconds ago, only the tenth pending record triggers a
        // send; with it 12 seconds ago, a single record does.
        if (pending.size() >= 10 || nowTime - lastSendTime >= 10000) {
            sendBatch();
        }
    }

    void sendBatch() {
        // Reset before the empty check, so a flush on an empty queue still restarts the ten-second
        // window.
        lastSendTime = CommonUtils.currentTimeMillis();

        if (pending.size() == 0)  {
            return;
        }

        // group the unsent records by talker and state, one request per group
        for (int i=0; i<pending.size(); ++i) {
            // Records taken into an earlier group of this same pass are skipped, so each record
            // lands in exactly one group.
            if (pending.get(i).sent) {
                continue;
            }

            String talkerId = pending.get(i).talkerId;
            int state = pending.get(i).state;
            List<Long> ids = new ArrayList<>();

            for (int j=0; j<pending.size(); ++j) {
                if (pending.get(j).sent) {
                    continue;
                }

                // Example: pending (A,1,5), (B,1,6), (A,1,7) gives two calls: A with state 1 and
                // ids [5,7], then B with ids [6].
                if (pending.get(j).talkerId.equals(talkerId) && pending.get(j).state == state) {
                    ids.add(pending.get(j).msgId);
                    pending.get(j).sent = true;
                }
            }

            if (ids.size() > 0) {
                BatchSenderFactory.getDispatcher(BatchSenderFactory.getConversationType(talkerId)).markReadBatch(talkerId, state, ids);
            }
        }

        pending.clear();
    }

    static class SenderHandler extends Handler {
        /**
         * Weak, so queued messages don't keep the sender alive; once it is collected,
         * handleMessage drops them.
         */
        WeakReference<FeedbackCacheSender> senderRef;

        public SenderHandler(Looper looper, FeedbackCacheSender sender) {
            super(looper);
            senderRef = new WeakReference<>(sender);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null == senderRef.get()) {
                return;
            }

            switch (msg.what) {
                case 0: {
                    FeedbackRecord fb = (FeedbackRecord)msg.obj;
                    senderRef.get().insert(fb);
                    break;
                }

                case 1: {
                    senderRef.get().sendBatch();
                    break;
                }
            }
        }
    }

    class FeedbackRecord {
        String talkerId;
        int state;
        long msgId;
        boolean sent;
    }

}
