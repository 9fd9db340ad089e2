/*
 * Applies chat status updates from a parsed JSON message to locally stored messages and sessions.
 * handle reads the talker, a status code and a time, plus a list of sequence ids, then sends each
 * id to handleFeedback (codes 2 and 3) or updateMsgState (codes 4, 5, 104, 105). handleFeedback
 * changes a received message's status or screenshot flag, bumps the user's own send score, and
 * publishes session or score events through EventPool. updateMsgState moves a message's save state
 * between 0/2 and 1/3 and writes it back to message storage.
 */
package com.lemon.faceu.services;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.RefreshScoreEvent;
import com.lemon.faceu.common.events.UpdateMultiSessionEvent;
import com.lemon.faceu.common.events.UpdateSingleSessionStatusEvent;
import com.lemon.faceu.common.notification.InnerNotifyHelper;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.mainpage.MainActivity;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.services.ExtensionRegistry.ExtensionResult;
import com.lemon.faceu.services.ExtensionRegistry.MessageExtension;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatStatusExtension implements MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionResult result) {
        JSONArray keyarr;
        int state;
        try {
            // The talker id is written onto now_msg before "e", "d" and "l2" are read, so if a
            // later key is missing, now_msg keeps the values already set and the method returns
            // false.
            now_msg.setTalkerId(base.getString("s"));
            state = base.getInt("e");
            now_msg.setCreateTime(base.getInt("d"));
            keyarr = base.getJSONArray("l2");

            Logger.i(TAG, "new msg, state:" + state + " json:" + keyarr.toString() + " msgid:" + now_msg.getSrvId());

            // Updates for a talker with no local session are dropped without any storage change.
            if (AppContext.getInstance().getAccount().getSessionStorage()
                    .exists(now_msg.getTalkerId())) {
                for (int i = 0; i < keyarr.length(); i++) {
                    // optString with a null default yields null for absent entries, which isEmpty
                    // then skips.
                    String seq_id_str = keyarr.optString(i, null);
                    if (!StringUtils.isEmpty(seq_id_str)) {
                        // A string that does not parse becomes 0 and is still processed as
                        // sequence id 0.
                        long seq_id = StringUtils.parseLong(seq_id_str, 0);
                        // Any other status code matches neither branch and is ignored.
                        if (state == 2 || (state == 3)) {
                            handleFeedback(now_msg.getTalkerId(), seq_id, state, now_msg.getCreateTime());
                        } else if (state == 4 || state == 5 || (state == 104) || (state == 105)) {
                            updateMsgState(now_msg.getTalkerId(), seq_id, state, now_msg.getCreateTime());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, "parse msg failed, " + e.getMessage());
            return false;
        }

        // Both the success path and the parse-failure path return false.
        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    /**
     * Looks up the received message by talker and sequence id and does nothing if it is absent.
     * Code 2 sets a read-style status and may raise the score; code 3 records a screenshot.
     */
    void handleFeedback(String talkerID, long seqID, int state, long fbTime) {
        MsgInfo fbMsg = AppContext.getInstance().getAccount().getMsgStorage()
                .getReceivedMsg(talkerID, seqID);

        // 更新本地数据库
        if (fbMsg != null) {
            if (state == 2) {
                // Status 8 is set on fbMsg first so that getStatus on the following lines copies 8
                // into the update record.
                fbMsg.setStatus(8);
                MsgInfo upFbMsg = new MsgInfo();
                upFbMsg.setStatusTime(fbTime);
                upFbMsg.setStatus(fbMsg.getStatus());

                // Only the status time and status carried by upFbMsg are passed for this local id.
                boolean bup_fb = AppContext.getInstance().getAccount().getMsgStorage()
                        .updateMsg(fbMsg.getLocalId(), upFbMsg);
                Logger.i(TAG, "doChatMsgFeedback, readstart, state:2, talkerid:%s, chatid:%d, fbTime:%d", talkerID, seqID, fbTime);

                // Score and session events follow only when the storage update reports success.
                if (bup_fb) {
                    // The score rises only for messages of type 1 whose talker is neither the
                    // fixed "10000@user" id nor the current user.
                    if ((fbMsg.getMsgType() == 1)
                            && !(talkerID.equals("10000@user"))
                            && !(talkerID.equals(AppContext.getInstance().getAccount().getUid())))  {
                        ContactsInfo chatFD = AppContext.getInstance().getAccount().getContactStorage()
                                .getContact(AppContext.getInstance().getAccount().getUid());
                        if (chatFD != null) {
                            // A negative stored score counts as 0 before the increment, so -3
                            // becomes 1 while 4 becomes 5.
                            int su = chatFD.getSendScore();
                            if (su < 0) {
                                su = 0;
                            }
                            su = su + 1;

                            ContactsInfo upCI = new ContactsInfo();
                            upCI.setUid(AppContext.getInstance().getAccount().getUid());
                            upCI.setSendScore(su);
                            AppContext.getInstance().getAccount().getContactStorage()
                                    .updateContact(upCI);
                            // RefreshScoreEvent is published only after the new score is stored.
                            postChatEvent();
                        }
                    }
                    // This session event is published for every message type once the update
                    // succeeds, even when the score branch was skipped.
                    postTalkerEvent(talkerID);
                }

            } else if (state == 3) {
                // 写到数据库里
                MsgInfo upFbMsg = new MsgInfo();
                // The screenshot flag and its time are stored on the message, then the session's
                // screenshot time is set and the session is marked notified.
                upFbMsg.setLocalId(fbMsg.getLocalId());
                upFbMsg.setScreenShot(1);
                upFbMsg.setStatusTime(fbTime);
                AppContext.getInstance().getAccount().getMsgStorage()
                        .updateMsg(fbMsg.getLocalId(), upFbMsg);

                // 设置talker是否通知过的属性
                AppContext.getInstance().getAccount().getSessionStorage()
                        .setScreenshotTime(talkerID, fbTime);
                AppContext.getInstance().getAccount().getSessionStorage()
                        .setNotified(talkerID, true);

                // 发送事件
                List<String> t_list = new ArrayList<String>();
                t_list.add(talkerID);
                // A one-element list is used because postScreenshotEvent publishes a multi-session
                // event.
                postScreenshotEvent(t_list);

                Logger.i(TAG, "doChatMsgFeedback, screenshot, state:3, talkerId:%s, fbtime:%d, nowlocaltime:%d",
                        talkerID, fbTime, CommonUtils.currentTimeSeconds());

                // No system notification is shown while the user is chatting with this talker.
                if (!(talkerID.equals(AppContext.getInstance().getChattingTalkerId()))) {
                    InnerNotifyHelper.showNotify(talkerID, null, NOTIFY_ID_CHAT_SCREENSHOT, R.drawable.notify_icon_prompt_chatscreenshot, 0, MainActivity.class);
                }
            }
        }
    }

    /**
     * Codes 4 and 5 act on received messages and codes 104 and 105 on the user's own sent
     * messages. 4 and 104 add 2 to the save state (0 to 2, 1 to 3), and 5 and 105 undo that (3 to
     * 1, 2 to 0).
     */
    void updateMsgState(String talkerID, long seqID, int state, long fbTime) {
        if (state == 4) {
            MsgInfo msg = AppContext.getInstance().getAccount().getMsgStorage()
                    .getReceivedMsg(talkerID, seqID);
            if (msg != null) {

                if (msg.getSaveState() == 0) {
                    msg.setSaveState(2);
                } else if (msg.getSaveState() == 1) {
                    msg.setSaveState(3);
                } else {
                    // Any other save state is logged but still written back unchanged by
                    // updateSaveState below.
                    Logger.e(TAG, "invalide state = 4, now savestate:%d", msg.getSaveState());
                }

                AppContext.getInstance().getAccount().getMsgStorage()
                        .updateSaveState(msg.getLocalId(), msg.getSaveState());
            }
        } else if (state == 5) {
            MsgInfo msg = AppContext.getInstance().getAccount().getMsgStorage()
                    .getReceivedMsg(talkerID, seqID);
            if (msg != null) {
                if (msg.getSaveState() == 3) {
                    msg.setSaveState(1);
                } else if (msg.getSaveState() == 2) {
                    msg.setSaveState(0);
                } else {
                    // As with code 4, an unmatched save state is logged and then stored unchanged.
                    Logger.e(TAG, "invalide state = 5, now savestate:%d", msg.getSaveState());
                }

                AppContext.getInstance().getAccount().getMsgStorage()
                        .updateSaveState(msg.getLocalId(), msg.getSaveState());
            }
        }

        // 104, 105 表示对自己发出的msg进行操作
        else if (state == 104) {
            // getSentMsg is used here, unlike the received-message lookup for codes 4 and 5.
            MsgInfo msg = AppContext.getInstance().getAccount().getMsgStorage()
                    .getSentMsg(talkerID, seqID);
            if (msg != null) {
                if (msg.getSaveState() == 0) {
                    msg.setSaveState(2);
                } else if (msg.getSaveState() == 1) {
                    msg.setSaveState(3);
                } else {
                    Logger.e(TAG, "invalide state = 104, now savestate:%d", msg.getSaveState());
                }

                AppContext.getInstance().getAccount().getMsgStorage()
                        .updateSaveState(msg.getLocalId(), msg.getSaveState());
            }

        } else if (state == 105) {
            MsgInfo msg = AppContext.getInstance().getAccount().getMsgStorage()
                    .getSentMsg(talkerID, seqID);
            if (msg != null) {
                if (msg.getSaveState() == 3) {
                    msg.setSaveState(1);
                } else if (msg.getSaveState() == 2) {
                    msg.setSaveState(0);
                } else {
                    Logger.e(TAG, "invalide state = 105, now savestate:%d", msg.getSaveState());
                }

                AppContext.getInstance().getAccount().getMsgStorage()
                        .updateSaveState(msg.getLocalId(), msg.getSaveState());
            }
        }
    }

    /**
     * Publishes a RefreshScoreEvent after the user's send score changes.
     */
    void postChatEvent() {
        RefreshScoreEvent e = new RefreshScoreEvent();
        EventPool.getInstance().publish(e);
    }

    /**
     * Publishes a single-session update carrying the talker id as sessionId.
     */
    void postTalkerEvent(String talkerID) {
        UpdateSingleSessionStatusEvent e = new UpdateSingleSessionStatusEvent();
        e.sessionId = talkerID;
        EventPool.getInstance().publish(e);
    }

    /**
     * Publishes one event that names every session id in the given list.
     */
    void postScreenshotEvent(List<String> talkerIDs) {
        UpdateMultiSessionEvent e = new UpdateMultiSessionEvent();
        e.sessionIds = talkerIDs;
        EventPool.getInstance().publish(e);
    }

    private static final String TAG = "ChatStatusExtension";
    /**
     * Notification id passed to showNotify for screenshot alerts.
     */
    static final int NOTIFY_ID_CHAT_SCREENSHOT = 30;
}
