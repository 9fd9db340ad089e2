package com.lemon.faceu.session;

import com.lemon.faceu.common.storage.SessionInfo;

/**
 * One row of the session list: the stored session and what it talks to, a ContactsInfo for
 * session type 0 or a ChatGroupInfo for type 1.
 */
public class SessionItem {
    public SessionInfo sessionInfo;
    /**
     * Declared as Object, so readers must cast it by the session's type: ContactsInfo for 0,
     * ChatGroupInfo for 1.
     */
    public Object target;
}
