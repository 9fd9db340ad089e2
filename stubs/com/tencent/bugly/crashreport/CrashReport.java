// Stand-in for Tencent Bugly's crash reporter, com.tencent.bugly.crashreport.CrashReport: the SDK
// sent caught exceptions and the user id to Bugly's servers. This stand-in keeps the user id and
// writes each caught exception to the log under that id.
package com.tencent.bugly.crashreport;

import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";
    private static volatile String userId = "";

    public static void setUserId(String id) {
        userId = id == null ? "" : id;
    }

    public static void postCatchedException(Throwable thr) {
        Log.e(TAG, "caught exception, user " + userId, thr);
    }
}
