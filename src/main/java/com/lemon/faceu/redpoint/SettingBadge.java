package com.lemon.faceu.redpoint;

import com.lemon.faceu.common.lifecycle.AppContext;

/**
 * The settings entrance's dot: a message of the official (customer service) account not seen yet,
 * the state OfficialAccountHelper stores under setting 168 (1 unseen, 0 seen). Read afresh on each
 * getType.
 */
public class SettingBadge extends RedPointObserver {

    public SettingBadge() {
        // Without a callback nothing listens, so getType calls check and reads the value each
        // time.
        super(null);
        check();
    }

    @Override
    public int getType() {
        check();
        return super.getType();
    }

    @Override
    protected int readCount() {
        if (!AppContext.getInstance().isAccountReady()) {
            return 0;
        }
        // Any stored value other than 1 counts as seen.
        return AppContext.getInstance().getAccount().getSettings().getInt(168, 0) == 1 ? 1 : 0;
    }

    @Override
    protected int typeFor(int count) {
        return count > 0 ? 3 : -1;
    }
}
