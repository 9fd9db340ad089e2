/*
 * Sends text in regular conversations. sendText stores the message with status 0, ensures a
 * session exists, resets the session's unread count, points the session at the new message and
 * publishes session events. resendText then reloads the row, sets status 1 and sends the content
 * through the BatchSenderFactory dispatcher chosen by conversation type. TextSendCallback writes
 * the outcome back: status 2 with server time and id on success, 10 for ret code 1008, otherwise
 * 3. It then republishes session events and calls the optional FinishListener. resendText is also
 * the retry entry point.
 */
package com.lemon.faceu.chatting;

import com.lemon.faceu.common.download.HttpRequest;
import com.lemon.faceu.common.events.UpdateMultiSessionEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionCurmsgEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionStatusEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.messaging.BatchSenderFactory;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息发送流程
 */

public class TextSender {

    public interface FinishListener {

        /**
         * 消息发送结束回调
         */
        void onFinish();
    }

    /**
     * Optional, and read when each reply arrives, so a listener set after send but before the
     * reply is still called.
     */
    FinishListener finishListener;

    public void setFinishListener(FinishListener listener) {
        finishListener = listener;
    }

    /**
     * 发送文本消息
     *
     * @param sessionId 文本消息接收端
     * @param content 文本消息内容
     */
    public void sendText(String sessionId, String content) {
        MsgInfo msgInfo = new MsgInfo();
        // 发送给某人
        msgInfo.setTalkerId(sessionId);
        msgInfo.setMsgType(0);
        msgInfo.setCreateTime(CommonUtils.currentTimeSeconds());
        /** 初始状态 */
        msgInfo.setStatus(0);
        msgInfo.setIsSend(0);
        msgInfo.setContent(content);
        msgInfo.setKeepShow(0);

        // 本地持久化，发送消息
        long msgLocalId = AppContext.getInstance().getAccount()
                .getMsgStorage().insert(msgInfo);
        // The insert result is not checked here. A -1 id still goes through the session updates
        // and is then rejected by resendText.
        Logger.d("TextSender", "insert text message, msgId: " + msgLocalId);

        // 判断会话是否存在，不存在则创建
        if (!AppContext.getInstance().getAccount()
                .getSessionStorage().exists(sessionId)) {
            Logger.i("TextSender", "create session ret: " + AppContext.getInstance().getAccount().
                    getSessionStorage().createSession(sessionId, 0, false));
        }

        // 更新会话的信息(清除未读消息数、消息数量、最后msg信息)
        // (the session keeps no message count of its own: it is counted from the message rows)
        AppContext.getInstance().getAccount()
                .getSessionStorage().setUnreadCount(sessionId, 0);
        // The session's last message and update time both use the message's create time in
        // seconds.
        AppContext.getInstance().getAccount()
                .getSessionStorage().updateLastMsg(sessionId, msgLocalId, msgInfo.getCreateTime());
        AppContext.getInstance().getAccount()
                .getSessionStorage().updateTime(sessionId, msgInfo.getCreateTime());

        // The current-message event is published only when updateSessionLocalId returns true.
        if (ChatMsgHelper.updateSessionLocalId(sessionId)) {

            UpdateSingleSessionCurmsgEvent updateSingleSessionCurmsgEvent =
                    new UpdateSingleSessionCurmsgEvent();
            updateSingleSessionCurmsgEvent.msgContent = sessionId;
            EventPool.getInstance().publish(updateSingleSessionCurmsgEvent);
        }

        // 活跃会话更新 Event
        List<String> sessionIds = new ArrayList<String>();
        // A one-element list goes through the multi-session event so session lists refresh this
        // entry.
        sessionIds.add(sessionId);
        postSessionsChanged(sessionIds);

        // 开始发送
        resendText(msgLocalId);
    }

    // 更新 Text 消息状态
    public void resendText(long msgLocalId) {
        // Only -1 is rejected. Any other id is looked up, and a null result ends the send with the
        // row untouched.
        if (-1 == msgLocalId) {
            Logger.e("TextSender", "invalid msgLocalId: " + msgLocalId);
            return;
        }

        MsgInfo msgInfo = AppContext.getInstance().getAccount().
                getMsgStorage().getMsgInfo(msgLocalId);
        if (msgInfo == null) {
            Logger.e("TextSender", "msgInfo can't find, msgLocalId: " + msgLocalId);
            return;
        }

        // 开始发送
        msgInfo.setStatus(1);

        // 更新消息状态
        boolean ret = AppContext.getInstance().getAccount().
                getMsgStorage().updateMsg(msgInfo.getLocalId(), msgInfo);
        Logger.i("TextSender", "update msg status, msgLocalId: %d, msgStatus: %d, ret: %b",
                msgInfo.getLocalId(), msgInfo.getStatus(), ret);

        // 发送信息至对方
        String content = msgInfo.getContent();
        String sessionId = msgInfo.getTalkerId();
        // The conversation type picks the dispatcher and is passed to the callback for comparison
        // with the server's chat version.
        int version = BatchSenderFactory.getConversationType(sessionId);
        BatchSenderFactory.getDispatcher(version).send(content,
                sessionId, new TextSendCallback(msgInfo, version));

    }




