/*
 * saveAbTestValue gets an integer from an outside call keyed by "android_redpoint_user_call",
 * stores it in the multi-process "data" preferences under "launcher_tips_abtest" and returns it.
 * apply writes to disk in the background, so the return does not wait for the write.
 */
package com.lemon.faceu.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import com.lemon.faceu.sdk.utils.Logger;

public class LauncherTipsAbTest {
    public static final String TAG = LauncherTipsAbTest.class.getSimpleName();

    public static int saveAbTestValue(Context context) {
        int valueTest = com.f.a.a.b.a_2.w("android_redpoint_user_call", 1).intValue();
        Logger.d(TAG, "value = %d", valueTest);

        SharedPreferences es = context.getSharedPreferences("data", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = es.edit();
        editor.putInt("launcher_tips_abtest", valueTest);
        editor.apply();
        return valueTest;
    }
}
