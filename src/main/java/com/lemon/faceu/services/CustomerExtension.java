/*
 * Routes customer messages on their "st" value to the extensions registered in ExtensionRegistry
 * slots 0 and 1, and returns true for any other value. onFeedback marks the talker's session
 * notified and sets the message type for fb_time to 6. If OfficialAccountHelper reports the
 * feature disabled, it also sets setting 164 to 1, then sends an account event and shows a
 * notification that opens ChattingUI.
 */
package com.lemon.faceu.services;

import com.lemon.faceu.chatting.ChattingUI;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.notification.InnerNotifyHelper;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceuoversea.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerExtension implements ExtensionRegistry.MessageExtension {
    /**
     * Reassigned on each routed call, so it holds the extension used by the most recent call.
     */
    ExtensionRegistry.MessageExtension delegate;

    @Override
    public boolean handle(MsgInfo msgInfo, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        try {
            int key = base.getInt("st");
            switch(key) {
                case 1:
                    delegate = ExtensionRegistry.get(0);
                    return delegate.handle(msgInfo, base, result);

                case 2:
                    delegate = ExtensionRegistry.get(1);
                    return delegate.handle(msgInfo, base, result);
            }
            // Unknown "st" values are reported as handled without invoking any extension.
            return true;
        } catch (JSONException e) {
            Logger.e(TAG, "can't get valid info from msg, " + base.toString());
            // A missing or non-integer "st" key returns false after logging the whole message.
            return false;
        }
    }

    private static final String TAG = "CustomerExtension";

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
        AppContext.getInstance().getAccount().getSessionStorage()
                .setNotified(talkerid, true);
        AppContext.getInstance().getAccount().getMsgStorage()
                .updateMsgType(fb_time, 6);

        if (!OfficialAccountHelper.isFeatureEnabled()) {
            AppContext.getInstance().getAccount().getSettings()
                    .setInt(164, 1);
        }

        OfficialAccountHelper.sendAccountEvent();
        InnerNotifyHelper.showNotify(talkerid, null, 0, R.drawable.notify_icon_prompt_newtextmsg, 0, ChattingUI.class);
    }
}
