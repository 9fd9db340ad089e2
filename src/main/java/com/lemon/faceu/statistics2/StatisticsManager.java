/*
 * Lazily created singleton that owns one UmChannel, one FaceuChannel and one ToutiaoChannel, and
 * routes each report to the channels named by the caller's ReportType arguments. With no types
 * given, string-map and JSON reports go to UmChannel alone, while object-map reports are dropped
 * with a warning. FACEU and TOUTIAO routing is gated by a switch read from account settings and
 * cached after the first successful read. onCreate starts all three channels; onDestroy stops them
 * and clears the singleton, so a later getInstance builds fresh channels.
 */
package com.lemon.faceu.statistics2;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.AccountStorage;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StatisticsManager {
    private static final String TAG = StatisticsManager.class.getSimpleName();
    private static StatisticsManager instance;
    private FaceuChannel faceuChannel;
    private boolean statisticsEnabled = true;
    private boolean switchLoaded = false;
    private ToutiaoChannel toutiaoChannel;
    private UmChannel umChannel;

    /**
     * Never creates an instance, so it returns null before the first getInstance and after
     * onDestroy.
     */
    public static StatisticsManager peekInstance() {
        return instance;
    }

    /**
     * The unlocked check serves the common case; the second check inside the lock stops two
     * threads that both saw null from building two managers.
     */
    public static StatisticsManager getInstance() {
        if (instance != null) {
            return instance;
        }
        StatisticsManager statisticsManager;
        synchronized (StatisticsManager.class) {
            if (instance == null) {
                instance = new StatisticsManager();
            }
            statisticsManager = instance;
        }
        return statisticsManager;
    }

    private StatisticsManager() {
        this.umChannel = null;
        this.faceuChannel = null;
        this.toutiaoChannel = null;
        this.umChannel = new UmChannel();
        this.faceuChannel = new FaceuChannel();
        this.toutiaoChannel = new ToutiaoChannel();
    }

    public ToutiaoChannel getToutiaoChannel() {
        return this.toutiaoChannel;
    }

    /**
     * Each type is resolved through channelFor, so a switched-off FACEU or TOUTIAO is skipped
     * while the rest still report; a type listed twice reports twice.
     */
    public void reportTo(String eventId, Map<String, String> argument, int du, ReportType... reportTypes) {
        if (reportTypes == null || reportTypes.length == 0) {
            this.umChannel.reportWithDuration(eventId, argument, du);
            return;
        }
        for (ReportType reportType : reportTypes) {
            ReportChannel reportChannel = channelFor(reportType);
            if (reportChannel != null) {
                reportChannel.reportWithDuration(eventId, argument, du);
            }
        }
    }

    public void reportTo(String eventId, Map<String, String> argument, ReportType... reportTypes) {
        // du 0 reaches each channel's reportWithDuration, and UmChannel treats it as an untimed
        // event.
        reportTo(eventId, argument, 0, reportTypes);
    }

    public void reportTo(String eventId, ReportType... reportTypes) {
        reportTo(eventId, null, 0, reportTypes);
    }

    /**
     * Unlike the other entry points, an empty type list has no UmChannel fallback; the call only
     * logs a warning.
     */
    public void reportObjectTo(String eventId, HashMap<String, Object> argument, ReportType... reportTypes) {
        if (reportTypes == null || reportTypes.length == 0) {
            Logger.w(TAG, "UM do not support a hashmap<string, object> data report format！！！");
            return;
        }
        for (ReportType reportType : reportTypes) {
            ReportChannel reportChannel = channelFor(reportType);
            if (reportChannel != null) {
                reportChannel.reportObjectMap(eventId, argument);
            }
        }
    }

    public void reportJsonTo(String eventId, JSONObject json, ReportType... reportTypes) {
        if (reportTypes == null || reportTypes.length == 0) {
            this.umChannel.reportJson(eventId, json);
            return;
        }
        for (ReportType reportType : reportTypes) {
            ReportChannel reportChannel = channelFor(reportType);
            if (reportChannel != null) {
                reportChannel.reportJson(eventId, json);
            }
        }
    }

    // Returns null for FACEU and TOUTIAO while the statistics switch is closed.
    public ReportChannel channelFor(ReportType type) {
        // Passing false lets the cached switch answer once a settings read has succeeded, so
        // routing does not read settings on every report.
        switch (type) {
            case UM:
                return this.umChannel;
            case FACEU:
                if (!isStatisticsEnabled(false)) {
                    Logger.d(TAG, "FACEU close statistics switch !!!");
                    return null;
                }
                return this.faceuChannel;
            case TOUTIAO:
                if (!isStatisticsEnabled(false)) {
                    Logger.d(TAG, "TOUTIAO close statistics switch !!!");
                    return null;
                }
                return this.toutiaoChannel;
            default:
                return this.umChannel;
        }
    }

    public void onCreate() {
        // Each channel's onCreate sets up its library; FaceuChannel also pushes its first header
        // map and ToutiaoChannel builds its headers.
        this.faceuChannel.onCreate();
        this.umChannel.onCreate();
        this.toutiaoChannel.onCreate();
    }

    public void onDestroy() {
        // Clearing instance first means any getInstance from here on builds a new manager; the
        // null checks let a second onDestroy on this object pass without touching released
        // channels.
        instance = null;
        if (this.faceuChannel != null) {
            this.faceuChannel.onDestroy();
            this.faceuChannel = null;
        }
        if (this.umChannel != null) {
            this.umChannel.onDestroy();
            this.umChannel = null;
        }
        if (this.toutiaoChannel != null) {
            this.toutiaoChannel.onDestroy();
            this.toutiaoChannel = null;
        }
    }

    /**
     * readForce true always re-reads settings; false returns the cache once switchLoaded is set.
     * Example: before the account exists, readSwitchValue gives -1, statisticsEnabled keeps its
     * previous value, true at first, and the next call reads again.
     */
    public boolean isStatisticsEnabled(boolean readForce) {
        int close;
        if (readForce) {
            close = readSwitchValue();
        } else if (this.switchLoaded) {
            return this.statisticsEnabled;
        } else {
            close = readSwitchValue();
        }
        // 0 opens the switch, 1 closes it, anything else keeps the last state.
        if (close == 0) {
            this.statisticsEnabled = true;
        } else if (close == 1) {
            this.statisticsEnabled = false;
        }
        return this.statisticsEnabled;
    }

    // Returns -1 while the switch storage is not available yet.
    private int readSwitchValue() {
        // switchLoaded is set only when settings exist, so callers keep reading until a value was
        // obtained.
        int close = -1;
        AccountStorage switchs = AppContext.getInstance().getAccount();
        if (!(switchs == null || switchs.getSettings() == null)) {
            close = AppContext.getInstance().getAccount().getSettings().getInt(151, 0);
            this.switchLoaded = true;
        }
        return close;
    }
}
