package com.lemon.faceu.plugin.camera.device;

/**
 * Takes raw camera-sized frames from a source other than the camera (a decoded video) and shows
 * them as the camera preview would.
 */
public interface CameraRenderer {
    /**
     * "key_image_rotation_degree" takes the frames' rotation in degrees, as a decimal string.
     */
    void setParameter(String key, String extra);

    /**
     * size bytes of frame hold one width x height picture.
     */
    void pushFrame(byte[] frame, int size, int width, int height);
}
