package com.lemon.faceu.snapshot;

import com.lemon.faceu.plugin.camera.device.GPUImageView;

/**
 * Readies the preview for a picture: the latest camera frame is drawn before it is read back.
 */
public class SnapshotHelper {
    public static void prepare(GPUImageView view) {
        // A null view is ignored, so callers may pass one before the preview exists.
        if (view != null) {
            view.requestRender();
        }
    }
}
