package com.lemon.faceu.common.messaging;

import android.util.Pair;

import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.storage.MsgInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unified interface for messaging network operations.
 *
 * Usage:
 *   BatchSender sender = BatchSenderFactory.getDispatcher(conversationType);
 *   sender.send(fromUid, toUid, msgInfo, paths, type, listener);
 */
public interface BatchSender {

    // ── Listener interfaces ──

    interface BatchSendListener {
        /**
         * Reports the outcome of the message send along with the sent message and the messages returned
         * by the server.
         */
        void onSendResult(boolean success, MsgInfo sentMsg, List<MsgInfo> serverMessages);
    }

    interface BatchSendListener2 {
        /**
         * Result of the send that takes a BatchSendListener2. Besides a guid, it carries sticker maps keyed by String.
         */
        void onSendResult(boolean success, long guid,
                      Map<String, Long> stickerMap,
                      Map<String, Pair<Integer, Long>> newStickers);
    }

    // ── Message sending ──

    /**
     * Sends a message together with its local files.
     *
     * @param fromUid      sender uid
     * @param toUid        recipient uid
     * @param msgInfo      message to send
     * @param filePaths    local file paths
     * @param fileType     file type constant
     * @param listener     result callback
     */
    void send(String fromUid, String toUid, MsgInfo msgInfo,
                     List<String> filePaths, int fileType,
                     BatchSendListener listener);

    /**
     * Reports through BatchSendListener2. The default implementation passes extraParams to its
     * scene before the listener.
     */
    void send(String uid, String userInfo, String token, long timestamp,
                      BatchSendListener2 listener, List<String> extraParams);

    /**
     * Sends a text-only chat message.
     */
    void send(String content, String toUid, HttpRequest.HttpCallback callback);

    void syncHistory(String lastMsgId, long beforeTime, boolean remindFriend, boolean hasNextFlag);

    void syncSession(String peerUid);

    // ── Read receipts ──

    void markReadBatch(String uid, int sendMailType, List<Long> msgIds);

    /**
     * Single-id counterpart of markReadBatch. The default implementation builds the same batch
     * scene for both.
     */
    void markRead(String uid, int sendMailType, long lastReadMsgId);

    /**
     * Does nothing in the default implementation.
     */
    void clearAll();
}
