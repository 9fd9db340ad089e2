/*
 * Keeps a contact's chat session in the current account's storage in step with its messages.
 * onChatMsgUpdated drives it: for a known contact it may create the session and bump its unread
 * count, then sets the session time and calls updateSessionLocalId. That method points the session
 * at the last stored message through syncSessionWithLocalId, unless the session already holds it.
 * An event naming the key is published last.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.events.UpdateSingleSessionCurmsgEvent;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

public class ChatMsgHelper {

    public static long getLocalIdBySession(String msgContent) {
        return AppContext.getInstance().getAccount().getMsgStorage().getLastLocalId(msgContent);
    }

    /**
     * Synchronized on the class, so two callers cannot both pass the hasLocalId check and write
     * the same id. Returns true once a write was attempted, even if syncSessionWithLocalId then
     * fails.
     */
    public static synchronized boolean updateSessionLocalId(String msgContent) {
        long localId = getLocalIdBySession(msgContent);

        // -1 means the message storage has no message for this key.
        if (-1 == localId)  {
            return false;
        }

        if (AppContext.getInstance().getAccount().getSessionStorage().hasLocalId(msgContent, localId)) {
            return false;
        }

        Logger.d("ChatMsgHelper", "session for %s update its localid to %d", msgContent, localId);
        syncSessionWithLocalId(msgContent, localId);
        return true;
    }

    /**
     * False when no message has that local id; otherwise whatever updateLastMsg reports.
     */
    public static boolean syncSessionWithLocalId(String msgContent, long localId) {
        MsgInfo msgInfo = AppContext.getInstance().getAccount().getMsgStorage().getMsgInfo(localId);
        if (null != msgInfo) {
            boolean ret = AppContext.getInstance().getAccount().getSessionStorage()
                    .updateLastMsg(msgContent, localId, msgInfo.getCreateTime());
            return ret;
        }
        return false;
    }

    public static long getLatestLocalId(String msgContent) {
        int[] status = {1, 700};

        // messages of type 8 first, types 4 to 7 only when none is found
        long localId = AppContext.getInstance().getAccount().getMsgStorage().findLatestLocalId(msgContent, status, 1,
                new int[] {8} );
        if (-1 == localId) {
            localId = AppContext.getInstance().getAccount().getMsgStorage().findLatestLocalId(msgContent, status,1,
                    new int[] {4, 5, 6, 7});
        }

        return localId;
    }

    public static void onChatMsgUpdated(String msgContent, long localId, long createTime, boolean bisLatest) {
        // No contact record means no change and no event.
        if (AppContext.getInstance().getAccount().getContactStorage().getContact(msgContent) == null) {
            return;
        }

        if (bisLatest) {
            if (!AppContext.getInstance().getAccount().getSessionStorage().exists(msgContent)) {
                // A new session gets this message as its last one right away. If creation fails,
                // the method returns before the time update, the local id sync and the event.
                if (!AppContext.getInstance().getAccount().getSessionStorage().createSession(msgContent, 0, false)) {

                    Logger.d("ChatMsgHelper", "create session error");
                    return;
                } else {
                    AppContext.getInstance().getAccount().getSessionStorage()
                            .updateLastMsg(msgContent, localId, createTime);
                }
            }
            // The newest message, received, is one more unread in its session.
            SessionInfo session = AppContext.getInstance().getAccount().getSessionStorage().getSession(msgContent);
            ContentValues unread = new ContentValues();
            // Read-then-write of this one column, so a stored 3 becomes 4.
            unread.put("unreadNormalMsg", session.getUnreadNormalMsg() + 1);
            AppContext.getInstance().getAccount().getSessionStorage().update(msgContent, unread);
        }

        AppContext.getInstance().getAccount().getSessionStorage().updateTime(msgContent, createTime);

        updateSessionLocalId(msgContent);

        // Sent whether or not the local id changed.
        UpdateSingleSessionCurmsgEvent evt = new UpdateSingleSessionCurmsgEvent();
        evt.msgContent = msgContent;
        EventPool.getInstance().publish(evt);
    }
}
