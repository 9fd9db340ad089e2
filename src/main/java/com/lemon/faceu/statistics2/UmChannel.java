/*
 * Maps ReportChannel calls onto static b_2 methods, each given the application context. onCreate
 * passes a b_2.b_3 built from the context, umAppKey and PathConfig.CHANNEL, then calls
 * b_2.fH(true) and b_2.fI(false). reportWithDuration takes the timed call when du is positive and
 * otherwise falls to reportEvent, which sends the id alone for a null map and the id with its map
 * otherwise; an empty eventId sends nothing. Object maps are turned into string maps first.
 */
package com.lemon.faceu.statistics2;

import android.text.TextUtils;

import com.h.b.b_2;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UmChannel extends ReportChannel {
    private static final String TAG = UmChannel.class.getSimpleName();
    private String umAppKey = "YOUR_UM_APP_KEY";

    private void reportEventIdOnly(String eventId) {
        Logger.d(TAG, TAG + " report eventId:" + eventId);
        b_2.ag(AppContext.getInstance().getContext(), eventId);
    }

    private void reportArguments(String eventId, Map<String, String> argument) {
        Logger.d(TAG, TAG + " report eventId:" + eventId + ",argument:" + argument);
        b_2.d(AppContext.getInstance().getContext(), eventId, argument);
    }

    private void reportTimed(String eventId, Map<String, String> argument, int du) {
        Logger.d(TAG, " report eventId:" + eventId + ",argument:" + argument + ",du:" + du);
        b_2.a(AppContext.getInstance().getContext(), eventId, argument, du);
    }

    public void onCreate() {
        b_2.a(new b_2.b_3(AppContext.getInstance().getContext(), this.umAppKey, PathConfig.CHANNEL, b_2.a_2.E_UM_NORMAL, false));
        b_2.fH(true);
        b_2.fI(false);
    }

    public void onDestroy() {
    }

    @Override
    protected void reportEvent(String eventId, Map<String, String> argument) {
        if (!TextUtils.isEmpty(eventId)) {
            // Only null selects the id-only call; an empty map still goes through reportArguments.
            if (argument == null) {
                reportEventIdOnly(eventId);
                return;
            }
            reportArguments(eventId, argument);
        }
    }

    @Override
    protected void reportWithDuration(String eventId, Map<String, String> argument, int du) {
        if (!TextUtils.isEmpty(eventId)) {
            // Example: du 0 or -5 takes reportEvent, and du 3 takes reportTimed.
            if (du > 0) {
                reportTimed(eventId, argument, du);
            } else {
                reportEvent(eventId, argument);
            }
        }
    }

    @Override
    protected void reportJson(String eventId, JSONObject json) {
    }

    @Override
    protected void reportObjectMap(String eventId, HashMap<String, Object> argument) {
        HashMap<String, String> temp = new HashMap();
        // Values are converted with String.valueOf, so 42 becomes "42" and a null value becomes
        // the text "null".
        for (String key : argument.keySet()) {
            temp.put(key, String.valueOf(argument.get(key)));
        }
        reportArguments(eventId, temp);
    }
}
