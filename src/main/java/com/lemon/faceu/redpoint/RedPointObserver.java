package com.lemon.faceu.redpoint;

import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;

/**
 * One red point: its type (-1 none, 0 "hot", 1 "new", 2 a count, 3 a dot) and count, worked out
 * again on each RedPointCheckEvent and each change of what it counts; the callback hears every
 * change, on the main thread. release() stops the listening.
 */
public abstract class RedPointObserver {

    public interface Callback {
        void onChanged();
    }

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Callback callback;
    int type = -1;
    int badgeCount = 0;

    final EventListener checkListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent event) {
            check();
            return false;
        }
    };

    protected RedPointObserver(Callback callback) {
        this.callback = callback;
        EventPool.getInstance().addListener("RedPointCheckEvent", checkListener);
        update();
    }

    public int getType() {
        return type;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void release() {
        EventPool.getInstance().removeListener("RedPointCheckEvent", checkListener);
    }

    /**
     * Works the point out again and tells the callback when it changed.
     */
    public void check() {
        int oldType = type;
        int oldCount = badgeCount;
        update();
        if ((oldType != type || oldCount != badgeCount) && null != callback) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onChanged();
                }
            });
        }
    }

    /**
     * Sets type and badgeCount from what the point counts.
     */
    protected abstract void update();
}
