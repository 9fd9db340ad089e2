package com.lemon.faceu.services;

import com.lemon.faceu.common.events.VoipChatEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.VoipMsgInfo;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video call signal from a friend (type 2000): "s" the caller, "g" the call's group id, "r" its
 * room, "v" the call version, "t" the signal type, "x" extra data. The call is kept in the voip
 * storage and the call screens hear VoipChatEvent.
 */
public class VoipMsgExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        // The state is set first, so a call signal is never retried, even when "s" or "g" is
        // missing.
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        result.propagate = false;

        VoipMsgInfo info = new VoipMsgInfo();
        String peerId;
        try {
            // Only "s" and "g" are required. "r", "v", "x" and "t" have defaults.
            peerId = base.getString("s");
            info.setGroupId(base.getString("g"));
        } catch (JSONException e) {
            Logger.e(TAG, "parse voip msg failed, " + e.getMessage());
            return false;
        }
        info.setRoomId(base.optString("r", ""));
        info.setVersion(base.optInt("v", 0));
        info.setExtraData(base.optString("x", ""));
        long voipId = AppContext.getInstance().getAccount().getVoipMsgStorage().insertVoipInfo(info);

        VoipChatEvent event = new VoipChatEvent();
        // The event carries the id the voip storage returned for this call.
        event.chatId = voipId;
        // "t" is read only into the event and is not stored. A missing one gives 0.
        event.type = base.optInt("t", 0);
        // The event's session id is the call's group id.
        event.sessionId = info.getGroupId();
        event.peerId = peerId;
        EventPool.getInstance().publish(event);
        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "VoipMsgExtension";
}
