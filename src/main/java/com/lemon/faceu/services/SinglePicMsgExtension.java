package com.lemon.faceu.services;

import com.lemon.faceu.common.download.SinglePicRecvProcessor;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ChatMsgHelper;
import com.lemon.faceu.common.storage.ImgMsgInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture from a friend (type 1): "s" the sender, "d" the send time in seconds, "u" the
 * picture's url, "k" the key it was encrypted with (hex, may be empty), "b" the burn time in
 * seconds. The message is kept waiting (status 4) and its download starts at once.
 */
public class SinglePicMsgExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        ImgMsgInfo imgInfo = new ImgMsgInfo();
        // "s", "d" and "u" are required. If any is missing, the handler returns without touching
        // result.state, so it keeps what the caller set.
        try {
            now_msg.setTalkerId(base.getString("s"));
            now_msg.setCreateTime(base.getLong("d"));
            // The burn time arrives in seconds and is stored in milliseconds: "b" 10 gives 10000.
            // A missing "b" gives 0.
            now_msg.setBurnTime(base.optLong("b", 0) * 1000);
            imgInfo.setImageUrl(base.getString("u"));
            imgInfo.setCipherStr(base.optString("k", ""));
        } catch (JSONException e) {
            Logger.e(TAG, "parse picture msg failed, " + e.getMessage());
            return false;
        }

        // The picture row goes in first because the message points to it through its ext info id.
        // A failed insert (-1) asks for a retry before any message is stored.
        long imgLocalId = AppContext.getInstance().getAccount().getImgMsgStorage().insert(imgInfo);
        if (-1 == imgLocalId) {
            result.state = ExtensionRegistry.ExtensionResult.STATE_RETRY;
            return false;
        }
        // Type 1 with isSend 1 marks a received picture. Status 4 keeps it waiting until the
        // download finishes.
        now_msg.setMsgType(1);
        now_msg.setIsSend(1);
        now_msg.setStatus(4);
        now_msg.setStatusTime(now_msg.getCreateTime());
        now_msg.setExtInfoId(imgLocalId);
        long localId = AppContext.getInstance().getAccount().getMsgStorage().insert(now_msg);
        if (-1 == localId) {
            Logger.e(TAG, "insert picture msg failed, talker: " + now_msg.getTalkerId());
            result.state = ExtensionRegistry.ExtensionResult.STATE_RETRY;
            return false;
        }
        now_msg.setLocalId(localId);
        ChatMsgHelper.onChatMsgUpdated(now_msg.getTalkerId(), localId, now_msg.getCreateTime(), true);
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;

        // The download starts only after the message has its local id, which the processor is
        // given.
        new SinglePicRecvProcessor().start(localId);
        return true;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "SinglePicMsgExtension";
}
