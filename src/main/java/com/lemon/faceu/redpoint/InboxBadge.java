/*
 * Keeps the badge count equal to the number of records in the account's registration store,
 * recounting on every event it subscribes to. Without a ready account there is no store and no
 * listener, and the count is always 0. release must be called to detach the two listeners that the
 * constructor adds.
 */
package com.lemon.faceu.redpoint;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.FriendRegStorage;
import com.lemon.faceu.common.storage.LongKeyCache;

/**
 * Phone contacts who newly joined (the registration records), shown as a count on the add-friend
 * entrance. Follows the record store's inserts (0) and clears (1).
 */
public class InboxBadge extends RedPointObserver {
    FriendRegStorage storage;

    /**
     * Ignores the event, key and info, and simply recounts.
     */
    final LongKeyCache.LongEventListener storageListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int event, long key, int info) {
            check();
        }
    };

    public InboxBadge(Callback callback) {
        super(callback);
        // The store is looked up only here, so an account that becomes ready later is not picked
        // up by this badge.
        if (AppContext.getInstance().isAccountReady()) {
            storage = AppContext.getInstance().getAccount().getFriendRegStorage();
        }
        if (storage != null) {
            storage.addObserver(0, storageListener);
            storage.addObserver(1, storageListener);
        }
        // Runs even without a store, so the starting state is set from a count of 0 instead of
        // waiting for an event.
        check();
    }

    @Override
    protected int readCount() {
        return storage == null ? 0 : storage.count();
    }

    @Override
    public void release() {
        super.release();
        // Removes the same listener from the same two events it was added to.
        if (storage != null) {
            storage.removeObserver(0, storageListener);
            storage.removeObserver(1, storageListener);
        }
    }
}
