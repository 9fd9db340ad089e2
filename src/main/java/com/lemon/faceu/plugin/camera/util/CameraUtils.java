package com.lemon.faceu.plugin.camera.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;

import com.lemon.faceu.sdk.utils.Logger;

public class CameraUtils {
    private static final String TAG = "CameraUtils";

    /**
     * 1 when the permission is granted, 0 when it is not.
     */
    public static int checkPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also counts the app's own grant, not only the caller's.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }

    /**
     * 1 when the opened camera answers with its parameters, 0 when it does not (some devices
     * open a camera they do not let the app use).
     */
    public static int checkCamera(Camera camera) {
        try {
            // A camera that throws here counts as 0, and the exception does not reach the caller.
            return camera.getParameters() != null ? 1 : 0;
        } catch (RuntimeException e) {
            Logger.e(TAG, "checkCamera failed, " + e.getMessage());
            return 0;
        }
    }

    /**
     * Opens the system page of this app's settings, where the user grants permissions.
     */
    public static void openPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets a context that is not an activity start the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
