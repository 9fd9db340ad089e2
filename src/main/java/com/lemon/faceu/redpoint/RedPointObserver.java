package com.lemon.faceu.redpoint;

import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;

/**
 * One red point of the contacts page: its type (-1 hidden, 0 hot, 1 new, 2 count, 3 dot, as the
 * tips draw them) and its count. It reads its source again on each RedPointCheckEvent and on the
 * changes its subclass listens to, and calls the callback on the main thread when type or count
 * changed. release() stops the listening.
 */
public abstract class RedPointObserver {

    public interface Callback {
        void onChanged();
    }

    final Callback callback;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Hidden with no count until the first check.
     */
    int type = -1;
    int badgeCount = 0;

    final EventListener checkListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            check();
            // False lets later listeners of RedPointCheckEvent still see the event.
            return false;
        }
    };

    protected RedPointObserver(Callback callback) {
        this.callback = callback;
        // A point without a callback is read on demand and needs no event.
        if (callback != null) {
            EventPool.getInstance().addListener("RedPointCheckEvent", checkListener);
        }
    }

    public int getType() {
        return type;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    /** Reads the source again; a change of type or count reaches the callback. */
    public void check() {
        // readCount runs outside the lock; only comparing and storing type and count happen
        // together.
        int count = readCount();
        int newType = typeFor(count);
        boolean changed;
        synchronized (this) {
            changed = newType != type || count != badgeCount;
            type = newType;
            badgeCount = count;
        }
        if (changed && callback != null) {
            // The callback always runs on the main thread, even when check runs on a storage or
            // event thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onChanged();
                }
            });
        }
    }

    public void release() {
        EventPool.getInstance().removeListener("RedPointCheckEvent", checkListener);
    }

    /** The number the point stands for now, 0 for none. */
    protected abstract int readCount();

    /** A count shows as a number; none hides the point. */
    protected int typeFor(int count) {
        // Subclasses override this to show a dot (3) or another type for the same count.
        return count > 0 ? 2 : -1;
    }
}
