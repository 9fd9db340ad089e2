/*
 * Records the source path with the required API level and the device's level; init throws it below
 * Lollipop.
 */
package com.lemon.faceu.common.media;

public class UnsupportedApiLevelException extends FrameLoaderException {
    private int requiredApiLevel;
    private int deviceApiLevel;

    public UnsupportedApiLevelException(String path, int requiredApiLevel, int deviceApiLevel) {
        super(path);
        this.requiredApiLevel = requiredApiLevel;
        this.deviceApiLevel = deviceApiLevel;
    }
}
