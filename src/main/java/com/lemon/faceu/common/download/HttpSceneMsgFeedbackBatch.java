/*
 * Builds a feedback request for one message id or a list of them from the current account, and
 * start sends it through the app request queue under the "msg_feed_back" tag. Both constructors
 * fill the same parameters and differ only in how idlist is filled. The msgid parameter is a fresh
 * request number from the account, separate from the message ids.
 */
package com.lemon.faceu.common.download;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

public class HttpSceneMsgFeedbackBatch {
    Map<String, Object> params;

    public HttpSceneMsgFeedbackBatch(String talkerId, int msgStatus, long msgId) {
        params = new HashMap<>();
        
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().nextMsgId()));
        params.put("fuid", talkerId);

        // map the local message status to the server's feedback state
        int state = 0;
        // Local status 4 maps to 1, 8 to 2 and -1 to 3; any other status is sent as 0.
        if (4 == msgStatus) {
            state = 1;
        } else if (8 == msgStatus) {
            state = 2;
        } else if (-1 == msgStatus) {
            state = 3;
        }

        params.put("state", String.valueOf(state));

        JSONArray msgArr = new JSONArray();
        msgArr.put(String.valueOf(msgId));

        params.put("idlist", msgArr);

        Logger.d("HttpSceneMsgFeedback", "talkerid:" + talkerId + ",state:" + state + ",idlist: " + msgArr);
    }

    public HttpSceneMsgFeedbackBatch(String talkerId, int msgStatus, List<Long> msgIds) {
        params = new HashMap<>();

        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().nextMsgId()));
        params.put("fuid", talkerId);

        int state = 0;
        if (4 == msgStatus) {
            state = 1;
        } else if (8 == msgStatus) {
            state = 2;
        } else if (-1 == msgStatus) {
            state = 3;
        }

        params.put("state", String.valueOf(state));

        JSONArray msgArr = new JSONArray();
        // Ids go out as strings; for [5, 7] idlist is ["5","7"], and an empty list yields an empty
        // array.
        for (int i=0; i<msgIds.size(); ++i) {
            msgArr.put(String.valueOf(msgIds.get(i)));
        }

        params.put("idlist", msgArr);

        // The log tag is shared with HttpSceneMsgFeedback.
        Logger.d("HttpSceneMsgFeedback", "talkerid:" + talkerId + ",state:" + state + ",idlist: " + msgArr);
    }

    public void start() {
        AppContext.getInstance().getRequestQueue().send(ApiUrls.fbSingleChatUrl, "msg_feed_back", params);
    }
}
