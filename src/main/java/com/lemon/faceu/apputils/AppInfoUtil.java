package com.lemon.faceu.apputils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the device knows of other apps.
 */
public class AppInfoUtil {

    /**
     * Whether the app of this package is installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // A null context or package counts as not installed.
        if (context == null || packageName == null) {
            return false;
        }
        try {
            // Flag 0: only whether the package exists matters. NameNotFoundException means it is
            // not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