    static void postSessionUpdated(String sessionId)
    {
        UpdateSingleSessionStatusEvent updateSingleSessionStatusEvent =
                new UpdateSingleSessionStatusEvent();
        updateSingleSessionStatusEvent.sessionId = sessionId;
        EventPool.getInstance().publish(updateSingleSessionStatusEvent);
    }

    static void postSessionReady(String sessionId)
    {
        UpdateSingleSessionCurmsgEvent updateSingleSessionCurmsgEvent =
                new UpdateSingleSessionCurmsgEvent();
        updateSingleSessionCurmsgEvent.msgContent = sessionId;
        EventPool.getInstance().publish(updateSingleSessionCurmsgEvent);
    }

    static void postSessionsChanged(List<String> sessionIds)
    {
        UpdateMultiSessionEvent updateMultiSessionEvent = new UpdateMultiSessionEvent();
        updateMultiSessionEvent.sessionIds = sessionIds;
        EventPool.getInstance().publish(updateMultiSessionEvent);
    }

    /**
     * Keeps the row as it was when sending started; only its local id and talker id are used on
     * reply. Each update writes a fresh MsgInfo that carries only the changed fields.
     */
    class TextSendCallback implements HttpRequest.HttpCallback {
        MsgInfo msgInfo;
        int localVersion;

        public TextSendCallback(MsgInfo msgInfo, int version) {
            this.msgInfo = msgInfo;
            this.localVersion = version;
        }

        @Override
        public void onSuccess(HttpRequest request, JSONObject resp) {
            // If data, chattime or chatid is missing, control moves to onFailure with a null
            // response, which writes status 3.
            try {
                JSONObject dataObj = resp.getJSONObject("data");
                long chatTime = dataObj.getLong("chattime");
                long chatId = dataObj.getLong("chatid");
                // chatvr is optional, and 0 is passed as the fallback value for parsing.
                int serverVersion = StringUtils.parseInt(dataObj.optString("chatvr"), 0);
                MsgInfo updateParam = new MsgInfo();
                updateParam.setStatusTime(chatTime);
                updateParam.setAnotherSrvId(chatId);
                /** 发送成功 */
                updateParam.setStatus(2);
                boolean ret = AppContext.getInstance().getAccount().
                        getMsgStorage().updateMsg(msgInfo.getLocalId(), updateParam);
                Logger.i("TextSender", "update msg status, localId: %d, ret: %b",
                        msgInfo.getLocalId(), ret);

                postSessionUpdated(msgInfo.getTalkerId());
                if (ChatMsgHelper.updateSessionLocalId(msgInfo.getTalkerId())) {
                    postSessionReady(msgInfo.getTalkerId());
                }

                // Example: if the send used version 1 and chatvr is "2", 2 is stored for this
                // contact; equal values store nothing.
                if (localVersion != serverVersion) {
                    AppContext.getInstance().getAccount().getContactStorage()
                            .updateChatVersion(msgInfo.getTalkerId(), serverVersion);
                }

            } catch (JSONException e) {
                Logger.e("TextSender", "text chat failed, " + e.getMessage());
                onFailure(request, null);
            }

            // finish
            if (finishListener != null) {
                finishListener.onFinish();
            }
        }

        @Override
        public void onFailure(HttpRequest request, JSONObject resp) {
            // -1 remains when there is no response or it has no ret field. Any code other than
            // 1008 marks the row failed with status 3.
            int retCode = -1;
            if (null != resp) {
                try {
                    retCode = resp.getInt("ret");
                } catch (JSONException e) {
                    Logger.e("TextSender", "can't get ret code");
                }
            }

            if (1008 != retCode) {
                Logger.e("TextSender", "send text message failed, msgLocalId: %d",
                        msgInfo.getLocalId());
                /** 发送失败 */
                AppContext.getInstance().getAccount()
                        .getMsgStorage().updateStatus(msgInfo.getLocalId(),
                        3);
            } else {
                // For 1008 the reply still carries chat time and id, which are stored with status
                // 10. If they are missing, only a log line is written and the row keeps status 1.
                try {
                    JSONObject data = resp.getJSONObject("data");
                    long chatTime = data.getLong("chattime");
                    long chatId = data.getLong("chatid");
                    MsgInfo updateParam = new MsgInfo();
                    updateParam.setStatusTime(chatTime);
                    updateParam.setAnotherSrvId(chatId);
                    updateParam.setStatus(10);
                    AppContext.getInstance().getAccount()
                            .getMsgStorage().updateMsg(msgInfo.getLocalId(), updateParam);
                } catch (JSONException e) {
                    Logger.e("TextSender", "send failed, " + e.getMessage());
                }
            }

            // Every failure outcome republishes session events, so the list shows the new status.
            postSessionUpdated(msgInfo.getTalkerId());

            if (ChatMsgHelper.updateSessionLocalId(msgInfo.getTalkerId())) {
                postSessionReady(msgInfo.getTalkerId());
            }

            // finish
            if (finishListener != null) {
                finishListener.onFinish();
            }
        }
    }



}
