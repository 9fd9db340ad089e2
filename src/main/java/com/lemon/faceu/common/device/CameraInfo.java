/*
 * Camera-related device settings: the camera count, one CameraFacingInfo each for the front and
 * back camera, orientation values and several behaviour flags. ServerDeviceInfo keeps one shared
 * instance of this class. It calls reset before each load and then sets only the fields whose keys
 * appear in the server XML. The has* flags record which key groups were supplied. describe builds
 * a multi-line "name: value" dump for logging and includes each facing's own dump.
 */
package com.lemon.faceu.common.device;

public class CameraInfo {

    public int cameraNum;
    /**
     * Set only when the XML carries the camera count key; otherwise cameraNum stays 0, so check
     * this flag before trusting cameraNum.
     */
    public boolean hasCameraNum;
    public boolean hasFrontCamera;
    public boolean hasBackCamera;

    public CameraFacingInfo frontCameraInfo;
    public CameraFacingInfo backCameraInfo;

    public boolean forcePortrait;
    public int twelveDegree;
    public boolean directionCW;
    public boolean allowFrontCameraFocus;
    public boolean unuseSysFaceDetector;
    public boolean shouldUpdateImageBeforeTakePicture;
    /** The android.hardware.Sensor type the device direction is read from; 0 for the accelerometer. */
    public int directionSensor;

    /**
     * Both facing objects are created here once; reset clears them in place rather than replacing
     * them, so references to them stay valid after a reload.
     */
    public CameraInfo() {
        frontCameraInfo = new CameraFacingInfo();
        backCameraInfo = new CameraFacingInfo();
        forcePortrait = false;
        twelveDegree = 0;
        directionCW = true;
        allowFrontCameraFocus = false;
        unuseSysFaceDetector = false;
        shouldUpdateImageBeforeTakePicture = false;
    }

    /**
     * allowFrontCameraFocus, unuseSysFaceDetector and directionSensor are not touched here, so a
     * value set by an earlier load survives reset until a later load sets it again.
     */
    public void reset() {
        hasCameraNum = hasFrontCamera = hasBackCamera = forcePortrait = false;
        cameraNum = 0;
        directionCW = true;
        twelveDegree = 0;
        shouldUpdateImageBeforeTakePicture = false;

        frontCameraInfo.reset();
        backCameraInfo.reset();
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nhasCameraNum: ").append(hasCameraNum)
                .append("\nhasFrontCamera : ").append(hasFrontCamera)
                .append("\nhasBackCamera: ").append(hasBackCamera)
                .append("\nfrontCameraInfo: ").append(frontCameraInfo.describe())
                .append("\nbackCameraInfo: ").append(backCameraInfo.describe())
                .append("\nforcePortrait: ").append(forcePortrait)
                .append("\ntwelveDegree: ").append(twelveDegree)
                .append("\ndirectionCW: ").append(directionCW)
                .append("\nunuseSysFaceDetector: ").append(unuseSysFaceDetector)
                .append("\nallowFrontCameraFocus: ").append(allowFrontCameraFocus)
                .append("\nshouldUpdateImageBeforeTakePicture: ").append(shouldUpdateImageBeforeTakePicture);
        return sb.toString();
    }

    /**
     * Settings for one camera facing. hasFrontCamera or hasBackCamera on the outer object tells
     * whether the XML filled it; after reset enable is false and every number is 0.
     */
    public static class CameraFacingInfo {
        public boolean enable;
        public int fps;
        public int preHeight;
        public int preWidth;
        public int preRotate;

        public CameraFacingInfo() {
            enable = false;
        }

        public void reset() {
            enable = false;
            fps = 0;
            preHeight = 0;
            preWidth = 0;
            preRotate = 0;
        }

        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append("\nenable: ").append(enable)
                    .append("\nfps: ").append(fps)
                    .append("\npreHeight: ").append(preHeight)
                    .append("\npreWidth: ").append(preWidth)
                    .append("\npreRotate: ").append(preRotate);
            return sb.toString();
        }
    }
}
