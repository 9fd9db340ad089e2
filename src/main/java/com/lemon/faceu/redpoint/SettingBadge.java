package com.lemon.faceu.redpoint;

import com.lemon.faceu.common.lifecycle.AppContext;

/**
 * A dot on the settings while customer service has a message not seen (config 167 is 1).
 */
public class SettingBadge extends RedPointObserver {

    public SettingBadge() {
        super(null);
    }

    @Override
    protected void update() {
        type = AppContext.getInstance().getAccount().getSettings().getInt(167, 0) == 1 ? 3 : -1;
        badgeCount = 0;
    }

    @Override
    public int getType() {
        update();
        return type;
    }
}
