package com.lemon.faceu.redpoint;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.StringKeyCache;

/**
 * The friend requests not read yet, shown as a count.
 */
public class FriendBadge extends RedPointObserver {

    final StringKeyCache.StringEventListener requestListener = new StringKeyCache.StringEventListener() {
        @Override
        public void onEvent(int event, String key, int info) {
            check();
        }
    };

    public FriendBadge(Callback callback) {
        super(callback);
        AppContext.getInstance().getAccount().getModContactStorage().addListener(0, requestListener);
        AppContext.getInstance().getAccount().getModContactStorage().addListener(2, requestListener);
    }

    @Override
    protected void update() {
        badgeCount = AppContext.getInstance().getAccount().getModContactStorage().countUnread();
        type = badgeCount > 0 ? 2 : -1;
    }

    @Override
    public void release() {
        super.release();
        AppContext.getInstance().getAccount().getModContactStorage().removeListener(0, requestListener);
        AppContext.getInstance().getAccount().getModContactStorage().removeListener(2, requestListener);
    }
}
