package com.lemon.faceu.common.messaging;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.OfficialAccountHelper;

/**
 * Factory for BatchSender implementations.
 */
public class BatchSenderFactory {

    static int protocolVersion = 1;
    /**
     * Returned only for chatType 4, and only when set. Every other case uses defaultDispatcher.
     */
    static BatchSender cachedDispatcher;
    static BatchSender defaultDispatcher;

    /**
     * Get the appropriate BatchSender for the given chat type.
     *
     * @param chatType conversation type
     */
    public static BatchSender getDispatcher(int chatType) {
        if (chatType == 4 && cachedDispatcher != null) {
            return cachedDispatcher;
        }
        if (defaultDispatcher == null) {
            // Created on first use and then shared by all chat types.
            defaultDispatcher = new DefaultTaskDispatcher();
        }
        return defaultDispatcher;
    }

    /**
     * Protocol version for batch fetch requests.
     */
    public static int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Map peer UID to conversation type.
     * Official accounts → 0, self → -1, others → the contact's chat version.
     */
    public static int getConversationType(String peerUid) {
        // Official accounts are checked before self. Any other uid needs a contact entry.
        if (OfficialAccountHelper.isOfficialUid(peerUid)) {
            return 0;
        }
        if (peerUid.equals(AppContext.getInstance().getAccount().getUid())) {
            return -1;
        }
        return AppContext.getInstance().getAccount().getContactStorage().getContact(peerUid).getChatVersion();
    }
}
