package com.lemon.faceu.services;

import com.lemon.faceu.common.events.GetPersonalInfoEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's profile changed (type 50): "s" the user, "n" the nickname, "a" the avatar url. A
 * friend's contact is updated with what the message carries; a change of the user's own profile
 * publishes GetPersonalInfoEvent so it is fetched again.
 */
public class UserInfoMsgExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        // The state is set first, so a message without "s" is dropped, not retried.
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        result.propagate = false;

        String uid;
        try {
            uid = base.getString("s");
        } catch (JSONException e) {
            Logger.e(TAG, "parse user info msg failed, " + e.getMessage());
            return false;
        }
        // For the user's own uid no contact is written. The profile is fetched again instead.
        if (uid.equals(AppContext.getInstance().getAccount().getUid())) {
            EventPool.getInstance().publish(new GetPersonalInfoEvent());
            return false;
        }

        ContactsInfo contact = new ContactsInfo();
        contact.setUid(uid);
        // Only the keys present are set, so a missing "n" or "a" leaves that field unset on the
        // ContactsInfo rather than set to an empty string.
        if (base.has("n")) {
            contact.setNickname(base.optString("n"));
        }
        if (base.has("a")) {
            contact.setAvatarUrl(base.optString("a"));
        }
        AppContext.getInstance().getAccount().getContactStorage().updateContact(contact);
        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "UserInfoMsgExtension";
}
