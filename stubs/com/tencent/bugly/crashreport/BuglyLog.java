// Stand-in for Tencent Bugly's log, com.tencent.bugly.crashreport.BuglyLog: the SDK kept these
// lines to send with crash reports; this stand-in writes them to the Android log.
package com.tencent.bugly.crashreport;

import android.util.Log;

public class BuglyLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable thr) {
        Log.e(tag, msg, thr);
    }
}
