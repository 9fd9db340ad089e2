/*
 * Forwards decoded video frames to a CameraRenderer and drops any frame whose pts follows the last
 * forwarded one by less than one frame interval. configure sets the rotation and clears the last
 * pts, so the next frame always passes. A pts at or before the last one, as after a backward seek,
 * is never dropped.
 */
package com.lemon.faceu.audio;

import com.lemon.faceu.plugin.camera.device.CameraRenderer;
import com.lemon.faceu.sdk.media.FrameInfo;
import com.lemon.faceu.sdk.media.TrackInfo;

public class CameraFrameRender implements FrameRender {

    CameraRenderer frameSink;

    int width;
    int height;

    float frameIntervalMs = 0;
    long lastPts = 0;


    public CameraFrameRender(CameraRenderer output, int fps) {
        this.frameSink = output;
        // This is integer division before widening: fps 30 gives 33, so a frame less than 33000
        // pts units after the last kept one is skipped.
        this.frameIntervalMs = 1000 / fps;
    }

    @Override
    public void configure(TrackInfo track) {
        this.width = track.videoWidth;
        this.height = track.videoHeight;
        this.lastPts = -1;
        frameSink.setParameter("key_image_rotation_degree", track.videoRotaion + "");
    }

    @Override
    public void reset() {
        lastPts = -1;
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean accepts(TrackInfo track) {
        return track.isVideoType;
    }

    @Override
    public void renderFrame(FrameInfo frame, long pts) {
        // skip frames arriving faster than the configured frame rate
        if (lastPts != -1 && pts > lastPts && (pts - lastPts < frameIntervalMs * 1000)) {
            return;
        }

        lastPts = pts;

        frameSink.pushFrame(frame.data, (int)frame.len, frame.width, frame.height);
    }
}
