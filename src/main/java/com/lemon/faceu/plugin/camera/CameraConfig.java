/*
 * Keeps one lazily created, process-wide instance that decides once whether a RenderScript context
 * can be had, and holds that context for the preview converters. The first isYuvConverterEnabled
 * call makes the attempt. Later calls, and getRenderScript, only read the cached result, all under
 * the instance lock.
 */
package com.lemon.faceu.plugin.camera;

import android.os.Build;
import android.renderscript.RenderScript;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

/**
 * Camera-wide settings: whether preview frames are turned from YUV to RGBA with RenderScript, and
 * the RenderScript context the converters share.
 */
public class CameraConfig {
    private static final String TAG = "CameraConfig";
    private static CameraConfig instance;

    private RenderScript renderScript;
    /**
     * Set before the attempt, so a create that throws is never tried again and the answer stays
     * false.
     */
    private boolean converterChecked;

    public static synchronized CameraConfig getInstance() {
        if (instance == null) {
            instance = new CameraConfig();
        }
        return instance;
    }

    /**
     * The YUV intrinsic needs API 17; a device whose RenderScript cannot start converts without it.
     */
    public synchronized boolean isYuvConverterEnabled() {
        if (!converterChecked) {
            converterChecked = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    renderScript = RenderScript.create(AppContext.getInstance().getContext());
                } catch (RuntimeException e) {
                    Logger.e(TAG, "RenderScript unavailable, " + e.getMessage());
                    renderScript = null;
                }
            }
        }
        return renderScript != null;
    }

    public synchronized RenderScript getRenderScript() {
        // Null whenever the converter is off, so callers can test the returned value instead of
        // calling isYuvConverterEnabled first.
        return isYuvConverterEnabled() ? renderScript : null;
    }
}
