package com.lemon.faceu.redpoint;

import com.lemon.faceu.common.lifecycle.AppContext;

import java.util.Calendar;

/**
 * A "new" mark on an entrance until it is opened on the day: the entrance writes its click time
 * (ms) under the given setting key, and the mark shows while that time is not of today (local
 * time).
 */
public class DailyBadge extends RedPointObserver {
    final int timeKey;

    public DailyBadge(Callback callback, int timeKey) {
        super(callback);
        this.timeKey = timeKey;
        // Runs here, after timeKey is set, because readCount needs it.
        check();
    }

    @Override
    protected int readCount() {
        // Without an account no mark is shown.
        if (!AppContext.getInstance().isAccountReady()) {
            return 0;
        }
        // A missing click time reads 0, the epoch, which is never today, so the mark shows.
        long clicked = AppContext.getInstance().getAccount().getSettings().getLong(timeKey, 0);
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(clicked);
        Calendar now = Calendar.getInstance();
        // Year and day of year are compared together, so the same day a year ago does not count as
        // today.
        boolean today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return today ? 0 : 1;
    }

    @Override
    protected int typeFor(int count) {
        return count > 0 ? 1 : -1;
    }
}
