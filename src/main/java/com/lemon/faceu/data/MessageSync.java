package com.lemon.faceu.data;

import com.lemon.faceu.common.download.HttpGetJsonInfo;
import com.lemon.faceu.common.events.IMLoginSuccessEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.services.ExtensionRegistry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The message connection: on CheckIMStatusEvent it fetches the messages after the account's msgid
 * (getmsg.php, oldest first) and hands each, as a MsgInfo with its server id and type and the JSON
 * it came as, to the extension registered for its type. The account keeps the newest msgid handled,
 * so a message fetched again is skipped; one that asks to be retried ends the round there and is
 * fetched again at the next check. A message that an extension stored and lets propagate goes on
 * to its onFeedback with the talker, the time and the stored message's local id. The first fetch
 * that succeeds after the account is set up (loggedIn cleared) publishes IMLoginSuccessEvent.
 */
public class MessageSync extends EventListener implements HttpGetJsonInfo.JsonInfoListener {
    static final String TAG = "MessageSync";
    boolean loggedIn;

    @Override
    public boolean onEvent(BaseEvent event) {
        // Without an account no fetch starts, and the msgid stays as it is.
        if (AppContext.getInstance().isAccountReady()) {
            new HttpGetJsonInfo(this).start();
        }
        return false;
    }

    @Override
    public void onResult(boolean ok, JSONObject response) {
        JSONObject data = ok ? response.optJSONObject("data") : null;
        JSONArray messages = null == data ? null : data.optJSONArray("msgs");
        // A failed fetch or a response without msgs, or an account gone during the fetch, handles
        // nothing and leaves the msgid as it was.
        if (null == messages || !AppContext.getInstance().isAccountReady()) {
            Logger.e(TAG, "get messages failed");
            return;
        }
        if (!loggedIn) {
            loggedIn = true;
            // Published before any message of this round is handled.
            EventPool.getInstance().publish(new IMLoginSuccessEvent());
        }
        AccountStorage account = AppContext.getInstance().getAccount();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject base = messages.optJSONObject(i);
            long msgId = base.optLong("msgid");
            // A message without msgid reads as 0 and is skipped. Example: with the account at 40,
            // messages 39, 41, 42 handle only 41 and 42.
            if (msgId <= account.getMsgId()) {
                continue;
            }
            // -1 when the message has no type.
            ExtensionRegistry.MessageExtension extension = ExtensionRegistry.get(base.optInt("t", -1));
            if (null != extension) {
                MsgInfo msgInfo = new MsgInfo();
                msgInfo.setSrvId(msgId);
                msgInfo.setMsgType(base.optInt("t"));
                ExtensionRegistry.ExtensionResult result = new ExtensionRegistry.ExtensionResult();
                boolean stored = extension.handle(msgInfo, base, result);
                if (result.state == ExtensionRegistry.ExtensionResult.STATE_RETRY) {
                    Logger.i(TAG, "msg %d to be retried", msgId);
                    // Returns before setMaxMsgId, so this message and all after it are fetched
                    // again at the next check; the ones before it stay recorded.
                    return;
                }
                if (stored && result.propagate) {
                    extension.onFeedback(msgInfo.getTalkerId(), CommonUtils.currentTimeSeconds(), msgInfo.getLocalId());
                }
            } else {
                Logger.i(TAG, "no extension for msg type " + base.optInt("t", -1));
            }
            // Recorded even when no extension took the message, so an unknown type is not fetched
            // again.
            account.setMaxMsgId(msgId);
        }
    }
}
