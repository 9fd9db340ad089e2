/*
 * Sends a notice about the chat with the given user to ApiUrls.chatScreenshotUrl. The constructor
 * fixes uid, token, msgid and fuid, and start passes them to the app's request queue under the
 * name chat_screenshot, with no result callback.
 */
package com.lemon.faceu.common.download;

import com.lemon.faceu.common.config.ApiUrls;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class HttpSceneChatScreenshot {

    Map<String, Object> params = new HashMap<String, Object>();

    public HttpSceneChatScreenshot(String talkerId) {
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("msgid", String.valueOf(AppContext.getInstance().getAccount().getMsgId()));
        params.put("fuid", talkerId);

        Logger.d("HttpSceneChatScreenshot", "talkerid:" + talkerId);
    }

    /**
     * Account values were captured at construction, so a later start still sends those.
     */
    public void start() {
        AppContext.getInstance().getRequestQueue()
                .send(ApiUrls.chatScreenshotUrl, "chat_screenshot", params);
    }

}
