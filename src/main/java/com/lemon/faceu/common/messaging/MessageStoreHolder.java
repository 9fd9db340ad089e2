package com.lemon.faceu.common.messaging;

/**
 * Static holder for the app-wide {@link MessageStore}.
 */
public class MessageStoreHolder {

    /**
     * Package-visible and assigned outside this class; getStore returns null until then.
     */
    static MessageStore store;

    public static MessageStore getStore() {
        return store;
    }
}
