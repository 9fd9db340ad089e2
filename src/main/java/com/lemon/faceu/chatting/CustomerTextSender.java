/*
 * Sends text to the customer-service conversation. sendText inserts a row with status 0.
 * updateTextMessageStatus then reloads that row, sets status 1, makes it lastMessage and hands its
 * content to syncCustomerMessage with chat type 1. retryText enters at the reload step, so a retry
 * resends the stored content of an existing row.
 */
package com.lemon.faceu.chatting;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * 客服服务发送
 */

public class CustomerTextSender extends ChatMessageSender {

    private static final String TAG = CustomerTextSender.class.getCanonicalName();

    // 消息发送
    public void sendText(String talkerId, String content) {
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setTalkerId(talkerId);
        msgInfo.setMsgType(0);
        msgInfo.setCreateTime(CommonUtils.currentTimeSeconds());
        /** 初始状态 */
        msgInfo.setStatus(0);
        msgInfo.setIsSend(0);
        msgInfo.setContent(content);
        msgInfo.setKeepShow(0);

        // Unlike TextSender, no session is created or updated here: the row is inserted and
        // sending starts immediately.
        long msgLocalId = AppContext.getInstance().getAccount().
                getMsgStorage().insert(msgInfo);
        Logger.d(TAG, "insert text message, msgId: " + msgLocalId);
        updateTextMessageStatus(msgLocalId);

    }

    // 更新 Text 消息状态
    private void updateTextMessageStatus(long msgLocalId) {
        // Only -1 is rejected. A null lookup also stops the send, and the row stays at status 0.
        if (-1 == msgLocalId) {
            Logger.e(TAG, "invalid msgLocalId: " + msgLocalId);
            return;
        }

        MsgInfo msgInfo = AppContext.getInstance().getAccount().
                getMsgStorage().getMsgInfo(msgLocalId);
        if (msgInfo == null) {
            Logger.e(TAG, "msgInfo can't find, msgLocalId: " + msgLocalId);
            return;
        }

        // msgInfo and lastMessage are the same object, so both setStatus calls set one field.
        // lastMessage must be assigned before syncCustomerMessage because that method's callback
        // updates it.
        lastMessage = msgInfo;
        // 开始发送
        msgInfo.setStatus(1);
        lastMessage.setStatus(1);
        boolean ret = AppContext.getInstance().getAccount().
                getMsgStorage().updateMsg(msgInfo.getLocalId(), msgInfo);
        Logger.i(TAG, "update msg status, msgLocalId: %d, msgStatus: %d, ret: %b",
                msgInfo.getLocalId(), msgInfo.getStatus(), ret);

        // get text and send
        String contnt = msgInfo.getContent();
        syncCustomerMessage(1, contnt);
    }

    /**
     * Retry send Text
     *
     * @param msgLocalId
     */
    public void retryText(long msgLocalId) {
        updateTextMessageStatus(msgLocalId);
    }

}
