/*
 * Reads from a fixed external content provider, either the value stored under one key or whether
 * the provider returns any row at all. Both lookups log and swallow every exception, falling back
 * to null or false.
 */
package com.lemon.faceu.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lemon.faceu.common.lifecycle.AppContext;

public class AssistProviderQuery {


    /**
     * Uses the application-wide context, so callers need no Context of their own.
     */
    public static String queryAssistValue(String key) {
        return queryValueByKey(AppContext.getInstance().getContext(), key);
    }


    public static String queryValueByKey(Context ctx, String key) {
        String value = null;

        try {
            String providerName = "com.lemon.faceuassist.provider";
            String valueName = "value";

            ContentResolver resolver = ctx.getContentResolver();
            // Selects only the value column for rows whose key matches; just the first row is
            // read, so with duplicate keys whichever row the provider returns first wins.
            Cursor cursor = resolver.query(Uri.parse("content://" + providerName), new String[]{valueName},
                    "key=?", new String[]{key}, null);

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex(valueName));
                }

                cursor.close();
            }

            return value;
        } catch (Exception e) {
            Log.w("FaceuAssistQuery", "query failed, " + e.getMessage());
        }

        return value;
    }

    public static boolean hasAssistProvider(Context ctx) {
        boolean hasProvider = false;

        try {
            String providerName = "com.lemon.faceuassist.provider";
            String valueName = "value";

            ContentResolver resolver = ctx.getContentResolver();
            Cursor cursor = resolver.query(Uri.parse("content://" + providerName), new String[]{valueName},
                    null, null, null);

            if (null != cursor) {
                // Presence means at least one row came back, so a reachable provider with no rows
                // still reports false.
                hasProvider = cursor.moveToFirst();
                cursor.close();
            }

            return hasProvider;
        } catch (Exception e) {
            Log.w("FaceuAssistQuery", "query failed, " + e.getMessage());
        }

        return hasProvider;
    }

}
