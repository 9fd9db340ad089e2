package com.lemon.faceu.services;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.common.storage.ModContactInfo;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONObject;

/**
 * A friend request (type 20) or its answer (type 21), in the form ModContactInfo reads: it is kept
 * unread in the friend requests. An accepted answer ("r" 1) makes the user a contact.
 */
public class FriendApplyExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        // The state is set first, so every return below, the failed parse included, leaves the
        // message done rather than retried.
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        result.propagate = false;

        ModContactInfo info = new ModContactInfo(base);
        // A request without a uid is neither saved nor turned into a contact.
        if (null == info.getUid()) {
            Logger.e(TAG, "parse friend apply msg failed: " + base);
            return false;
        }
        AppContext.getInstance().getAccount().getModContactStorage().save(info);
        // Only an answer (21) that accepts (1) updates the contacts. Requests and refusals stay in
        // the friend requests alone.
        if (21 == info.getMsgType() && 1 == info.getAcceptType()) {
            ContactsInfo contact = new ContactsInfo();
            contact.setUid(info.getUid());
            contact.setNickname(info.getNickname());
            contact.setFaceId(info.getFaceUid());
            AppContext.getInstance().getAccount().getContactStorage().updateContact(contact);
        }
        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "FriendApplyExtension";
}
