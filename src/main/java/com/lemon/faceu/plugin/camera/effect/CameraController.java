package com.lemon.faceu.plugin.camera.effect;

/**
 * What a call screen asks of the activity that hosts the camera, beyond the effect callbacks:
 * whether the peer's video fills the screen, and the call's running time.
 */
public interface CameraController extends EffectCallback {
    void setPeerVideoMain(boolean peerMain);

    void setCallDuration(long duration);
}
