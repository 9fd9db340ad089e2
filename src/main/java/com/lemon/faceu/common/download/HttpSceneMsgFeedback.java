/*
 * Builds one feedback request for a single message from the current account, a talker id and two
 * flags; start hands it to the app request queue under the "msg_feed_back" tag. No response is
 * handled here.
 */
package com.lemon.faceu.common.download;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

public class HttpSceneMsgFeedback {
    Map<String, Object> params;

    public HttpSceneMsgFeedback(final String talkerId, final long msgId, boolean forbiddenResend, boolean forbiddenCheck) {
        params = new HashMap<>();

        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        // This msgid is a fresh request number from the account, not the msgId argument, which
        // goes into idlist.
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().nextMsgId()));
        params.put("fuid", talkerId);

        // Both flags set gives 104, resend only gives 4, check only gives 105, and neither gives
        // 5.
        int state = 0;
        if (forbiddenResend) {
            if (forbiddenCheck) {
                state = 104;
            } else {
                state = 4;
            }
        } else {
            if (forbiddenCheck) {
                state = 105;
            } else {
                state = 5;
            }
        }

        params.put("state", String.valueOf(state));

        JSONArray msgArr = new JSONArray();
        msgArr.put(String.valueOf(msgId));

        params.put("idlist", msgArr);

        Logger.i("HttpSceneMsgFeedback", "talkerid:" + talkerId + ",state:" + state + ",idlist: " + msgArr);
    }

    public void start() {
        AppContext.getInstance().getRequestQueue().send(ApiUrls.fbSingleChatUrl, "msg_feed_back", params);
    }
}
