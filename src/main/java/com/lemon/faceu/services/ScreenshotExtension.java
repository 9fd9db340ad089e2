/*
 * Handles a screenshot notice: reads the friend and the time from the JSON, records both on that
 * friend's session, and posts a notification that launches the app. handle returns false on every
 * path.
 */
package com.lemon.faceu.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend took a screenshot of the chat (type 500): "s" the friend, "d" the time in seconds. The
 * session keeps the time, and a notification that opens the app tells of it.
 */
public class ScreenshotExtension implements ExtensionRegistry.MessageExtension {
    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionRegistry.ExtensionResult result) {
        // Set before parsing, so even a malformed message leaves the result marked done.
        result.state = ExtensionRegistry.ExtensionResult.STATE_DONE;
        result.propagate = false;

        String talkerId;
        long time;
        try {
            talkerId = base.getString("s");
            // getLong fails on a missing or non-numeric "d", and the seconds value is stored
            // unchanged.
            time = base.getLong("d");
        } catch (JSONException e) {
            Logger.e(TAG, "parse screenshot msg failed, " + e.getMessage());
            return false;
        }
        AppContext.getInstance().getAccount().getSessionStorage().setScreenshotTime(talkerId, time);
        AppContext.getInstance().getAccount().getSessionStorage().setNotified(talkerId, true);

        Context context = AppContext.getInstance().getContext();
        // An ACTION_MAIN intent limited to this package, so the tap resolves only within this app.
        Intent intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        // FLAG_IMMUTABLE stops holders of the PendingIntent from altering it, and
        // FLAG_UPDATE_CURRENT refreshes an earlier one with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AppContext.getInstance().getNotifyManager().postScreenShotNotification(talkerId, pendingIntent);
        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {
    }

    static final String TAG = "ScreenshotExtension";
}
