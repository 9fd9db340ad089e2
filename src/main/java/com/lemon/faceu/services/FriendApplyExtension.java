package com.lemon.faceu.services;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend request (type 20) or its answer (type 21): "s" the user, "d" the time in seconds, "n"
 * the nickname, "f" the faceu id, "m" the request's words. It is kept unread in the friend
 * requests under the message type.
 */
public class FriendApplyExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        result.propagate = false;

        ModContactInfo info = new ModContactInfo();
        try {
            info.setUid(base.getString("s"));
            info.setDtime(base.getInt("d"));
        } catch (JSONException e) {
            Logger.e(TAG, "parse friend apply msg failed, " + e.getMessage());
            return false;
        }
        info.setMsgType(now_msg.getMsgType());
        info.setNickname(base.optString("n", ""));
        info.setFaceUid(base.optString("f", ""));
        info.setMessage(base.optString("m", ""));
        info.setRead(0);
        AppContext.getInstance().getAccount().getModContactStorage().save(info);
        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "FriendApplyExtension";
}
