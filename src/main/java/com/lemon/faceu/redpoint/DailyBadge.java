package com.lemon.faceu.redpoint;

import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.Calendar;

/**
 * "New" once a day: shown until the time stored under the config key falls on today.
 */
public class DailyBadge extends RedPointObserver {
    final int configKey;

    public DailyBadge(Callback callback, int configKey) {
        super(callback);
        this.configKey = configKey;
        check();
    }

    @Override
    protected void update() {
        if (0 == configKey) {
            // the key is not set yet while the base constructor runs
            return;
        }
        long seen = AppContext.getInstance().getAccount().getSettings().getLong(configKey, 0);
        Calendar seenDay = Calendar.getInstance();
        seenDay.setTimeInMillis(seen);
        Calendar today = Calendar.getInstance();
        boolean seenToday = seen > 0 && seenDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && seenDay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
        type = seenToday ? -1 : 1;
        badgeCount = 0;
    }
}
