/*
 * Handles a report made during a stranger call by logging the reporter's id and publishing
 * StrangeVoipReportEvent. Nothing is stored, and handle returns false.
 */
package com.lemon.faceu.services;

import com.lemon.faceu.common.events.StrangeVoipReportEvent;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONObject;

/**
 * The other side of a stranger call reported this user (type 4000): the running call hears
 * StrangeVoipReportEvent and ends.
 */
public class StrangerVoipReportMsgExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        result.propagate = false;
        // optString yields "" when "s" is missing, so this log line works even for a malformed
        // message.
        Logger.i(TAG, "reported in a stranger call, by: " + base.optString("s"));
        EventPool.getInstance().publish(new StrangeVoipReportEvent());
        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "StrangerVoipReportMsgExtension";
}
