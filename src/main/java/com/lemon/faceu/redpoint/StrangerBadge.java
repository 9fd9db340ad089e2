package com.lemon.faceu.redpoint;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.stranger.helper.StrangerHelper;

/**
 * The likes strangers gave since they were last seen (StrangerHelper.add for the target sex),
 * shown as a count. Read afresh on each getType and getBadgeCount.
 */
public class StrangerBadge extends RedPointObserver {

    public StrangerBadge() {
        // No callback, so changes are found only by reading; both getters call check first.
        super(null);
        check();
    }

    @Override
    public int getType() {
        check();
        return super.getType();
    }

    @Override
    public int getBadgeCount() {
        check();
        return super.getBadgeCount();
    }

    @Override
    protected int readCount() {
        // Before the account is ready, no likes are counted.
        return AppContext.getInstance().isAccountReady() ? StrangerHelper.add() : 0;
    }
}
