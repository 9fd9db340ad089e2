/*
 * Parses a friend-registration message into a FriendRegInfo from the JSON keys "d", "s", "p", "n"
 * and "f". It then sets account settings 17 and 18 to 1, flushes the settings and inserts the
 * record into friend-registration storage.
 */
package com.lemon.faceu.services;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.FriendRegInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRegExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        // The result is marked done and non-propagating before parsing, so these values hold even
        // when parsing fails.
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        result.propagate = false;

        FriendRegInfo regInfo = new FriendRegInfo();

        try {
            // A "d" value that cannot be parsed as a long is stored as 0.
            regInfo.setDtime(StringUtils.parseLong(base.getString("d"), 0));
            regInfo.setUid(base.getString("s"));
            regInfo.setPhone(base.getString("p"));
            regInfo.setNickname(base.getString("n"));
            regInfo.setFaceId(base.getString("f"));
        } catch (JSONException e) {
            Logger.e(TAG, "parse friend register msg failed, " + e.getMessage());
            // On a missing key, nothing is written to settings or storage.
            return false;
        }

        // 设置全局变量
        AppContext.getInstance().getAccount().getSettings()
                .setInt(17, 1);
        AppContext.getInstance().getAccount().getSettings()
                .setInt(18, 1);
        // Flushed after both settings are set and before the record is inserted.
        AppContext.getInstance().getAccount().getSettings()
                .flush();

        // 存储这条MSG
        AppContext.getInstance().getAccount().getFriendRegStorage()
                .insert(regInfo);

        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {

    }

    static final String TAG = "FriendRegMsgExtension";
}
