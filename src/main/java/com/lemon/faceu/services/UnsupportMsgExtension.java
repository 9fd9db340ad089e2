package com.lemon.faceu.services;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message this version cannot show (type 300): "s" the sender, "d" the send time in seconds,
 * "c" the text to show in its place. It is kept as a received message of type 300, which the chat
 * shows as unsupported.
 */
public class UnsupportMsgExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        // Only "s" and "d" are required. On a missing key, result.state is left as the caller set
        // it.
        try {
            now_msg.setTalkerId(base.getString("s"));
            now_msg.setCreateTime(base.getLong("d"));
        } catch (JSONException e) {
            Logger.e(TAG, "parse unsupported msg failed, " + e.getMessage());
            return false;
        }
        // Unlike a text message, "c" is optional here and defaults to an empty string.
        now_msg.setContent(base.optString("c", ""));
        // Type 300 is what the chat shows as an unsupported message.
        now_msg.setMsgType(300);
        now_msg.setIsSend(1);
        now_msg.setStatus(6);
        now_msg.setStatusTime(now_msg.getCreateTime());
        long localId = AppContext.getInstance().getAccount().getMsgStorage().insert(now_msg);
        // A failed insert asks for a retry and is not logged.
        if (-1 == localId) {
            result.state = ExtensionRegistry.ExtensionResult.STATE_RETRY;
            return false;
        }
        now_msg.setLocalId(localId);
        ChatMsgHelper.onChatMsgUpdated(now_msg.getTalkerId(), localId, now_msg.getCreateTime(), true);
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        return true;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "UnsupportMsgExtension";
}
