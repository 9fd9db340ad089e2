/*
 * Carries out each BatchSender operation by building one request scene per call and starting it.
 * Text messages are the exception: they are sent as a plain HTTP request through the app's scene
 * queue.
 */
package com.lemon.faceu.common.messaging;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.download.HttpSceneChatScreenshot;
import com.lemon.faceu.common.download.HttpSceneMsgFeedback;
import com.lemon.faceu.common.download.HttpSceneMsgFeedbackBatch;
import com.lemon.faceu.common.download.HttpScenePicChatSingle;
import com.lemon.faceu.common.download.SendVideoMessageScene;
import com.lemon.faceu.common.storage.MsgInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation — delegates to scene classes.
 */
public class DefaultTaskDispatcher implements BatchSender {

    @Override
    public void send(String fromUid, String toUid, MsgInfo msgInfo,
                             List<String> filePaths, int fileType,
                             BatchSendListener listener) {
        new HttpScenePicChatSingle(fromUid, toUid, msgInfo, filePaths, fileType, listener).start();
    }

    @Override
    public void send(String uid, String userInfo, String token, long timestamp,
                              BatchSendListener2 listener, List<String> extraParams) {
        // The scene's constructor takes extraParams before the listener, the reverse of this
        // method's order.
        new SendVideoMessageScene(uid, userInfo, token, timestamp, extraParams, listener).start();
    }

    @Override
    public void send(String content, String toUid, HttpRequest.HttpCallback callback) {
        // The sender uid and token are read from the current account at each call. The recipient
        // goes under "fuid".
        Map<String, Object> hashKey = new HashMap<>();
        hashKey.put("uid", AppContext.getInstance().getAccount().getUid());
        hashKey.put("token", AppContext.getInstance().getAccount().getToken());
        hashKey.put("content", content);
        hashKey.put("fuid", toUid);

        HttpRequest httpRequest = new HttpRequest(ApiUrls.wordChatSingleUrl, hashKey, null);
        // The request is enqueued with the tag "text_chat" and the caller's callback. Nothing else
        // is passed.
        AppContext.getInstance().getSceneQueue().enqueue(httpRequest, "text_chat", callback, null);
    }

    @Override
    public void syncHistory(String lastMsgId, long beforeTime, boolean remindFriend, boolean hasNextFlag) {
        new HttpSceneMsgFeedback(lastMsgId, beforeTime, remindFriend, hasNextFlag).start();
    }

    @Override
    public void syncSession(String peerUid) {
        new HttpSceneChatScreenshot(peerUid).start();
    }

    @Override
    public void markReadBatch(String uid, int sendMailType, List<Long> msgIds) {
        // The same scene class serves batch and single read receipts. The overload is chosen by
        // passing either a list of message ids or the last read id.
        new HttpSceneMsgFeedbackBatch(uid, sendMailType, msgIds).start();
    }

    @Override
    public void markRead(String uid, int sendMailType, long lastReadMsgId) {
        new HttpSceneMsgFeedbackBatch(uid, sendMailType, lastReadMsgId).start();
    }

    @Override
    public void clearAll() {
    }
}
