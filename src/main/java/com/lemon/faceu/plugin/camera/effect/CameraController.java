package com.lemon.faceu.plugin.camera.effect;

/**
 * What a call screen asks of the activity that hosts the camera, beyond the effect callbacks: the
 * call's running time.
 */
public interface CameraController extends EffectCallback {
    /**
     * Tells the host how long the call has run so far.
     */
    void setCallDuration(long duration);
}
