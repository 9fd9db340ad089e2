package com.lemon.faceu.redpoint;

import com.lemon.faceu.stranger.helper.StrangerHelper;

/**
 * The likes from strangers of the sex looked for, shown as a count.
 */
public class StrangerBadge extends RedPointObserver {

    public StrangerBadge() {
        super(null);
    }

    @Override
    protected void update() {
        badgeCount = StrangerHelper.add();
        type = badgeCount > 0 ? 2 : -1;
    }

    @Override
    public int getType() {
        update();
        return type;
    }
}
