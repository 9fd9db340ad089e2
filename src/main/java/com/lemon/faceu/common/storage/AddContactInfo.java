/*
 * Carries the details of one request to add a contact: the source contact and its source type, an
 * add type, a scene and an optional verification message. It only stores what callers set, and its
 * one derived value is the message with a fallback.
 */
package com.lemon.faceu.common.storage;

import com.lemon.faceu.common.R;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.StringUtils;

public class AddContactInfo {
    String TAG = "AddContactInfo";
    int sourceType;
    ContactsInfo source;
    int addType;
    String verifyMessage;
    int scene;

    public void setSource(ContactsInfo source) {
        this.source = source;
    }

    public ContactsInfo getSource() {
        return source;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setAddType(int addType) {
        this.addType = addType;
    }

    public int getAddType() {
        return addType;
    }


    public void setScene(int scene) {
        this.scene = scene;
    }

    public void setVerifyMessage(String verifyMessage) {
        this.verifyMessage = verifyMessage;
    }

    /**
     * When StringUtils.isEmpty holds for the stored message, the text comes from the app's
     * str_apply_friend string resource instead, read through the AppContext instance.
     */
    public String getVerifyMessageOrDefault() {
        return StringUtils.isEmpty(verifyMessage) ?
                AppContext.getInstance().getContext().getString(R.string.str_apply_friend) :
                verifyMessage;
    }
}
