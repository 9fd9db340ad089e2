package com.lemon.faceu.services;

import com.lemon.faceu.common.events.NeedLoginEvent;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONObject;

/**
 * The account's state changed on the server (type 3000): "e" the new state. State 1 means the
 * login is no longer valid (signed in elsewhere or ended), so NeedLoginEvent is published; other
 * states are only logged.
 */
public class StateChangeMsgExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        // The state is set first. Nothing in this handler can fail, so the message is always done.
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        result.propagate = false;
        // A missing or non-numeric "e" reads as 0, which is only logged.
        int state = base.optInt("e", 0);
        Logger.i(TAG, "account state changed: " + state);
        if (1 == state) {
            EventPool.getInstance().publish(new NeedLoginEvent());
        }
        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "StateChangeMsgExtension";
}
