package com.lemon.faceu.services;

import com.lemon.faceu.common.events.QueryMeetMrsRightActiveEvent;
import com.lemon.faceu.common.events.StrangerStatusEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stranger met through the stranger pages became a friend (type 800): "s" the user, "n" the
 * nickname, "f" the faceu id, "a" the avatar url. The contact is added, the contacts' stranger
 * section hears StrangerStatusEvent, and the stranger page, when open, shows the pair
 * (QueryMeetMrsRightActiveEvent).
 */
public class StrangerAddedMsgExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        // The state is set first, so a message without "s" is dropped, not retried.
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        result.propagate = false;

        ContactsInfo contact = new ContactsInfo();
        try {
            // Only "s" is required. "n", "f" and "a" default to empty strings.
            contact.setUid(base.getString("s"));
        } catch (JSONException e) {
            Logger.e(TAG, "parse stranger added msg failed, " + e.getMessage());
            return false;
        }
        contact.setNickname(base.optString("n", ""));
        contact.setFaceId(base.optString("f", ""));
        contact.setAvatarUrl(base.optString("a", ""));
        // The contact is added before the events are published, so their listeners find it in
        // storage.
        AppContext.getInstance().getAccount().getContactStorage().addContact(contact);

        EventPool.getInstance().publish(new StrangerStatusEvent());
        QueryMeetMrsRightActiveEvent pair = new QueryMeetMrsRightActiveEvent();
        // The event's fields are filled as shown: rightId takes the nickname, activeName the faceu
        // id, and activeId the avatar url.
        pair.rightId = contact.getNickname();
        pair.userId = contact.getUid();
        pair.activeName = contact.getFaceId();
        pair.activeId = contact.getAvatarUrl();
        EventPool.getInstance().publish(pair);
        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "StrangerAddedMsgExtension";
}
