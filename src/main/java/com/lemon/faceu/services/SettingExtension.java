/*
 * Reads a flag name from "s" and a string value from "v", converts the value with
 * StringUtils.parseInt, and stores it with updateChatVersion under that flag.
 */
package com.lemon.faceu.services;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingExtension implements ExtensionRegistry.MessageExtension {

    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        try {
            //待设置的标识符
            String setFlag=base.getString("s");
            //设置的值
            String setValue=base.getString("v");
            int lValue= StringUtils.parseInt(setValue);
            AppContext.getInstance().getAccount().getContactStorage().updateChatVersion(setFlag, lValue);
        } catch (JSONException e) {
            // A missing "s" or "v" key only prints the stack trace, and the method still returns
            // false.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {

    }
}
