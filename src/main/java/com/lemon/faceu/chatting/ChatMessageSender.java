/*
 * Base class for the customer-service senders. A subclass sets lastMessage to the row it is
 * sending and then calls syncCustomerMessage. That method starts a GetServerTimeScene request with
 * the chat type and content. Its callback either writes status 2 and the returned time to that
 * row, or marks the row failed with status 3. The callback reads lastMessage when it fires, not
 * when the request starts, so a later send on the same instance changes which row gets updated.
 */
package com.lemon.faceu.chatting;

import com.lemon.faceu.common.download.GetServerTimeScene;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * 消息发送 基类
 */

public abstract class ChatMessageSender {

    private static final String TAG = ChatMessageSender.class.getCanonicalName();

    // 记录最后一条消息
    protected MsgInfo lastMessage;

    // 根据消息的发送类型，同步消息
    protected void syncCustomerMessage(int chatType, String content) {
        // chatType is 1 for text (CustomerTextSender) and 2 for images (CustomerImageSender); for
        // images, content is the uploaded file name rather than the message text.
        GetServerTimeScene customerFeedbackRequest = new GetServerTimeScene(chatType, content,
                new GetServerTimeScene.TimeCallback() {

                    @Override
                    public void onTimeResult(boolean ret, long time, String msg) {
                        if (ret) {
                            // A fresh MsgInfo holding only status time and status is the update
                            // parameter for updateMsg. lastMessage gets the same values so the
                            // in-memory copy matches the stored row.
                            MsgInfo msgInfo = new MsgInfo();
                            msgInfo.setStatusTime(time);
                            msgInfo.setStatus(2);

                            lastMessage.setStatusTime(time);
                            lastMessage.setStatus(2);

                            boolean updateRet = AppContext.getInstance().getAccount().
                                    getMsgStorage().updateMsg(lastMessage.getLocalId(), msgInfo);

                            Logger.i(TAG, "update msg status, localId: %d, ret: %b",
                                    lastMessage.getLocalId(), updateRet);
                        } else {
                            Logger.i(TAG, "customer feedback update mst error!!!");
                            markMessageFailed(lastMessage);
                        }
                    }
                });
        customerFeedbackRequest.start();
    }

    /**
     * 标志消息发送失败
     *
     * @param msgInfo 消息info
     */
    public void markMessageFailed(MsgInfo msgInfo) {
        // Writes status 3 by local id only, leaving the other fields alone. msgInfo must be
        // non-null because getLocalId is called on it.
        AppContext.getInstance().getAccount().
                getMsgStorage().updateStatus(msgInfo.getLocalId(), 3);
    }


}
