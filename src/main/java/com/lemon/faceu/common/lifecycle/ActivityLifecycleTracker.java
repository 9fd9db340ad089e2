/*
 * Tracks whether any activity of the app is started and tells listeners when the app moves between
 * foreground and background. One shared instance is registered as the Application's lifecycle
 * callback. onActivityStarted and onActivityStopped keep a count of started activities. The first
 * start while in the background, or a stop that leaves the count at zero or below, flips the
 * foreground flag and notifies every listener in insertion order.
 */
package com.lemon.faceu.common.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private String TAG = ActivityLifecycleTracker.class.getSimpleName();
    private int startedActivityCount;
    private boolean foreground;
    private List<ForegroundListener> listeners;
    private volatile static ActivityLifecycleTracker instance;

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

    private ActivityLifecycleTracker() {
        startedActivityCount = 0;
        foreground = false;
        // Copy-on-write lets a listener add or remove itself inside a callback without breaking
        // the loop that is notifying it.
        listeners = new CopyOnWriteArrayList<>();
    }

    public static ActivityLifecycleTracker getInstance() {
        if (instance == null) {
            synchronized (ActivityLifecycleTracker.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleTracker();
                }
            }
        }
        return instance;
    }

    public void register(Application app) {
        // Removing first keeps repeated register calls from adding this callback twice, which
        // would double every count change.
        app.unregisterActivityLifecycleCallbacks(this);
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // When switching activities, the new one starts before the old one stops, so the count
        // goes 1, then 2, then 1. It never reaches zero, and no background event fires in between.
        startedActivityCount ++;
        if (foreground == false) {
            Logger.d(TAG, "go foreground");
            foreground = true;
            for (ForegroundListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount --;
        if (startedActivityCount <= 0) {
            Logger.d(TAG, "go background");
            foreground = false;
            for (ForegroundListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }
}
