package com.lemon.faceu.common.device;

import android.hardware.Camera;

/**
 * The cameras the app uses: what the device reports, corrected by the server's device config
 * (ServerDeviceInfo.cameraInfo) once that is loaded.
 */
public class CameraSettings {

    public static CameraSettings instance = new CameraSettings();

    private static boolean deviceInfoLoaded = false;

    private int cameraCount;
    private int frontCameraId = -1;
    private int backCameraId = -1;

    /**
     * Marks the server config as loaded (or not) and recomputes the settings.
     */
    public static void setDeviceInfoLoaded(boolean loaded) {
        deviceInfoLoaded = loaded;
        reload();
    }

    public static void reload() {
        // Code that kept a reference to the old instance keeps the old values.
        instance = new CameraSettings();
    }

    CameraSettings() {
        try {
            cameraCount = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, info);
                // The first camera of each facing wins, so a device with two front cameras reports
                // the lower id.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && frontCameraId < 0) {
                    frontCameraId = i;
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCameraId < 0) {
                    backCameraId = i;
                }
            }
        } catch (RuntimeException e) {
            // A camera service that throws leaves the count at 0.
            cameraCount = 0;
        }

        // The server config may replace the count, but it can only turn a facing off. It never
        // sets an id, so a facing the device lacks stays -1.
        if (deviceInfoLoaded) {
            CameraInfo server = ServerDeviceInfo.cameraInfo;
            if (server.hasCameraNum) {
                cameraCount = server.cameraNum;
            }
            // a facing the server config turns off is not used
            if (server.hasFrontCamera && !server.frontCameraInfo.enable) {
                frontCameraId = -1;
            }
            if (server.hasBackCamera && !server.backCameraInfo.enable) {
                backCameraId = -1;
            }
        }
    }

    public int getCameraCount() {
        return cameraCount;
    }

    /** -1 when there is no front camera to use. */
    public int getFrontCameraId() {
        return frontCameraId;
    }

    /** -1 when there is no back camera to use. */
    public int getBackCameraId() {
        return backCameraId;
    }

    public String describe() {
        return "deviceInfoLoaded: " + deviceInfoLoaded + ", cameraCount: " + cameraCount
                + ", frontCameraId: " + frontCameraId + ", backCameraId: " + backCameraId;
    }
}
