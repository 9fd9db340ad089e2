/*
 * Returns the running Android API level from Build.VERSION.SDK_INT.
 */
package com.lemon.faceu.sdk.g;

import android.os.Build;

public class BuildInfo {
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
