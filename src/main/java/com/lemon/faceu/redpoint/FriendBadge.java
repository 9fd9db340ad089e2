/*
 * Shows the unread friend requests as a count. When an account is ready, the constructor hooks one
 * listener to the store's three event kinds, and each event makes check recount. release must
 * unhook that same listener instance from the same three kinds.
 */
package com.lemon.faceu.redpoint;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ApplyFriendStorage;
import com.lemon.faceu.common.storage.StringKeyCache;

/**
 * Friend requests not read yet (the apply list's unread rows), shown as a count. Follows the
 * request store's inserts (0), deletes (1) and updates (2).
 */
public class FriendBadge extends RedPointObserver {
    ApplyFriendStorage storage;

    final StringKeyCache.StringEventListener storageListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int event, String key, int info) {
            // check reads countUnread again and posts the callback only when the type or count
            // differs from the last read.
            check();
        }
    };

    public FriendBadge(Callback callback) {
        super(callback);
        // The account is looked up only here: when it is not ready, storage stays null, no
        // listener is added and readCount answers 0.
        if (AppContext.getInstance().isAccountReady()) {
            storage = AppContext.getInstance().getAccount().getModContactStorage();
            for (int event = 0; event <= 2; event++) {
                storage.addObserver(event, storageListener);
            }
        }
        check();
    }

    @Override
    protected int readCount() {
        return storage == null ? 0 : storage.countUnread();
    }

    @Override
    public void release() {
        // super.release drops the RedPointCheckEvent listener; the store observers are removed
        // separately and only when they were added.
        super.release();
        if (storage != null) {
            for (int event = 0; event <= 2; event++) {
                storage.removeObserver(event, storageListener);
            }
        }
    }
}
