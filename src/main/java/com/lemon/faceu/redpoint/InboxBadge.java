package com.lemon.faceu.redpoint;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.LongKeyCache;

/**
 * Phone contacts who have registered and are not seen yet, shown as a count.
 */
public class InboxBadge extends RedPointObserver {

    final LongKeyCache.LongEventListener registeredListener = new LongKeyCache.LongEventListener() {
        @Override
        public void onEvent(int event, long key, int info) {
            check();
        }
    };

    public InboxBadge(Callback callback) {
        super(callback);
        AppContext.getInstance().getAccount().getFriendRegStorage().addListener(0, registeredListener);
        AppContext.getInstance().getAccount().getFriendRegStorage().addListener(1, registeredListener);
    }

    @Override
    protected void update() {
        badgeCount = AppContext.getInstance().getAccount().getFriendRegStorage().count4();
        type = badgeCount > 0 ? 2 : -1;
    }

    @Override
    public void release() {
        super.release();
        AppContext.getInstance().getAccount().getFriendRegStorage().removeListener(0, registeredListener);
        AppContext.getInstance().getAccount().getFriendRegStorage().removeListener(1, registeredListener);
    }
}
